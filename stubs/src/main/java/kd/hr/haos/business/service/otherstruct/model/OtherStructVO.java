// Stand-in for the host platform: one org's change in an other (non-admin) structure project.
package kd.hr.haos.business.service.otherstruct.model;

public class OtherStructVO {

    private Long changeTypeId;
    private Long orgId;
    private Long parentId;

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
