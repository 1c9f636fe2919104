/*
 * Turns one organisation effect bill into the history-version rows that must be saved for every
 * affected admin org, its structure, sort code, org team, org team structure, cooperation
 * relations, business file and group, company and department rows. The caller first supplies the
 * bill and entry data through the setters, then calls execute, which loads the current database
 * rows into shared maps and runs six scene creators (cascade, new, disable, enable, change,
 * special new) in a fixed order. Each creator returns per-org bundles that execute files into
 * entityNameVsDyList by entity type name, after which new-org detail versions are split by date
 * range. Callers may then call getToBeEffectEntityNameVsBoIdList to record bo ids to leave out,
 * and finally ask for effecting, all-effecting or invalid HisVersionParamBo lists built from that
 * map.
 */
package kd.hr.homs.business.service.batcheffect;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.adminorg.businessfile.AdminOrgBusinessFileService;
import kd.hr.haos.business.service.adminorg.fourlayermodel.OrgInfoExpression;
import kd.hr.haos.business.service.adminorg.fourlayermodel.OrgTypeChangeOnly4BatchChang;
import kd.hr.haos.business.service.adminorg.teamcoop.OrgTeamCoopRelService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.constants.TeamCoopRelConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.model.ChangeRootData;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgDataEntryBO;
import kd.hr.homs.business.service.batcheffect.bo.BillData;
import kd.hr.homs.business.service.batcheffect.bo.OrgTeamData;
import kd.hr.homs.business.service.batcheffect.bo.OtherData;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeHolder;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;

/**
 * 组织生效单历史参数创建者
 */
public class OrgHisParamCreator {
    /**
     * Orgs touched only by cascade; read by initOTData and CascadeCreator, so it must be set
     * (non-null) before execute.
     */
    private List<AdminOrgData> cascadeOrgDataList;
    /**
     * Read only by SpecialNewCreator; must be non-null before execute.
     */
    private List<AdminOrgData> addCascadeOrgDataList;
    /**
     * Source of bill type, effect dates, creator, the add/parent/type-change bo sets, the root
     * change data and the belong-company recorder used by every creator.
     */
    private BillData billData;
    /**
     * Result of execute: every produced row grouped under its DynamicObject type name. It is
     * rewritten by splitNewAdminVersionIfNeed and read by all the version-list builders and
     * getToBeEffectSuccessEntity.
     */
    private Map<String, List<DynamicObject>> entityNameVsDyList = new HashMap<>();
    /**
     * Stays null until getToBeEffectEntityNameVsBoIdList runs; while null the effecting and
     * invalid predicates exclude nothing.
     */
    private Map<String, List<Long>> toBeEffectEntityNameVsBoIdList;
    /**
     * Bill entries grouped by action: add, disable, info change and parent change lists.
     */
    private AdminOrgDataEntryBO entryOrgDataListBO;
    /**
     * Keyed by adminorg id: the org's business file row plus its enabled cooperation relations,
     * filled by initBusinessFile.
     */
    private Map<Long, OtherData> otherDataMapLoadFromDB;
    /**
     * Keyed by org team boid: the loaded team row paired with its structure row, filled by
     * initOTData.
     */
    private Map<Long, OrgTeamData> orgTeamDataMapLoadFromDB;
    /**
     * Keyed by bo id of the bill's added orgs; NewCreator merges entry data into these rows and
     * split reuses them.
     */
    private Map<Long, AdminOrgData> tempAdminOrgDataLoadFromDB;
    /**
     * Group, company and department rows loaded for every entry org, keyed by org bo id.
     */
    private Map<Long, DynamicObject> oldGroupInfoDynMap;
    private Map<Long, DynamicObject> oldCompInfoDynMap;
    private Map<Long, DynamicObject> oldDepartmentInfoDynMap;
    /**
     * Holds the org team number prefix, computed once per instance in the constructor.
     */
    private OrgTeamInfo orgTeamInfo;
    /**
     * Old and new admin org type per bo id; ChangeCreator produces four-layer rows only for orgs
     * that have a holder here.
     */
    private FieldChangeRecorder<Long> adminOrgTypeChangedRecorder;
    /**
     * Bo ids of orgs being re-enabled: EnableCreator handles exactly these, and ChangeCreator
     * skips them.
     */
    private Set<Long> enableEntryOrgIdSet;
    /**
     * Bo id to first version id; setFirstVersionThreadLocal reuses an entry when present, so one
     * org keeps the same first version id across calls.
     */
    private Map<Long, Long> firstVersionMap = new HashMap<>();

    // 传1时合作关系按OpenApi方式生成变更历史参数
    private String openApiFlag;

    /**
     * Returns the live map, which setFirstVersionThreadLocal keeps adding to.
     */
    public Map<Long, Long> getFirstVersionMap() {
        return firstVersionMap;
    }

    /**
     * Replaces the map, letting a caller share first version ids with other work on the same bill.
     */
    public void setFirstVersionMap(Map<Long, Long> firstVersionMap) {
        this.firstVersionMap = firstVersionMap;
    }

    public void setOpenApiFlag(String openApiFlag) {
        this.openApiFlag = openApiFlag;
    }

    /**
     * The prefix is derived from the shared static basic-info BO, so all teams built by this
     * instance get the same prefix.
     */
    public OrgHisParamCreator() {
        orgTeamInfo = new OrgTeamInfo();
        orgTeamInfo.numberPrefix = OrgTeamSynService.getOrgTeamNumberPrefix(OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO.getNumberPrefix());
    }

    /**
     * Collects the bo ids of disabled, info-changed, parent-changed and cascade orgs, loads their
     * org teams and team structures, and pairs each team with its structure. New orgs are not
     * loaded here because NewCreator and SpecialNewCreator build their teams from scratch. The map
     * is keyed by team boid; Collectors.toMap throws if two loaded teams share a boid.
     */
    private void initOTData() {
        List<Long> needChangedOrgTeamIdList =
                Stream.of(entryOrgDataListBO.disableAdminOrgDataList,
                        entryOrgDataListBO.infoChangeAdminOrgDataList,
                        entryOrgDataListBO.parentChangeAdminOrgDataList,
                        cascadeOrgDataList)
                        .flatMap(Collection::stream)
                        .map(AdminOrgData::getOrgBoId)
                        .collect(Collectors.toList());
        DynamicObject[] orgTeamDys = QueryHelper.loadOrgTeamByOrgBoId(needChangedOrgTeamIdList);
        DynamicObject[] orgTeamStructDys = QueryHelper.loadOrgTeamStructByOrgBoId(needChangedOrgTeamIdList);

        // Structures are keyed by the team they point to, so a team with no structure row ends up
        // with a null structDy.
        Map<Long, DynamicObject> orgTeamIdVsStructDy = MethodHelper.toLongVsDyMap(Arrays.asList(orgTeamStructDys),
                "orgteam.id");
        orgTeamDataMapLoadFromDB = Arrays.stream(orgTeamDys)
                .map(orgTeamDy -> {
                    OrgTeamData orgTeamData = new OrgTeamData();
                    orgTeamData.orgTeamDy = orgTeamDy;
                    // A team with boid 300 gets the structure whose "orgteam.id" is 300, or null
                    // if none was loaded.
                    orgTeamData.structDy = orgTeamIdVsStructDy.get(orgTeamDy.getLong("boid"));
                    return orgTeamData;
                })
                .collect(Collectors.toMap(orgTeamData -> orgTeamData.orgTeamDy.getLong("boid"),
                        orgTeamData -> orgTeamData));
    }

    /**
     * Loads business files and enabled cooperation relations for every entry org, including added
     * ones and the enable set, and keys them by adminorg id. An org with a business file but no
     * enabled relation gets a null coopRelList, which NewCreator treats as a signal to build new
     * relations.
     */
    private void initBusinessFile() {
        List<Long> entryAdminOrgIdList = Stream.of(entryOrgDataListBO.addAdminOrgDataList,
                entryOrgDataListBO.disableAdminOrgDataList,
                entryOrgDataListBO.infoChangeAdminOrgDataList,
                entryOrgDataListBO.parentChangeAdminOrgDataList)
                .flatMap(Collection::stream)
                .map(AdminOrgData::getOrgBoId)
                .collect(Collectors.toList());
        // The enable set is added separately because re-enabled orgs are not in any of the four
        // entry lists above; a null set fails here.
        entryAdminOrgIdList.addAll(enableEntryOrgIdSet);
        DynamicObject[] businessFileDys = QueryHelper.loadBusinessFileByOrgBoId(entryAdminOrgIdList);
        DynamicObject[] coopRelDys = QueryHelper.loadCoopRelationByOrgBoId(entryAdminOrgIdList,
                new QFilter("enable", "=", "1"));
        Map<Long, List<DynamicObject>> coopMap = Arrays.stream(coopRelDys)
                .collect(Collectors.groupingBy(item -> item.getLong("org_id")));
        otherDataMapLoadFromDB = Arrays.stream(businessFileDys)
                .map(businessFileDy -> {
                    OtherData otherData = new OtherData();
                    otherData.businessFileDy = businessFileDy;
                    Long adminOrgId = businessFileDy.getLong("adminorg.id");
                    // Null when the org has no enabled relation; an org with relations but no
                    // business file is dropped entirely because the stream runs over business
                    // files.
                    otherData.coopRelList = coopMap.get(adminOrgId);
                    return otherData;
                })
                .collect(Collectors.toMap(otherData -> otherData.businessFileDy.getLong("adminorg.id"),
                        otherData -> otherData));
    }

