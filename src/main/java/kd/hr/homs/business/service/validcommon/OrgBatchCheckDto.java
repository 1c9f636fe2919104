/*
 * Flat carrier for one organisation's data in the adjustment checks, filled from whichever source
 * supplies it: a bill entry row, another in-flight bill, or stored organisation data. Every field
 * is a nullable wrapper except tobeDisableFlag, so any value not set reads as null.
 * OrgBatchBillCheckContext fills only a subset from an entry row: entry, change type, org and
 * parent ids and boids, type ids, number, name and the to-be-disabled flag.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Date;
import java.util.List;

/**
 * 行政组织调整校验数据：单据分录、在途单据或行政组织数据中一个组织的校验所需信息
 */
public class OrgBatchCheckDto {

    /**
     * 单据id
     */
    private Long billId;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 分录id
     */
    private Long entryId;

    /**
     * 变更类型id
     */
    private Long changeTypeId;

    /**
     * 变更场景id
     */
    private Long changeSceneId;

    /**
     * 行政组织id（版本id）
     */
    private Long orgId;

    /**
     * 行政组织boid
     */
    private Long orgBoId;

    /**
     * 分录行政组织的boid
     */
    private Long adminOrgBoid;

    /**
     * 上级行政组织id
     */
    private Long parentOrgId;

    /**
     * 上级行政组织boid
     */
    private Long parentOrgBoId;

    /**
     * 调整后的上级行政组织boid
     */
    private Long afterParentBoId;

    /**
     * 行政组织类型id
     */
    private Long orgTypeId;

    /**
     * 行政组织类型标准类型id
     */
    private Long orgTypeStdId;

    /**
     * 名称
     */
    private String name;

    /**
     * 编码
     */
    private String number;

    /**
     * 待停用
     */
    private boolean tobeDisableFlag;

    /**
     * 语种
     */
    private String localeId;

    /**
     * 数据状态
     */
    private String dataStatus;

    /**
     * 生效日期
     */
    private Date orgBsed;

    /**
     * 失效日期
     */
    private Date orgBsled;

    /**
     * 单据生效日期
     */
    private Date effectDate;

    /**
     * 成立日期
     */
    private Date establishmentDate;

    /**
     * 组织名称
     */
    private String orgName;

    /**
     * 协作类型名称
     */
    private String orgCoopTypeName;

    /**
     * 多语言名称（OrmLocaleValue或Map）
     */
    private Object orgNameObj;

    /**
     * 序号
     */
    private Integer index;

    /**
     * 组织结构项目上级关系
     */
    private List<StructCycleOrgBean> structCycleOrgBeans;

    public Long getBillId() {
        return billId;
    }

    /**
     * The context drops rows from other bills whose bill id equals the current one, and stamps the
     * current bill id on its own rows.
     */
    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public void setChangeSceneId(Long changeSceneId) {
        this.changeSceneId = changeSceneId;
    }

    /**
     * Version id of the organisation; the cache model's to-be-disabled map is keyed by this value.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Boid of the organisation, distinct from the version id in orgId; the parent-tab boids in the
     * cache model are of this kind.
     */
    public Long getOrgBoId() {
        return orgBoId;
    }

    public void setOrgBoId(Long orgBoId) {
        this.orgBoId = orgBoId;
    }

    /**
     * Kept apart from orgBoId; the context does not fill it.
     */
    public Long getAdminOrgBoid() {
        return adminOrgBoid;
    }

    public void setAdminOrgBoid(Long adminOrgBoid) {
        this.adminOrgBoid = adminOrgBoid;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(Long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    /**
     * Filled from the row's parentorg.boid.
     */
    public Long getParentOrgBoId() {
        return parentOrgBoId;
    }

    public void setParentOrgBoId(Long parentOrgBoId) {
        this.parentOrgBoId = parentOrgBoId;
    }

    public void setAfterParentBoId(Long afterParentBoId) {
        this.afterParentBoId = afterParentBoId;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public void setOrgTypeId(Long orgTypeId) {
        this.orgTypeId = orgTypeId;
    }

    /**
     * The standard type id that the rule sets in OrgBatchCheckConstants hold, such as 1010 for
     * group; orgTypeId is the concrete type.
     */
    public Long getOrgTypeStdId() {
        return orgTypeStdId;
    }

    public void setOrgTypeStdId(Long orgTypeStdId) {
        this.orgTypeStdId = orgTypeStdId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * A primitive flag, false unless set; rows set to true feed the cache model's to-be-disabled
     * map.
     */
    public boolean isTobeDisableFlag() {
        return tobeDisableFlag;
    }

    public void setTobeDisableFlag(boolean tobeDisableFlag) {
        this.tobeDisableFlag = tobeDisableFlag;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    /**
     * A status code held as a string, matching the "0", "1" and "2" codes of the status sets in
     * OrgBatchCheckConstants.
     */
    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    /**
     * orgBsed and orgBsled bound the organisation record itself, apart from the bill date kept in
     * effectDate.
     */
    public Date getOrgBsed() {
        return orgBsed;
    }

    public void setOrgBsed(Date orgBsed) {
        this.orgBsed = orgBsed;
    }

    public Date getOrgBsled() {
        return orgBsled;
    }

    public void setOrgBsled(Date orgBsled) {
        this.orgBsled = orgBsled;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public void setEstablishmentDate(Date establishmentDate) {
        this.establishmentDate = establishmentDate;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgCoopTypeName() {
        return orgCoopTypeName;
    }

    public void setOrgCoopTypeName(String orgCoopTypeName) {
        this.orgCoopTypeName = orgCoopTypeName;
    }

    /**
     * Typed as Object so that either multilingual form fits; a reader must check the runtime type
     * before casting.
     */
    public Object getOrgNameObj() {
        return orgNameObj;
    }

    public void setOrgNameObj(Object orgNameObj) {
        this.orgNameObj = orgNameObj;
    }

    /**
     * Boxed, so it is null when no position was assigned.
     */
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Null until set, since no empty default list is created.
     */
    public List<StructCycleOrgBean> getStructCycleOrgBeans() {
        return structCycleOrgBeans;
    }

    public void setStructCycleOrgBeans(List<StructCycleOrgBean> structCycleOrgBeans) {
        this.structCycleOrgBeans = structCycleOrgBeans;
    }
}
