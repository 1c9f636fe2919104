/*
 * Mutable state shared across one validation run. The caller sets the bill id, dates and check and
 * change types, while the collection fields start null and are filled by OrgBatchBillCheckContext,
 * which reads null as not yet loaded. Every check service in the run reads the same instance, so
 * whatever is set before handle is kept and not reloaded.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 行政组织调整校验共享数据：调用方设置单据、日期与校验类型，
 * 其余未设置的数据由 OrgBatchBillCheckContext 在校验前补齐
 */
public class OrgBatchCheckCacheModel {

    /**
     * 操作类型
     */
    private int operateType;

    /**
     * 校验类型，如 billBatch-批量调整单整单校验，orgChangeEnabled-组织变更启用校验
     */
    private String checkType;

    /**
     * 当前单据id
     */
    private Long currentBillId;

    /**
     * 单据生效日期
     */
    private Date effectDate;

    /**
     * 当前校验数据的变更类型，见 EntryEntityEnum.getChangeType()
     */
    private String changeType;

    /**
     * 其他在途单据中的组织
     */
    private List<OrgBatchCheckDto> billOrgList;

    /**
     * 本单分录（不含合并、拆分分录）
     */
    private DynamicObjectCollection currentOrgColl;

    /**
     * 本单新增组织、调整上级、变更信息页签中的组织
     */
    private List<OrgBatchCheckDto> ownEnableOrgList;

    /**
     * 本单停用组织：组织id -> 编码
     */
    private Map<Long, String> ownDisableOrgIdSet;

    /**
     * 本单待停用组织：组织id -> 编码
     */
    private Map<Long, String> ownTobeDisableOrgIdMap;

    /**
     * 本单调整上级页签中的组织boid
     */
    private Set<Long> parentEntryIds;

    /**
     * 修改前的单据
     */
    private DynamicObject originalDynamicObject;

    /**
     * 是否合并、拆分
     */
    private boolean mergeSplitFlag;

    /**
     * 单据所属业务单元
     */
    private long orgId;

    /**
     * A primitive int, so it reads 0 when never set.
     */
    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    /**
     * Compared with equals against the context's constants; a null type selects the batch branch
     * never, and the fast branch only if the object has effdt.
     */
    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    /**
     * Null for a bill without an id; the context then uses an empty own collection and keeps every
     * other bill's rows.
     */
    public Long getCurrentBillId() {
        return currentBillId;
    }

    public void setCurrentBillId(Long currentBillId) {
        this.currentBillId = currentBillId;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    /**
     * The context never reads this value itself; it only passes it along inside the model.
     */
    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * Null means not loaded yet, while an empty list counts as loaded and is not filled again.
     */
    public List<OrgBatchCheckDto> getBillOrgList() {
        return billOrgList;
    }

    public void setBillOrgList(List<OrgBatchCheckDto> billOrgList) {
        this.billOrgList = billOrgList;
    }

    /**
     * The context fills this only when it is null, querying by bill id or using an empty
     * collection.
     */
    public DynamicObjectCollection getCurrentOrgColl() {
        return currentOrgColl;
    }

    public void setCurrentOrgColl(DynamicObjectCollection currentOrgColl) {
        this.currentOrgColl = currentOrgColl;
    }

    public List<OrgBatchCheckDto> getOwnEnableOrgList() {
        return ownEnableOrgList;
    }

    public void setOwnEnableOrgList(List<OrgBatchCheckDto> ownEnableOrgList) {
        this.ownEnableOrgList = ownEnableOrgList;
    }

    /**
     * The context fills this from the disable tab's adminorg.id and adminorg.number.
     */
    public Map<Long, String> getOwnDisableOrgIdSet() {
        return ownDisableOrgIdSet;
    }

    public void setOwnDisableOrgIdSet(Map<Long, String> ownDisableOrgIdSet) {
        this.ownDisableOrgIdSet = ownDisableOrgIdSet;
    }

    /**
     * Built from ownEnableOrgList rows whose tobedisableflag is true, so it can be filled only
     * after that list.
     */
    public Map<Long, String> getOwnTobeDisableOrgIdMap() {
        return ownTobeDisableOrgIdMap;
    }

    public void setOwnTobeDisableOrgIdMap(Map<Long, String> ownTobeDisableOrgIdMap) {
        this.ownTobeDisableOrgIdMap = ownTobeDisableOrgIdMap;
    }

    /**
     * Holds boid values taken from the parent tab, not version ids.
     */
    public Set<Long> getParentEntryIds() {
        return parentEntryIds;
    }

    public void setParentEntryIds(Set<Long> parentEntryIds) {
        this.parentEntryIds = parentEntryIds;
    }

    public DynamicObject getOriginalDynamicObject() {
        return originalDynamicObject;
    }

    public void setOriginalDynamicObject(DynamicObject originalDynamicObject) {
        this.originalDynamicObject = originalDynamicObject;
    }

    /**
     * Primitive, so it reads false when never set.
     */
    public boolean isMergeSplitFlag() {
        return mergeSplitFlag;
    }

    public void setMergeSplitFlag(boolean mergeSplitFlag) {
        this.mergeSplitFlag = mergeSplitFlag;
    }

    /**
     * Primitive long, so it reads 0 when never set, unlike the nullable bill id.
     */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
