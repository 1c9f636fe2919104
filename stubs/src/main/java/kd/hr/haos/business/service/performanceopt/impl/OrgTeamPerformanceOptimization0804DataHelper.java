// Stand-in for the host platform: copies level and long number onto the org-team structure rows (haos_adminorgstructure).
package kd.hr.haos.business.service.performanceopt.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.performanceopt.PerformanceOptimization0804DataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgTeamPerformanceOptimization0804DataHelper extends PerformanceOptimization0804DataHelper {

    @Override
    public void update() {
        if (updateStructAdminOrgIdSet.isEmpty()) {
            return;
        }
        Map<Long, List<DynamicObject>> structByOrg = loadByAdminOrg("haos_adminorgstruct", updateStructAdminOrgIdSet);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstructure");
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject teamStruct : helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("orgteam.id", "in", updateStructAdminOrgIdSet), new QFilter("otclassify", "=", 1010L)})) {
            DynamicObject struct = match(structByOrg.get(teamStruct.getLong("orgteam.id")), teamStruct);
            if (struct != null && (teamStruct.getInt("level") != struct.getInt("level")
                    || !Objects.equals(teamStruct.getString("structlongnumber"), struct.getString("structlongnumber")))) {
                teamStruct.set("level", struct.getInt("level"));
                teamStruct.set("structlongnumber", struct.getString("structlongnumber"));
                changed.add(teamStruct);
            }
        }
        helper.save(changed.toArray(new DynamicObject[0]));
    }
}
