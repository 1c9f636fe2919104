// Stand-in for the host platform: how org teams are derived from admin orgs; only the number prefix id is read.
package kd.hr.haos.business.service.adminorg.bean;

public class OrgTeamBasicInfoBO {

    private final Long numberPrefix;

    public OrgTeamBasicInfoBO(Long otClassify, Long structProject, Long coopRelType, Long numberPrefix,
                              String orgIdField, String parentField) {
        this.numberPrefix = numberPrefix;
    }

    public Long getNumberPrefix() {
        return numberPrefix;
    }
}
