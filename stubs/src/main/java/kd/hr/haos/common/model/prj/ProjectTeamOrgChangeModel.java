// Stand-in for the host platform: one admin org's structure change handed to the project-team sync.
package kd.hr.haos.common.model.prj;

import java.util.Date;

import kd.hr.haos.common.util.LocalDateRange;

public class ProjectTeamOrgChangeModel {

    private long adminOrgBo;

    private Date effectDate;

    private long buId;

    private LocalDateRange effectRange;

    public long getAdminOrgBo() {
        return adminOrgBo;
    }

    public void setAdminOrgBo(long adminOrgBo) {
        this.adminOrgBo = adminOrgBo;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public void setBuId(long buId) {
        this.buId = buId;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }
}
