/*
 * Checks whether one batch organization-change entry can be carried out, and returns a list of
 * CalibratorBean messages; an empty list means no objection was found. check loads shared lookups
 * into instance fields: the cache model, the change-type names, the disabled-org set and the
 * future-version map for the entry's boid. It then runs the checks common to parent adjustment and
 * info change, and hands off to checkParentChg and checkInfoChg, each of which acts only when the
 * cache model's change type matches its own. Those helpers read fields that check sets, so they
 * must run after it within the same call. Every problem found is appended; none stops the others.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * Keeps per-call state in fields, so an instance reflects only the most recent check call, and the
 * private checks depend on that state being filled first.
 */
public class OrgChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Set at the start of each check call; supplies the change type, the effect date, the entries
     * of the current bill and the entries of other bills.
     */
    private OrgBatchCheckCacheModel cacheModel;
    /**
     * Maps a change-type id to its display name, used only to fill the change-type placeholder in
     * messages; an id missing from the map puts null into the message arguments.
     */
    private Map<Long, String> changeTypeIdNameMap;
    // 查询当前禁用的组织
    private Set<Long> currentDisableOrgIdSet;
    // 查询是否有未来生效的组织
    private Map<Long, Date> futureOrgIdMap;

    /**
     * Validates only parent-adjustment and info-change entries; for any other change type the
     * returned list stays empty. For those two types it flags a stale organization version and a
     * second change to the same organization within the current bill, then delegates to the
     * type-specific checks.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetOrganization, OrgBatchCheckCacheModel cacheModel) {
        this.cacheModel = cacheModel;
        // Reloaded on every call from haos_orgchangetype with id and name, so message names follow
        // the current base data.
        this.changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");

        List<CalibratorBean> result = new ArrayList<>();

        // The change type comes from the cache model, not from the entry, so every entry checked
        // with the same cache model takes the same branch.
        String changeType = cacheModel.getChangeType();
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType) ||
                HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
            // 调整上级/变更信息共性校验
            // 名称
            String orgName = targetOrganization.getString("name");
            // adminorg must be present; a null reference throws a NullPointerException on the next
            // line before any check runs.
            DynamicObject adminorg = targetOrganization.getDynamicObject("adminorg");
            Long boId = adminorg.getLong("boid");
            Long orgId = adminorg.getLong("id");
            // The entry's own row id, used below to exclude this entry when scanning the other
            // entries of the same bill.
            Long entryId = targetOrganization.getLong("id");

            // 查询当前禁用的组织
            currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(
                    Sets.newHashSet(boId));
            // 查询是否有未来生效的组织
            futureOrgIdMap = OrgBatchBillCheckHelper.queryFutureOrgIdSet(
                    Sets.newHashSet(boId), cacheModel.getEffectDate());

            // 定义boid和新的orgid的map
            Map<Long, Long> boIdOrgIdMap = OrgBatchBillCheckHelper.queryNewBoIdOrgIdMap(Sets.newHashSet(boId));
            // The query maps the boid to its latest org id; null means no newer version is known,
            // and the staleness check is skipped.
            Long newOrgId = boIdOrgIdMap.get(boId);
            // Example: the entry was built against org id 101, but boid 100 now maps to 102, so
            // the user is told the organization has changed and must adjust from the latest data.
            if (!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)) {
                // 组织已有更新的版本
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_1",
                        ResManager.loadKDString("当前组织已发生变化，请基于最新的信息进行调整。",
                                "OrgChgFeasibleCheckServiceImpl_1",
                                "odc-homs-business"),
                        new Object[0]));
            }

            // 查询组织相关的变更类型
            DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();
            // key: 组织id, value: 变更类型id
            Map<Long, Long> idChangetypeMap = Maps.newHashMapWithExpectedSize(currentOrgColl.size());
            // Builds a map from adminorg id to change-type id over every other entry in the bill;
            // if two entries share an org, the later one's change type wins.
            for (DynamicObject dy : currentOrgColl) {
                // Skipping the entry under check keeps it from matching itself in the
                // multiple-change test below.
                if (!entryId.equals(dy.getLong("id"))) {
                    // The multiple-change test that follows fires only when the entry's org id
                    // appears in this map and the entry's mergesplitstatus is anything other than
                    // "0".
                    idChangetypeMap.put(dy.getLong("adminorg.id"), dy.getLong("changetype.id"));
                }
            }

            // 同时对组织进行多种变动操作校验
            if (idChangetypeMap.containsKey(orgId) && !HRStringUtils.equals(targetOrganization.getString("mergesplitstatus"), "0")) {
                // 摘要：“%1$s”已存在“%2$s”中，不允许同时对组织进行多种变动操作。
                // %1$s：组织名称
                // %2$s：变更类型名称
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_4", ResManager.loadKDString("“%1$s”已存在“%2$s”中，不允许同时对组织进行多种变动操作。",
                        "OrgChgFeasibleCheckServiceImpl_4",
                        "odc-homs-business"),
                        new Object[]{orgName, changeTypeIdNameMap.get(idChangetypeMap.get(orgId))}));
            }

            // Both helpers are called unconditionally; each returns at once unless changeType
            // matches its own entry type, so at most one of them adds messages.
            checkParentChg(changeType, boId, orgId, targetOrganization, result);
            checkInfoChg(changeType, boId, orgId, targetOrganization, result);
        } else if (HRStringUtils.equals(EntryEntityEnum.mergeEntry.getChangeType(), changeType) ||
                HRStringUtils.equals(EntryEntityEnum.splitEntry.getChangeType(), changeType)) {
        }

        // Messages from all checks are returned together, in the order the checks ran.
        return result;
    }


    // 调整上级校验
    private void checkParentChg(String changeType, Long boId, Long currentOrgId, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // Rejects a parent adjustment when the organization is disabled, has a version effective
        // in the future, is the platform root, or already appears in another bill under the
        // disable change type or under a parent, info, merge or split change. boId and
        // currentOrgId both come from the entry's adminorg.
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType)) {

            // 名称
            DynamicObject adminOrg = dynamicObject.getDynamicObject("adminorg");

            // Takes the name from the adminorg record, unlike check, which uses the entry's own
            // name field.
            String orgName = adminOrg.getString("name");
            // 摘要：”%s”已停用，不允许调整上级。
            if (currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminOrg.getString("enable"))) {
                // The organization counts as disabled when its boid is in the set loaded by check
                // or when the adminorg's enable flag is not "1", so a null flag also blocks the
                // change. The future test that follows reports the date held for this boid,
                // formatted as yyyy-MM-dd.
                result.add(new CalibratorBean(
                        "OrgChgFeasibleCheckServiceImpl_2",
                        ResManager.loadKDString(
                                "%s已停用，不允许调整上级。",
                                "OrgChgFeasibleCheckServiceImpl_2",
                                "odc-homs-business"),
                        new Object[]{orgName}));
            }

            // 未来生效数据校验
            if (futureOrgIdMap.containsKey(boId)) {
                // 摘要：“%1$s”有未来%2$s的待生效数据，需要将未来生效的数据撤销后才可调整上级。
                result.add(new CalibratorBean(
                        "OrgChgFeasibleCheckServiceImpl_13",
                        ResManager.loadKDString(
                                "“%1$s”有未来%2$s的待生效数据，需要将未来生效的数据撤销后才可调整上级。",
                                "OrgChgFeasibleCheckServiceImpl_13",
                                "odc-homs-business"),
                        new Object[]{orgName,
                                HRDateTimeUtils.format(futureOrgIdMap.get(boId), "yyyy-MM-dd")}));
            }

            // 根组织限制
            if (!Objects.isNull(boId) && boId.longValue() == PlatformRootUtils.getLongRootIdOfPlatform()) {
                // The root is identified by comparing the boid with the platform root id; a null
                // boid skips this test.
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_6",
                        ResManager.loadKDString(
                                "根组织不允许“调整上级”。",
                                "OrgChgFeasibleCheckServiceImpl_6",
                                "odc-homs-business"),
                        new Object[0]));
            }

            // 校验内容：
            // 1.存在停用组织单据：摘要：“%1$s”已存在单据“%2$s”的“%3$s”中，不允许调整上级。
            // 2.存在合并、调整上级、拆分、变更信息类型：摘要：“%1$s”已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。
            for (OrgBatchCheckDto dto : cacheModel.getBillOrgList()) {
                // Entries of the bill being checked are skipped here because check already
                // compared them through the current entry list; only other bills count.
                if (cacheModel.getCurrentBillId().equals(dto.getBillId())) {
                    continue;
                }
                // Each dto describes one organization entry in another bill; only those whose org
                // id equals currentOrgId produce messages.
                long billOrgId = dto.getOrgId();// 单据组织id
                String billNo = dto.getBillNo();// 单据编号
                long changeTypeId = dto.getChangeTypeId();// 单据变更类型id
                // 1、存在停用组织单据，不允许调整上级
                if (billOrgId == currentOrgId.longValue() &&
                        changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.longValue()) {
                    // Example: another bill that holds this org under the disable change type
                    // produces this message, with that bill's number and the disable type's name.
                    result.add(new CalibratorBean(
                            "OrgChgFeasibleCheckServiceImpl_3",
                            ResManager.loadKDString(
                                    "“%1$s”已存在单据“%2$s” 的“%3$s”中，不允许调整上级。",
                                    "OrgChgFeasibleCheckServiceImpl_3",
                                    "odc-homs-business"),
                            new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));
                }
                // 2.存在合并、调整上级、拆分、变更信息类型
                // %1$s：组织名称
                // %2$s：单据编号
                // %3$s：变更类型名称
                List<Long> changeTypeList = Arrays.asList(
                        OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                        OrgBatchChgBillConstants.CHANGE_TYPE_INFO,
                        OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
                        OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT
                );
                // An entry for the same org whose type is in this list gets the multiple-change
                // message, whatever the disable test above found.
                if (billOrgId == currentOrgId.longValue() && changeTypeList.contains(changeTypeId)) {
                    result.add(new CalibratorBean(
                            "OrgChgFeasibleCheckServiceImpl_5",
                            ResManager.loadKDString(
                                    "“%1$s”已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                                    "OrgChgFeasibleCheckServiceImpl_5",
                                    "odc-homs-business"),
                            new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));

                }
            }

        }
    }


    // 变更信息校验
    private void checkInfoChg(String changeType, Long boId, Long currentOrgId, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // Mirrors checkParentChg for info changes: disabled organizations, organizations with a
        // future version and organizations already in another bill are rejected. When the
        // organization is the platform root, its standard admin org type must also belong to
        // LEVEL4_COMPANY_GROUP.
        if (HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)) {
            // 名称
            DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
            String orgName = adminorg.getString("name");

            // 摘要：”%s”已停用，不允许变更信息。
            if (currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminorg.getString("enable"))) {
                // Uses the same disabled test as parent adjustment; only the message differs.
                result.add(new CalibratorBean(
                        "OrgChgFeasibleCheckServiceImpl_8",
                        ResManager.loadKDString(
                                "%s已停用，不允许变更信息。",
                                "OrgChgFeasibleCheckServiceImpl_8",
                                "odc-homs-business"),
                        new Object[]{orgName}));
            }

            // 未来生效数据校验
            if (futureOrgIdMap.containsKey(boId)) {
                // 摘要：“%1$s”有未来%2$s的待生效数据，需要将未来生效的数据撤销后才可变更信息。
                result.add(new CalibratorBean(
                        "OrgChgFeasibleCheckServiceImpl_12",
                        ResManager.loadKDString(
                                "“%1$s”有未来%2$s的待生效数据，需要将未来生效的数据撤销后才可变更信息。",
                                "OrgChgFeasibleCheckServiceImpl_12",
                                "odc-homs-business"),
                        new Object[]{orgName,
                                HRDateTimeUtils.format(futureOrgIdMap.get(boId), "yyyy-MM-dd")}));
            }

            // 取最新的组织详情信息
            OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(Sets.newHashSet(adminorg.getLong("boid")));

            // 校验内容：
            // 1.存在停用组织单据：摘要：“%1$s”已存在单据“%2$s”的“%3$s”中，不允许变更信息。%1$s：组织名称，%2$s：单据编号，%3$s：变更类型名称
            // 2.存在合并、调整上级、拆分、变更信息类型：摘要：“%1$s”已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。%1$s：组织名称，%2$s：单据编号，%3$s：变更类型名称
            for (OrgBatchCheckDto dto : cacheModel.getBillOrgList()) {
                // Same rule as in checkParentChg: only entries from other bills are compared.
                if (cacheModel.getCurrentBillId().equals(dto.getBillId())) {
                    continue;
                }
                long billOrgId = dto.getOrgId();// 单据组织id
                String billNo = dto.getBillNo();// 单据编号
                long changeTypeId = dto.getChangeTypeId();// 单据变更类型id
                // 1、存在停用组织单据，不允许变更信息
                if (billOrgId == currentOrgId.longValue() &&
                        changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.longValue()) {
                    // Matches exactly as in the parent-adjustment loop; only the message key
                    // differs.
                    result.add(new CalibratorBean(
                            "OrgChgFeasibleCheckServiceImpl_10",
                            ResManager.loadKDString(
                                    "“%1$s”已存在单据“%2$s” 的“%3$s”中，不允许变更信息。",
                                    "OrgChgFeasibleCheckServiceImpl_10",
                                    "odc-homs-business"),
                            new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));
                }
                // 2.存在合并、调整上级、拆分、变更信息类型
                // %1$s：组织名称
                // %2$s：单据编号
                // %3$s：变更类型名称
                List<Long> changeTypeList = Arrays.asList(
                        OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                        OrgBatchChgBillConstants.CHANGE_TYPE_INFO,
                        OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
                        OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT
                );
                // Reuses message key _5, shared with checkParentChg, so both change types show the
                // same text for this case.
                if (billOrgId == currentOrgId.longValue() && changeTypeList.contains(changeTypeId)) {
                    result.add(new CalibratorBean(
                            "OrgChgFeasibleCheckServiceImpl_5",
                            ResManager.loadKDString(
                                    "“%1$s”已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                                    "OrgChgFeasibleCheckServiceImpl_5",
                                    "odc-homs-business"),
                            new Object[]{orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));

                }
            }

            // 校验行政组织类型
            if (!Objects.isNull(boId) && boId.longValue() == PlatformRootUtils.getLongRootIdOfPlatform()) {
                // 行政组织类型
                Long orgTypeId = dynamicObject.getLong("adminorgtype.adminorgtypestd.id");
                // 只能是公司/集团类型
                if (!OrgBatchCheckConstants.LEVEL4_COMPANY_GROUP.contains(orgTypeId)) {
                    // 摘要：根组织的行政组织类型只能为“%s”。
                    result.add(new CalibratorBean(
                            "OrgChgFeasibleCheckServiceImpl_9",
                            ResManager.loadKDString(
                                    "根组织的行政组织类型只能为“%s”。",
                                    "OrgChgFeasibleCheckServiceImpl_9",
                                    "odc-homs-business"),
                            new Object[]{OrgBatchBillCheckHelper.groupCompanyStr()}));
                }
            }
        }
    }

    private void checkOrgMerge() {
    }

    private void checkOrgSplit() {
    }

}
