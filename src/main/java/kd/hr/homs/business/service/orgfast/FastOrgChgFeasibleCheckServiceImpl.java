/*
 * Checks whether a parent-organization change or an organization-info change to one administrative
 * organization in a batch bill can go ahead, and returns one CalibratorBean message per rule it
 * breaks. check first loads the change-type id-to-name map into a field. It then tests whether the
 * organization is disabled and whether it has data that takes effect in the future. Last, it calls
 * checkBillOrgColl, which reads that map to name conflicting entries in other bills, so the map
 * must be loaded before that call.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 调整内容可行性校验
 */
public class FastOrgChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Change-type id to display name, replaced on every check call and read only by
     * checkBillOrgColl when it builds its messages.
     */
    private Map<Long, String> changeTypeIdNameMap;

    /**
     * For change types other than parent and info, no rule applies and an empty list is returned.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
        String changeType = cacheModel.getChangeType();
        // 父组织[1]、组织信息[3]做数据互斥校验、在途单据校验
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType) || HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
            // 如果不存在未来数据、当前无数据在途、组织状态为已启用，则符合修改条件
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            // orgId is matched against the orgId of bill entries in checkBillOrgColl, while boId
            // keys the status and future-data queries.
            Long orgId = adminorg.getLong("id");
            Long boId = adminorg.getLong("boid");
            String orgName = targetObject.getString("name");
            Date effectDate = targetObject.getDate("effdt");
            // 获取行政组织当前状态为停用的行政组织id
            Set<Long> currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(Sets.newHashSet(boId));
            // The organization counts as disabled when its boId is in the currently-disabled set
            // or when its enable field is anything other than "1"; either source alone is enough.
            if (currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminorg.getString("enable"))) {
                // Under the "orgChangeEnabled" check type the disabled message is skipped, though
                // the other checks still run.
                if (!HRStringUtils.equals(cacheModel.getCheckType(), "orgChangeEnabled")) {
                    result.add(new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_1", ResManager.loadKDString("“%1$s”已停用，不允许“%2$s”。",
                            "FastOrgChgFeasibleCheckServiceImpl_1", "odc-homs-business", new Object[0]), new Object[]{orgName, BillEntryHelperEnum.getEntryDescriptionByChangeName(changeType)}));
                }
            }
            // 存在未来生效数据
            DynamicObjectCollection futureCollection = AdminOrgFastChgHelper.enabledFutureCollection(Collections.singletonList(boId), effectDate);
            // Only the bsed of the first future row is shown, formatted yyyy-MM-dd; the third
            // placeholder gets the parent or info entry name, following the change type.
            if (futureCollection.size() > 0) {
                String entryName = HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType) ?
                        EntryEntityEnum.parentEntry.getEntryName():EntryEntityEnum.infoEntry.getEntryName();
                result.add(new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_5", ResManager.loadKDString("“%1$s”有未来%2$s的待生效数据，需要将未来生效的数据撤销后才可%3$s。", "FastOrgChgFeasibleCheckServiceImpl_5", "odc-homs-business", new Object[0]),
                        new Object[]{orgName, HRDateTimeUtils.format(futureCollection.get(0).getDate("bsed"), "yyyy-MM-dd"), entryName}));
            }

            // 获取行政组织在途变更
            if (HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
                OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(Sets.newHashSet(boId));
            }

            // 获取单据中行政组织信息
            checkBillOrgColl(orgId, orgName, cacheModel.getBillOrgList(), changeType, result);
        }

        return result;
    }

    /**
     * Scans every bill entry for the same organization version, skipping the rest, and can add up
     * to two messages per matching entry: one for a disable entry and one for a parent, info,
     * merge or split entry.
     */
    private void checkBillOrgColl(Long currentOrgId, String orgName, List<OrgBatchCheckDto> billOrgList, String changeType, List<CalibratorBean> result) {
        for (OrgBatchCheckDto dto : billOrgList) {
            long billOrgId = dto.getOrgId();
            // billOrgId is a primitive long, so currentOrgId is unboxed and compared by value; a
            // null currentOrgId would throw NullPointerException here.
            if (billOrgId != currentOrgId) {
                continue;
            }
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            // The conflicting change type's name comes from changeTypeIdNameMap; an id missing
            // from that map puts null into the message.
            if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                result.add(new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_3", ResManager.loadKDString("“%1$s”已存在单据“%2$s” 的“%3$s”中，不允许“%4$s”。",
                        "FastOrgChgFeasibleCheckServiceImpl_3", "odc-homs-business", new Object[0]), new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId), BillEntryHelperEnum.getEntryDescriptionByChangeName(changeType)}));
            }
            // contains boxes changeTypeId to Long and matches by equals, so only these four
            // change-type constants raise the "several changes at once" message.
            List<Long> changeTypeList = Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                    OrgBatchChgBillConstants.CHANGE_TYPE_INFO,
                    OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
                    OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
            if (changeTypeList.contains(changeTypeId)) {
                result.add(new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_4", ResManager.loadKDString("“%1$s”已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                        "FastOrgChgFeasibleCheckServiceImpl_4", "odc-homs-business", new Object[0]), new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));
            }
        }

    }
}
