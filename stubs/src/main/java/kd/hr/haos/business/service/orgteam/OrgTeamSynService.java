// Stand-in for the host platform: keeps an admin org's org team (haos_adminorgteam) and its team structure in step with the org.
package kd.hr.haos.business.service.orgteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO;

public class OrgTeamSynService {

    private static final OrgTeamSynService INSTANCE = new OrgTeamSynService();

    public static OrgTeamSynService getInstance() {
        return INSTANCE;
    }

    /** prefix of org team numbers built from the given number-prefix setting */
    public static String getOrgTeamNumberPrefix(Long prefixId) {
        return String.valueOf(prefixId);
    }

    /** the number prefix of the given setting (the same text as getOrgTeamNumberPrefix) */
    public static String getNumberByPrefixId(Long prefixId) {
        return getOrgTeamNumberPrefix(prefixId);
    }

    /** a new org team for the admin org, with the org's business fields and range */
    public DynamicObject createAddNewOrgTeam(DynamicObject adminOrg, OrgTeamBasicInfoBO basicInfoBO, String numberPrefix) {
        DynamicObject orgTeam = BusinessDataServiceHelper.newDynamicObject("haos_adminorgteam");
        synOrgTeamBizFields(orgTeam, adminOrg, numberPrefix);
        orgTeam.set("boid", adminOrg.getLong("boid"));
        orgTeam.set("firstbsed", adminOrg.getDate("bsed"));
        return orgTeam;
    }

    /** copies name, number, parent, enable, struct number and range of the admin org onto its team */
    public void synOrgTeamBizFields(DynamicObject orgTeam, DynamicObject adminOrg, String numberPrefix) {
        if (orgTeam == null || adminOrg == null) {
            return;
        }
        orgTeam.set("name", adminOrg.get("name"));
        orgTeam.set("number", numberPrefix + "_" + adminOrg.getString("number"));
        orgTeam.set("parent", adminOrg.getLong("parentorg.id"));
        orgTeam.set("enable", adminOrg.get("enable"));
        orgTeam.set("structnumber", adminOrg.get("structnumber"));
        orgTeam.set("bsed", adminOrg.get("bsed"));
        orgTeam.set("bsled", adminOrg.get("bsled"));
    }

    /** copies parent, long number, level, range and enable of the admin structure onto the team structure */
    public void synOrgTeamStructBizFields(DynamicObject orgTeamStruct, DynamicObject adminOrgStruct) {
        if (orgTeamStruct == null || adminOrgStruct == null) {
            return;
        }
        orgTeamStruct.set("parentorgteam", adminOrgStruct.getLong("parentorg.id"));
        orgTeamStruct.set("structlongnumber", adminOrgStruct.get("structlongnumber"));
        orgTeamStruct.set("level", adminOrgStruct.get("level"));
        orgTeamStruct.set("enable", adminOrgStruct.get("enable"));
        orgTeamStruct.set("bsed", adminOrgStruct.get("bsed"));
        orgTeamStruct.set("bsled", adminOrgStruct.get("bsled"));
    }
}
