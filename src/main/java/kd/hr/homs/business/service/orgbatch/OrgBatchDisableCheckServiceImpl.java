/*
 * Validates the rows of a batch organization-change bill's disable entry and returns one
 * CalibratorBean message for each rule a row breaks. check first gathers the rows' ids, boids and
 * parent ids into sets. It then builds lookups from three sources: this bill's other entries
 * (through cacheModel), other in-flight bills, and database queries made through
 * OrgBatchBillCheckHelper and queryEnabledChildren. A single pass over the rows then tests each
 * rule, and every failure is added to the result without stopping early. Only an empty disable
 * entry skips all queries.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 停用组织页签校验
 */
public class OrgBatchDisableCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Expects cacheModel to supply a non-null current bill id and non-null lists of this bill's
     * enabled orgs and of in-flight bill orgs, because each is dereferenced directly below.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // 至今
        String toNow = ResManager.loadKDString("至今", "OrgBatchDisableCheckServiceImpl_9",
            "odc-homs-business");
        //作为返回结果
        List<CalibratorBean> result = new ArrayList<>();
        //获取停用页签的当前单据数据
        String disableKey = EntryEntityEnum.disableEntry.getEntryKey();
        // The disable entry's rows; every later lookup is keyed either by a row's adminorg id or
        // by its adminorg boid.
        DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(disableKey);

        //为空返回空集合
        if (CollectionUtils.isEmpty(orgColl)) {
            // An empty entry yields an empty list, so no helper or database query runs.
            return result;
        }
        //当前单据数据校验所需数据处理
        //停用组织boid与生效日期MAP
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(orgColl.size());
        // Sets collapse duplicate rows, so a boid listed twice is queried once and counted once in
        // the later containsAll test.
        Set<Long> ownDisableBoIdSet = Sets.newHashSetWithExpectedSize(orgColl.size());
        Set<Long> ownDisableOrgIdSet = Sets.newHashSetWithExpectedSize(orgColl.size());
        Set<Long> ownDisableParentIdSet = Sets.newHashSetWithExpectedSize(orgColl.size());
        // One pass fills all four collections; if two rows share a boid, orgIdBsedMap keeps the
        // bsed of the later row.
        orgColl.stream().forEach(dyn -> {
            //行政组织boid与生效日期MAP
            orgIdBsedMap.put(dyn.getLong("adminorg.boid"),
                dyn.getDate("adminorg.bsed"));
            //停用的行政组织boid
            ownDisableBoIdSet.add(dyn.getLong("adminorg.boid"));
            //停用的行政组织id
            ownDisableOrgIdSet.add(dyn.getLong("adminorg.id"));
            //上级行政组织id
            ownDisableParentIdSet.add(dyn.getLong("parentorg.id"));
        });
        //查询单据停用组织的时点生效日期过的最后一个生效日期
        Map<Long, Date> orgInfoLatestBsedMap =
            OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);

        //获取本单的已启用的组织数据
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        //单据已启用组织id和异动类型id的MAP
        Map<Long, Long> ownOrgIdChangeTypeMap =
            Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());
        //单据已经启用组织的father和子行政组织名称MAP
        Map<Long, List<String>> ownParentIdChildNamesMap =
            Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());

        // Builds two lookups from this bill's other entries: org id to change type id, where a
        // later entry overwrites an earlier one for the same org, and parent org id to the names
        // of its children in those entries.
        ownEnableOrgList.forEach(dto -> {
            ownOrgIdChangeTypeMap.put(dto.getOrgId(), dto.getChangeTypeId());
            List<String> childOrgNames =
                ownParentIdChildNamesMap.getOrDefault(dto.getParentOrgId(), new ArrayList<>());
            // Each name is stored bracketed; children A and B under parent 7 give ["[A]", "[B]"],
            // which the later String.join with "," renders as "[A],[B]".
            childOrgNames.add("[" + dto.getName() + "]");
            ownParentIdChildNamesMap.put(dto.getParentOrgId(), childOrgNames);
        });

        // Maps change type id to display name, used only to fill the conflicting change type in
        // message 5.
        Map<Long, String> changeTypeIdNameMap =
            OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");
        //在途单据异动组织数据
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        //停用组织id与单据编号
        Map<Long, String> billDisableOrgIdBillNoMap = Maps.newHashMapWithExpectedSize(16);
        //组织父id与 单据编号-子组织列表
        Map<Long, Map<String, List<String>>> billParentOrgIdBillNoMap =
            Maps.newHashMapWithExpectedSize(16);
        // 当前单据id
        Long currentBillId = cacheModel.getCurrentBillId();

        // Scans other in-flight bills only, since rows whose bill id equals the current bill are
        // skipped, and builds two lookups for the per-row checks further down.
        for (OrgBatchCheckDto dto : billOrgList) {
            //不统计当前单据
            if (!currentBillId.equals(dto.getBillId())) {
                //拿到在途单据中停用组织与停用单据编号由于判断是否重复停用
                if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                    // If several bills disable the same org, the bill number recorded last in
                    // billOrgList is the one reported.
                    billDisableOrgIdBillNoMap.put(dto.getOrgId(), dto.getBillNo());
                }
                //若在途单据中有所给的行政组织的子组织
                if (ownDisableOrgIdSet.contains(dto.getParentOrgId())) {
                    //按单据编号归集子组织名称
                    Map<String, List<String>> billNoToSubOrgNames =
                        billParentOrgIdBillNoMap.getOrDefault(dto.getParentOrgId(), new HashMap<>());
                    // Nested grouping keyed first by a parent being disabled here, then by bill
                    // number; each list collects the names of that parent's children in that bill.
                    List<String> subOrgNames =
                        billNoToSubOrgNames.getOrDefault(dto.getBillNo(), new ArrayList<>());
                    subOrgNames.add(dto.getName());
                    billNoToSubOrgNames.put(dto.getBillNo(), subOrgNames);
                    // The getOrDefault-then-put steps are needed because a freshly created default
                    // map or list is only stored in the outer map by these puts.
                    billParentOrgIdBillNoMap.put(dto.getParentOrgId(), billNoToSubOrgNames);

                }
            }
        }
        //在途单据中与本单停用组织相同，且为上级变更、信息变更、合并、拆分的数据
        List<OrgBatchCheckDto> newBillOrgList = billOrgList.stream()
            .filter(dto -> ownDisableOrgIdSet.contains(dto.getOrgId()))
            .filter(dto -> !currentBillId.equals(dto.getBillId())).filter(
                dto -> OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(dto.getChangeTypeId())
                    || OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(dto.getChangeTypeId())
                    ||OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(dto.getChangeTypeId())
                    ||OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(dto.getChangeTypeId()))
            .collect(Collectors.toList());
        //停用组织下岗位数查询
        Map<Long, Long> positionCountByOrg =
            OrgBatchBillCheckHelper.getPositionCountByOrg(new ArrayList(ownDisableBoIdSet));

        // 生效日期
        Date effdtDate = targetObject.getDate("effdt");
        // 当前单据的停用组织的所有序列的父组织boid与子组织信息map
        Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap =
            queryEnabledChildren(orgIdBsedMap.keySet(), effdtDate);
        // 父组织BoId与其下级组织BoIdSet MAP
        Map<Long, Set<Long>> parentOrgIdOrgIdSetMap =
            OrgBatchBillCheckHelper.getParentOrgIdOrgIdSetMap(parentOrgIdOrgDynamicMap);
        // 所有父组织字符串与子组织名字Map
        Map<Long, OrgBatchBillCheckHelper.EnableSubValidate> parentOrg2SubNames =
            OrgBatchBillCheckHelper.getParentOrg2SubNames(parentOrgIdOrgDynamicMap);

        //进行数据库中的数据校验
        //查询已停用的组织boid
        Set<Long> dbOrgBoIdSet =
            OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(ownDisableBoIdSet, cacheModel.getEffectDate());
        //查询有未来待生效数据的组织boid及其日期
        Map<Long, Date> dbOrgBoIdFutureMap =
            OrgBatchBillCheckHelper.queryFutureOrgIdSet(ownDisableBoIdSet, cacheModel.getEffectDate());
        //查询未来停用的上级组织
        Map<Long, DynamicObject> dbOrgParentIdFutureMap = OrgBatchBillCheckHelper
            .queryFutureDisableOrgIdMap(ownDisableParentIdSet, cacheModel.getEffectDate());

        //获取的修改时原始的单据（为了添加限制为本单合并后组织、拆分后组织（非拆分前组织））
        DynamicObject originalDynamicObject = Optional.ofNullable(cacheModel.getOriginalDynamicObject()).orElse(targetObject);

        // 获取本单合并后组织id集合
        Set<Long> mergeTargetOrgIdSet = originalDynamicObject.getDynamicObjectCollection("entryentity_merge")
                .stream().map(entry -> entry.getDynamicObject("merge_target_org").getLong("id"))
                .collect(Collectors.toSet());

        // 获取本单拆分后组织id集合
        Set<Long> splitTargetOrgIdSet = AdminOrgBatchChgHelper.getSplitTargetOrgIdSet(originalDynamicObject);

        // Every rule below is tested independently for each row, so one row can add several
        // messages to the result.
        for (DynamicObject dy : orgColl) {
            //组织id
            Long buOrgId = dy.getLong("org.id");
            //行政组织
            DynamicObject adminorgDy = dy.getDynamicObject("adminorg");
            // The adminorg id is matched against in-flight DTOs and this bill's entries, while the
            // boid is matched against database query results and the boid-keyed maps.
            Long orgId = adminorgDy.getLong("id");
            // 行政组织boId
            Long boId = adminorgDy.getLong("boid");
            // The name is kept as an Object because it is only passed as a message format
            // argument.
            Object orgName = adminorgDy.get("name");
            // 所在父组织ID
            Long parentId = dy.getLong("parentorg.id");
            //查询单据中该组织时点生效日期过的最后一个生效日期
            Date lastEffect = orgInfoLatestBsedMap.get(boId);
            // Requires an entry in orgInfoLatestBsedMap for every row's boid, since Date.before
            // needs a non-null argument; a bill date one day before the org's latest effective
            // start date is reported, while an equal date passes.
            if (effdtDate.before(lastEffect)) {
                //“停用组织”页签下“%1$s”：组织调整生效日期应晚于或等于组织当前生效日期“%2$s”，请修改。
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_1",
                    ResManager.loadKDString(
                        "“停用组织”页签下“%1$s”：组织调整生效日期应晚于或等于组织当前生效日期“%2$s”，请修改。",
                        "OrgBatchDisableCheckServiceImpl_1", "odc-homs-business"),
                    new Object[] {orgName, DateUtils.formatDate(lastEffect)}));
            }
            // 组织已停用不能再次停用
            if ("0".equals(adminorgDy.getString("enable")) || dbOrgBoIdSet.contains(boId)) {
                //“停用组织”页签下“%s”：组织已停用，不允许再次停用。
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_2", ResManager
                    .loadKDString("“停用组织”页签下“%s”：组织已停用，不允许再次停用。",
                        "OrgBatchDisableCheckServiceImpl_2", "odc-homs-business"),
                    new Object[] {orgName}));
            }
            // 在途单据中是否存在相同停用组织
            if (billDisableOrgIdBillNoMap.containsKey(orgId)) {
                //“停用组织”页签下“%1$s”：已存在单据“%2$s”的“停用组织”中，不允许再次停用。
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_3",
                    ResManager.loadKDString(
                        "“停用组织”页签下“%1$s”：已存在单据“%2$s”的“停用组织”中，不允许再次停用。",
                        "OrgBatchDisableCheckServiceImpl_3", "odc-homs-business"),
                    new Object[] {orgName, billDisableOrgIdBillNoMap.get(orgId)}));
            }
            //本单其他页签中是否已存在该组织（合并、拆分时除外）

            if (ownOrgIdChangeTypeMap.containsKey(orgId) && !cacheModel.isMergeSplitFlag()) {
                // The org was found in one of this bill's other entries; this check is skipped
                // when cacheModel reports the merge/split flag.
                Long changeTypeId = ownOrgIdChangeTypeMap.get(orgId);
                //“停用组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_5",
                    ResManager.loadKDString(
                        "“停用组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                        "OrgBatchDisableCheckServiceImpl_5", "odc-homs-business"),
                    new Object[] {orgName, targetObject.getString("billno"), changeTypeIdNameMap.get(changeTypeId)}));
            }
            //在途单据中是否存在该组织的其他变动
            for (OrgBatchCheckDto dto : newBillOrgList) {
                // One message is added for each matching in-flight row, so an org changed in two
                // other bills yields two messages.
                if (orgId.equals(dto.getOrgId())) {
                    //“停用组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。
                    result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_5",
                        ResManager.loadKDString(
                            "“停用组织”页签下“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许同时对组织进行多种变动操作。",
                            "OrgBatchDisableCheckServiceImpl_5", "odc-homs-business"),
                        new Object[] {orgName, dto.getBillNo(),
                            changeTypeIdNameMap.get(dto.getChangeTypeId())}));
                }
            }
            //数据库中是否存在未来待生效的数据
            if (dbOrgBoIdFutureMap.containsKey(boId)) {
                //“停用组织”页签下“%1$s”：有未来“%2$s”的待生效数据，需要将未来生效的数据撤销后才可停用。
                result.add(new CalibratorBean(
                    "OrgBatchDisableCheckServiceImpl_13", ResManager.loadKDString(
                        "“停用组织”页签下“%1$s”：有未来“%2$s”的待生效数据，需要将未来生效的数据撤销后才可停用。",
                        "OrgBatchDisableCheckServiceImpl_13", "odc-homs-business"),
                    new Object[] {orgName,
                        DateUtils.formatDate(dbOrgBoIdFutureMap.get(boId))}));
            }
            // 上级组织未来停用日期晚于本单生效日期
            if (dbOrgParentIdFutureMap.containsKey(parentId)) {
                // The parent's future disable record comes from the helper's query over the parent
                // ids collected before the loop.
                DynamicObject parentDy = dbOrgParentIdFutureMap.get(parentId);
                // Only a bill date strictly before the parent's future disable start is reported;
                // the same date passes.
                if (effdtDate.before(parentDy.getDate("bsed"))) {
                    //“停用组织”页签下“%1$s”，上级行政组织将在“%2$s”停用，组织调整申请单生效日期需小于或等于“%3$s”未来停用日期。
                    result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_14",
                        ResManager.loadKDString(
                            "“停用组织”页签下“%1$s”，上级行政组织将在“%2$s”停用，组织调整申请单生效日期需小于或等于“%3$s”未来停用日期。",
                            "OrgBatchDisableCheckServiceImpl_14", "odc-homs-business"),
                        new Object[] {orgName, DateUtils.formatDate(parentDy.getDate("bsed")),
                            parentDy.getString("name")}));
                }
            }
            //是否存在启用中的下级组织
            Set<Long> chOrgBoIdSet = parentOrgIdOrgIdSetMap.getOrDefault(boId, new HashSet<>());
            //排除本单页签中维护的下级组织
            chOrgBoIdSet.removeAll(cacheModel.getParentEntryIds());
            // Drops this bill's parent-entry ids from the boid's child display names. getOrDefault
            // hands back the set stored in the map, so the removeAll just above and this removal
            // both change the shared maps, not copies.
            cacheModel.getParentEntryIds().forEach(key -> {
                // The null guard covers a boid with no enabled children found by
                // queryEnabledChildren.
                if (parentOrg2SubNames.get(boId) != null) {
                    parentOrg2SubNames.get(boId).getBoidToNames().remove(key);
                }
            });

            // The row is reported only when some remaining child is not also disabled in this
            // bill. For example, with children {5, 6}, disabling both 5 and 6 here passes, but
            // disabling only 5 fails. The end date shows the localized "至今" text when it equals
            // the helper's lastDate value.
            if (!CollectionUtils.isEmpty(chOrgBoIdSet) && (!ownDisableBoIdSet.containsAll(chOrgBoIdSet))) {
                OrgBatchBillCheckHelper.EnableSubValidate enableSubValidate =
                    parentOrg2SubNames.get(boId);
                //“停用组织”页签下“%1$s”：“%2$s”-“%3$s”存在启用的下级行政组织“%4$s”，不允许停用,请修改。
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_8",
                    ResManager.loadKDString(
                        "“停用组织”页签下“%1$s”：“%2$s”-“%3$s”存在启用的下级行政组织“%4$s”，不允许停用,请修改。",
                        "OrgBatchDisableCheckServiceImpl_8", "odc-homs-business"),
                    new Object[] {orgName,
                        DateUtils.formatDate(effdtDate, "yyyy-MM-dd"),
                        OrgBatchBillCheckHelper.lastDate.equals(enableSubValidate.getEndTime())
                            ? toNow
                            : DateUtils.formatDate(enableSubValidate.getEndTime(), "yyyy-MM-dd"),
                        String.join(",", enableSubValidate.getBoidToNames().values())}));
            }

            //单据已启用组织是否存在父组织与子组织包含的情况
            if (ownParentIdChildNamesMap.containsKey(orgId)) {
                // ownParentIdChildNamesMap is keyed by parent org id, so a hit means this bill's other
                // entries contain a child of the org being disabled.
                List<String> childNames = ownParentIdChildNamesMap.get(orgId);
                //“停用组织”页签下“%1$s”：在本单中存在启用中的下级行政组织“%2$s”，不允许停用，请修改。
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_6",
                    ResManager.loadKDString(
                        "“停用组织”页签下“%1$s”：在本单中存在启用中的下级行政组织“%2$s”，不允许停用，请修改。",
                        "OrgBatchDisableCheckServiceImpl_6", "odc-homs-business"),
                    new Object[] {orgName, String.join(",", childNames)}));
            }
            //父组织与子组织包含的情况（在途单据中）
            if (billParentOrgIdBillNoMap.containsKey(orgId)) {
                // Inner map is bill number to child names.
                Map<String, List<String>> billNoToChildNames = billParentOrgIdBillNoMap.get(orgId);
                // One message per in-flight bill holding children of this org, listing that bill's
                // child names.
                billNoToChildNames.forEach((billNo, childNames) -> {
                    //“停用组织”页签下“%1$s”：在途单据“%2$s”存在其下级组织“%3$s”，不允许停用。
                    result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_4",
                        ResManager.loadKDString(
                            "“停用组织”页签下“%1$s”：在途单据“%2$s”存在其下级组织“%3$s”，不允许停用。",
                            "OrgBatchDisableCheckServiceImpl_4", "odc-homs-business"),
                        new Object[] {orgName, billNo, String.join(",", childNames)}));
                });
            }

            //停用组织下岗位校验
            if (!SystemParamHelper.getAllowEnabledPosition(buOrgId)
                && positionCountByOrg.getOrDefault(boId, 0L).intValue() > 0) {
                //“停用组织”页签下“%s”：存在启用中的岗位，不允许停用。
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_10",
                    ResManager.loadKDString("“停用组织”页签下“%s”：存在启用中的岗位，不允许停用。",
                        "OrgBatchDisableCheckServiceImpl_10", "odc-homs-business"),
                    new Object[] {orgName}));
            }
            // 停用组织为本单合并后组织，不允许停用
            if (mergeTargetOrgIdSet.contains(orgId)) {
               // “停用组织”页签下“%1$s”：为本单合并组织中的合并后组织，不允许停用，请修改。
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_12",
                        ResManager.loadKDString("“停用组织”页签下“%1$s”：为本单合并组织中的合并后组织，不允许停用，请修改。", "OrgBatchDisableCheckServiceImpl_12", "odc-homs-business"),
                        new Object[] {orgName}));
            }
            // 停用组织为本单拆分后组织（非拆分前组织），不允许停用
            if (splitTargetOrgIdSet.contains(orgId)) {
                // “停用组织”页签下“%1$s”：为本单拆分组织中的拆分后组织（非拆分前组织），不允许停用，请修改。
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_11",
                        ResManager.loadKDString("“停用组织”页签下“%1$s”：为本单拆分组织中的拆分后组织（非拆分前组织），不允许停用，请修改。", "OrgBatchDisableCheckServiceImpl_11", "odc-homs-business"),
                        new Object[] {orgName}));
            }
        }

        // An empty list means every row passed every rule; callers receive messages in row order,
        // grouped by rule within each row.
        return result;
    }

    /**
     * 查询停用行政组织的未来所有序列的启用中的下级组织
     * 
     * @param orgBoIdSet 父组织boid集合
     * @param checkDate 单据生效日期
     * @return 父组织boid与下级组织数据的映射
     */
    private Map<Long, List<DynamicObject>> queryEnabledChildren(Set<Long> orgBoIdSet,
        Date checkDate) {
        // Returned unchanged when the query finds nothing, so callers always get a non-null map.
        Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap =
            Maps.newHashMapWithExpectedSize(16);
        // Reads admin org detail versions; the filter values below narrow the search to the
        // version rows this check uses.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // The caller passes boids, so parentorg is compared against boid values.
        QFilter orgIdFilter = new QFilter("parentorg", "in", orgBoIdSet);
        orgIdFilter.and(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("iscurrentversion", "=", "0"));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        // 结束日期大于或等于单据生效日期
        orgIdFilter.and(new QFilter("bsled", ">=", checkDate));
        //排除停用组织
        orgIdFilter.and("boid", "not in", orgBoIdSet);
        // Only the fields read by the OrgBatchBillCheckHelper grouping and name methods are
        // loaded.
        DynamicObjectCollection orgColl =
            serviceHelper.queryOriginalCollection("boid,name,parentorg,bsed,bsled", new QFilter[] {orgIdFilter});
        if (CollectionUtils.isEmpty(orgColl)) {
            return parentOrgIdOrgDynamicMap;
        }
        // Groups rows by parent; a child with several matching versions appears once per version
        // in its parent's list.
        return orgColl.stream()
            .collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));
    }

    // 名称拼接
    private String generatePersonNameStr(List<String> personNames) {
        // Builds a list of bracketed names separated by "、".
        StringBuilder stringBuilder = new StringBuilder();
        // An empty list gives an empty builder, and the trimming substring(0, -1) at the end then
        // throws StringIndexOutOfBoundsException.
        int size = personNames.size();
        // Appends each name as "[name]、" and stops after index 4 with an added "......" suffix.
        for (int i = 0; i < size; i++) {
            //拼接：[名称]、
            stringBuilder.append('[').append(personNames.get(i)).append("]、");
            //最多显示5个
            if (i == 4) {
                //拼接：[名称]......
                stringBuilder.append('[').append(personNames.get(i)).append("]......");
                // Stops the loop so at most five names are appended.
                break;
            }
        }

        // With five or fewer names the trailing "、" is cut; for A, B, C the builder holds
        // "[A]、[B]、[C]、" and the result is "[A]、[B]、[C]".
        return size > 5 ? stringBuilder.toString()
            : stringBuilder.substring(0, stringBuilder.length() - 1);
    }

}
