// Stand-in for the host platform: reads and saves org-change notices (haos_orgchangemsg).
package kd.hr.haos.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgChangeMsgServiceHelper {

    private static final HRBaseServiceHelper MSG_HELPER = new HRBaseServiceHelper("haos_orgchangemsg");

    public static DynamicObject[] queryByAdminOrgId(List<Long> adminOrgIds) {
        QFilter filter = new QFilter("adminorg", "in", adminOrgIds);
        filter.and(new QFilter("msgtype", "=", "org"));
        return MSG_HELPER.loadDynamicObjectArray(new QFilter[]{filter});
    }

    public static void update(DynamicObject[] msgs) {
        MSG_HELPER.save(msgs);
    }
}
