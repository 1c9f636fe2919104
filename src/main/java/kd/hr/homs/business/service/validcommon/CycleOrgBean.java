/*
 * Plain mutable holder for one edge in the cycle check on membership relations: an organisation,
 * the organisation above it, the edge's dates, its bill number and its source. Constructors chain,
 * so each wider constructor sets its extra field on top of the narrower one.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Date;

/**
 * 隶属关系成环校验的边：组织 -> 上级（协作）组织，及其有效期间和来源
 */
public class CycleOrgBean {

    private Long orgId;
    /**
     * 上级（协作）组织
     */
    private Long coopOrgId;
    /**
     * bsed and bsled are set only through setters, so every constructor leaves them null.
     */
    private Date bsed;
    private Date bsled;
    private String billNo;
    /**
     * 数据来源：admin-行政组织生效数据，own-本单，bill-在途单据
     */
    private String dataSource;
    /**
     * 协作类型，1010为隶属关系
     */
    private Long coopTypeId;

    /**
     * Leaves every field null, including coopTypeId, which no constructor sets.
     */
    public CycleOrgBean() {
    }

    public CycleOrgBean(Long orgId, Long coopOrgId) {
        this.orgId = orgId;
        this.coopOrgId = coopOrgId;
    }

    public CycleOrgBean(Long orgId, String billNo, Long coopOrgId) {
        this(orgId, coopOrgId);
        this.billNo = billNo;
    }

    /**
     * The argument order differs from the three-argument constructor: billNo comes last here and
     * is moved to the middle when delegating.
     */
    public CycleOrgBean(Long orgId, Long coopOrgId, String dataSource, String billNo) {
        this(orgId, billNo, coopOrgId);
        this.dataSource = dataSource;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCoopOrgId() {
        return coopOrgId;
    }

    public void setCoopOrgId(Long coopOrgId) {
        this.coopOrgId = coopOrgId;
    }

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

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public Long getCoopTypeId() {
        return coopTypeId;
    }

    public void setCoopTypeId(Long coopTypeId) {
        this.coopTypeId = coopTypeId;
    }
}
