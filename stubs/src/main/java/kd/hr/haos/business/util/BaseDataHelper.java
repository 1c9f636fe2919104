// Stand-in for the host platform: base-data visibility, data shared by all orgs or created by the given org.
package kd.hr.haos.business.util;

import kd.bos.orm.query.QFilter;

public class BaseDataHelper {

    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        QFilter filter = new QFilter("createorg", "is null", null);
        filter.or(new QFilter("createorg", "=", orgId));
        return filter;
    }
}
