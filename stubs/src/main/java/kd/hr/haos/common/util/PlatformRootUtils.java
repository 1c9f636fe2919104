// Stand-in for the host platform: finds the root admin org (the current org version without a parent).
package kd.hr.haos.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PlatformRootUtils {

    /** boid of the root admin org, 0 when there is none */
    public static long getLongRootIdOfPlatform() {
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and(new QFilter("parentorg", "is null", null));
        DynamicObject[] roots = new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalArray("boid", new QFilter[] {filter});
        return roots.length == 0 ? 0L : roots[0].getLong("boid");
    }
}