    /**
     * Loads the existing group, company and department rows for every entry org so that the new,
     * disable, enable and change creators can copy or reuse them.
     */
    private void initFourLayerDataFromDB() {
        List<Long> entryOrgBoIdList = entryOrgDataListBO.getAll().stream()
                .map(AdminOrgData::getOrgBoId).collect(Collectors.toList());
        oldGroupInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(entryOrgBoIdList,
                AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), "adminorg");
        oldCompInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(entryOrgBoIdList,
                AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), "adminorg");
        oldDepartmentInfoDynMap = AdminOrgHisServiceHelper.getEntityInfoByOrgId(entryOrgBoIdList,
                AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), "adminorg");
    }

    /**
     * Order matters: the four init steps fill the maps that the creators read, and the creators'
     * arguments are evaluated left to right before the stream starts. CascadeCreator therefore
     * runs first, and the team copy it writes back into orgTeamDataMapLoadFromDB is what the later
     * creators see for the same org.
     */
    public void execute() {
        initBusinessFile();
        initFourLayerDataFromDB();
        initOTData();
        initTempData();
        Stream.of(new CascadeCreator().createWithCommonField(),
                new NewCreator().createWithCommonField(),
                new DisableCreator().createWithCommonField(),
                new EnableCreator().createWithCommonField(),
                new ChangeCreator(openApiFlag).createWithCommonField(),
                new SpecialNewCreator().createWithCommonField())
                .flatMap(Collection::stream)
                .forEach(orgHisData -> {
                    // Each null object or empty list is skipped; everything else is filed under
                    // its own entity type name, so rows of one entity from all scenes end up in a
                    // single list.
                    addToMap(entityNameVsDyList, orgHisData.adminOrg);
                    addToMap(entityNameVsDyList, orgHisData.adminOrgStruct);
                    addToMap(entityNameVsDyList, orgHisData.adminOrgSortCode);
                    addToMap(entityNameVsDyList, orgHisData.orgTeam);
                    addToMap(entityNameVsDyList, orgHisData.orgTeamStruct);
                    addToMap(entityNameVsDyList, orgHisData.coopRelList);
                    addToMap(entityNameVsDyList, orgHisData.group);
                    addToMap(entityNameVsDyList, orgHisData.company);
                    addToMap(entityNameVsDyList, orgHisData.department);
                    addToMap(entityNameVsDyList, orgHisData.businessFile);
                });
        // Must run after all creators because it regroups the complete haos_adminorgdetail and
        // haos_adminorgteam lists.
        splitNewAdminVersionIfNeed();
    }

    /**
     * 新增组织的行政组织版本按生效区间拆分，并据此重建组织团队版本
     */
    private void splitNewAdminVersionIfNeed() {
        // Org team rows from every scene; those of new orgs are discarded below and rebuilt from
        // the split detail versions.
        List<DynamicObject> adminOrgTeam = entityNameVsDyList.getOrDefault("haos_adminorgteam", new ArrayList<>());
        List<DynamicObject> allAdminOrg = entityNameVsDyList.getOrDefault("haos_adminorgdetail", new ArrayList<>());
        List<Long> allNewBoIds = entryOrgDataListBO.addAdminOrgDataList.stream().map(adminOrgData -> adminOrgData.getOrgBoId()).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> boIdToDynamicObjets = allAdminOrg.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        // Keeps team rows not tied to a new org. A row is dropped when its boid is a new bo id, or
        // when its boid is 0 and its id is a new bo id, which catches NewCreator's team, whose id
        // is set to the bo id.
        List<DynamicObject> exceptNewOrg = adminOrgTeam.stream().filter(dy -> !allNewBoIds.contains(dy.getLong("boid"))
                && (dy.getLong("boid") != 0L || !allNewBoIds.contains(dy.getLong("id")))).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> newBoIdToDynamicObjects = new HashMap<>(16);
        List<DynamicObject> newNeedSaveList = new ArrayList<>(10);
        List<DynamicObject> needSaveList = new ArrayList<>(10);
        // Detail rows of orgs that were not added in this bill pass through unchanged; only new
        // orgs go through split.
        for (Map.Entry<Long, List<DynamicObject>> entry : boIdToDynamicObjets.entrySet()) {
            if (allNewBoIds.contains(entry.getKey())) {
                newBoIdToDynamicObjects.put(entry.getKey(), entry.getValue());
                continue;
            }
            needSaveList.addAll(entry.getValue());
        }
        // Fills newNeedSaveList with the final detail versions of new orgs and also appends them
        // to needSaveList.
        split(newBoIdToDynamicObjects, newNeedSaveList, needSaveList);
        List<DynamicObject> otList = new ArrayList<>(newNeedSaveList.size());
        // One org team row is created per final detail version of a new org, with the detail row's
        // boid copied across, so team history follows the split detail history.
        for (DynamicObject dyn : newNeedSaveList) {
            DynamicObject otDy = OrgTeamSynService.getInstance()
                    .createAddNewOrgTeam(dyn, OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO, orgTeamInfo.numberPrefix);
            otDy.set("boid", dyn.getLong("boid"));
            otList.add(otDy);
        }
        exceptNewOrg.addAll(otList);
        // A new org with no detail version ending at the 2999 date gets no rows at all here,
        // because split skips it.
        entityNameVsDyList.put("haos_adminorgdetail", needSaveList);
        entityNameVsDyList.put("haos_adminorgteam", exceptNewOrg);

    }

    /**
     * For each new org, versions ending at the 2999 date count as effecting and all others as
     * invalid; only the first effecting one is used. Invalid versions that do not overlap its
     * range are saved as they are. If some do overlap, the effecting range minus those ranges
     * yields gaps, each saved as its own version, together with the overlapping ones; otherwise
     * the effecting version is saved unchanged. For example, an invalid version covering the first
     * months of the effecting range leaves one gap that runs from its end to the 2999 date.
     */
    private void split(Map<Long, List<DynamicObject>> newBoIdToDynamicObjects, List<DynamicObject> newNeedSaveList,
                       List<DynamicObject> needSaveList) {
        IdCreator idCreator = new IdCreator();
        for (Map.Entry<Long, List<DynamicObject>> entry : newBoIdToDynamicObjects.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            List<DynamicObject> effectingAdmin = value.stream().filter(dyn ->
                    HisEffDateCommonService.getInstance().getDate2999(null).equals(dyn.getDate("bsled")))
                    .collect(Collectors.toList());
            List<DynamicObject> invalidAdmin = value.stream().filter(dyn ->
                            !HisEffDateCommonService.getInstance().getDate2999(null).equals(dyn.getDate("bsled")))
                    .collect(Collectors.toList());
            // No current version means the org contributes nothing, not even its invalid versions.
            if (effectingAdmin.size() <= 0) {
                continue;
            }
            DynamicObject effectingAdminOrg = effectingAdmin.get(0);
            LocalDateRange itemDateRange = LocalDateRangeUtils.getEffectRange(effectingAdminOrg);
            List<DynamicObject> overLapAdmin = invalidAdmin.stream().filter(dyn ->
                    itemDateRange.overlaps(LocalDateRangeUtils.getEffectRange(dyn))).collect(Collectors.toList());
            List<DynamicObject> noOverLapAdmin = invalidAdmin.stream().filter(dyn ->
                    !itemDateRange.overlaps(LocalDateRangeUtils.getEffectRange(dyn))).collect(Collectors.toList());
            needSaveList.addAll(noOverLapAdmin);
            // True exactly when overLapAdmin is non-empty, because it repeats the filter used to
            // build that list.
            if (overLapAdmin.stream().anyMatch(dy -> itemDateRange.overlaps(LocalDateRangeUtils.getEffectRange(dy)))) {
                List<LocalDateRange> dateRangeList = new ArrayList<>(overLapAdmin.size());
                overLapAdmin.forEach(dy -> dateRangeList.add(LocalDateRangeUtils.getEffectRange(dy)));
                // The resulting gaps are the parts of the effecting range that no overlapping
                // invalid version covers.
                List<LocalDateRange> subtractList = itemDateRange.subtract(dateRangeList);
                for (LocalDateRange dateRange : subtractList) {
                    DynamicObject newDy = new DynamicObject(effectingAdminOrg.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(effectingAdminOrg, newDy);
                    LocalDateRangeUtils.setEffectRange(newDy, dateRange);
                    // Every gap copy gets a fresh id from the IdCreator created for this call.
                    newDy.set("id", idCreator.getId());
                    AdminOrgData adminOrgData = tempAdminOrgDataLoadFromDB.get(newDy.getLong("boid"));
                    // The gap that reaches the 2999 date reuses the loaded temp detail row, with
                    // its start moved to the gap's start, instead of the copy.
                    if (adminOrgData != null && HisEffDateCommonService.getInstance().getDate2999(null).equals(newDy.getDate("bsled"))) {
                        DynamicObject orgDy = adminOrgData.orgDy;
                        if (orgDy != null) {
                            orgDy.set("bsed", newDy.getDate("bsed"));
                            needSaveList.add(orgDy);
                            newNeedSaveList.add(orgDy);
                        }
                        // When the temp data has no detail row, that gap is dropped rather than
                        // saved as a copy.
                        continue;
                    }
                    needSaveList.add(newDy);
                    newNeedSaveList.add(newDy);
                }
                needSaveList.addAll(overLapAdmin);
                newNeedSaveList.addAll(overLapAdmin);
                continue;
            }
            // Reached only when nothing overlaps: the current version is saved as built.
            needSaveList.add(effectingAdminOrg);
            newNeedSaveList.add(effectingAdminOrg);
        }
    }

    /**
     * Loads master data, structure and sort code rows for the bill's added bo ids and wraps them
     * in AdminOrgData keyed by bo id; a missing row leaves that part null. NewCreator merges entry
     * data into these objects, and split reuses their detail rows.
     */
    private void initTempData() {
        List<Long> orgBoIdList = new ArrayList<>(billData.getAddBoSet());
        DynamicObject[] structDataDys = QueryHelper.loadStructByOrgBoId(orgBoIdList);
        DynamicObject[] masterDataDys = QueryHelper.loadMasterDataByOrgBoId(orgBoIdList);
        DynamicObject[] sortCodeDys = QueryHelper.loadSortCodeByOrgBoId(orgBoIdList);

        Map<Long, DynamicObject> orgBoIdVsMasterData = MethodHelper.toLongVsDyMap(Arrays.asList(masterDataDys), "boid");
        Map<Long, DynamicObject> orgBoIdVsStruct = MethodHelper.toLongVsDyMap(Arrays.asList(structDataDys), "adminorg.id");
        Map<Long, DynamicObject> orgBoIdVsSortCode = MethodHelper.toLongVsDyMap(Arrays.asList(sortCodeDys), "adminorg.id");

        tempAdminOrgDataLoadFromDB = new HashMap<>();
        orgBoIdList.stream()
                .map(orgBo -> new AdminOrgData(orgBoIdVsMasterData.get(orgBo), orgBoIdVsStruct.get(orgBo),
                        orgBoIdVsSortCode.get(orgBo)))
                .forEach(adminOrgData -> {
                    // The bo id list comes from a set, so no entry is overwritten here.
                    tempAdminOrgDataLoadFromDB.put(adminOrgData.getOrgBoId(), adminOrgData);
                });
    }

    /**
     * Finds the admin orgs that the bill entries' after-base-info ids point to, then, for every
     * entity list, collects the bo ids of rows that belong to those orgs. The result is stored in
     * the field, so later calls to createEffectingVersionList and createInvalidVersionList leave
     * these rows out.
     */
    public Map<String, List<Long>> getToBeEffectEntityNameVsBoIdList() {
        List<Long> afterIds = billData.getAllEntry().stream()
                .map(dynamicObject -> dynamicObject.getLong("afterbaseinfoid")).collect(Collectors.toList());
        DynamicObject[] toBeEffectAdmins = AdOrgRepository.getInstance().queryBaseFieldAdminOrgByIdList(afterIds);
        // On a repeat call with no matching admin rows, an empty map is returned and the earlier
        // stored result is kept.
        if (toBeEffectEntityNameVsBoIdList != null && toBeEffectAdmins.length == 0) {
            return new HashMap<>();
        }
        Set<Long> adminBoids = Arrays.stream(toBeEffectAdmins).map(dynamicObject -> dynamicObject.getLong("boid")).collect(Collectors.toSet());
        toBeEffectEntityNameVsBoIdList = Maps.newHashMapWithExpectedSize(entityNameVsDyList.size());
        // Rows whose boid is 0, such as the org team structures built by NewCreator, are
        // identified by their id instead.
        Function<DynamicObject, Long> getBoId = dy -> dy.getLong("boid") != 0L ? dy.getLong("boid") : dy.getLong("id");
        for (Map.Entry<String, List<DynamicObject>> entry : entityNameVsDyList.entrySet()) {
            List<DynamicObject> dys = entry.getValue();
            String entityName = entry.getKey();
            if (!CollectionUtils.isEmpty(dys)) {
                List<Long> boIds = new ArrayList<>();
                for (DynamicObject dy : dys) {
                    // Each entity is matched to the org through its own link field: adminorg_id,
                    // org_id, orgteam_id, or the row's own bo id for detail and team rows.
                    // Entities not listed get an empty id list.
                    switch (entityName) {
                        case "haos_orgbusinessfile":
                        case "haos_adminorgstruct":
                        case "haos_orgsortcode":
                        case "haos_adminorggroup":
                        case "haos_adminorgcompany":
                        case "haos_adminorgdepartment":
                            if (adminBoids.contains(dy.getLong("adminorg_id"))) {
                                boIds.add(getBoId.apply(dy));
                            }
                            break;
                        case "haos_orgteamcooprel":
                            if (adminBoids.contains(dy.getLong("org_id"))) {
                                boIds.add(getBoId.apply(dy));
                            }
                            break;
                        case "haos_adminorgteam":
                        case "haos_adminorgdetail":
                            Long boid = getBoId.apply(dy);
                            if (adminBoids.contains(boid)) {
                                boIds.add(boid);
                            }
                            break;
                        case "haos_adminorgstructure":
                            if (adminBoids.contains(dy.getLong("orgteam_id"))) {
                                boIds.add(getBoId.apply(dy));
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Every non-empty entity gets an entry, possibly an empty list; entities absent
                // from the map give the predicates a null list, which excludes nothing.
                toBeEffectEntityNameVsBoIdList.put(entityName, boIds);
            }
        }
        return toBeEffectEntityNameVsBoIdList;
    }

    /**
     * Keeps rows whose end date is the 2999 date or missing, minus rows whose bo id was recorded
     * for that entity by getToBeEffectEntityNameVsBoIdList.
     */
    public List<HisVersionParamBo> createEffectingVersionList() {
        Date date2999 = MethodHelper.getDate2999();
        return createVersionList(dy -> {
            Date bsled = dy.getDate("bsled");
            String entityName = dy.getDataEntityType().getName();
            List<Long> boIds = Objects.isNull(toBeEffectEntityNameVsBoIdList) ? new ArrayList<>() : toBeEffectEntityNameVsBoIdList.get(entityName);
            // Uses the same boid-then-id fallback as getToBeEffectEntityNameVsBoIdList, so both
            // sides compare the same key.
            Long currentBoId = dy.getLong("boid") != 0L ? dy.getLong("boid") : dy.getLong("id");
            return (date2999.equals(bsled) || Objects.isNull(bsled)) && (boIds == null || !boIds.contains(currentBoId));
        });
    }

    /**
     * Same end-date rule as createEffectingVersionList, but nothing recorded by
     * getToBeEffectEntityNameVsBoIdList is excluded.
     */
    public List<HisVersionParamBo> createAllEffectingVersionList() {
        Date date2999 = MethodHelper.getDate2999();
        return createVersionList(dy -> {
            Date bsled = dy.getDate("bsled");
            return date2999.equals(bsled) || Objects.isNull(bsled);
        });
    }

    /**
     * Keeps rows with a real end date other than the 2999 date, again minus the recorded bo ids; a
     * row with no end date is never invalid.
     */
    public List<HisVersionParamBo> createInvalidVersionList() {
        Date date2999 = MethodHelper.getDate2999();
        return createVersionList(dy -> {
            Date bsled = dy.getDate("bsled");
            String entityName = dy.getDataEntityType().getName();
            List<Long> boIds = Objects.isNull(toBeEffectEntityNameVsBoIdList) ? new ArrayList<>() : toBeEffectEntityNameVsBoIdList.get(entityName);
            Long currentBoId = dy.getLong("boid") != 0L ? dy.getLong("boid") : dy.getLong("id");
            return Objects.nonNull(bsled) && !date2999.equals(bsled) && (boIds == null || !boIds.contains(currentBoId));
        });
    }

    /**
     * Builds one HisVersionParamBo per entity list from the rows that pass the predicate, with
     * attachment processing switched off. An entity whose rows all fail is left out of the result.
     */
    private List<HisVersionParamBo> createVersionList(Predicate<DynamicObject> isEffecting) {
        List<HisVersionParamBo> hisBoList = new ArrayList<>();
        entityNameVsDyList.values()
                .stream()
                .map(dynamicObjectList -> {
                    HisVersionParamBo hisVersionParam =
                            getHisVersionParam(dynamicObjectList.stream()
                                    .filter(isEffecting)
                                    .toArray(DynamicObject[]::new));
                    hisVersionParam.setNeedProcessAttachment(false);
                    return hisVersionParam;
                })
                .filter(hisVersionParamBo -> hisVersionParamBo.getHisDyns() != null && hisVersionParamBo.getHisDyns().length != 0)
                .forEach(hisBoList::add);
        return hisBoList;
    }

    /**
     * Returns the rows of one entity whose boid is in successList; an unknown entity, an empty
     * entity list or an empty success list gives an empty list.
     */
    public List<DynamicObject> getToBeEffectSuccessEntity(String entity, List<Long> successList) {
        List<DynamicObject> dyList = entityNameVsDyList.get(entity);
        List<DynamicObject> result = new ArrayList<>();
        if(!CollectionUtils.isEmpty(dyList) && !CollectionUtils.isEmpty(successList)){
            result = dyList.stream().filter(dy -> successList.contains(dy.getLong("boid"))).collect(Collectors.toList());
        }
        return result;
    }

    /**
     * The key comes from the first element's type, so every element of the list is filed under
     * that entity.
     */
    private void addToMap(Map<String, List<DynamicObject>> entityNameVsDyList, List<DynamicObject> dynamicObjectList) {
        if (dynamicObjectList == null || dynamicObjectList.size() == 0) {
            return;
        }
        entityNameVsDyList.computeIfAbsent(dynamicObjectList.get(0).getDynamicObjectType().getName(), key -> new ArrayList<>())
                .addAll(dynamicObjectList);
    }

    private void addToMap(Map<String, List<DynamicObject>> entityNameVsDyList, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        entityNameVsDyList.computeIfAbsent(dynamicObject.getDynamicObjectType().getName(), key -> new ArrayList<>())
                .add(dynamicObject);
    }

    /**
     * Takes the entity name from the first row; an empty array leaves it as the empty string.
     * Detail rows first publish first version ids on the helper's thread-local, which the
     * delegated call can then read.
     */
    public HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns) {
        String entityNumber = "";
        if(hisDyns != null && hisDyns.length > 0){
            entityNumber = hisDyns[0].getDynamicObjectType().getName();
        }
        if(hisDyns != null && "haos_adminorgdetail".equals(entityNumber)){
            setFirstVersionThreadLocal(hisDyns);
        }
        return AdminOrgHisServiceHelper.getHisVersionParam(hisDyns,entityNumber,false);
    }

    /**
     * For every row whose id is one of the bill's added bo ids, picks a first version id, reusing
     * firstVersionMap when it has one and generating one otherwise. The ids are placed in an array
     * aligned with hisDyns (0 for other rows), stored on FIRST_VERSION_IDS and remembered in
     * firstVersionMap. With no such row it returns early and leaves the thread-local as it was.
     */
    private void setFirstVersionThreadLocal(DynamicObject[] hisDyns) {
        Map<Long, Pair<Integer, Long>> boIdToVidPair = new HashMap<>();
        Map<Long, Long> boIdToVid = new HashMap<>();
        IdCreator idCreator = new IdCreator();
        for(int idx = 0; idx < hisDyns.length;++idx){
            Long id = hisDyns[idx].getLong("id");
            if(billData.getAddBoSet().contains(id)){
                long vid = getFirstVersionMap().containsKey(id) ? getFirstVersionMap().get(id) : idCreator.getId();
                // If the same id appears twice, the later index wins.
                boIdToVidPair.put(hisDyns[idx].getLong("id"),new Pair(idx,vid));
                boIdToVid.put(hisDyns[idx].getLong("id"),vid);
            }
        }
        if(boIdToVidPair.size() ==0){
            return;
        }
        // Example: ids [5, 100, 7] with 100 added and no stored entry give [0, X, 0], where X is
        // the newly generated id.
        long[] firstVersionIds = new long[hisDyns.length];
        for(Map.Entry<Long, Pair<Integer,Long>> entry :boIdToVidPair.entrySet()){
            Long key = entry.getKey();
            Pair<Integer, Long> value = entry.getValue();
            for(int idx = 0 ; idx < hisDyns.length ;++idx){
                // The inner loop only ever writes at the index recorded for this key, so the array
                // gets one value per added bo id.
                if(key.equals(hisDyns[idx].getLong("id"))){
                    firstVersionIds[value.getKey()] = value.getValue();
                }
            }
        }
        AdminOrgHisServiceHelper.FIRST_VERSION_IDS.set(firstVersionIds);
        // Stored after publishing so a later call for the same org reuses the same version id.
        getFirstVersionMap().putAll(boIdToVid);
    }

    /**
     * Must be set before execute; every init step and most creators read it.
     */
    public void setEntryOrgDataListBO(AdminOrgDataEntryBO entryOrgDataListBO) {
        this.entryOrgDataListBO = entryOrgDataListBO;
    }

    public void setCascadeOrgDataList(List<AdminOrgData> cascadeOrgDataList) {
        this.cascadeOrgDataList = cascadeOrgDataList;
    }

    public void setBillData(BillData billData) {
        this.billData = billData;
    }

    public void setAddCascadeOrgDataList(List<AdminOrgData> addCascadeOrgDataList) {
        this.addCascadeOrgDataList = addCascadeOrgDataList;
    }

    /**
     * Must be non-null before execute; initBusinessFile, EnableCreator and ChangeCreator all read
     * it.
     */
    public void setEnableEntryOrgIdSet(Set<Long> enableEntryOrgIdSet) {
        this.enableEntryOrgIdSet = enableEntryOrgIdSet;
    }

    /**
     * Each scene returns one OrgHisData bundle per org it handles; common fields are added
     * afterwards by createWithCommonField.
     */
    interface OrgHisCreator {
        List<OrgHisData> create();
    }

    /**
     * Builds a fresh object of the same entity and copies the fields into it, so later edits do
     * not touch the loaded row; null passes through as null.
     */
    private static DynamicObject copyToNewDy(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(dynamicObject.getDynamicObjectType().getName());
        HRDynamicObjectUtils.copy(dynamicObject, newDynamicObject);
        return newDynamicObject;
    }

    /**
     * Copies into a different entity, which is how an admin org structure row becomes an org team
     * structure row.
     */
    private static DynamicObject copyToNewDy(DynamicObject from, String entityName) {
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        HRDynamicObjectUtils.copy(from, newDynamicObject);
        return newDynamicObject;
    }

    /**
     * Must be set before execute when the bill has parent or info changes; ChangeCreator reads it
     * for every changed org.
     */
    public void setAdminOrgTypeChangedRecorder(FieldChangeRecorder<Long> adminOrgTypeChangedRecorder) {
        this.adminOrgTypeChangedRecorder = adminOrgTypeChangedRecorder;
    }

    /**
     * The basic-info BO is shared by every instance, while numberPrefix belongs to the instance
     * that built it.
     */
    static class OrgTeamInfo {
        private static final OrgTeamBasicInfoBO ORG_TEAM_BASIC_INFO_BO =
                new OrgTeamBasicInfoBO(1010L, 1010L, 1010L, 1010L, "adminorg.id", "parentorg");
        public String numberPrefix;
    }

    /**
     * Template for one scene: create builds the bundles, then createWithCommonField stamps
     * creator, create time, first effect date, init status and effect ranges, and sets the company
     * change type through the subclass's setter.
     */
    abstract class AbstractOrgHisCreator implements OrgHisCreator {

        // 0 停用 1 新增 2 变更 4 级联 5 特殊新增 6 启用
        int sceneTag = 99;

        /**
         * The switch on the scene tag chooses how effect ranges are set: normal scenes use the
         * bill effect date, the add scene uses each org's establishment date, and cascade scenes
         * set no range at all.
         */
        List<OrgHisData> createWithCommonField() {
            List<OrgHisData> orgHisDataList = create();
            switch (sceneTag) {
                case 0:
                case 2:
                case 3:
                case 6:
                    setCommonField(orgHisDataList);
                    break;
                case 1:
                    setCommonField4Add(orgHisDataList);
                    break;
                case 4:
                case 5:
                    setCommonField4Cascade(orgHisDataList);
                    break;
                default:
                    throw new RuntimeException("scene tag not found");
            }
            // Bundles without an admin org, such as the cooperation-only bundle, are skipped by
            // setChangeTransactionFields.
            orgHisDataList.stream()
                    .map(orgHisData -> orgHisData.adminOrg)
                    .forEach(this::setChangeTransactionFields);
            return orgHisDataList;
        }

        /**
         * Normal bundles get common fields on all rows, and their four-layer and business file
         * rows start at the bill effect date for the org. The cooperation-only bundle's relations
         * each start at the effect date of the org they belong to.
         */
        private void setCommonField(List<OrgHisData> orgHisDataList) {
            Map<Boolean, List<OrgHisData>> onlyCoopVsOrgHisDataList = orgHisDataList.stream()
                    .collect(Collectors.groupingBy(orgHisData -> orgHisData.onlyCoopRelTag));
            onlyCoopVsOrgHisDataList.getOrDefault(false, Collections.emptyList())
                    .forEach(orgHisData -> {
                        setCommonFieldWithoutEffectRange(orgHisData.adminOrg);
                        setCommonFieldWithoutEffectRange(orgHisData.adminOrgStruct);
                        setCommonFieldWithoutEffectRange(orgHisData.adminOrgSortCode);
                        setCommonFieldWithoutEffectRange(orgHisData.orgTeam);
                        setCommonFieldWithoutEffectRange(orgHisData.orgTeamStruct);
                        // 拿到组织的生效日期
                        Date effDate = getEffectDate(orgHisData.getOrgBoId());
                        // 设置四层部分
                        setCommonFieldWithEffDt(orgHisData.group, effDate);
                        setCommonFieldWithEffDt(orgHisData.company, effDate);
                        setCommonFieldWithEffDt(orgHisData.department, effDate);
                        setCommonFieldWithEffDt(orgHisData.businessFile, effDate);
                    });
            onlyCoopVsOrgHisDataList
                    .getOrDefault(true, Collections.emptyList())
                    .forEach(orgHisData -> orgHisData.coopRelList.forEach(coopRel ->
                            setCommonFieldWithEffDt(coopRel, getEffectDate(MethodHelper.smartGetId(coopRel, "org")))));
        }

        /**
         * The current org's bo id is put on the thread-local for the duration of the calls, so
         * that CascadeCreator.setInitStatus can check whether the org is newly added; finally
         * clears it even when a call throws.
         */
        private void setCommonField4Cascade(List<OrgHisData> orgHisDataList) {
            orgHisDataList.forEach(orgHisData -> {
                try {
                    OrgHisData.adminOrgBoIdThreadLocal.set(orgHisData.getOrgBoId());
                    setCommonFieldWithoutEffectRange(orgHisData.adminOrg);
                    setCommonFieldWithoutEffectRange(orgHisData.adminOrgStruct);
                    setCommonFieldWithoutEffectRange(orgHisData.adminOrgSortCode);
                    setCommonFieldWithoutEffectRange(orgHisData.orgTeam);
                    setCommonFieldWithoutEffectRange(orgHisData.orgTeamStruct);
                } finally {
                    OrgHisData.adminOrgBoIdThreadLocal.remove();
                }
            });
        }

        /**
         * Cooperation relations get their dates first; four-layer and business file rows then
         * start at the org's establishment date, which NewCreator.change2TempDataFromDB has
         * already set as the detail row's bsed.
         */
        private void setCommonField4Add(List<OrgHisData> orgHisDataList) {
            setCoopRelEffDt(orgHisDataList);
            orgHisDataList.forEach(orgHisData -> {
                Date establishmentDate = orgHisData.adminOrg.getDate("establishmentdate");
                setCommonFieldWithoutEffectRange(orgHisData.adminOrg);
                setCommonFieldWithoutEffectRange(orgHisData.orgTeam);
                setCommonFieldWithEffDt(orgHisData.group, establishmentDate);
                setCommonFieldWithEffDt(orgHisData.company, establishmentDate);
                setCommonFieldWithEffDt(orgHisData.department, establishmentDate);
                setCommonFieldWithEffDt(orgHisData.businessFile, establishmentDate);
                setCommonFieldWithoutEffectRange(orgHisData.adminOrgStruct);
                setCommonFieldWithoutEffectRange(orgHisData.adminOrgSortCode);
                setCommonFieldWithoutEffectRange(orgHisData.orgTeamStruct);
            });
        }

        /**
         * Bill type "2" puts every new relation at the bill effect date; types "1", "3" and "4"
         * derive it from establishment dates; any other type throws.
         */
        private void setCoopRelEffDt(List<OrgHisData> orgHisDataList) {
            switch (billData.getBillType()) {
                case "2":
                    Date billEffDt = billData.getEffectDate();
                    orgHisDataList.forEach(orgHisData -> orgHisData.coopRelList
                            .forEach(coopRel -> setCommonFieldWithEffDt(coopRel, billEffDt)));
                    break;
                case "1":
                case "3":
                case "4":
                    batchSetCoopRelEffDtByEstDt(orgHisDataList);

                    break;
                default:
                    throw new RuntimeException("no support bill type");
            }
        }

        /**
         * 合作关系生效日期取双方组织成立日期中较晚者
         */
        public void batchSetCoopRelEffDtByEstDt(List<OrgHisData> orgHisDataList) {
            Predicate<Long> noContainsCurBillFilter = id -> !billData.getAllBoSet().contains(id);
            Set<Long> parentOrgTeamBoSet = orgHisDataList.stream()
                    .map(orgHisData -> orgHisData.coopRelList)
                    .flatMap(Collection::stream)
                    .map(coopRel -> coopRel.getLong("cooporgteam_id"))
                    .filter(noContainsCurBillFilter)
                    .collect(Collectors.toSet());
            Map<Long, Date> boIdVsEstDate = Arrays.stream(QueryHelper.queryOrgTeamEstDateByVid(parentOrgTeamBoSet))
                    .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("firstbsed")));
            entryOrgDataListBO.getAll().stream()
                    .map(adminOrgData -> adminOrgData.orgDy)
                    .forEach(dy -> boIdVsEstDate.put(dy.getLong("boid"), dy.getDate("establishmentdate")));
            orgHisDataList.stream()
                    .map(orgHisData -> orgHisData.coopRelList)
                    .flatMap(Collection::stream)
                    .forEach(coopRel -> {
                        Date curOrgEstDate = boIdVsEstDate.get(coopRel.getLong("org_id"));
                        Date coopOrgEstDate = boIdVsEstDate.get(coopRel.getLong("cooporgteam_id"));
                        coopRel.set("bsed", curOrgEstDate.after(coopOrgEstDate) ? curOrgEstDate : coopOrgEstDate);
                    });
        }
        /**
         * Sets the effect range starting at the given date, then the common fields; a null row is
         * ignored.
         */
        private void setCommonFieldWithEffDt(DynamicObject dynamicObject, Date orgEffDate) {
            if (dynamicObject != null) {
                MethodHelper.setEffectingRange(dynamicObject, orgEffDate);
                setCommonField(dynamicObject);
            }
        }

        private void setCommonFieldWithoutEffectRange(DynamicObject dynamicObject) {
            if (dynamicObject != null) {
                setCommonField(dynamicObject);
            }
        }

        /**
         * Create time and creator are set first; the last three calls are hooks that each scene
         * can override.
         */
        private void setCommonField(DynamicObject dynamicObject) {
            MethodHelper.setCreateTime(dynamicObject);
            setCreator(dynamicObject);
            setFirstBsed(dynamicObject);
            setInitStatus(dynamicObject);
        }

        /**
         * Only the org that becomes the new root is set to true and only the old root to false;
         * other orgs, and bills without root change data, are left untouched.
         */
        protected void setIsRootValue(DynamicObject structDy) {
            if(structDy == null){
                return;
            }
            ChangeRootData changeRootData = billData.getChangeRootData();
            if (changeRootData == null) {
                return;
            }
            if(structDy.getLong("adminorg.id") == changeRootData.getNewRootId()){
                structDy.set("isroot", Boolean.TRUE);
            }else if(structDy.getLong("adminorg.id") == changeRootData.getOldRootId()){
                structDy.set("isroot", Boolean.FALSE);
            }
        }

        /**
         * Copies the level, structure long number and sort code from the structure and sort code
         * rows onto the detail row; all three rows must be non-null.
         */
        protected void wrapAdminDetailRedundantField(DynamicObject adminDetail, DynamicObject struct, DynamicObject sort) {
            adminDetail.set("level",struct.get("level"));
            adminDetail.set("structlongnumber",struct.get("structlongnumber"));
            adminDetail.set("sortcode",sort.get("sortcode"));
        }

        //设置初始化状态
        protected void setInitStatus(DynamicObject dynamicObject) {
        }

        //设置首版本生效日期
        protected void setFirstBsed(DynamicObject dynamicObject) {
        }

        /**
         * Default creator is the bill's creator; CascadeCreator overrides this.
         */
        protected void setCreator(DynamicObject dynamicObject) {
            dynamicObject.set("creator", billData.getCreator());
        }

        /**
         * 修改组织团队管业务字段
         */
        public void synOrgTeamBizFields(OrgHisData orgHisData) {
            OrgTeamSynService.getInstance()
                    .synOrgTeamBizFields(orgHisData.orgTeam, orgHisData.adminOrg, orgTeamInfo.numberPrefix);
        }

        /**
         * 修改组织团队结构管业务字段
         */
        public void synOrgTeamStructBizFields(OrgHisData orgHisData) {
            OrgTeamSynService.getInstance()
                    .synOrgTeamStructBizFields(orgHisData.orgTeamStruct, orgHisData.adminOrgStruct);
        }


        /**
         * Null admin orgs are skipped, so only bundles with a detail row get a company change
         * type.
         */
        private void setChangeTransactionFields(DynamicObject org) {
            if (org != null) {
                belongCompanyChangeTypeSetter().accept(org);
            }
        }



        /**
         * Each scene chooses how companychangetype is set on the new detail row.
         */
        abstract protected Consumer<DynamicObject> belongCompanyChangeTypeSetter();

        /**
         * Bill types "1", "2" and "3" use one bill-wide effect date; type "4" uses each entry
         * org's own date; other types throw.
         */
        private Date getEffectDate(long adminOrgBo) {
            Date effectDate;
            switch (billData.getBillType()) {
                case "2":
                case "3":
                case "1":
                    effectDate = billData.getEffectDate();
                    break;
                case "4":
                    effectDate = billData.getEntryOrgEffectDate(adminOrgBo);
                    break;
                default:
                    throw new RuntimeException("no support bill type");
            }
            return effectDate;
        }

    }

    /**
     * For each cascade org, copies the detail, structure and sort code rows under a new version id
     * and copies the loaded org team and team structure, linked by that id. Rows are stamped with
     * the administrator as creator, get init fields only when the org is also newly added, and
     * always follow the parent's company change.
     */
    class CascadeCreator extends AbstractOrgHisCreator {
        private IdCreator idCreator;

        public CascadeCreator() {
            sceneTag = 4;
            idCreator = new IdCreator();
        }

        @Override
        protected void setCreator(DynamicObject dynamicObject) {
            MethodHelper.setCreatorAdministrator(dynamicObject);
        }

        @Override
        protected void setInitStatus(DynamicObject dynamicObject) {
            if (billData.getAddBoSet().contains(OrgHisData.adminOrgBoIdThreadLocal.get())) {
                MethodHelper.setInitFields(dynamicObject);
            }
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            return org -> org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
        }

        @Override
        public List<OrgHisData> create() {
            return cascadeOrgDataList
                    .stream()
                    .map(adminOrgData -> {
                        // One version id ties the detail row, the team row and the team
                        // structure's orgteamhisid together.
                        long vid = idCreator.getId();
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = copyToNewDy(adminOrgData.orgDy);
                        if(orgHisData.adminOrg != null){
                            orgHisData.adminOrg.set("id", vid);
                        }
                        orgHisData.adminOrgStruct = copyToNewDy(adminOrgData.structDy);
                        orgHisData.adminOrgSortCode = copyToNewDy(adminOrgData.sortCodeDy);

                        // The team must have been loaded by initOTData, which includes the cascade
                        // list; line below also replaces the shared map's team row with a copy.
                        OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(adminOrgData.getOrgBoId());
                        orgTeamData.orgTeamDy = copyToNewDy(orgTeamData.orgTeamDy);
                        if(orgHisData.adminOrg != null){
                            // A second copy is used for the bundle, so the row kept in the shared
                            // map and the saved history row are separate objects.
                            orgHisData.orgTeam = copyToNewDy(orgTeamData.orgTeamDy);
                            orgHisData.orgTeam.set("id", vid);
                            synOrgTeamBizFields(orgHisData);
                        }
                        // The team structure is built only when both the detail and structure rows
                        // exist, since its sync needs the admin structure.
                        if(orgHisData.adminOrg != null && orgHisData.adminOrgStruct != null){
                            orgHisData.orgTeamStruct = copyToNewDy(orgTeamData.structDy);
                            orgHisData.orgTeamStruct.set("orgteamhisid", vid);
                            orgHisData.orgTeamStruct.set("otclassify",1010L);
                            synOrgTeamStructBizFields(orgHisData);
                        }

                        return orgHisData;
                    }).collect(Collectors.toList());
        }
    }

    /**
     * Handles addCascadeOrgDataList: like CascadeCreator it uses a new version id per org, but
     * builds the team and team structure from the admin rows instead of loading them, always sets
     * init fields and marks the company as unchanged.
     */
    class SpecialNewCreator extends AbstractOrgHisCreator {
        private IdCreator idCreator;

        public SpecialNewCreator() {
            sceneTag = 5;
            idCreator = new IdCreator();
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            return org -> org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
        }

        @Override
        protected void setInitStatus(DynamicObject dynamicObject) {
            MethodHelper.setInitFields(dynamicObject);
        }

        @Override
        public List<OrgHisData> create() {
            return addCascadeOrgDataList.stream().map(adminOrgData -> {
                long vid = idCreator.getId();
                OrgHisData orgHisData = new OrgHisData();
                orgHisData.adminOrg = copyToNewDy(adminOrgData.orgDy);
                if (orgHisData.adminOrg != null) {
                    orgHisData.adminOrg.set("id", vid);
                }
                orgHisData.adminOrgStruct = copyToNewDy(adminOrgData.structDy);
                orgHisData.adminOrgSortCode = copyToNewDy(adminOrgData.sortCodeDy);
                if (orgHisData.adminOrg != null) {
                    orgHisData.orgTeam = createOrgTeam(adminOrgData.orgDy);
                    orgHisData.orgTeam.set("id", vid);
                }
                if(orgHisData.adminOrg != null && orgHisData.adminOrgStruct != null){
                    orgHisData.orgTeamStruct = createOrgTeamStruct(adminOrgData.structDy);
                    orgHisData.orgTeamStruct.set("orgteamhisid", vid);
                    orgHisData.orgTeamStruct.set("otclassify",1010L);
                }
                return orgHisData;
            }).collect(Collectors.toList());
        }

        /**
         * Keeps the admin structure's boid, unlike NewCreator's version, which moves it into id
         * and clears boid.
         */
        private DynamicObject createOrgTeamStruct(DynamicObject adminOrgStruct) {
            DynamicObject orgTeamStruct = copyToNewDy(adminOrgStruct, "haos_adminorgstructure");
            orgTeamStruct.set("orgteam", adminOrgStruct.getLong("adminorg.id"));
            orgTeamStruct.set("parentorgteam", adminOrgStruct.getLong("parentorg.id"));
            orgTeamStruct.set("boid", adminOrgStruct.getLong("boid"));
            return orgTeamStruct;
        }

        private DynamicObject createOrgTeam(DynamicObject adminOrg) {
            DynamicObject addNewOrgTeam = OrgTeamSynService.getInstance()
                    .createAddNewOrgTeam(adminOrg, OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO, orgTeamInfo.numberPrefix);
            // The id is cleared here and replaced with the version id by create.
            addNewOrgTeam.set("id", null);
            addNewOrgTeam.set("boid", adminOrg.get("boid"));
            return addNewOrgTeam;
        }
    }

    /**
     * Handles added orgs: merges entry data into the loaded temp rows, builds or reuses the
     * business file and cooperation relations, builds a team whose id is the org bo id and a
     * structure whose id is the bo id with boid cleared, and reuses the loaded four-layer rows.
     * Rows get init fields and firstbsed equal to their own bsed.
     */
    class NewCreator extends AbstractOrgHisCreator {

        public NewCreator() {
            sceneTag = 1;
        }

        @Override
        protected void setFirstBsed(DynamicObject dynamicObject) {
            // Runs after the effect range is set, so firstbsed matches the new start date.
            dynamicObject.set("firstbsed", dynamicObject.get("bsed"));
        }

        @Override
        protected void setInitStatus(DynamicObject dynamicObject) {
            MethodHelper.setInitFields(dynamicObject);
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            return org -> org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
        }

        @Override
        public List<OrgHisData> create() {
            return entryOrgDataListBO
                            .addAdminOrgDataList.stream()
                            .map(adminOrgData -> {
                                long orgBoId = adminOrgData.getOrgBoId();
                                OrgHisData orgHisData = new OrgHisData();
                                // Must come first: it swaps the entry's rows for the loaded temp
                                // rows that every later line uses.
                                change2TempDataFromDB(adminOrgData);
                                orgHisData.adminOrg = adminOrgData.orgDy;
                                orgHisData.adminOrgStruct = adminOrgData.structDy;
                                setIsRootValue(orgHisData.adminOrgStruct);
                                orgHisData.adminOrgSortCode = adminOrgData.sortCodeDy;
                                wrapAdminDetailRedundantField(orgHisData.adminOrg, orgHisData.adminOrgStruct, orgHisData.adminOrgSortCode);
                                orgHisData.businessFile = createBusinessFile(adminOrgData);
                                OtherData otherData = otherDataMapLoadFromDB.get(orgBoId);
                                if(otherData != null && otherData.businessFileDy != null){
                                    // Reusing the existing business file's id makes the new row a
                                    // version of that file rather than a second file.
                                    orgHisData.businessFile.set("id",otherData.businessFileDy.get("id"));
                                }
                                // Loaded relations are reused when present; otherwise new ones are
                                // built from the org row.
                                orgHisData.coopRelList = (otherData != null && otherData.coopRelList != null )?
                                        otherData.coopRelList:
                                        createCoopRel(adminOrgData.orgDy);
                                orgHisData.orgTeam = createOrgTeam(adminOrgData.orgDy);
                                // The team's parent is the admin org's parent org id.
                                orgHisData.orgTeam.set("parent", orgHisData.adminOrg.getLong("parentorg.id"));
                                orgHisData.orgTeamStruct = createOrgTeamStruct(adminOrgData.structDy);
                                orgHisData.orgTeamStruct.set("otclassify",1010L);
                                orgHisData.group = oldGroupInfoDynMap.get(orgBoId);
                                orgHisData.company = oldCompInfoDynMap.get(orgBoId);
                                orgHisData.department = oldDepartmentInfoDynMap.get(orgBoId);
                                return orgHisData;
                            }).collect(Collectors.toList());
        }

        private DynamicObject createOrgTeamStruct(DynamicObject adminOrgStruct) {
            DynamicObject orgTeamStruct = copyToNewDy(adminOrgStruct, "haos_adminorgstructure");
            orgTeamStruct.set("orgteam", adminOrgStruct.getLong("adminorg.id"));
            orgTeamStruct.set("orgteam_id", adminOrgStruct.getLong("adminorg.id"));
            orgTeamStruct.set("parentorgteam", adminOrgStruct.getLong("parentorg.id"));
            orgTeamStruct.set("id", adminOrgStruct.getLong("boid"));
            orgTeamStruct.set("boid", null);
            return orgTeamStruct;
        }

        private DynamicObject createOrgTeam(DynamicObject adminOrg) {
            DynamicObject addNewOrgTeam = OrgTeamSynService.getInstance()
                    .createAddNewOrgTeam(adminOrg, OrgTeamInfo.ORG_TEAM_BASIC_INFO_BO, orgTeamInfo.numberPrefix);
            addNewOrgTeam.set("id", adminOrg.get("boid"));
            return addNewOrgTeam;
        }

        private DynamicObject createBusinessFile(AdminOrgData adminOrgData) {
            return AdminOrgBusinessFileService
                    .createAddNewBusinessFile(adminOrgData.orgDy);
        }

        /**
         * Builds cooperation relations for this one org through the add-new history parameters and
         * returns their rows.
         */
        private List<DynamicObject> createCoopRel(DynamicObject adminOrg) {
            Map<Long, List<TeamCoopRelBO>> addCurBatchOrgCoopRelBOMap =
                    AdminOrgHisServiceHelper.getCurBatchOrgCoopRelBOMap(new DynamicObject[]{adminOrg});
            HisVersionParamBo addHisVersionParamBo =
                    OrgTeamCoopRelService.getInstance().buildAddNewHisParam(addCurBatchOrgCoopRelBOMap);
            return Arrays.asList(addHisVersionParamBo.getHisDyns());
        }

        /**
         * Copies the entry's detail, structure and sort code into the loaded temp rows (ignoring
         * the id keys) and points the entry at those objects. The establishment date is read
         * after the copy, so every bsed uses the entry's date, as the four-layer and business file
         * rows do. Because the entry and tempAdminOrgDataLoadFromDB now share objects, split
         * later edits the same detail row.
         */
        private void change2TempDataFromDB(AdminOrgData adminOrgData) {
            AdminOrgData tempAdminOrgData = tempAdminOrgDataLoadFromDB.get(adminOrgData.getOrgBoId());
            HRDynamicObjectUtils.copy(adminOrgData.orgDy, tempAdminOrgData.orgDy, EffectBillConstant.ID_IGNORE_KEYS);
            Date estDate = tempAdminOrgData.orgDy.getDate("establishmentdate");
            adminOrgData.orgDy = tempAdminOrgData.orgDy;
            adminOrgData.orgDy.set("iscurrentversion", Boolean.TRUE);
            adminOrgData.orgDy.set("bsed", estDate);
            HRDynamicObjectUtils.copy(adminOrgData.structDy, tempAdminOrgData.structDy, EffectBillConstant.ID_IGNORE_KEYS);
            adminOrgData.structDy = tempAdminOrgData.structDy;
            adminOrgData.structDy.set("iscurrentversion", Boolean.TRUE);
            adminOrgData.structDy.set("bsed", estDate);
            HRDynamicObjectUtils.copy(adminOrgData.sortCodeDy, tempAdminOrgData.sortCodeDy, EffectBillConstant.ID_IGNORE_KEYS);
            adminOrgData.sortCodeDy = tempAdminOrgData.sortCodeDy;
            adminOrgData.sortCodeDy.set("iscurrentversion", Boolean.TRUE);
            adminOrgData.sortCodeDy.set("bsed", estDate);
        }
    }

    /**
     * Handles disabled orgs: gathers their enabled relations, both as owner and as cooperating
     * team, builds a bundle from the loaded rows under a new version id, then replaces every row
     * with a copy marked disabled from the bill effect date.
     */
    class DisableCreator extends AbstractOrgHisCreator {
        private IdCreator idCreator;

        public DisableCreator() {
            sceneTag = 0;
            idCreator = new IdCreator();
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            // Records the org's current belongcompany on the bill's holder; a changed company
            // gives FOLLOW_CHANGE, otherwise NO_CHANGE. A holder must exist for the bo id.
            return org -> {
                long boId = org.getLong("boid");
                FieldChangeHolder<Long> belongCompanyChangeHolder =
                        billData.getBelongCompanyChangedRecorder().getHolder(boId);
                belongCompanyChangeHolder.setNewValue(org.getLong("belongcompany.id"));
                if (belongCompanyChangeHolder.isChanged()) {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
                } else {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
                }
            };
        }

        /**
         * 停用组织作为协作方的合作关系，去掉本单变更组织中仍保留的合作类型
         */
        private Map<Long, List<DynamicObject>> getRelationCoop (List<Long> orgBoIdList) {
            if (CollectionUtils.isEmpty(orgBoIdList)) {
                return new HashMap<>(0);
            }
            QFilter qFilter = new QFilter("enable", "=", "1");
                qFilter.and("coopreltype", "!=", TeamCoopRelConstants.AFFILIATION_ID);
            DynamicObject[] cooArray = QueryHelper.loadCoopByOrgTeamBoId(orgBoIdList, qFilter);
            if (cooArray == null || cooArray.length == 0) {
                return new HashMap<>(0);
            }

            Map<Long, List<DynamicObject>> orgIdVsCoopRelList = Arrays.stream(cooArray)
                    .collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));

            Map<Long, DynamicObject> orgDyMap = Stream
                    .of(entryOrgDataListBO.infoChangeAdminOrgDataList, entryOrgDataListBO.parentChangeAdminOrgDataList)
                    .flatMap(Collection::stream).map(adminOrgData -> adminOrgData.orgDy)
                    .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldDy, newDy) -> newDy));
            if (CollectionUtils.isEmpty(orgDyMap)) {
                return Arrays.stream(cooArray).collect(Collectors.groupingBy(dy -> dy.getLong("cooporgteam.boid")));
            }
            List<DynamicObject> coopList = new ArrayList<>(cooArray.length);

            for (Map.Entry<Long, List<DynamicObject>> entry : orgIdVsCoopRelList.entrySet()) {
                DynamicObject orgDy = orgDyMap.get(entry.getKey());
                if (orgDy != null) {
                    removeCoop(entry.getValue(), orgDy.getDynamicObjectCollection("cooprelentryentity"));
                }
                coopList.addAll(entry.getValue());
            }
            return coopList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("cooporgteam.boid")));

        }

        /**
         * Removes, in place, every relation whose type is in the given collection; an empty
         * collection removes nothing.
         */
        private void removeCoop(List<DynamicObject> list, DynamicObjectCollection coopDyCol) {
            if (CollectionUtils.isEmpty(coopDyCol)) {
                return;
            }
            Set<Long> set = coopDyCol.stream().map(dy -> dy.getLong("coopreltyp.id"))
                    .collect(Collectors.toSet());
            Iterator<DynamicObject> it = list.iterator();
            while (it.hasNext()) {
                DynamicObject dy = it.next();
                if (set.contains(dy.getLong("coopreltype.id"))) {
                    it.remove();
                }
            }
        }

        @Override
        public List<OrgHisData> create() {
            List<Long> orgBoIdList = entryOrgDataListBO.disableAdminOrgDataList
                    .stream()
                    .map(AdminOrgData::getOrgBoId)
                    .collect(Collectors.toList());
            DynamicObject[] disableCoopInfo = QueryHelper
                    .loadCoopRelationByOrgBoId(orgBoIdList,
                            new QFilter("enable", "=", "1"));

            // Relations where the disabled org is the owner, keyed by owner.
            Map<Long, List<DynamicObject>> orgIdVsCoopRelList = Arrays.stream(disableCoopInfo)
                    .collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
            // 以停用组织为协作方的合作关系也一并失效
            Map<Long, List<DynamicObject>> relationCoopMap = getRelationCoop(orgBoIdList);

            List<OrgHisData> orgHisDataList = entryOrgDataListBO.disableAdminOrgDataList
                    .stream()
                    .map(adminOrgData -> {
                        long orgBoId = adminOrgData.getOrgBoId();
                        // The same version id goes on the detail row, the team row and the team
                        // structure's orgteamhisid.
                        long vid = idCreator.getId();
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = adminOrgData.orgDy;
                        // The entry's own detail row and the loaded team and structure rows are
                        // modified in place here; disableCopy then copies them.
                        orgHisData.adminOrg.set("id", vid);
                        orgHisData.adminOrgStruct = adminOrgData.structDy;
                        orgHisData.adminOrgSortCode = adminOrgData.sortCodeDy;
                        OtherData otherData = otherDataMapLoadFromDB.get(orgBoId);
                        // Every disabled org needs a loaded business file, since otherData is used
                        // without a null check.
                        orgHisData.businessFile = otherData.businessFileDy;
                        orgHisData.group = oldGroupInfoDynMap.get(orgBoId);
                        orgHisData.company = oldCompInfoDynMap.get(orgBoId);
                        orgHisData.department = oldDepartmentInfoDynMap.get(orgBoId);
                        OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(orgBoId);
                        orgHisData.orgTeam = orgTeamData.orgTeamDy;
                        orgHisData.orgTeam.set("id", vid);
                        orgHisData.orgTeam.set("parent", orgHisData.adminOrg.get("parentorg"));
                        orgHisData.orgTeamStruct = orgTeamData.structDy;
                        orgHisData.orgTeamStruct.set("orgteamhisid", vid);
                        orgHisData.orgTeamStruct.set("otclassify",1010L);
                        // A new list is made so adding the cooperating-team relations does not
                        // alter the grouped map.
                        orgHisData.coopRelList = new ArrayList<>(orgIdVsCoopRelList.getOrDefault(orgBoId, Collections.emptyList()));
                        orgHisData.coopRelList.addAll(relationCoopMap.getOrDefault(orgBoId, Collections.emptyList()));
                        return orgHisData;
                    })
                    .peek(this::disableCopy)
                    .collect(Collectors.toList());
            // Syncs the team structure from the already copied admin structure.
            orgHisDataList.forEach(this::synOrgTeamStructBizFields);
            return orgHisDataList;
        }

        /**
         * Replaces every row with a disabled copy; the detail and team ids are read before and set
         * again after copying, so the version id survives.
         */
        private void disableCopy(OrgHisData orgHisData) {
            long vid = orgHisData.adminOrg.getLong("id");
            orgHisData.adminOrg = copy2NewDy4Disable(orgHisData.adminOrg);
            orgHisData.adminOrg.set("id", vid);
            orgHisData.adminOrgStruct = copy2NewDy4Disable(orgHisData.adminOrgStruct);
            orgHisData.adminOrgSortCode = copy2NewDy4Disable(orgHisData.adminOrgSortCode);
            orgHisData.businessFile = copy2NewDy4Disable(orgHisData.businessFile);
            orgHisData.company = copy2NewDy4Disable(orgHisData.company);
            orgHisData.group = copy2NewDy4Disable(orgHisData.group);
            orgHisData.department = copy2NewDy4Disable(orgHisData.department);
            long orgTeamVid = orgHisData.orgTeam.getLong("id");
            orgHisData.orgTeam = copy2NewDy4Disable(orgHisData.orgTeam);
            orgHisData.orgTeam.set("id", orgTeamVid);
            orgHisData.orgTeamStruct = copy2NewDy4Disable(orgHisData.orgTeamStruct);
            orgHisData.coopRelList = orgHisData.coopRelList.stream()
                    .map(this::copyNewCoopDyByDisable)
                    .collect(Collectors.toList());
        }

        private DynamicObject copy2NewDy4Disable(DynamicObject dynamicObject) {
            if (dynamicObject == null) {
                return null;
            }
            DynamicObject newDy = copyToNewDy(dynamicObject);
            setDisableField(newDy);
            return newDy;
        }

        /**
         * A relation that starts after the bill effect date keeps its own start as both bsed and
         * disabledate, so its disable version never begins before the relation did; create time is
         * set to now.
         */
        private DynamicObject copyNewCoopDyByDisable(DynamicObject dynamicObject) {
            if (dynamicObject == null) {
                return null;
            }
            Date effectDate = dynamicObject.getDate("bsed");
            DynamicObject newDy = copy2NewDy4Disable(dynamicObject);
            if ((effectDate.compareTo(billData.getEffectDate())) > 0) {
                newDy.set("bsed", effectDate);
                newDy.set("disabledate", effectDate);
            }
            newDy.set("createtime", new Date());
            return newDy;
        }

        /**
         * Marks a row disabled from the bill effect date and stamps the bill creator.
         */
        private void setDisableField(DynamicObject dynamicObject) {
            dynamicObject.set("enable", "0");
            dynamicObject.set("bsed", billData.getEffectDate());
            dynamicObject.set("disabledate", billData.getEffectDate());
            dynamicObject.set("creator", billData.getCreator());
        }
    }

    /**
     * Handles info-change entries in the enable set: copies the detail, structure, sort code,
     * business file, team and matching four-layer rows marked enabled from the bill effect date.
     * Restored relations are the org's non-current historical rows created on or after the day the
     * org's historical detail rows were created.
     */
    class EnableCreator extends AbstractOrgHisCreator {
        private IdCreator idCreator;

        public EnableCreator() {
            sceneTag = 6;
            idCreator = new IdCreator();
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            // Same rule as DisableCreator: FOLLOW_CHANGE when the recorded belongcompany differs,
            // NO_CHANGE otherwise.
            return org -> {
                long boId = org.getLong("boid");
                FieldChangeHolder<Long> belongCompanyChangeHolder =
                        billData.getBelongCompanyChangedRecorder().getHolder(boId);
                belongCompanyChangeHolder.setNewValue(org.getLong("belongcompany.id"));
                if (belongCompanyChangeHolder.isChanged()) {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
                } else {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
                }
            };
        }

        @Override
        public List<OrgHisData> create() {
            HRBaseServiceHelper coopRelationHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
            // The same filter selects non-current rows with data status "1" in both queries.
            QFilter hisFilter = new QFilter("datastatus", "=", "1")
                    .and("iscurrentversion", "=", "0");
            QFilter adminOrgFilter = new QFilter("org.id", "in", enableEntryOrgIdSet);
            DynamicObject[] enableCoopInfo = coopRelationHelper.loadDynamicObjectArray(new QFilter[]{adminOrgFilter, hisFilter});

            Map<Long, List<DynamicObject>> orgIdVsCoopRelList = Arrays.stream(enableCoopInfo)
                    .collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            QFilter filter = new QFilter("boid", "in", enableEntryOrgIdSet);
            DynamicObject[] orgCreateTimeArr = serviceHelper.query("createtime,boid", new QFilter[]{filter, hisFilter});
            // When several historical detail rows exist for a bo id, the first one returned
            // supplies the create time.
            Map<Long, Date> orgCreateTimeMap = Arrays.stream(orgCreateTimeArr)
                    .collect(Collectors.toMap(obj -> obj.getLong("boid"), obj -> obj.getDate("createtime"), (v1, v2) -> v1));

            return entryOrgDataListBO.infoChangeAdminOrgDataList
                    .stream().filter(adminOrgData -> enableEntryOrgIdSet.contains(adminOrgData.getOrgBoId()))
                    .map(adminOrgData -> {
                        long vid = idCreator.getId();
                        long orgBoId = adminOrgData.getOrgBoId();
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = copy2NewDy4Enable(adminOrgData.orgDy);
                        orgHisData.adminOrg.set("id", vid);
                        orgHisData.adminOrgStruct = copy2NewDy4Enable(adminOrgData.structDy);
                        orgHisData.adminOrgSortCode = copy2NewDy4Enable(adminOrgData.sortCodeDy);
                        OtherData otherData = otherDataMapLoadFromDB.get(orgBoId);
                        if (otherData != null) {
                            orgHisData.businessFile = copy2NewDy4Enable(otherData.businessFileDy);
                        }

                        // Type id 1010L restores group and company rows, 1020L the company row,
                        // 1040L the department row, and any other type none.
                        Long adminOrgTypeId = HRDyObjectPropUtil.getIdLongObject(orgHisData.adminOrg.getDynamicObject("adminorgtype"));
                        if (adminOrgTypeId == 1010L) {
                            orgHisData.group = copy2NewDy4Enable(oldGroupInfoDynMap.get(orgBoId));
                            orgHisData.company = copy2NewDy4Enable(oldCompInfoDynMap.get(orgBoId));
                        } else if (adminOrgTypeId == 1020L) {
                            orgHisData.company = copy2NewDy4Enable(oldCompInfoDynMap.get(orgBoId));
                        } else if (adminOrgTypeId == 1040L) {
                            orgHisData.department = copy2NewDy4Enable(oldDepartmentInfoDynMap.get(orgBoId));
                        }

                        OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(orgBoId);
                        // Without a loaded team, no team or team structure row is produced for the
                        // org.
                        if (orgTeamData != null) {
                            orgHisData.orgTeam = copy2NewDy4Enable(orgTeamData.orgTeamDy);
                            orgHisData.orgTeam.set("id", vid);
                            orgHisData.orgTeam.set("parent", orgHisData.adminOrg.getLong("parentorg.id"));
                            orgHisData.orgTeamStruct = copy2NewDy4Enable(orgTeamData.structDy);
                            orgHisData.orgTeamStruct.set("orgteamhisid", vid);
                            orgHisData.orgTeamStruct.set("otclassify",1010L);
                        }

                        // Comparison is by calendar day, so a relation created later on the same
                        // day as the org's row is kept; no org create time, or a date that fails
                        // to parse, excludes the relation.
                        Date createTime = orgCreateTimeMap.get(orgBoId);
                        orgHisData.coopRelList = orgIdVsCoopRelList
                                .getOrDefault(orgBoId, Collections.emptyList())
                                .stream().filter(rel -> {
                                    try {
                                        return createTime != null && HRDateTimeUtils.parseDate(HRDateTimeUtils.format(rel.getDate("createtime"), "yyyy-MM-dd"))
                                                .compareTo(HRDateTimeUtils.parseDate(HRDateTimeUtils.format(createTime, "yyyy-MM-dd"))) >= 0;
                                    } catch (ParseException e) {
                                        return false;
                                    }
                                })
                                .map(this::copy2NewDy4Enable)
                                .peek(newDy -> newDy.set("createtime", new Date()))
                                .collect(Collectors.toList());
                        return orgHisData;
                    }).collect(Collectors.toList()).stream().peek(this::synOrgTeamStructBizFields).collect(Collectors.toList());
        }

        /**
         * Copies a row and marks it enabled from the bill effect date.
         */
        private DynamicObject copy2NewDy4Enable(DynamicObject dynamicObject) {
            if (dynamicObject == null) {
                return null;
            }
            DynamicObject newDy = copyToNewDy(dynamicObject);
            setEnableField(newDy);
            return newDy;
        }

        private void setEnableField(DynamicObject dynamicObject) {
            dynamicObject.set("enable", "1");
            dynamicObject.set("bsed", billData.getEffectDate());
            dynamicObject.set("creator", billData.getCreator());
        }
    }

    /**
     * Handles parent-change and info-change entries not being re-enabled: copies rows under a new
     * version id, applies root changes, rebuilds four-layer rows on type change and the business
     * file when needed, and propagates billenable to the team rows. One extra cooperation-only
     * bundle carries the changed relations for the whole bill.
     */
    class ChangeCreator extends AbstractOrgHisCreator {
        private IdCreator idCreator;
        private String openApiFlag;

        public ChangeCreator(String openApiFlag) {
            this.openApiFlag = openApiFlag;
            sceneTag = 2;
            idCreator = new IdCreator();
        }

        @Override
        protected Consumer<DynamicObject> belongCompanyChangeTypeSetter() {
            // A changed company gives SELF_CHANGE when the org itself changed parent or type,
            // FOLLOW_CHANGE when it only followed another org, and NO_CHANGE when it did not
            // change.
            return org -> {
                long boId = org.getLong("boid");
                FieldChangeHolder<Long> belongCompanyChangeHolder =
                        billData.getBelongCompanyChangedRecorder().getHolder(boId);
                belongCompanyChangeHolder.setNewValue(org.getLong("belongcompany.id"));
                if (belongCompanyChangeHolder.isChanged()) {
                    if (billData.getParentBoSet().contains(boId) || billData.getOrgTypeChangedBoSet().contains(boId)) {
                        org.set("companychangetype", AdminOrgConstants.CompanyChangeType.SELF_CHANGE.code());
                    } else {
                        org.set("companychangetype", AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code());
                    }
                } else {
                    org.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
                }
            };
        }

        @Override
        public List<OrgHisData> create() {
            List<OrgHisData> orgHisDataList = Stream
                    .of(entryOrgDataListBO.parentChangeAdminOrgDataList, entryOrgDataListBO.infoChangeAdminOrgDataList)
                    .flatMap(Collection::stream)
                    .filter(adminOrgData -> !enableEntryOrgIdSet.contains(adminOrgData.getOrgBoId()))
                    .map(adminOrgData -> {
                        long vid = idCreator.getId();
                        long orgBoId = adminOrgData.getOrgBoId();
                        OrgHisData orgHisData = new OrgHisData();
                        orgHisData.adminOrg = copyToNewDy(adminOrgData.orgDy);
                        orgHisData.adminOrg.set("id", vid);
                        orgHisData.adminOrgStruct = copyToNewDy(adminOrgData.structDy);
                        setIsRootValue(orgHisData.adminOrgStruct);
                        orgHisData.adminOrgSortCode = copyToNewDy(adminOrgData.sortCodeDy);
                        // Reads the entry's original row; the four-layer result replaces the
                        // bundle's group, company and department.
                        createFourLayerData(orgHisData, adminOrgData.orgDy);
                        orgHisData.businessFile = changeBusinessFile(adminOrgData.orgDy);
                        // The team must have been loaded by initOTData, which covers both change
                        // lists.
                        OrgTeamData orgTeamData = orgTeamDataMapLoadFromDB.get(orgBoId);
                        orgHisData.orgTeam = copyToNewDy(orgTeamData.orgTeamDy);
                        orgHisData.orgTeam.set("id", vid);
                        orgHisData.orgTeam.set("parent", orgHisData.adminOrg.get("parentorg"));
                        orgHisData.orgTeamStruct = copyToNewDy(orgTeamData.structDy);
                        orgHisData.orgTeamStruct.set("orgteamhisid", vid);
                        orgHisData.orgTeamStruct.set("otclassify",1010L);
                        // Null when the detail entity has no billenable property, in which case
                        // team enable flags are left as copied.
                        String billenable = getBillEnable(orgHisData.adminOrg);
                        if (billenable != null) {
                            setEnable(orgHisData.orgTeam, billenable);
                            setEnable(orgHisData.orgTeamStruct, billenable);
                        }

                        return orgHisData;
                    })
                    .collect(Collectors.toList());

            // Added even when there are no change entries; onlyCoopRelTag sends it to the
            // relation-only branch of setCommonField and keeps it out of the team sync.
            OrgHisData orgHisData = new OrgHisData();
            orgHisData.coopRelList = createCoopRel(openApiFlag);
            orgHisData.onlyCoopRelTag = true;
            orgHisDataList.add(orgHisData);

            synOrgTeamField(orgHisDataList);
            return orgHisDataList;
        }

        /**
         * Checks the entity's property set first, so entities without billenable return null
         * instead of failing.
         */
        private String getBillEnable(DynamicObject dyn) {
            // 判断生效对象有没有这个字段
            if (!dyn.getDynamicObjectType().getProperties().containsKey("billenable")) {
                return null;
            }
            return dyn.getString("billenable");
        }

        private void setEnable(DynamicObject dyn, String billEnable) {
            if (dyn == null) {
                return;
            }
            dyn.set("enable", billEnable);
        }

        /**
         * If the org reference is unchanged, a new business file version is made only when
         * billenable differs from the file's enable; otherwise null, and no business file row is
         * saved. A changed org always gets a copy pointing at the new org. For example, file
         * enable "1" with billenable "0" gives a copy with enable "0".
         */
        private DynamicObject changeBusinessFile(DynamicObject adminOrg) {
            DynamicObject oldBusinessFile = otherDataMapLoadFromDB.get(adminOrg.getLong("boid")).businessFileDy;
            if (adminOrg.getLong("org.id") == oldBusinessFile.getLong("org.id")) {
                String oldEnable = oldBusinessFile.getString("enable");
                String newEnable = adminOrg.getString("billenable");
                if (newEnable != null && !HRStringUtils.equals(oldEnable,newEnable)) {
                    DynamicObject copy = copyToNewDy(oldBusinessFile);
                    copy.set("org", adminOrg.get("org"));
                    copy.set("enable",newEnable);
                    return copy;
                } else {
                    return null;
                }
            } else {
                DynamicObject copy = copyToNewDy(oldBusinessFile);
                copy.set("org", adminOrg.get("org"));
                return copy;
            }
        }

        /**
         * Skips the cooperation-only bundle, which has no team rows.
         */
        private void synOrgTeamField(List<OrgHisData> orgHisDataList) {
            orgHisDataList.stream()
                    .filter(orgHisData -> !orgHisData.onlyCoopRelTag)
                    .forEach(orgHisData -> {
                        synOrgTeamBizFields(orgHisData);
                        synOrgTeamStructBizFields(orgHisData);
                    });
        }

        /**
         * Covers all info-change and parent-change entries, including those in the enable set.
         * Flag "1" builds OpenApi-style change parameters; otherwise it passes whether the bill
         * changes the root.
         */
        private List<DynamicObject> createCoopRel(String openApiFlag) {
            Map<Long, List<TeamCoopRelBO>> changeCurBatchOrgCoopRelBOMap =
                    AdminOrgHisServiceHelper.getCurBatchOrgCoopRelBOMap(Stream
                            .of(entryOrgDataListBO.infoChangeAdminOrgDataList, entryOrgDataListBO.parentChangeAdminOrgDataList)
                            .flatMap(Collection::stream).map(adminOrgData -> adminOrgData.orgDy).toArray(DynamicObject[]::new));

            HisVersionParamBo changeHisVersionParam;
            if(HRStringUtils.equals("1",openApiFlag)){
                changeHisVersionParam = OrgTeamCoopRelService.getInstance()
                        .buildChangeHisParamOpenApi(changeCurBatchOrgCoopRelBOMap, billData.getEffectDate());
            }else {
                changeHisVersionParam = OrgTeamCoopRelService.getInstance()
                        .buildChangeHisParam(changeCurBatchOrgCoopRelBOMap, billData.getEffectDate(), billData.getChangeRootData() != null);
            }
            return Arrays.asList(changeHisVersionParam.getHisDyns());
        }

        /**
         * 根据调整前后行政组织形态来生成
         */
        private void createFourLayerData(OrgHisData orgHisData, DynamicObject adminOrg) {
            FieldChangeHolder<Long> holder = adminOrgTypeChangedRecorder.getHolder(adminOrg.getLong("boid"));
            if (holder == null) {
                return;
            }

            OrgInfoExpression expression = new OrgInfoExpression(null, oldGroupInfoDynMap, oldCompInfoDynMap, oldDepartmentInfoDynMap);
            expression.setCurOrg(adminOrg);
            Pair<AdminOrgType, AdminOrgType> typePair =
                    new Pair<>(AdminOrgType.getById(holder.getOldValue()), AdminOrgType.getById(holder.getNewValue()));
            expression.setTypePair(typePair);
            Map<String, DynamicObject> result = OrgTypeChangeOnly4BatchChang.RuleEngine.process(expression);
            result.forEach((key, value) -> {
                switch (key) {
                    case "haos_adminorggroup":
                        orgHisData.group = value;
                        break;
                    case "haos_adminorgcompany":
                        orgHisData.company = value;
                        break;
                    case "haos_adminorgdepartment":
                        orgHisData.department = value;
                        break;
                    default:
                        break;
                }
            });
        }

    }

    /**
     * All rows one scene produces for one org; null fields and empty lists are skipped when filed
     * into entityNameVsDyList.
     */
    static class OrgHisData {
        DynamicObject adminOrg;
        DynamicObject adminOrgStruct;
        DynamicObject adminOrgSortCode;
        DynamicObject company;
        DynamicObject group;
        DynamicObject department;
        DynamicObject businessFile;
        DynamicObject orgTeam;
        DynamicObject orgTeamStruct;
        /**
         * The default is an immutable empty list, so creators assign their own list before adding
         * to it.
         */
        List<DynamicObject> coopRelList = Collections.emptyList();
        /**
         * 标志以下情况：
         * 1. 该数据仅有生效的合作关系
         * 2. 该数据不会产生任何新版本组织信息
         */
        boolean onlyCoopRelTag = false;

        /**
         * Falls back through detail, structure and sort code; a bundle with none of them, such as
         * the cooperation-only bundle, throws.
         */
        long getOrgBoId() {
            if (adminOrg != null) {
                return adminOrg.getLong("boid");
            } else if (adminOrgStruct != null) {
                return adminOrgStruct.getLong("adminorg.id");
            } else if (adminOrgSortCode != null) {
                return adminOrgSortCode.getLong("adminorg.id");
            }
            throw new RuntimeException("can not get bo id from no data");
        }

        /**
         * Holds a bo id only while setCommonField4Cascade is stamping one bundle.
         */
        static ThreadLocal<Long> adminOrgBoIdThreadLocal = new ThreadLocal<>();
    }
}
