/*
 * Validates the parent administrative organization of one entry in a batch organization change
 * bill and returns a list of CalibratorBean messages, which is empty when every rule passes. Only
 * entries whose change type is add or parent adjustment are checked, and the platform root
 * organization is exempt. The rules combine the entry's own parentorg data,
 * OrgBatchBillCheckHelper queries scoped to the cache model's effective date, disable rows of the
 * current bill, in-transit bills held in the cache model, and a business-unit parameter. Each
 * failing rule appends its own message, so one entry can produce several messages in a single
 * call.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 上级行政组织校验服务类
 */
public class ParentOrgCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Failures are collected rather than thrown, so the caller sees every broken rule at once; the
     * returned list is never null.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {

        // Messages are appended in the order the rules run below, which fixes the order in which
        // they are shown.
        List<CalibratorBean> retData = new ArrayList<>();
        // 变更类型
        final String changeType = cacheModel.getChangeType();

        // The entry's adminorg boid is read before the change type test but is used only for the
        // root organization comparison.
        Long currentOrgBoId = targetObject.getLong("adminorg.boid");
        //获取批量工单所在业务单元
        Long buOrgId = targetObject.getLong("org.id");

        // 仅新增组织、调整上级行政组织时校验
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            // 当前组织为平台根组织时不校验
            long rootOrgId = PlatformRootUtils.getLongRootIdOfPlatform();
            // Returning the still-empty list here means the root organization also skips the
            // unchanged-parent check, not only the validity rules.
            if (rootOrgId == currentOrgBoId) {
                return retData;
            }

            // 校验2：调整上级行政组织:调整后的上级行政组织=原组织
            checkParentOrgOfParentChg(changeType, targetObject, retData);

            // getLong is called on this object directly, so any add or parent-adjustment entry
            // that reaches this point must have a parent organization set.
            DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
            // The helper queries above and below are keyed by the parent's boid, while the in-bill
            // and in-transit checks compare against this id.
            Long parentOrgId = parentOrg.getLong("id");
            Long parentBoId = parentOrg.getLong("boid");
            // 存量已停用组织
            Set<Long> boIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(Sets.newHashSet(parentBoId), cacheModel.getEffectDate());
            // 将在xx日期停用组织,Map<boid,停用日期>
            Map<Long, Date> futureDisableOrgBoIdMap = OrgBatchBillCheckHelper.queryFutureDisableOrgIdSet(Sets.newHashSet(parentBoId),cacheModel.getEffectDate());
            // 未来生效组织Map
            Map<Long, DynamicObject> futureOrgId2OrgMap = OrgBatchBillCheckHelper.queryFutureOrgId2Org(Sets.newHashSet(parentBoId), cacheModel.getEffectDate());
            //异常提示
            CalibratorBean bean = new CalibratorBean("ParentOrgCheckServiceImpl_1", ResManager.loadKDString("上级行政组织已停用，请修改。", "ParentOrgCheckServiceImpl_1", "odc-homs-business", new Object[]{}), new Object[]{});
            //校验上级行政组织有效性：新增、调整
            if ("1".equals(parentOrg.get("enable"))) {
            } else {
                // Any enable value other than "1", including a missing one, adds the disabled
                // message. The bean instance is shared with the next check, so both rules can add
                // the same object.
                retData.add(bean);
            }
            //校验上级行政组织有效性：新增、调整
            if(boIdSet.contains(parentBoId)) {
                // boIdSet was queried with parentBoId alone, so containment means the helper
                // reported this parent as disabled at the effective date.
                retData.add(bean);
            }
            // 校验6：上级行政组织在本组织调整单中已停用
            Set<Long> currentOrgIdSet = cacheModel.getCurrentOrgColl().stream().filter(dy -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dy.getDynamicObject("changetype").getLong("id"))).map(dy -> HRDyObjectPropUtil.getId(dy.getDynamicObject("adminorg"))).collect(Collectors.toSet());
            // currentOrgIdSet holds the adminorg ids of rows in this same bill whose change type
            // is CHANGE_TYPE_DISABLE. For example, if one row disables org 100 and another row
            // moves an org under 100, this rule fires.
            if (currentOrgIdSet.contains(parentOrgId)) {
                retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_2", ResManager.loadKDString("上级行政组织在本单已停用，请修改。", "ParentOrgCheckServiceImpl_2", "odc-homs-business", new Object[]{}), new Object[]{}));
            }
            // 校验7：上级行政组织在在途单被停用，不允许调整到xx组织下
            Set<Long> billOrgIdSet = cacheModel.getBillOrgList().stream().filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())).map(OrgBatchCheckDto::getOrgId).collect(Collectors.toSet());
            // Works like the in-bill rule but reads OrgBatchCheckDto entries from other in-transit
            // bills, matching on their change type id and org id.
            if (billOrgIdSet.contains(parentOrgId)) {
                retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_3", ResManager.loadKDString("上级行政组织存在在途单停用业务，请修改。", "ParentOrgCheckServiceImpl_3", "odc-homs-business", new Object[]{}), new Object[]{}));
            }
            // 在途单中做了待停用操作的组织，Map<组织id, Pair<单据编号, 名称>>
            Map<Long, Pair<String, String>> billTobeDisableOrgIdSet = cacheModel
                    .getBillOrgList().stream().filter(dto -> dto.isTobeDisableFlag()).collect(Collectors.toMap(dto -> dto.getOrgId(),
                            dto -> new Pair<>(dto.getBillNo(), dto.getName()),(k1,k2) ->k1));
            // 业务单元上的开关参数：是否允许待停用组织变更
            boolean allowTobeDisableChg = SystemParamHelper.getAllowTobeDisableChg(buOrgId);
            // buOrgId comes from the entry's org field. When that business unit allows changes to
            // pending-disable organizations, both pending-disable rules are skipped. Otherwise a
            // parent flagged tobedisableflag is rejected, with wording chosen by change type.
            if(!allowTobeDisableChg && parentOrg.getBoolean("tobedisableflag")){
                // Both messages fill their %s placeholder with the parent organization's name.
                if(HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())){
                    retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_9",
                            ResManager.loadKDString("上级行政组织“%s”为待停用组织，不能调整到该组织下。", "ParentOrgCheckServiceImpl_9",
                                    "odc-homs-business", new Object[]{}), new Object[]{parentOrg.getString("name")}));
                }else{
                    retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_10",
                            ResManager.loadKDString("上级行政组织“%s”为待停用组织，不能在该组织下新增组织。","ParentOrgCheckServiceImpl_10",
                                    "odc-homs-business", new Object[]{}), new Object[]{parentOrg.getString("name")}));
                }
            }
            // The toMap merge function keeps the first entry when several in-transit bills mark
            // the same organization, so the message cites the bill number seen first.
            if (billTobeDisableOrgIdSet.containsKey(parentOrgId) && !allowTobeDisableChg){
                // Any change type other than add reaches the else branch, which here can only be a
                // parent adjustment.
                if(HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())){
                    retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_7", ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“待停用”操作，不能在该组织下新增组织，请修改。",
                            "ParentOrgCheckServiceImpl_7", "odc-homs-business", new Object[]{}), new Object[]{billTobeDisableOrgIdSet.get(parentOrgId).getKey()}));
                }else{
                    retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_8", ResManager.loadKDString("上级行政组织在在途单据（编号：%s）中做了“待停用”操作，不能调整到该组织下，请修改。",
                            "ParentOrgCheckServiceImpl_8", "odc-homs-business", new Object[]{}), new Object[]{billTobeDisableOrgIdSet.get(parentOrgId).getKey()}));
                }
            }
            // 上级行政组织将在未来日期停用
            if(futureDisableOrgBoIdMap.containsKey(parentBoId)){
                if(HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())){
                    retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_11", ResManager.loadKDString("上级行政组织将在%s停用，不能在该组织下新设组织，请修改。",
                            "ParentOrgCheckServiceImpl_11", "odc-homs-business", new Object[]{}), new Object[]{HRDateTimeUtils.format(futureDisableOrgBoIdMap.get(parentBoId)), "yyyy-MM-dd"}));
                }else{
                    retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_12", ResManager.loadKDString("上级行政组织将在%s停用，不能调整到该行政组织下，请修改。",
                            "ParentOrgCheckServiceImpl_12", "odc-homs-business", new Object[]{}), new Object[]{HRDateTimeUtils.format(futureDisableOrgBoIdMap.get(parentBoId)), "yyyy-MM-dd"}));
                }
            }
            //待生效的组织，成立日期不能早于批量事务成立日期
            if (futureOrgId2OrgMap.containsKey(parentOrg.getLong("boid")) && HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(), changeType)) {
                // For a new organization, its own establishment date is compared with the future
                // parent's. For example, a parent established on day 10 and a new organization on
                // day 8 fails, because day 8 is before day 10.
                DynamicObject futureParentOrg = futureOrgId2OrgMap.get(parentOrg.getLong("boid"));
                // Both names are read here because message 13 places the parent's name twice and
                // the new organization's name once.
                String orgName = targetObject.getString("name");
                String futureParentName = futureParentOrg.getString("name");
                Date batchDate = targetObject.getDate("establishmentdate");
                Date futureDate = futureParentOrg.getDate("establishmentdate");
                if (HRDateTimeUtils.dayBefore(batchDate, futureDate)) {
                    retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_13", ResManager.loadKDString("上级行政组织“%1$s”为未来生效的新设行政组织，新增行政组织“%2$s”成立日期需大于或等于“%3$s”成立日期%4$s。", "ParentOrgCheckServiceImpl_13", "odc-homs-business", new Object[]{}),
                            new Object[]{futureParentName, orgName, futureParentName, HRDateTimeUtils.format(futureDate, "yyyy-MM-dd")}));
                }
            } else if (futureOrgId2OrgMap.containsKey(parentOrg.getLong("boid")) && HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType)) {
                // For a parent adjustment the moved organization already exists, so the bill's
                // effective date from the cache model is compared instead of an establishment
                // date.
                DynamicObject futureParentOrg = futureOrgId2OrgMap.get(parentOrg.getLong("boid"));
                String futureParentName = futureParentOrg.getString("name");
                Date batchDate = cacheModel.getEffectDate();
                Date futureDate = futureParentOrg.getDate("establishmentdate");
                if (HRDateTimeUtils.dayBefore(batchDate, futureDate)) {
                    retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_14", ResManager.loadKDString("上级行政组织“%1$s”为未来生效的新设行政组织，组织调整申请单生效日期需大于或等于“%2$s”成立日期%3$s。", "ParentOrgCheckServiceImpl_14", "odc-homs-business", new Object[]{}),
                            new Object[]{futureParentName, futureParentName, HRDateTimeUtils.format(futureDate, "yyyy-MM-dd")}));
                }
                //停用未来部门不允许调整到本部门下
                if (futureParentOrg.get("enable").equals("0") && HRDateTimeUtils.dayBefore(batchDate, futureDate)) {
                    // Reuses batchDate and futureDate from this branch and fires only when the
                    // future parent's enable value is "0".
                    retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_15", ResManager.loadKDString("上级行政组织将在%1$s停用，组织调整申请单生效日期需小于或等于“%2$s”未来停用日期。", "ParentOrgCheckServiceImpl_15", "odc-homs-business", new Object[]{}),
                            new Object[]{HRDateTimeUtils.format(futureDate, "yyyy-MM-dd"), futureParentName}));
                }
            }

        }
        // Change types other than add and parent adjustment reach this line without any check, so
        // they always get an empty list.
        return retData;
    }

    /**
     * Runs only for parent adjustments. It reads the current parent from the entry's adminorg and
     * the requested parent from the entry's parentorg, and adds one message when the two values
     * are equal.
     */
    private void checkParentOrgOfParentChg(String changeType, DynamicObject targetObject, List<CalibratorBean> retData) {
        if (HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            long oriParentorgId = adminorg.getLong("parentorg.id");
            long parentBoId= targetObject.getLong("parentorg.boid");
            if (oriParentorgId == parentBoId) {
                retData.add(new CalibratorBean("ParentOrgCheckServiceImpl_4", ResManager.loadKDString("调整后上级行政组织未发生变化，请修改。", "ParentOrgCheckServiceImpl_4", "odc-homs-business", new Object[]{}), new Object[]{}));
            }
        }
    }
}
