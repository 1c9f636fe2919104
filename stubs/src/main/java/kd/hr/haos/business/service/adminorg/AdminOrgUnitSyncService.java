// Stand-in for the host platform: keeps the platform org unit (bos_org, id = admin-org boid) and its structure row in step with admin orgs.
package kd.hr.haos.business.service.adminorg;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgUnitSyncService {

    private static final AdminOrgUnitSyncService INSTANCE = new AdminOrgUnitSyncService();

    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org");
    private final HRBaseServiceHelper structureHelper = new HRBaseServiceHelper("bos_org_structure");

    public static AdminOrgUnitSyncService getInstance() {
        return INSTANCE;
    }

    /** 新增或停用的组织，启用状态取组织本身 */
    public void syncOrgUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, null);
    }

    public void syncOrgChgUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, null);
    }

    public void syncEnableBaseOrg(DynamicObject[] adminOrgs) {
        sync(adminOrgs, "1");
    }

    public void syncOrgAddDisableUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, "0");
    }

    public void syncOrgChangeDisableUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, "0");
    }

    public void syncOrgChangeEnableUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, "1");
    }

    private synchronized void sync(DynamicObject[] adminOrgs, String enable) {
        if (adminOrgs.length == 0) {
            return;
        }
        Set<Long> boIds = Arrays.stream(adminOrgs).map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        Map<Long, DynamicObject> units = Arrays.stream(orgHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", boIds)}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        Map<Long, DynamicObject> structures = Arrays.stream(structureHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("org.id", "in", boIds)})).collect(Collectors.toMap(dy -> dy.getLong("org.id"), dy -> dy, (first, second) -> first));
        for (DynamicObject adminOrg : adminOrgs) {
            long boId = adminOrg.getLong("boid");
            String unitEnable = enable == null ? adminOrg.getString("enable") : enable;
            DynamicObject unit = units.computeIfAbsent(boId, id -> {
                DynamicObject newUnit = orgHelper.generateEmptyDynamicObject();
                newUnit.set("id", id);
                return newUnit;
            });
            unit.set("number", adminOrg.getString("number"));
            unit.set("name", adminOrg.get("name"));
            unit.set("enable", unitEnable);
            orgHelper.save(unit);

            DynamicObject structure = structures.computeIfAbsent(boId, id -> {
                DynamicObject newStructure = structureHelper.generateEmptyDynamicObject();
                newStructure.set("org", id);
                return newStructure;
            });
            structure.set("parent", adminOrg.getLong("parentorg.id"));
            structure.set("isfreeze", "0");
            structure.set("enable", unitEnable);
            structureHelper.save(structure);
        }
    }
}
