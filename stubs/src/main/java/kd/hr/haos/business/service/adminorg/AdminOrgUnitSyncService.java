// Stand-in for the host platform: keeps the platform org unit (bos_org, id = admin-org boid) and its structure row in step with admin orgs.
package kd.hr.haos.business.service.adminorg;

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
        for (DynamicObject adminOrg : adminOrgs) {
            long boId = adminOrg.getLong("boid");
            String unitEnable = enable == null ? adminOrg.getString("enable") : enable;
            DynamicObject unit = orgHelper.loadSingle(boId);
            if (unit == null) {
                unit = orgHelper.generateEmptyDynamicObject();
                unit.set("id", boId);
            }
            unit.set("number", adminOrg.getString("number"));
            unit.set("name", adminOrg.get("name"));
            unit.set("enable", unitEnable);
            orgHelper.save(unit);

            DynamicObject structure = structureHelper.loadDynamicObject(new QFilter("org.id", "=", boId));
            if (structure == null) {
                structure = structureHelper.generateEmptyDynamicObject();
                structure.set("org", boId);
            }
            structure.set("parent", adminOrg.getLong("parentorg.id"));
            structure.set("isfreeze", "0");
            structure.set("enable", unitEnable);
            structureHelper.save(structure);
        }
    }
}
