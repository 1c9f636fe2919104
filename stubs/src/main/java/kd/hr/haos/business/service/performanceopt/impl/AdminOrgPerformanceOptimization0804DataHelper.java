// Stand-in for the host platform: copies level, long number and sort code onto the admin-org rows (haos_adminorgdetail).
package kd.hr.haos.business.service.performanceopt.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.performanceopt.PerformanceOptimization0804DataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgPerformanceOptimization0804DataHelper extends PerformanceOptimization0804DataHelper {

    @Override
    public void update() {
        Set<Long> boIds = new HashSet<>(updateStructAdminOrgIdSet);
        boIds.addAll(updateSortCodeAdminOrgIdSet);
        if (boIds.isEmpty()) {
            return;
        }
        Map<Long, List<DynamicObject>> structByOrg = loadByAdminOrg("haos_adminorgstruct", updateStructAdminOrgIdSet);
        Map<Long, List<DynamicObject>> sortCodeByOrg = loadByAdminOrg("haos_orgsortcode", updateSortCodeAdminOrgIdSet);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject org : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boIds)})) {
            DynamicObject struct = match(structByOrg.get(org.getLong("boid")), org);
            DynamicObject sortCode = match(sortCodeByOrg.get(org.getLong("boid")), org);
            boolean isChanged = false;
            if (struct != null && (org.getInt("level") != struct.getInt("level")
                    || !Objects.equals(org.getString("structlongnumber"), struct.getString("structlongnumber")))) {
                org.set("level", struct.getInt("level"));
                org.set("structlongnumber", struct.getString("structlongnumber"));
                isChanged = true;
            }
            if (sortCode != null && !Objects.equals(org.getString("sortcode"), sortCode.getString("sortcode"))) {
                org.set("sortcode", sortCode.getString("sortcode"));
                isChanged = true;
            }
            if (isChanged) {
                changed.add(org);
            }
        }
        helper.save(changed.toArray(new DynamicObject[0]));
    }
}
