// Stand-in for the host platform: one cooperation relation an org asks for (type and cooperating org team).
package kd.hr.haos.business.service.adminorg.bean;

public class TeamCoopRelBO {

    private final long orgBoId;

    private final long coopOrgTeamId;

    private final long coopRelTypeId;

    public TeamCoopRelBO(long orgBoId, long coopOrgTeamId, long coopRelTypeId) {
        this.orgBoId = orgBoId;
        this.coopOrgTeamId = coopOrgTeamId;
        this.coopRelTypeId = coopRelTypeId;
    }

    public long getOrgId() {
        return orgBoId;
    }

    public long getCoopOrgTeamId() {
        return coopOrgTeamId;
    }

    public long getCoopRelTypeId() {
        return coopRelTypeId;
    }
}
