/*
 * Validates the parent administrative organization named on each row of a batch organization
 * change bill and returns one CalibratorBean per failed rule. check first gathers disabled and
 * to-be-disabled orgs from the current bill and from other in-flight bills via the cache model. It
 * then queries the database for disabled and future-disabled parents of this bill's enabled orgs,
 * and walks every row of each checked entry. The cacheModel field must be set by check before
 * checkParentOrgOfParentChg runs. The two query-result fields are replaced only when this bill has
 * enabled orgs; otherwise they keep what they held, which is empty on a fresh instance.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 上级行政组织校验-行政组织批量调整
 *
 */
public class ParentOrgBatchCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Assigned at the start of every check call; the private helper reads its operate type from
     * here.
     */
    private OrgBatchCheckCacheModel cacheModel;

    /**
     * Boids among this bill's parent orgs that the helper query reports as disabled at the bill's
     * effect date; matched against a row's parent boid, not its id.
     */
    private Set<Long> dbParentBoIdSet = Sets.newHashSetWithExpectedSize(10);

    /**
     * Parent boid to the date it will be disabled; the date is shown in messages as yyyy-MM-dd.
     */
    private  Map<Long, Date> futureDisableOrgIdMap = new HashMap<>(16);


    /**
     * Runs every rule on every row and never stops early, so one row can yield several beans. An
     * empty list means the bill passed.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Entry key to tab display name, used as the first placeholder of every message.
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        this.cacheModel = cacheModel;
        //自己的停用组织Map<orgid,number>
        Map<Long, String> disableOrgIdMap = cacheModel.getOwnDisableOrgIdSet();
        //自己的待停用组织Map<orgid,number>
        Map<Long, String> ownTobeDisableOrgIdMap = cacheModel.getOwnTobeDisableOrgIdMap();
        //来自其他单的的停用组织Map<orgid,billNo>
        Map<Long, String> billDisableOrgIdSet = cacheModel.getBillOrgList().stream()
                .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                .collect(Collectors.toMap(dto -> dto.getOrgId(), dto -> dto.getBillNo(), (k1, k2) -> k1));
        //来自其他单的待停用组织Map<orgid, Pair<billNo, name>>
        Map<Long, Pair<String,String>> billTobeDisableOrgIdSet = cacheModel.getBillOrgList().stream()
                .filter(dto -> dto.isTobeDisableFlag())
                .collect(Collectors.toMap(dto -> dto.getOrgId(), dto -> new Pair(dto.getBillNo(), dto.getName())
                                            , (k1, k2) -> k1));
        // Parent boids of this bill's enabled orgs drive the two database queries below.
        Set<Long> ownParentBoIdSet = Sets.newHashSetWithExpectedSize(10);
        cacheModel.getOwnEnableOrgList().forEach(dto -> {
            ownParentBoIdSet.add(dto.getParentOrgBoId());
        });
        // Skips both queries when the bill has no enabled orgs, leaving the fields at their prior
        // contents.
        if (!CollectionUtils.isEmpty(ownParentBoIdSet)) {
            dbParentBoIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(ownParentBoIdSet, cacheModel.getEffectDate());
            futureDisableOrgIdMap = OrgBatchBillCheckHelper.queryFutureDisableOrgIdSet(ownParentBoIdSet,cacheModel.getEffectDate());
        }
        List<CalibratorBean> result = new ArrayList<>();
        for (String entryKey : EntryEntityEnum.getEntryKeys()) {
            // Info, disable, merge and split tabs are not checked here; every remaining tab's rows
            // carry a parentorg that is read without a null check.
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                continue;
            }
            // Rows of the current tab; each row is checked independently against the maps built
            // above.
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                //所属组织id
                Long buOrgId = dynamicObject.getDynamicObject("org") != null ? dynamicObject.getLong("org.id") : 100000L;
                // Runs first but adds a bean only on the parent-change tab, so its message
                // precedes the other rules' messages for that row.
                checkParentOrgOfParentChg(entryKey, dynamicObject, result);
                DynamicObject parentOrg = dynamicObject.getDynamicObject("parentorg");
                // Database-derived lookups (dbParentBoIdSet, futureDisableOrgIdMap) are keyed by
                // boid, while the own-bill and other-bill maps are keyed by org id, hence both are
                // read.
                Long parentBoId = parentOrg.getLong("boid");
                Long parentOrgId = parentOrg.getLong("id");
                String orgName = dynamicObject.getString("name");
                // One bean serves both the not-enabled rule and the database-disabled rule; a
                // parent failing both appears once.
                CalibratorBean bean = new CalibratorBean("ParentOrgBatchCheckServiceImpl_1",
                        ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织已停用，请修改。",
                                "ParentOrgBatchCheckServiceImpl_1", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName});
                //数据上未启用,校验失败
                if (!HRStringUtils.equals("1", parentOrg.getString("enable"))) {
                    // Any enable value other than the string "1" counts as not enabled.
                    result.add(bean);
                } else if (dbParentBoIdSet.contains(parentBoId)) {
                    //数据库对应上级已停用（异动），校验失败（当前上级行政组织和调整后的上级行政组织）
                    result.add(bean);
                }

                //上级行政组织为待停用组织，提示上级行政组织为待停用组织，不能调整、修改
                if(!SystemParamHelper.getAllowTobeDisableChg(buOrgId)){
                    if(parentOrg.getBoolean("tobedisableflag")){
                        // Parent-change tab rows get the cannot-move-under message; rows of other
                        // tabs get the cannot-add-under message.
                        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_10",
                                    ResManager.loadKDString("“%1$s”页签下“%2$s” ：“%3$s”为待停用组织，不能调整到该组织下。",
                                            "ParentOrgBatchCheckServiceImpl_10", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName, parentOrg.getString("name")}));

                        } else {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_11",
                                    ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”为待停用组织，不能在该组织下新增组织。",
                                            "ParentOrgBatchCheckServiceImpl_11", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName,parentOrg.getString("name")}));

                        }
                     }
                }

                //本条单据中多条变更记录中出现了上级行政组织的停用
                if (!CollectionUtils.isEmpty(disableOrgIdMap.keySet())) {
                    // The third placeholder is the value stored in the own disable map for that
                    // org id.
                    if (disableOrgIdMap.containsKey(parentOrgId)) {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_2",
                                ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”在本单中已停用，请修改。",
                                        "ParentOrgBatchCheckServiceImpl_2", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName, disableOrgIdMap.get(parentOrgId)}));


                    }
                }
                //本条单据中多条变更记录中出现了上级行政组织的待停用
                if (!CollectionUtils.isEmpty(ownTobeDisableOrgIdMap.keySet())) {
                    // Like the flag-based rule above, this own-bill to-be-disabled rule applies
                    // only when the system parameter disallows changes under to-be-disabled orgs.
                    if (ownTobeDisableOrgIdMap.containsKey(parentOrgId)) {
                        if(!SystemParamHelper.getAllowTobeDisableChg(buOrgId)){
                            if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                                result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_8",
                                        ResManager.loadKDString("“%1$s”“%2$s”：上级行政组织“%3$s”在本单中已设置为待停用组织，不能调整到该组织下。",
                                                "ParentOrgBatchCheckServiceImpl_8", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName, ownTobeDisableOrgIdMap.get(parentOrgId)}));
                            } else {
                                // Same condition as above, worded for tabs that create orgs rather
                                // than move them.
                                result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_9",
                                        ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”在本单中已设置为待停用组织，不能在该组织下新增组织。",
                                                "ParentOrgBatchCheckServiceImpl_9", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName, ownTobeDisableOrgIdMap.get(parentOrgId)}));
                            }
                        }

                    }
                }

                //其他未完成单据待停用
                if (billTobeDisableOrgIdSet.containsKey(parentOrgId)) {
                    // For the other-bill to-be-disabled map, the Pair key is the bill number and
                    // the value is the org name. The message therefore passes getValue as the
                    // third placeholder and getKey as the fourth. When several bills mark the same
                    // org, the merge function keeps the first entry.
                    if(!SystemParamHelper.getAllowTobeDisableChg(buOrgId)){
                        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_5",
                                    ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”在在途单据“%4$s”中已设置为待停用组织，不能调整到该组织下。",
                                            "ParentOrgBatchCheckServiceImpl_5", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName, billTobeDisableOrgIdSet.get(parentOrgId).getValue(), billTobeDisableOrgIdSet.get(parentOrgId).getKey()}));
                        } else {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_7",
                                    ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织“%3$s”在在途单据“%4$s”中已设置为待停用组织，不能在该组织下新增组织。",
                                            "ParentOrgBatchCheckServiceImpl_7", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName, billTobeDisableOrgIdSet.get(parentOrgId).getValue(), billTobeDisableOrgIdSet.get(parentOrgId).getKey()}));
                        }
                    }

                }
                //其他未完成单据停用
                if (!CollectionUtils.isEmpty(billDisableOrgIdSet)) {
                    // A disable in another in-flight bill is always an error; unlike the
                    // to-be-disabled rules, no system parameter gates it.
                    if (billDisableOrgIdSet.containsKey(parentOrgId)) {
                        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_3",
                                    ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织在在途单据“%3$s”中做了停用操作，不能调整到该组织下，请修改。",
                                            "ParentOrgBatchCheckServiceImpl_3", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName, billDisableOrgIdSet.get(parentOrgId)}));
                        } else {
                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_6",
                                    ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织在在途单据“%3$s”中做了停用操作，不能在该组织下新增组织，请修改。",
                                            "ParentOrgBatchCheckServiceImpl_6", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName, billDisableOrgIdSet.get(parentOrgId)}));
                        }
                    }
                }

                //上级行政组织将来停用
                if (!CollectionUtils.isEmpty(futureDisableOrgIdMap) ) {
                    // The future-disable lookup uses the parent boid. For example, a parent whose
                    // boid maps to a later date yields message 12 or 13 with that date formatted
                    // yyyy-MM-dd.
                    if (futureDisableOrgIdMap.containsKey(parentBoId)){
                        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {

                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_12",
                                    ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织将在%3$s停用，不能调整到该行政组织下，请修改。",
                                            "ParentOrgBatchCheckServiceImpl_12", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName,HRDateTimeUtils.format(futureDisableOrgIdMap.get(parentBoId),"yyyy-MM-dd") }));
                        } else {

                            result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_13",
                                    ResManager.loadKDString("“%1$s”页签下“%2$s”：上级行政组织将在%3$s停用，不能在该组织下新设组织，请修改。",
                                            "ParentOrgBatchCheckServiceImpl_13", "odc-homs-business", new Object[]{}), new Object[]{entryName, orgName,HRDateTimeUtils.format(futureDisableOrgIdMap.get(parentBoId),"yyyy-MM-dd") }));
                        }

                    }
                }
            }
        }
        return result;
    }

    /**
     * Applies only on the parent-change tab and only when the cached operate type is not 3; any
     * other tab or that operate type leaves result untouched.
     */
    private void checkParentOrgOfParentChg(String entryKey, DynamicObject dynamicObject, List<CalibratorBean> result) {
        //调整上级页签：调整后的上级行政组织不能与原上级相同
        if(HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey()) && cacheModel.getOperateType() != 3) {
            String orgName = dynamicObject.getString("name");
            DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
            // The original parent is read from the row's adminorg by id, while the new parent is
            // read from the row by boid.
            long oriParentorgId = adminorg.getLong("parentorg.id");
            Long parentBoId = dynamicObject.getLong("parentorg.boid");
            // The Long boid is unboxed, so the comparison is numeric. For example, an original
            // parent id of 5 and a new parent boid of 5 add message 4, meaning the parent did not
            // change.
            if (oriParentorgId == parentBoId) {
                result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_4",
                        ResManager.loadKDString("“调整上级”页签下“%s”：调整后上级行政组织未发生变化，请修改。",
                                "ParentOrgBatchCheckServiceImpl_4", "odc-homs-business", new Object[]{}), new Object[]{orgName}));
            }
        }
    }

}
