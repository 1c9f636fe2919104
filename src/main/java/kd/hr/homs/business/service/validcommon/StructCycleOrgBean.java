/*
 * Mutable holder for one edge in the structure-project cycle check: an organisation, its parent
 * within a given structure project, the edge's dates, and its bill and source. Only the
 * four-argument constructor sets any fields; dates, long number and source are filled through
 * setters.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Date;

/**
 * 组织结构项目成环校验的边：组织 -> 结构项目下的上级组织，及其有效期间和来源
 */
public class StructCycleOrgBean {

    private Long orgId;
    private Long parentId;
    /**
     * 组织结构项目
     */
    private Long structproject;
    private String structLongNumber;
    private Date bsed;
    private Date bsled;
    private String dataSource;
    private String billNo;

    public StructCycleOrgBean() {
    }

    /**
     * Unlike CycleOrgBean, this constructor takes no source argument, so dataSource stays null
     * until its setter is called.
     */
    public StructCycleOrgBean(Long orgId, Long parentId, Long structproject, String billNo) {
        this.orgId = orgId;
        this.parentId = parentId;
        this.structproject = structproject;
        this.billNo = billNo;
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

    public Long getStructproject() {
        return structproject;
    }

    public void setStructproject(Long structproject) {
        this.structproject = structproject;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    /**
     * bsed and bsled stay null until set, because no constructor assigns them.
     */
    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
