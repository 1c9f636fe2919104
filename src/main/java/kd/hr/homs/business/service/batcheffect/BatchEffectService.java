/*
 * Drives the effect step of an administrative-organization batch change bill. The constructor does
 * all planning up front: it wraps the bill in EffectBillBo, runs MultiVersionProcessor and
 * MultiVersionTree to resolve version chains and cascades, turns the results into AdminOrgData
 * with AdminOrgDataCreator, and prepares history-version parameters in OrgHisParamCreator. Callers
 * then invoke saveAdminOrg or saveAdminOrgWithMultiCaster to submit the versions, which fills
 * versionRecorder and the company-change lists. Later calls such as saveBillEntry, the syn*
 * methods and getCompanyChangeOrgList read that state, so they must come after a save. Org teams,
 * struct and sort-code redundant data, org units and strategies are synchronized from the same
 * bill data.
 */
package kd.hr.homs.business.service.batcheffect;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Streams;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService;
import kd.hr.haos.business.service.orgteam.OrgTeamBatchSynService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.service.otherstruct.OtherStructService;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.business.service.performanceopt.PerformanceOptimization0804DataHelper;
import kd.hr.haos.business.service.performanceopt.impl.AdminOrgPerformanceOptimization0804DataHelper;
import kd.hr.haos.business.service.performanceopt.impl.OrgTeamPerformanceOptimization0804DataHelper;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.LogUtil;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.ChangeRootData;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.util.HaosDateUtil;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.task.HisSynDataStatusServicerHelper;
import kd.hr.hbp.business.domain.model.newhismodel.task.HisSyncStatusEntityDataBo;
import kd.hr.hbp.business.domain.repository.HisSyncDataStatusRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.EffectBillBo;
import kd.hr.homs.business.service.batcheffect.bo.StructEntryData;
import kd.hr.homs.business.service.batcheffect.bo.VersionHolder;
import kd.hr.homs.business.service.batcheffect.bo.VersionRecorder;
import kd.hr.homs.business.service.batcheffect.cascade.tree.MultiVersionTree;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.homs.business.service.ext.function.DefaultBatchEffectServiceExtend;
import kd.hr.homs.business.service.ext.function.IBatchEffectServiceExtend;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.helper.OrgStrategyHelper;
import kd.hr.homs.business.service.orgfast.async.ext.DefaultAfterEffectAdminOrgService;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.batcheffect.BatchEffectBeforeArgs;
import kd.sdk.odc.homs.service.IAfterEffectAdminOrgService;
import kd.sdk.odc.homs.service.IBatchBillAddOrgSynBosService;

/**
 * 生效服务
 */
public class BatchEffectService {

    /**
     * Shared cached pool for the large-batch paths. History version submission in saveAdminOrg and
     * org-team sync in effectOrgTeam run here when their item counts reach
     * PARALLEL_THRESHOLD_SIZE.
     */
    static final ThreadPool BATCH_EFFECT_THREAD_POOL = ThreadPools.newCachedThreadPool("BatchEffectThreadPool");
    /**
     * Read from the system property orm.opt.in.threshold, defaulting to 2000. A non-numeric value
     * makes Integer.parseInt throw during class initialization. Sizes at or above it move work to
     * the pool. For example, 1500 effecting plus 600 invalid params gives 2100, so saveAdminOrg
     * submits history versions asynchronously.
     */
    private static final int PARALLEL_THRESHOLD_SIZE =
            Integer.parseInt(System.getProperty("orm.opt.in.threshold", "2000"));
    /**
     * Set only when saveAdminOrg submits handleBatchHisVersionChange to the pool.
     * getCompanyChangeOrgList waits on it when companyChangeOrgList is still null.
     */
    private Future<List<DynamicObject>> futureCompanyChangeOrgList;
    /**
     * Bill wrapper built in the constructor. Its billData supplies every entry list and bo set
     * used by later calls, and its adminOrgDataEntryBO is assigned at the end of the constructor.
     */
    private EffectBillBo effectBillBo;
    /**
     * Built and executed in the constructor. The save methods ask it for effecting, invalid and
     * to-be-effect version params, so it has always run execute before any save.
     */
    private OrgHisParamCreator orgHisParamCreator;
    /**
     * Holds the old and new admin-org-type-standard ids per bo. recordChangeFields fills it before
     * MultiVersionProcessor.execute, and it is then handed to orgHisParamCreator.
     */
    private FieldChangeRecorder<Long> adminOrgTypeChgRecorder = new FieldChangeRecorder<>();
    /**
     * Filled by recordVersion with new version ids per org bo after history submission.
     * setEntryAfterValue and changeAddOrgVId read it, so they only see ids once a save has run.
     */
    private VersionRecorder versionRecorder = new VersionRecorder();
    /**
     * One id is generated per service instance with the admin org dyn key. Every
     * batchHisVersionChange call and every org-team sync model of this instance carries it, so all
     * versions written by one effect run share one event id.
     */
    private long eventId = ORM.create().genLongId(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
    /**
     * Bo ids from info-change entries whose change scene id is 1070, computed in the constructor.
     * effectOrgTeam and synOrgUnit use it to separate those orgs from ordinary changes.
     */
    private Set<Long> enableEntryOrgIdSet;
    /**
     * Keyed by org boid as a string. It stays null when the constructor found no cascade org data,
     * and buildCompanyChangeDataList checks for that before any lookup.
     */
    private Map<String, DynamicObject> cascadeOrgMap;
    /**
     * Company-change rows from the inline save path. A non-null value lets getCompanyChangeOrgList
     * return without waiting on the future.
     */
    private List<DynamicObject> companyChangeOrgList;
    /**
     * Company-change rows for orgs whose pending future versions HisSynDataStatusServicerHelper
     * effected during saveAdminOrg. afterEffectAdminOrg appends to it.
     */
    private List<DynamicObject> effectCompanyChangeOrgList = new ArrayList<>();
    /**
     * 多版本处理后的行政组织主版本数据
     */
    private List<DynamicObject> hisMasterDyList;
    /**
     * Holds at most one entry, set from the bill header's billenable. effectOrgTeam copies the
     * value onto the matching org team row, and every other bo gets null.
     */
    private Map<Long,String> orgIdToBillEnableMap = new HashMap<>();
    /**
     * 扩展插件返回的需同步到组织团队的行政组织
     */
    private List<DynamicObject> adminOrgList2OtListExtend;


    /**
     * 非预生效数据
     */
    private Predicate<DynamicObject> isNotFeature = dynamicObject ->
            !HaosDateUtil.isFeature(dynamicObject.getDate("bsed"));
    /**
     * Times the save steps. It is started at the top of saveAdminOrg and
     * saveAdminOrgWithMultiCaster and is also used by handleBatchHisVersionChange, which may run
     * on the pool thread.
     */
    private TimeLogger timeLogger = TimeLogger.create();
    private static final Log LOGGER = LogFactory.getLog(BatchEffectService.class);

    /**
     * Delegates with no ChangeRootData, which is the normal case for non-root-change bills.
     */
    private BatchEffectService(DynamicObject bill, DynamicObject[] entryOrg, String openApiFlag) {
        this(bill, entryOrg, openApiFlag, null);

    }
    /**
     * Runs the whole planning phase, and the order matters because each step consumes the previous
     * step's output. The billenable map and the daylight-saving log come first. Next,
     * MultiVersionProcessor is initialized, and recordChangeFields reads its master list before
     * execute runs. The tree is then built from the executed lists and traversed to find changed
     * cascades. AdminOrgDataCreator turns these into AdminOrgData. Finally, OrgHisParamCreator
     * receives the cascade data, split into new and existing orgs, plus the entry data.
     */
    private BatchEffectService(DynamicObject bill, DynamicObject[] entryOrg, String openApiFlag, ChangeRootData changeRootData) {
        TimeLogger createServiceTimeLogger = TimeLogger.create();
        createServiceTimeLogger.start();

        effectBillBo = EffectBillBo.createEffectBillBo(bill, entryOrg);
        // Attached right after the bill wrapper is created, so the root-change info is available
        // to later steps. effectOrgTeam passes it into the org-team sync model. It is null for
        // ordinary bills.
        effectBillBo.billData.setChangeRootData(changeRootData);
        createServiceTimeLogger.check("createEffectBillBo");
        // 记录单据上的启用状态
        setOrgIdToBillEnableMap(bill);

        logAddEstablishmentDate(effectBillBo.billData.getAddEntry());

        MultiVersionProcessor multiVersionProcessor = new MultiVersionProcessor();
        multiVersionProcessor.setBillData(effectBillBo.billData);
        multiVersionProcessor.init();

        // 记录行政组织类型标准的变更前后值
        recordChangeFields(multiVersionProcessor.getHisMasterDyList());
        multiVersionProcessor.execute();
        createServiceTimeLogger.check("MultiVersionProcessor execute");

        MultiVersionTree multiVersionTree = MultiVersionTree.buildTree(
                multiVersionProcessor.getHisMasterDyList(),
                multiVersionProcessor.getHisStructDyList(),
                multiVersionProcessor.getHisSortCodeDyList());
        //其中有行政组织主版本信息
        hisMasterDyList = multiVersionProcessor.getHisMasterDyList();
        multiVersionTree.traverse();
        createServiceTimeLogger.check("MultiVersionTree execute");

        AdminOrgDataCreator adminOrgDataCreator = new AdminOrgDataCreator();
        adminOrgDataCreator.setBillData(effectBillBo.billData);
        adminOrgDataCreator.setBoVsNodeList(multiVersionTree.getBoVsNodeList());
        adminOrgDataCreator.setCascadeResultList(multiVersionTree.getChangedCascadeResult());
        adminOrgDataCreator.setVirtualVersionDyList(multiVersionProcessor.getVirtualVersionDyList());
        adminOrgDataCreator.create();

        List<AdminOrgData> cascadeOrgDataList = adminOrgDataCreator.getCascadeOrgDataList();
        // Must run before any save, because buildCompanyChangeDataList reuses these prepared rows
        // for cascade orgs instead of building new ones.
        initCascadeOrgEntry(bill,cascadeOrgDataList);
        // 按是否新增组织对级联数据分组
        Set<Long> addBoSet = effectBillBo.billData.getAddBoSet();
        // Splits cascade data by whether the org bo is added by this bill. For example, cascades
        // for bos 10 and 11 where only 10 is in addBoSet give {true:[10], false:[11]}. A missing
        // group falls back to an empty list below.
        Map<Boolean, List<AdminOrgData>> isAddVsOrgDataList = cascadeOrgDataList.stream()
                .collect(Collectors.groupingBy(adminOrgData -> addBoSet.contains(adminOrgData.getOrgBoId())));
        createServiceTimeLogger.check("AdminOrgDataCreator execute");
        orgHisParamCreator = new OrgHisParamCreator();
        orgHisParamCreator.setOpenApiFlag(openApiFlag);
        orgHisParamCreator.setAdminOrgTypeChangedRecorder(adminOrgTypeChgRecorder);
        orgHisParamCreator.setBillData(effectBillBo.billData);
        // Computed here because orgHisParamCreator.execute needs it and the later sync methods
        // reuse the same set.
        enableEntryOrgIdSet = getEnableEntryOrgIdSet();
        orgHisParamCreator.setEnableEntryOrgIdSet(enableEntryOrgIdSet);
        orgHisParamCreator.setCascadeOrgDataList(isAddVsOrgDataList.getOrDefault(Boolean.FALSE, Collections.emptyList()));
        orgHisParamCreator.setAddCascadeOrgDataList(isAddVsOrgDataList.getOrDefault(Boolean.TRUE, Collections.emptyList()));
        orgHisParamCreator.setEntryOrgDataListBO(adminOrgDataCreator.getEntryOrgDataListBO());
        orgHisParamCreator.execute();
        createServiceTimeLogger.check("OrgHisParamCreator execute");
        effectBillBo.adminOrgDataEntryBO = adminOrgDataCreator.getEntryOrgDataListBO();
    }

    /**
     * Builds one batch-entity row per cascade org, prefilled from the bill and from the org's
     * pre-change version. Bill fields are copied first. The org's boid, number, name, parent, type
     * and pre-change id then overwrite them, and bsed is taken from the bill's effdt. Orgs without
     * orgDy are skipped. The after fields are filled later in buildCompanyChangeDataList when the
     * org's company changes.
     */
    private void initCascadeOrgEntry(DynamicObject bill,List<AdminOrgData> cascadeOrgDataList) {
        if (CollectionUtils.isEmpty(cascadeOrgDataList)) {
            return;
        }
        cascadeOrgMap = Maps.newHashMapWithExpectedSize(cascadeOrgDataList.size());
        for (AdminOrgData data : cascadeOrgDataList) {
            DynamicObject org = data.orgDy;
            if (org != null) {
                DynamicObject dataEntity = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
                // The copy runs before the explicit sets, so org-specific values win over any bill
                // field with the same name.
                HRDynamicObjectUtils.copy(bill, dataEntity);
                dataEntity.set("billid", bill.getLong("id"));
                dataEntity.set("adminorgboid", org.getString("boid"));
                dataEntity.set("number", org.getString("number"));
                dataEntity.set("name", org.getString("name"));
                dataEntity.set("parentorg", org.getString("parentorg.id"));
                dataEntity.set("adminorgtype", org.getString("adminorgtype.id"));
                dataEntity.set("bsed", bill.getDate("effdt"));
                dataEntity.set("beforebaseinfoid", org.getString("id"));
                cascadeOrgMap.put(org.getString("boid"), dataEntity);
            }
        }
    }

    /**
     * 处理公司变更数据
     * @param dataList 版本变更返回数据
     * @return 公司变更数据列表
     */
    private List<DynamicObject> handleCompanyChangeData(List<VersionChangeRespData> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return Lists.newArrayList();
        }
        List<DynamicObject> companyChangeDataList
                = Lists.newArrayListWithExpectedSize(dataList.size());
        for (VersionChangeRespData his : dataList) {
            // Only haos_adminorgdetail responses are examined. Struct, company and other entity
            // responses are skipped.
            if (!HRStringUtils.equals(his.getEntityNumber(), "haos_adminorgdetail")) {
                continue;
            }
            // 只处理新数据即可
            DynamicObject[] dyns = his.getNewDynamicObjects();
            buildCompanyChangeDataList(companyChangeDataList, dyns);
        }
        return companyChangeDataList;
    }

    /**
     * Collects current versions whose companychangetype differs from NO_CHANGE. If a cascade org
     * has a prepared row from initCascadeOrgEntry, that row gets its after ids filled and is
     * appended. Otherwise only SELF_CHANGE orgs get a new row, built from the version itself, so
     * other change types without a cascade row add nothing. Results are appended to the caller's
     * list, which lets afterEffectAdminOrg accumulate across calls.
     */
    private void buildCompanyChangeDataList(List<DynamicObject> companyChangeDataList, DynamicObject[] dyns) {
        for (DynamicObject org : dyns) {
            if (!HRStringUtils.equals(org.getString("companychangetype"), AdminOrgConstants.CompanyChangeType.NO_CHANGE.code())
                    && org.getBoolean("iscurrentversion")) {
                String boId = org.getString("boid");
                if (cascadeOrgMap != null && cascadeOrgMap.size() > 0) {
                    DynamicObject entryOrg = cascadeOrgMap.get(boId);
                    if (entryOrg != null) {
                        entryOrg.set("aftercompanyid", org.getString("belongcompany.id"));
                        entryOrg.set("afterbaseinfoid", org.getString("id"));
                        entryOrg.set("adminorg", org);
                        entryOrg.set("companychangetype", org.getString("companychangetype"));
                        // Keeps a company that is already on the prepared row and fills it from
                        // the version only when it is absent.
                        if (entryOrg.getDynamicObject("belongcompany") == null) {
                            entryOrg.set("belongcompany", org.getDynamicObject("belongcompany"));
                        }
                        companyChangeDataList.add(entryOrg);
                        continue;
                    }
                }

                if (HRStringUtils.equals(org.getString("companychangetype"), AdminOrgConstants.CompanyChangeType.SELF_CHANGE.code())) {
                    DynamicObject dataEntity = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
                    // The whole version is copied first. billid, beforebaseinfoid and
                    // afterbaseinfoid then all receive the version's own id.
                    HRDynamicObjectUtils.copy(org, dataEntity);
                    dataEntity.set("billid", org.getLong("id"));
                    dataEntity.set("adminorgboid", org.getString("boid"));
                    dataEntity.set("number", org.getString("number"));
                    dataEntity.set("name", org.getString("name"));
                    dataEntity.set("parentorg", org.getString("parentorg.id"));
                    dataEntity.set("adminorgtype", org.getString("adminorgtype.id"));
                    dataEntity.set("bsed", org.getDate("bsed"));
                    dataEntity.set("beforebaseinfoid", org.getString("id"));

                    dataEntity.set("aftercompanyid", org.getString("belongcompany.id"));
                    dataEntity.set("afterbaseinfoid", org.getString("id"));

                    dataEntity.set("adminorg", org);
                    dataEntity.set("companychangetype", org.getString("companychangetype"));
                    companyChangeDataList.add(dataEntity);
                }
            }
        }
    }

    /**
     * Builds the old admin-org-type-standard value per bo from two sources. The first is effecting
     * master versions of parent-change and info-change bos. The second is the pre-change detail
     * rows loaded by beforebaseinfoid, which overwrite the first through putAll. The new value
     * comes from each entry's own adminorgtype. Collectors.toMap throws on a duplicate boid, so
     * each source can hold at most one row per bo.
     */
    private void recordChangeFields(List<DynamicObject> hisMasterDyList) {
        Set<Long> changeBoSet = Stream.of(effectBillBo.billData.getParentBoSet(), effectBillBo.billData.getInfoBoSet())
                .flatMap(Collection::stream).collect(Collectors.toSet());
        Map<Long, Long> boVsOrgTypeStdId = hisMasterDyList.stream()
                .filter(dy -> changeBoSet.contains(dy.getLong("boid")))
                .filter(dy -> EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dy.getString("datastatus")))
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("adminorgtype.adminorgtypestd.id")));

        Set<Long> beforebaseinfoids = Stream.of(effectBillBo.billData.getInfoEntry(), effectBillBo.billData.getParentEntry())
                .flatMap(Collection::stream)
                .map(dy -> dy.getLong("beforebaseinfoid"))
                .collect(Collectors.toSet());

        DynamicObject[] dynamicObjects = QueryHelper.loadById("haos_adminorgdetail", beforebaseinfoids);
        Map<Long, Long> toBeEffectBoVsOrgTypeStdId = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("adminorgtype.adminorgtypestd.id")));
        boVsOrgTypeStdId.putAll(toBeEffectBoVsOrgTypeStdId);

        // 记录上级调整和信息变更分录中行政组织类型标准的新旧值
        Stream.of(effectBillBo.billData.getParentEntry(), effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .forEach(entryOrg -> {
                    long boId = entryOrg.getLong("adminorg.boid");
                    adminOrgTypeChgRecorder.setNewValue(boId, entryOrg.getLong("adminorgtype.adminorgtypestd.id"));
                    // boVsOrgTypeStdId.get returns null for a bo absent from both sources, so the
                    // recorder can hold a null old value.
                    adminOrgTypeChgRecorder.setOldValue(boId, boVsOrgTypeStdId.get(boId));
                });
    }

    /**
     * 记录新增分录的bsed和establishmentdate以及系统时区，
     * 用于观察夏令时问题
     * @param dynamicObjectList 新增分录
     */
    private void logAddEstablishmentDate(List<DynamicObject> dynamicObjectList) {
        // Writes one info line listing every added entry's bsed and establishmentdate, followed by
        // the JVM default zone, so the dates can be compared across time zones. An empty list
        // still logs the prefix and suffix.
        String message = dynamicObjectList
                .stream()
                .map(dy -> "[entry bsed:" + dy.getDate("bsed") + ", establishment date: " + dy.getDate("establishmentdate") + "]")
                .collect(Collectors.joining("], ", "check_effect_daylight_saving_time {", "}"));
        LOGGER.info(message);
        LOGGER.info(ZoneId.systemDefault().toString());
    }

    /**
     * Effects the whole bill, with no entry array and no open API flag.
     */
    public static BatchEffectService createBatchEffectService(DynamicObject bill) {
        return new BatchEffectService(bill, null, null);
    }

    /**
     * Used for root-change bills. changeRootData is stored on billData and later passed to the
     * org-team sync model.
     */
    public static BatchEffectService createRootChangeServices(DynamicObject bill, DynamicObject[] entryOrg, ChangeRootData changeRootData) {
        return new BatchEffectService(bill, entryOrg, null, changeRootData);
    }

    /**
     * Passes entryOrg through to EffectBillBo.createEffectBillBo without an open API flag.
     */
    public static BatchEffectService createBatchEffectService(DynamicObject bill,DynamicObject[] entryOrg) {
        return new BatchEffectService(bill, entryOrg, null);
    }
    /**
     * openApiFlag is only forwarded to OrgHisParamCreator.
     */
    public static BatchEffectService createBatchEffectService(DynamicObject bill,DynamicObject[] entryOrg, String openApiFlag){
        return new BatchEffectService(bill, entryOrg, openApiFlag);
    }

    /**
     * Main save path. It builds effecting and invalid version params and moves the org-team master
     * and structure params out into OtHisVersion. Plugins can then adjust the admin org versions.
     * Next it effects pending future versions of other bos and submits the bill's own versions, on
     * the pool for large batches. Finally it syncs org teams, plugin-requested org teams and
     * redundant struct and sort-code data. Org-team params are taken from
     * createAllEffectingVersionList, so the org-team sync sees that list's rows.
     */
    public void saveAdminOrg() {
        timeLogger.start();

        // 单据上待生效的实体及其boid
        Map<String, List<Long>> effectEntityNameVsBoIdList = orgHisParamCreator.getToBeEffectEntityNameVsBoIdList();

        List<HisVersionParamBo> effectingVersionList = orgHisParamCreator.createEffectingVersionList();
        List<HisVersionParamBo> invalidVersionList = orgHisParamCreator.createInvalidVersionList();
        // Removes the org-team entities from the all-effecting list and from invalidVersionList,
        // and keeps their rows for effectOrgTeam.
        OtHisVersion otHisVersion = removeOtVersion(orgHisParamCreator.createAllEffectingVersionList(),invalidVersionList);
        // A second pass strips the same entities from effectingVersionList. invalidVersionList no
        // longer holds them, so the returned holder is not kept.
        removeOtVersion(effectingVersionList, invalidVersionList);

        timeLogger.check("before SaveAdminOrgExtend orgteam");
        // Must run before logging and submission, because plugins may reassign admin org rows
        // between these params.
        SaveAdminOrgExtend(effectingVersionList,invalidVersionList);
        timeLogger.check("before SaveAdminOrgExtend orgteam");

        logHisVersion(effectingVersionList, invalidVersionList);
        // For each entity the bill touches, fetches the bos that still need version sync and drops
        // the ones this bill already handles. HisSynDataStatusServicerHelper then processes the
        // rest. Results for the admin org master feed effectCompanyChangeOrgList.
        for (Map.Entry<String, List<Long>> entry : effectEntityNameVsBoIdList.entrySet()) {
            String entityNumber = entry.getKey();
            List<Long> allFutureBoList = HisSyncDataStatusRepository.getInstance().getNeedSyncVersion(new HRBaseServiceHelper(entityNumber));
            // 排除单据上的
            allFutureBoList.removeAll(entry.getValue());
            HisSyncStatusEntityDataBo result = HisSynDataStatusServicerHelper.processData(entityNumber, allFutureBoList, new HashMap<>());
            afterEffectAdminOrg(result);
        }

        // With the default threshold of 2000, a total of 1999 params runs inline and sets
        // companyChangeOrgList. A total of 2000 or more runs on the pool and only sets
        // futureCompanyChangeOrgList, so readers must go through getCompanyChangeOrgList.
        if (effectingVersionList.size() + invalidVersionList.size() >= PARALLEL_THRESHOLD_SIZE) {
            LOGGER.info("Effective admin org is parallel processing");
            futureCompanyChangeOrgList = BATCH_EFFECT_THREAD_POOL.submit(() ->
                    handleBatchHisVersionChange(effectingVersionList, invalidVersionList));
        } else {
            handleBatchHisVersionChange(effectingVersionList, invalidVersionList);
        }

        timeLogger.check("before AfterAdminEffectExtend");
        // Runs once submission has at least been started. Extra orgs supplied by plugins are
        // effected by saveExtendAdminAndOt.
        AfterAdminEffectExtend(effectingVersionList, invalidVersionList);
        timeLogger.check("before AfterAdminEffectExtend");

        timeLogger.check("before effect orgteam");
        // Passes orgHisParamCreator's first version map, together with the removed org-team rows,
        // to the org-team sync.
        effectOrgTeam(otHisVersion,orgHisParamCreator.getFirstVersionMap());
        timeLogger.check("after effect orgteam");

        timeLogger.check("before effectOrgTeamExtend");
        effectOrgTeamExtend(adminOrgList2OtListExtend);
        timeLogger.check("before effectOrgTeamExtend");

        timeLogger.check("before performanceOpt0804Process");
        // Passing effectEntityNameVsBoIdList also refreshes redundant data for admin orgs whose
        // master version the bill effects, not just for those with new struct or sort-code
        // versions.
        performanceOpt0804Process(effectingVersionList,effectEntityNameVsBoIdList);
        timeLogger.check("after performanceOpt0804Process");
    }

    /**
     * Handles only the admin org master entity. orgHisParamCreator turns the successfully
     * processed bos back into version rows, and those rows are then filtered for company changes.
     */
    private void afterEffectAdminOrg(HisSyncStatusEntityDataBo result) {
        List<Long> successId = result.getBoIds();
        String entityNumber = result.getEntityNumber();
        if (AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey().equals(entityNumber)) {
            List<DynamicObject> successEffectAdminOrg = orgHisParamCreator.getToBeEffectSuccessEntity(entityNumber, successId);
            buildCompanyChangeDataList(effectCompanyChangeOrgList, successEffectAdminOrg.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A variant of saveAdminOrg without the pending future-version sweep and without the pool, so
     * history submission always runs inline and sets companyChangeOrgList whatever the total.
     * Org-team params are stripped straight from effectingVersionList. The redundant-data refresh
     * uses only struct and sort-code versions, and the after-effect plugins run last.
     */
    public void saveAdminOrgWithMultiCaster() {
        timeLogger.start();

        List<HisVersionParamBo> effectingVersionList = orgHisParamCreator.createEffectingVersionList();
        List<HisVersionParamBo> invalidVersionList = orgHisParamCreator.createInvalidVersionList();
        OtHisVersion otHisVersion = removeOtVersion(effectingVersionList, invalidVersionList);

        timeLogger.check("before SaveAdminOrgExtend orgteam");
        SaveAdminOrgExtend(effectingVersionList, invalidVersionList);
        timeLogger.check("before SaveAdminOrgExtend orgteam");

        logHisVersion(effectingVersionList, invalidVersionList);
        companyChangeOrgList = handleBatchHisVersionChange(effectingVersionList, invalidVersionList);

        timeLogger.check("before effect orgteam");
        effectOrgTeam(otHisVersion,orgHisParamCreator.getFirstVersionMap());
        timeLogger.check("after effect orgteam");

        timeLogger.check("before effectOrgTeamExtend");
        effectOrgTeamExtend(adminOrgList2OtListExtend);
        timeLogger.check("before effectOrgTeamExtend");

        timeLogger.check("before performanceOpt0804Process");
        performanceOpt0804Process(effectingVersionList);
        timeLogger.check("after performanceOpt0804Process");

        timeLogger.check("before AfterAdminEffectExtend");
        AfterAdminEffectExtend(effectingVersionList,invalidVersionList);
        timeLogger.check("before AfterAdminEffectExtend");
    }

    /**
     * Loads IAfterEffectAdminOrgService plugins for the aftereffect extension point, with the
     * default service as the proxy's fallback. Only when plugins are registered does it let them
     * fill a list of extra admin orgs, given the bill and all entries. A non-empty result is
     * effected together with the matching org teams.
     */
    private void AfterAdminEffectExtend(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        PluginProxy<IAfterEffectAdminOrgService> iAfterEffectAdminOrgServicePluginProxy = PluginProxy.create(
                new DefaultAfterEffectAdminOrgService(), IAfterEffectAdminOrgService.class, "kd.hr.homs.business.service.orgfast.async.ext.aftereffect");
        boolean hasExtendPlugins = iAfterEffectAdminOrgServicePluginProxy.getPlugins().size() != 0;

        // 由扩展插件填充需额外生效的行政组织
        List<DynamicObject> adminOrgList = new ArrayList<>();
        if (hasExtendPlugins) {
            iAfterEffectAdminOrgServicePluginProxy.callReplace(service -> {
                LOGGER.info(String.format("proxy plugin: %s", service.getClass()));
                final long startTime = System.currentTimeMillis();
                LOGGER.info("before callReplace IAfterEffectAdminOrgService::afterEffectAdminOrg");
                service.afterEffectAdminOrg(effectBillBo.billData.getBill(),
                        effectBillBo.billData.getAllEntry(), adminOrgList);
                final long endTime = System.currentTimeMillis();
                LOGGER.info("after callReplace IAfterEffectAdminOrgService::afterEffectAdminOrg cost : [{}]", (endTime - startTime));
                return null;
            });
        }
        LOGGER.info("adminOrgList size : {}", adminOrgList.size());
        if (!adminOrgList.isEmpty()) {
            saveExtendAdminAndOt(adminOrgList);
        }
    }

    /**
     * 按结构项目分组保存单据上的其他结构（新增、变更、删除）
     */
    public void saveOtherStruct() {
        Function<StructEntryData, OtherStructVO> structEntryDataToOtherStructVO = getStructEntryDataToOtherStructVOFunction();
        Map<Long, List<StructEntryData>> structProjectVsStructEntryDataList = Stream.of(
                effectBillBo.billData.getStructAddEntry(),
                effectBillBo.billData.getStructChgEntry(),
                effectBillBo.billData.getStructDeleteEntry())
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(StructEntryData::getStructProjectId));

        // Returns early when the bill has no struct add, change or delete entries, which also
        // avoids querying struct projects with an empty key set.
        if (structProjectVsStructEntryDataList.size() == 0) {
            return;
        }

        // Only id and isincludevirtualorg are queried. A project missing from the result falls
        // back to false below.
        DynamicObject[] structProjects = StructProjectRepository.getInstance().queryByPks("id, isincludevirtualorg", structProjectVsStructEntryDataList.keySet());
        Map<Long, Boolean> idVsStructProject = Arrays.stream(structProjects)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                                          dy -> dy.getBoolean("isincludevirtualorg")));

        // Saves each struct project separately with its own OtherStructService. Every save uses
        // enable 1, the bill effect date and delete flag false, so delete entries differ only by
        // the change type id set in the mapper.
        structProjectVsStructEntryDataList.forEach((structProjectId, structEntryDataList) -> {
            LOGGER.info(String.format("saveOtherStruct with structproject: %s", structProjectId));
            boolean isIncludeVirtualOrg = idVsStructProject.getOrDefault(structProjectId, Boolean.FALSE);
            List<OtherStructVO> otherStructVOList = structEntryDataList.stream()
                    .map(structEntryDataToOtherStructVO).collect(Collectors.toList());
            if (otherStructVOList.size() != 0) {
                OtherStructEntity otherStructEntity = new OtherStructEntity(otherStructVOList);
                otherStructEntity.setStructProjectId(structProjectId);
                otherStructEntity.setEnable("1");
                otherStructEntity.setEffectDate(effectBillBo.billData.getEffectDate());
                otherStructEntity.setIncludeVirtual(isIncludeVirtualOrg);
                otherStructEntity.setDeleteFlag(Boolean.FALSE);

                new OtherStructService(otherStructEntity).saveOtherStruct();
            }
        });
    }

    /**
     * Maps one struct entry to the VO used by OtherStructService, carrying the change type, the
     * org bo and the parent within the struct project.
     */
    private Function<StructEntryData, OtherStructVO> getStructEntryDataToOtherStructVOFunction() {
        return structEntryData -> {
            OtherStructVO otherStructVO = new OtherStructVO();
            otherStructVO.setChangeTypeId(structEntryData.getChangeType());
            otherStructVO.setOrgId(structEntryData.getOrgBo());
            otherStructVO.setParentId(structEntryData.getStructProjectParentId());
            return otherStructVO;
        };
    }


    /**
     * 生效扩展插件返回的行政组织，并同步保存对应的组织团队数据
     */
    private void saveExtendAdminAndOt(List<DynamicObject> adminOrgList) {
        HRBaseServiceHelper adminServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        List<DynamicObject> adminEffectingList = new ArrayList<>(adminOrgList.size());
        IdCreator idCreator = new IdCreator();
        Map<Long,Long> boidToId = Maps.newHashMapWithExpectedSize(adminOrgList.size());
        for (DynamicObject dy : adminOrgList) {
            DynamicObject dynamicObject = adminServiceHelper.generateEmptyDynamicObject();
            // The fresh id is set after copying, so the new version always gets an id from
            // IdCreator. boidToId later gives each org team row the same id.
            HRDynamicObjectUtils.copy(dy,dynamicObject);

            dynamicObject.set("id",idCreator.getId());
            adminEffectingList.add(dynamicObject);
            boidToId.put(dynamicObject.getLong("boid"),dynamicObject.getLong("id"));
        }

        HisVersionParamBo adminEffectingHisBo = AdminOrgHisServiceHelper.getHisVersionParam(adminEffectingList.toArray(new DynamicObject[0]),
                "haos_adminorgdetail", false);
        List<HisVersionParamBo> hisBoList = new ArrayList<>();
        hisBoList.add(adminEffectingHisBo);
        batchHisVersionChange(hisBoList);

        List<DynamicObject> result = new ArrayList<>(adminOrgList.size());
        List<Long> boIdList = adminOrgList.stream().map(adm -> adm.getLong("boid")).collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        // Org teams are loaded by id using the admin org boids. Each plugin org therefore needs an
        // org team whose id equals its boid, and a bo without one gets no org team row.
        DynamicObject[] otArray = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", boIdList)});
        // toMap throws IllegalStateException if the plugin returns two orgs with the same boid.
        Map<Long, DynamicObject> boidToAdminDy = adminOrgList.stream().collect(Collectors.toMap(adm -> adm.getLong("boid"), adm -> adm));
        for (DynamicObject ot : otArray) {
            DynamicObject adminOrgTeam = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(ot,adminOrgTeam);
            // Admin org fields overwrite the copied org team fields. Both copies run before id and
            // number are set.
            HRDynamicObjectUtils.copy(boidToAdminDy.get(ot.getLong("boid")), adminOrgTeam);
            adminOrgTeam.set("id", boidToId.get(ot.getLong("boid")));
            // The number becomes the prefix from getNumberByPrefixId(1010), then an underscore,
            // then the copied number.
            adminOrgTeam.set("number", OrgTeamSynService.getNumberByPrefixId(1010L) + "_" + adminOrgTeam.getString("number"));

            result.add(adminOrgTeam);
        }
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setNewList(Collections.emptyList());
        batchSynModel.setStrucrProjectId(EffectBillConstant.ADMIN_STRUCT_PROJECT);
        batchSynModel.setSaveList(result);

        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        orgTeamBatchSynService.syn();

        performanceOpt0804Process(hisBoList);
    }

    /**
     * Builds brand-new org team rows from the admin orgs the before-save plugins asked for. Each
     * keeps the admin org's id and boid, takes firstbsed from its bsed and takes its creator from
     * the bill. The rows are saved under struct project 1010 with this service's event id. Null or
     * empty input does nothing.
     */
    private void effectOrgTeamExtend(List<DynamicObject> adminOrgList) {
        if (CollectionUtils.isEmpty(adminOrgList)) {
            return;
        }
        // The prefix is computed once and reused for every row's number.
        String numberPrefix = OrgTeamSynService.getOrgTeamNumberPrefix(1010L);

        List<DynamicObject> saveList = adminOrgList.stream().map(adminOrg -> {
            DynamicObject newOt = OTQueryRepository.getInstance().genEmptyDy();
            OrgTeamSynService.getInstance().synOrgTeamBizFields(newOt, adminOrg, numberPrefix);
            MethodHelper.setCreateTime(newOt);
            MethodHelper.setInitFields(newOt);
            newOt.set("firstbsed", adminOrg.get("bsed"));
            newOt.set("creator", effectBillBo.billData.getCreator());
            newOt.set("id", adminOrg.getLong("id"));
            newOt.set("boid", adminOrg.getLong("boid"));
            return newOt;
        }).collect(Collectors.toList());

        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setStrucrProjectId(EffectBillConstant.ADMIN_STRUCT_PROJECT);
        batchSynModel.setEventId(getEventId());
        batchSynModel.setSaveList(saveList);
        batchSynModel.setNewList(Collections.emptyList());
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        orgTeamBatchSynService.syn();
    }

    /**
     * Overload without the bill's effected-bo map, so only struct and sort-code versions drive the
     * refresh.
     */
    private void performanceOpt0804Process(List<HisVersionParamBo> effectingVersionList) {
        performanceOpt0804Process(effectingVersionList, null);
    }

    /**
     * 按生效的结构和排序码版本刷新行政组织与组织团队的冗余数据
     */
    private void performanceOpt0804Process(List<HisVersionParamBo> effectingVersionList, Map<String, List<Long>> effectEntityNameVsBoIdList) {
        // Bo ids of the bill's effected admin org master are added to both sets below, so an org
        // is refreshed even when only its master version changed.
        Set<Long> updateStructAdminOrgIdSet = filterStructAdminOrgId(effectingVersionList);
        Set<Long> updateSortCodeAdminOrgIdSet = filterSortCodeAdminOrgId(effectingVersionList);
        if (effectEntityNameVsBoIdList != null
                && effectEntityNameVsBoIdList.containsKey(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey())) {
            updateStructAdminOrgIdSet.addAll(effectEntityNameVsBoIdList.get(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
            updateSortCodeAdminOrgIdSet.addAll(effectEntityNameVsBoIdList.get(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()));
        }

        // Admin org redundancy is updated before org team redundancy, both with the same two sets.
        PerformanceOptimization0804DataHelper adminOrgPerformanceOptimization0804DataHelper = new AdminOrgPerformanceOptimization0804DataHelper();
        adminOrgPerformanceOptimization0804DataHelper.setUpdateStructAdminOrgIdSet(updateStructAdminOrgIdSet);
        adminOrgPerformanceOptimization0804DataHelper.setUpdateSortCodeAdminOrgIdSet(updateSortCodeAdminOrgIdSet);
        adminOrgPerformanceOptimization0804DataHelper.update();

        OrgTeamPerformanceOptimization0804DataHelper orgTeamPerformanceOptimization0804DataHelper = new OrgTeamPerformanceOptimization0804DataHelper();
        orgTeamPerformanceOptimization0804DataHelper.setUpdateStructAdminOrgIdSet(updateStructAdminOrgIdSet);
        orgTeamPerformanceOptimization0804DataHelper.setUpdateSortCodeAdminOrgIdSet(updateSortCodeAdminOrgIdSet);
        orgTeamPerformanceOptimization0804DataHelper.update();
    }

    private Set<Long> filterSortCodeAdminOrgId(List<HisVersionParamBo> effectingVersionList) {
        return getAdminOrgIdSet(effectingVersionList, AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());
    }

    private Set<Long> filterStructAdminOrgId(List<HisVersionParamBo> effectingVersionList) {
        return getAdminOrgIdSet(effectingVersionList, AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
    }

    /**
     * Takes one param of the given entity (findAny, so any one if several match), keeps its
     * EFFECTING rows and collects their adminorg.id. No matching param yields an empty set. For
     * example, struct rows for orgs 7, 8 and 9, where only 7 and 8 are EFFECTING, give {7, 8}.
     */
    private Set<Long> getAdminOrgIdSet(List<HisVersionParamBo> effectingVersionList, String entityNumber) {
        final Optional<HisVersionParamBo> matchedHisVersionParamBoOpt = effectingVersionList.stream()
                .filter(hisVersionParamBo -> entityNumber.equals(hisVersionParamBo.getEntityNumber()))
                .findAny();
        return matchedHisVersionParamBoOpt.map(hisVersionParamBo -> Arrays.stream(hisVersionParamBo.getHisDyns())
                .filter(dy -> EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dy.getString("datastatus")))
                .map(dy -> dy.getLong("adminorg.id"))
                .collect(Collectors.toSet())).orElseGet(HashSet::new);
    }

    /**
     * Before-save extension point, which acts only when plugins are registered. It first records
     * boid to first version id from the effecting master param. It then hands all master rows,
     * effecting and invalid, to the plugins and redistributes the possibly edited rows back into
     * the two params. Without plugins the params are untouched and adminOrgList2OtListExtend stays
     * null.
     */
    private void SaveAdminOrgExtend(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        PluginProxy<IBatchEffectServiceExtend> iBatchEffectServiceExtendPluginProxy = PluginProxy.create(
                new DefaultBatchEffectServiceExtend(),
                IBatchEffectServiceExtend.class,
                "kd.hr.homs.business.service.batcheffect.BatchEffectService.saveAdminOrg.beforeSave");
        boolean hasExtendPlugins = iBatchEffectServiceExtendPluginProxy.getPlugins().size() != 0;
        if (hasExtendPlugins) {
            // Taken before the plugins run, because the rows and their order inside the param may
            // change.
            Map<Long, Long> boVsFirstId = getBoVsFirstId(effectingVersionList);
            List<DynamicObject> adminOrgList = getAdminOrgList(effectingVersionList, invalidVersionList);
            beforeSaveAdminOrgExtend(adminOrgList, iBatchEffectServiceExtendPluginProxy);
            dispatchAdminOrgList(adminOrgList, boVsFirstId, effectingVersionList, invalidVersionList);
        }
    }

    private Predicate<HisVersionParamBo> matchAdminOrgHisVersionParamBo() {
        return hisVersionParamBo -> AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey().equals(hisVersionParamBo.getEntityNumber());
    }

    /**
     * Pairs firstVersionIds with hisDyns by index; for example, rows for bos 5 and 6 with first
     * ids [100, 0] give {5:100, 6:0}. firstVersionIds must not be longer than hisDyns, and a
     * duplicate boid makes toMap throw. Returns an empty map when there is no master param or no
     * first ids.
     */
    private Map<Long, Long> getBoVsFirstId(List<HisVersionParamBo> effectingVersionList) {
        Optional<HisVersionParamBo> effectingAdminOrgHisVersionParamBoOpt = effectingVersionList.stream()
                .filter(matchAdminOrgHisVersionParamBo())
                .findAny();
        if (effectingAdminOrgHisVersionParamBoOpt.isPresent()) {
            DynamicObject[] hisDyns = effectingAdminOrgHisVersionParamBoOpt.get().getHisDyns();
            long[] firstVersionIds = effectingAdminOrgHisVersionParamBoOpt.get().getFirstVersionIds();
            boolean hasFirstVersionIds = firstVersionIds != null;
            Map<Long, Long> boVsFirstId = new HashMap<>();
            if (hasFirstVersionIds) {
                boVsFirstId = IntStream.range(0, firstVersionIds.length)
                        .boxed()
                        .collect(Collectors.toMap(i -> hisDyns[i].getLong("boid"), i -> firstVersionIds[i]));
            }
            return boVsFirstId;
        }
        return new HashMap<>();
    }

    // 汇总生效和失效版本中的行政组织主版本数据，供扩展插件使用
    private List<DynamicObject> getAdminOrgList(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        // Streams::concat on a single stream passes it through unchanged, so this flattens every
        // master param's rows into one list, effecting rows before invalid ones.
        return Stream.of(effectingVersionList, invalidVersionList)
                .flatMap(Collection::stream)
                .filter(matchAdminOrgHisVersionParamBo())
                .map(HisVersionParamBo::getHisDyns)
                .map(Arrays::stream)
                .flatMap(Streams::concat)
                .collect(Collectors.toList());
    }

    /**
     * Plugins receive the bill, all entries and the shared admin org list, and may edit the list
     * in place. They can also set a list of admin orgs to become org teams. That list is read back
     * after the call and later consumed by effectOrgTeamExtend.
     */
    private void beforeSaveAdminOrgExtend(List<DynamicObject> adminOrgList, PluginProxy<IBatchEffectServiceExtend> iBatchEffectServiceExtendPluginProxy) {
        BatchEffectBeforeArgs batchEffectBeforeArgs = new BatchEffectBeforeArgs();
        batchEffectBeforeArgs.setBill(effectBillBo.billData.getBill());
        batchEffectBeforeArgs.setEntryEntity(effectBillBo.billData.getAllEntry());
        batchEffectBeforeArgs.setAdminOrgList(adminOrgList);
        iBatchEffectServiceExtendPluginProxy.callReplace(extend -> {
            LOGGER.info(String.format("proxy plugin: %s", extend.getClass()));
            LOGGER.info("before callReplace beforeSaveAdminOrgExtend");
            extend.beforeSaveAdminOrg(batchEffectBeforeArgs);
            LOGGER.info("after callReplace beforeSaveAdminOrgExtend");
            return null;
        });
        adminOrgList2OtListExtend = batchEffectBeforeArgs.getAdminOrgList2OtList();
    }

    /**
     * Re-splits the plugin-edited rows by bsled. Rows ending on the date from getDate2999 go back
     * into the effecting master param, and all others go into the invalid one. First version ids
     * are rebuilt in the new row order from boVsFirstId, defaulting to 0, so a plugin-added org
     * gets 0. If either param is absent, its group of rows is dropped. An empty list leaves both
     * params as they were.
     */
    private void dispatchAdminOrgList(List<DynamicObject> adminOrgList, Map<Long, Long> boVsFirstId,
                                      List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        if (!CollectionUtils.isEmpty(adminOrgList)) {
            final Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
            Map<Boolean, List<DynamicObject>> isEffectingVsDy = adminOrgList.stream().collect(Collectors.groupingBy(dy -> date2999.equals(dy.getDate("bsled"))));
            final List<DynamicObject> effectingDys = isEffectingVsDy.getOrDefault(true, Collections.emptyList());
            final List<DynamicObject> invalidDys = isEffectingVsDy.getOrDefault(false, Collections.emptyList());
            // For example, effecting rows for bos 5 and 9 with boVsFirstId {5:100} give firstIds
            // [100, 0], aligned index by index with the hisDyns set next.
            long[] firstIds = effectingDys.stream()
                    .map(dy -> dy.getLong("boid"))
                    .map(bo -> boVsFirstId.getOrDefault(bo, 0L))
                    .mapToLong(firstId -> firstId)
                    .toArray();
            Optional<HisVersionParamBo> effectingHisParamBoOpt = effectingVersionList
                    .stream()
                    .filter(matchAdminOrgHisVersionParamBo())
                    .findAny();
            effectingHisParamBoOpt.ifPresent(effectingHisParamBo -> effectingHisParamBo.setFirstVersionIds(firstIds));
            effectingHisParamBoOpt.ifPresent(effectingHisParamBo -> effectingHisParamBo.setHisDyns(effectingDys.toArray(new DynamicObject[0])));

            Optional<HisVersionParamBo> invalidHisParamBoOpt = invalidVersionList.stream()
                    .filter(matchAdminOrgHisVersionParamBo())
                    .findAny();
            invalidHisParamBoOpt.ifPresent(invalidHisParamBo -> invalidHisParamBo.setHisDyns(invalidDys.toArray(new DynamicObject[0])));
        }
    }

    /**
     * 提交生效和失效版本，并返回公司变更数据
     */
    private List<DynamicObject> handleBatchHisVersionChange(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        timeLogger.check("before effecting version batchHisVersionChange");
        // Effecting versions are submitted first, and only their response is kept. The invalid
        // submission's response is discarded.
        HisResponse<BatchVersionChangeRespData> batchVersionChangeRespDataHisResponse = batchHisVersionChange(effectingVersionList);
        timeLogger.check("after effecting version batchHisVersionChange");

        timeLogger.check("before invalid version batchHisVersionChange");
        batchHisVersionChange(invalidVersionList);
        timeLogger.check("after invalid version batchHisVersionChange");
        // Stays empty when the response carries no data.
        List<DynamicObject> companyChangeDataList = new ArrayList<>(16);
        if (batchVersionChangeRespDataHisResponse.getData() != null) {
            companyChangeDataList = handleCompanyChangeData(
                    batchVersionChangeRespDataHisResponse.getData().getVersionChangeRespDataList());
        }

        // Version ids are recorded only from the effecting response.
        recordVersion(batchVersionChangeRespDataHisResponse);
        // The result is stored in the field here only below the threshold. Above it, the list is
        // returned to the caller: the pool task behind futureCompanyChangeOrgList, or
        // saveAdminOrgWithMultiCaster, which stores it.
        if (effectingVersionList.size() + invalidVersionList.size() < PARALLEL_THRESHOLD_SIZE) {
            LOGGER.info("Handle company change data is parallel processing");
            companyChangeOrgList = companyChangeDataList;
        }
        return companyChangeDataList;
    }

    /**
     * Called after the plugin step, so the log shows the params as they are actually submitted.
     */
    private void logHisVersion(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        LogUtil logUtil = new LogUtil(LOGGER);
        logUtil.infoHisVersion(effectingVersionList);
        logUtil.infoHisVersion(invalidVersionList);
    }

    /**
     * Holds org-team master rows and org-team structure rows taken out of the version params, so
     * they go through OrgTeamBatchSynService instead of the generic history submission.
     */
    static class OtHisVersion {

        List<DynamicObject> otList = new ArrayList<>();
        List<DynamicObject> otStructList = new ArrayList<>();

    }

    /**
     * Removes the first haos_adminorgteam param and the first haos_adminorgstructure param from
     * each list in place, and collects their rows. Only the first match per list is removed, and a
     * list without one contributes nothing.
     */
    private OtHisVersion removeOtVersion(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        OtHisVersion otHisVersion = new OtHisVersion();
        Function<List<HisVersionParamBo>, List<DynamicObject>> removeAndGetLOtList = versionList -> {
            for (int i = 0; i < versionList.size(); i++) {
                HisVersionParamBo hisVersionParamBo = versionList.get(i);
                if ("haos_adminorgteam".equals(hisVersionParamBo.getEntityNumber())) {
                    // Returning right after remove(i) keeps the index loop from skipping or
                    // overrunning elements.
                    versionList.remove(i);
                    return Arrays.asList(hisVersionParamBo.getHisDyns());
                }
            }
            return Collections.emptyList();
        };
        otHisVersion.otList.addAll(removeAndGetLOtList.apply(effectingVersionList));
        otHisVersion.otList.addAll(removeAndGetLOtList.apply(invalidVersionList));

        Function<List<HisVersionParamBo>, List<DynamicObject>> removeAndGetLOtStructList = versionList -> {
            for (int i = 0; i < versionList.size(); i++) {
                HisVersionParamBo hisVersionParamBo = versionList.get(i);
                if ("haos_adminorgstructure".equals(hisVersionParamBo.getEntityNumber())) {
                    versionList.remove(i);
                    return Arrays.asList(hisVersionParamBo.getHisDyns());
                }
            }
            return Collections.emptyList();
        };
        otHisVersion.otStructList.addAll(removeAndGetLOtStructList.apply(effectingVersionList));
        otHisVersion.otStructList.addAll(removeAndGetLOtStructList.apply(invalidVersionList));

        return otHisVersion;
    }

    /**
     * Builds a minimal org team row for every master version and sorts it into one of four scenes:
     * index 0 new, 1 info change, 2 parent change, 3 enable or disable. New orgs match by id or
     * boid regardless of end date. Every other row must be the version ending on the date from
     * getDate2999, and the first matching set wins. The removed org-team rows become the save
     * list.
     */
    private void effectOrgTeam(OtHisVersion otHisVersion, Map<Long, Long> firstVersionMap) {
        // 新增 信息变更 上级调整 启停用
        final Date date2999 = MethodHelper.getDate2999();
        Set<Long> addBoSet = effectBillBo.billData.getAddBoSet();
        Set<Long> parentBoSet = effectBillBo.billData.getParentBoSet();
        Set<Long> disableBoSet = effectBillBo.billData.getDisableBoSet();
        Set<Long> infoBoSet = effectBillBo.billData.getInfoBoSet();

        List<DynamicObject>[] sceneVsDyList = new List[4];
        for (int i = 0; i < sceneVsDyList.length; i++) {
            sceneVsDyList[i] = new ArrayList<>();
        }

        // 依赖主版本数据构建组织团队
        for (DynamicObject adOrg : hisMasterDyList) {
            // The sub type limits the row to the listed org team query fields, so only these can
            // be set on ot.
            DynamicObject ot = createOt(
                    adOrg,
                    EntityMetadataCache.getSubDataEntityType("haos_orgteamquery",
                            Arrays.asList("id",
                                    "boid",
                                    "parentid",
                                    "bsed",
                                    "bsled",
                                    "structnumber",
                                    "enable",
                                "billenable")));

            long otBo = ot.getLong("boid");
            // Null for every bo except the one recorded from the bill header.
            ot.set("billenable",orgIdToBillEnableMap.get(otBo));

            // 新增组织直接进入新增列表，其余只处理当前生效版本
            if (addBoSet.contains(ot.getLong("id")) || addBoSet.contains(otBo)) {
                sceneVsDyList[0].add(ot);
            } else if (!date2999.equals(ot.getDate("bsled"))) {
                continue;
            } else if (parentBoSet.contains(otBo)) {
                sceneVsDyList[2].add(ot);
            } else if (enableEntryOrgIdSet.contains(otBo)) {
                ot.set("enable", "1");
                sceneVsDyList[3].add(ot);
            } else if (disableBoSet.contains(otBo)) {
                ot.set("enable", "0");
                sceneVsDyList[3].add(ot);
            } else if (infoBoSet.contains(otBo)) {
                sceneVsDyList[1].add(ot);
            }
        }

        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setStrucrProjectId(EffectBillConstant.ADMIN_STRUCT_PROJECT);
        batchSynModel.setEventId(getEventId());
        batchSynModel.setSaveList(otHisVersion.otList);
        batchSynModel.setFirstVersionMap(firstVersionMap);
        batchSynModel.setChangeRootData(effectBillBo.billData.getChangeRootData());
        // Maps each new org team bo to its structure row id, keeping only structure rows whose
        // bsled is the date from getDate2999. Two such rows for the same org team make toMap
        // throw.
        Map<Long,Long> newAdOrgBoVsStructBo = otHisVersion.otStructList.stream()
                .filter(otStruct-> addBoSet.contains(MethodHelper.smartGetId(otStruct,"orgteam")))
                .filter(otStruct -> date2999.equals(otStruct.getDate("bsled")))
                .collect(Collectors.toMap(otStruct->MethodHelper.smartGetId(otStruct,"orgteam"), otStruct->otStruct.getLong("id")));
        batchSynModel.setNewOtBoVsStructBo(newAdOrgBoVsStructBo);
        batchSynModel.setNewList(sceneVsDyList[0]);
        batchSynModel.setStatusChgList(sceneVsDyList[3]);
        batchSynModel.setChgInfoList(sceneVsDyList[1]);
        batchSynModel.setChgParentList(sceneVsDyList[2]);
        batchSynModel.setToBeEffectEntityNameVsBoIdList(orgHisParamCreator.getToBeEffectEntityNameVsBoIdList());
        batchSynModel.setStrucrProjectId(EffectBillConstant.ADMIN_STRUCT_PROJECT);

        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        // For example, 1200 new rows plus 900 info rows reach 2100 at the default threshold. syn
        // then runs on the pool, and this method returns before the org teams are saved.
        if (batchSynModel.getNewList().size() +
                batchSynModel.getStatusChgList().size() +
                batchSynModel.getChgInfoList().size() +
                batchSynModel.getChgParentList().size() >= PARALLEL_THRESHOLD_SIZE) {
            LOGGER.info("Effective org team is parallel processing");
            BATCH_EFFECT_THREAD_POOL.execute(orgTeamBatchSynService::syn);
        } else {
            orgTeamBatchSynService.syn();
        }
    }

    /**
     * Copies id, boid, parent and structnumber. LocalDateRangeUtils.synEffectRange copies the
     * effective range from adOrg, and enable and billenable are not set here.
     */
    private DynamicObject createOt(DynamicObject adOrg, DynamicObjectType otDt) {
        DynamicObject ot = new DynamicObject(otDt);
        ot.set("id",adOrg.get("id"));
        ot.set("boid",adOrg.get("boid"));
        ot.set("parentid",adOrg.get("parentorg.id"));
        ot.set("structnumber",adOrg.get("structnumber"));

        LocalDateRangeUtils.synEffectRange(adOrg,ot);
        return ot;
    }

    /**
     * Every submission in this service goes through here with atomicTrans false and this
     * instance's eventId, so separate calls of one effect run share the same event id.
     */
    private HisResponse<BatchVersionChangeRespData> batchHisVersionChange(List<HisVersionParamBo> hisBoList) {
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        hisVersionParamListBo.setAtomicTrans(false);
        hisVersionParamListBo.setEventId(eventId);
        hisVersionParamListBo.setListHisVersionParamBo(hisBoList);
        return HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    /**
     * 记录单据中组织生效后的各版本id
     * entry里以after开头的id字段实际都是版本id
     */
    private void recordVersion(HisResponse<BatchVersionChangeRespData> batchVersionChangeRespData) {
        Set<Long> entryOrgIdSet = effectBillBo.billData.getAllBoSet();
        List<String> checkEntityNumberList = Arrays.asList(
                "haos_adminorggroup",
                "haos_adminorgdetail",
                "haos_adminorgstruct",
                "haos_adminorgcompany",
                "haos_adminorgdepartment"
        );
        // For each of the five version entities, records new rows that belong to a bill org under
        // that org's bo. For struct, company, group and department, the org comes from
        // adminorg.id; for the master, it comes from boid.
        Optional.ofNullable(batchVersionChangeRespData.getData())
                .ifPresent(data -> data.getVersionChangeRespDataList()
                        .stream()
                        .filter(versionChangeRespData -> checkEntityNumberList.contains(versionChangeRespData.getEntityNumber()))
                        .forEach(versionChangeRespData -> {
                            DynamicObject[] hisDyns = versionChangeRespData.getNewDynamicObjects();
                            String entityNumber = versionChangeRespData.getEntityNumber();
                            Function<DynamicObject, Long> orgIdGetter = getOrgIdGetter(entityNumber);
                            if (hisDyns != null && hisDyns.length > 0) {
                                Arrays.stream(hisDyns)
                                        .filter(hisDy -> entryOrgIdSet.contains(orgIdGetter.apply(hisDy)))
                                        .filter(dy -> dy.getLong("id") != dy.getLong("boid"))
                                        .forEach(hisDyn -> {
                                            switch (entityNumber) {
                                                case "haos_adminorgdetail":
                                                    versionRecorder.setMasterData(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                case "haos_adminorgstruct":
                                                    versionRecorder.setStruct(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                case "haos_adminorgcompany":
                                                    versionRecorder.setCompany(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                case "haos_adminorggroup":
                                                    versionRecorder.setGroup(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                case "haos_adminorgdepartment":
                                                    versionRecorder.setDepartment(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                default:
                                                    break;
                                            }
                                        });
                            }
                        }));
    }

    /**
     * Returns how to read the owning org bo from a version row. Any entity outside the five
     * handled names throws, which is why recordVersion filters by the same list first.
     */
    private Function<DynamicObject, Long> getOrgIdGetter(String entityNumber) {
        Function<DynamicObject, Long> orgIdGetter;
        switch (entityNumber) {
            case "haos_adminorgcompany":
            case "haos_adminorggroup":
            case "haos_adminorgdepartment":
            case "haos_adminorgstruct":
                orgIdGetter = dynamicObject -> dynamicObject.getLong("adminorg.id");
                break;
            case "haos_adminorgdetail":
                orgIdGetter = dynamicObject -> dynamicObject.getLong("boid");
                break;
            default:
                throw new RuntimeException("un support type");
        }
        return orgIdGetter;
    }

    /**
     * Sends every effecting master row of the bill to syncOrgChgUnit, without the future-date
     * filter used by synOrgUnit.
     */
    public void synOrgUnitByHR() {
        DynamicObject[] dyArray = effectBillBo
                .getBillEntryEffectingHisData()
                .stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .toArray(DynamicObject[]::new);
        AdminOrgUnitSyncService.getInstance().syncOrgChgUnit(dyArray);
    }

    /**
     * 同步组织单元：新增和停用的走新增同步，其余按是否启用分别同步变更或启用
     */
    public void synOrgUnit() {
        // Add-entry and disable-entry bos decide the grouping: each effecting master row is
        // grouped by whether its boid is in this set.
        Set<Long> addAndDisableOrgIdSet = Stream.of(effectBillBo.billData.getAddEntry(),
                effectBillBo.billData.getDisableEntry())
                .flatMap(Collection::stream)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        Map<Boolean, List<DynamicObject>> isAddOrDisableVsDyList = effectBillBo.getBillEntryEffectingHisData()
                .stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .collect(Collectors.groupingBy(orgDy -> addAndDisableOrgIdSet.contains(orgDy.getLong("boid"))));

        // Only for bill type "2" are the added or disabled orgs also passed to the synUpdate
        // plugins before the unit sync.
        if ("2".equals(effectBillBo.billData.getBillType())) {
            synUpdate(isAddOrDisableVsDyList.get(Boolean.TRUE));
        }

        // Rows with a future bsed are skipped in all three syncs below.
        AdminOrgUnitSyncService.getInstance()
                .syncOrgUnit(isAddOrDisableVsDyList.getOrDefault(Boolean.TRUE, Collections.emptyList())
                        .stream()
                        .filter(isNotFeature)
                        .toArray(DynamicObject[]::new));
        List<DynamicObject> updateUnitOrg = isAddOrDisableVsDyList
                .getOrDefault(Boolean.FALSE, Collections.emptyList());
        // Changed orgs are split by enableEntryOrgIdSet. Ordinary changes go to syncOrgChgUnit and
        // enable-scene orgs go to syncEnableBaseOrg, so no org is sent to both.
        AdminOrgUnitSyncService.getInstance()
                .syncOrgChgUnit(updateUnitOrg.stream()
                                .filter(isNotFeature)
                        .filter(org -> !enableEntryOrgIdSet.contains(org.getLong("boid")))
                        .toArray(DynamicObject[]::new));
        AdminOrgUnitSyncService.getInstance().syncEnableBaseOrg(updateUnitOrg.stream()
                .filter(isNotFeature)
                .filter(org -> enableEntryOrgIdSet.contains(org.getLong("boid")))
                .toArray(DynamicObject[]::new));
    }

    /**
     * 将已启用且非预生效的新增组织交给扩展插件同步
     */
    private void synUpdate(List<DynamicObject> addOrgs) {
        if (CollectionUtils.isEmpty(addOrgs)) {
            return;
        }
        List<DynamicObject> enableDynList = addOrgs.stream()
                .filter(isNotFeature)
                .filter(dynamicObject -> "1".equals(dynamicObject.getString("enable")))
                .collect(Collectors.toList());
        if (ObjectUtils.isEmpty(enableDynList)) {
            return;
        }
        // The plugin proxy is created with null arguments apart from the interface and the
        // extension point name. The plugin receives the filtered list of enabled, non-future orgs.
        HRPluginProxy<IBatchBillAddOrgSynBosService> pluginProxy = HRPlugInProxyFactory.create(null,
                IBatchBillAddOrgSynBosService.class, "kd.sdk.odc.homs.service.IBatchBillAddOrgSynBosService", null);
        pluginProxy.callReplace(plugin -> {
            plugin.synUpdate(enableDynList);
            return null;
        });
    }


    public void synAddDisableOrgUnit() {
        // The set is built from add entries only. Their effecting master rows go to
        // syncOrgAddDisableUnit without a future-date filter.
        Set<Long> addOrgIdSet = Stream.of(effectBillBo.billData.getAddEntry())
                .flatMap(Collection::stream)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        Map<Boolean, List<DynamicObject>> isAddVsDyList = effectBillBo.getBillEntryEffectingHisData()
                .stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .collect(Collectors.groupingBy(orgDy -> addOrgIdSet.contains(orgDy.getLong("boid"))));

        AdminOrgUnitSyncService.getInstance()
                .syncOrgAddDisableUnit(isAddVsDyList.getOrDefault(Boolean.TRUE, Collections.emptyList())
                        .toArray(new DynamicObject[0]));
    }

    public void synChangeDisableOrgUnit() {
        // Parent-change and info-change entry bos select the effecting master rows that are passed
        // to syncOrgChangeDisableUnit.
        Set<Long> changeOrgIdSet = Stream.of(effectBillBo.billData.getParentEntry(),
                effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        Map<Boolean, List<DynamicObject>> updateVsDyList = effectBillBo.getBillEntryEffectingHisData()
                .stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .collect(Collectors.groupingBy(orgDy -> changeOrgIdSet.contains(orgDy.getLong("boid"))));

        List<DynamicObject> updateUnitOrg = updateVsDyList.getOrDefault(Boolean.TRUE, Collections.emptyList());
        AdminOrgUnitSyncService.getInstance().syncOrgChangeDisableUnit(updateUnitOrg.toArray(new DynamicObject[0]));
    }

    public void synChangeEnableOrgUnit() {
        // Selects rows the same way as synChangeDisableOrgUnit, but passes them to
        // syncOrgChangeEnableUnit.
        Set<Long> changeOrgIdSet = Stream.of(effectBillBo.billData.getParentEntry(),
                effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        Map<Boolean, List<DynamicObject>> updateVsDyList = effectBillBo.getBillEntryEffectingHisData()
                .stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .collect(Collectors.groupingBy(orgDy -> changeOrgIdSet.contains(orgDy.getLong("boid"))));

        List<DynamicObject> updateUnitOrg = updateVsDyList.getOrDefault(Boolean.TRUE, Collections.emptyList());
        AdminOrgUnitSyncService.getInstance().syncOrgChangeEnableUnit(updateUnitOrg.toArray(new DynamicObject[0]));
    }

    /**
     * 信息变更分录中变更场景为启用的组织
     */
    private Set<Long> getEnableEntryOrgIdSet() {
        // For example, info entries for bos 3 and 4 with change scene ids 1070 and some other
        // value give {3}.
        return effectBillBo.billData.getInfoEntry()
                .stream()
                .filter(dynamicObject -> dynamicObject.getLong("changescene.id") == OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
    }

    /**
     * 将生效后的各版本id回写到分录的after字段
     */
    public void setEntryAfterValue() {
        // Every entry gets all five after ids from versionRecorder for its adminorg.boid, so this
        // only gives useful values after a save has recorded versions.
        effectBillBo.billData.getAllEntry().forEach(entryDy -> {
            long orgId = entryDy.getLong("adminorg.boid");
            VersionHolder version = versionRecorder.getVersion(orgId);
            entryDy.set("afterbaseinfoid", version.masterData);
            entryDy.set("afterstructid", version.struct);
            entryDy.set("aftergroupid", version.group);
            entryDy.set("aftercompanyid", version.company);
            entryDy.set("afterdepartmentid", version.department);
        });
        // Merge and split entries are filled the same way but kept in their own list.
        effectBillBo.billData.getMergeSplitEntry().forEach(entryDy -> {
            long orgId = entryDy.getLong("adminorg.boid");
            VersionHolder version = versionRecorder.getVersion(orgId);
            entryDy.set("afterbaseinfoid", version.masterData);
            entryDy.set("afterstructid", version.struct);
            entryDy.set("aftergroupid", version.group);
            entryDy.set("aftercompanyid", version.company);
            entryDy.set("afterdepartmentid", version.department);
        });
    }

    /**
     * 生效结束后更新entry数据
     */
    public void saveBillEntry() {
        // After ids are written first, then added orgs are repointed to version ids. Both entry
        // lists are persisted afterwards.
        setEntryAfterValue();
        changeAddOrgVId();
        QueryHelper.updateBillEntryData(effectBillBo.billData.getAllEntry().toArray(new DynamicObject[0]));
        QueryHelper.updateBillEntryData(effectBillBo.billData.getMergeSplitEntry().toArray(new DynamicObject[0]));
    }

    /**
     * 将分录中引用新增组织的行政组织id改成版本id
     */
    private void changeAddOrgVId() {
        // Collected before any entry is rewritten, so the filters below match on the original bo
        // ids.
        Set<Long> addEntryBoIdSet = effectBillBo.billData.getAddEntry()
                .stream()
                .map(dy -> dy.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        // Each add entry keeps its bo in adminorgboid and gets the master version id in both
        // adminorg_id and the referenced object's id. For example, bo 500 recorded with master
        // version 501 ends with adminorgboid 500 and adminorg id 501.
        effectBillBo.billData.getAddEntry().forEach(entryDy -> {
            long boId = entryDy.getLong("adminorg.boid");
            entryDy.set("adminorgboid", boId);
            long orgHisId = versionRecorder.getVersion(boId).masterData;
            entryDy.set("adminorg_id", orgHisId);
            entryDy.getDynamicObject("adminorg").set("id", orgHisId);
        });
        // Add and parent-change entries whose parent is a newly added org are repointed to that
        // parent's master version id.
        Stream.of(effectBillBo.billData.getAddEntry(), effectBillBo.billData.getParentEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("parentorg.boid")))
                .forEach(entryDy -> {
                    long parentHisId = versionRecorder.getVersion(entryDy.getLong("parentorg.boid")).masterData;
                    entryDy.set("parentorg_id", parentHisId);
                    entryDy.getDynamicObject("parentorg").set("id", parentHisId);
                });
        // aftermergeorgid holds a bo id here and is overwritten with the master version id when
        // that bo was added by the bill.
        Stream.of(effectBillBo.billData.getMergeEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("aftermergeorgid")))
                .forEach(entryDy -> {
                    long aftermergeorgid = versionRecorder.getVersion(entryDy.getLong("aftermergeorgid")).masterData;
                    entryDy.set("aftermergeorgid", aftermergeorgid);
                });
        // aftersplitorgid is handled the same way as aftermergeorgid above.
        Stream.of(effectBillBo.billData.getSplitEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("aftersplitorgid")))
                .forEach(entryDy -> {
                    long aftersplitorgid = versionRecorder.getVersion(entryDy.getLong("aftersplitorgid")).masterData;
                    entryDy.set("aftersplitorgid", aftersplitorgid);
                });
        // Merge and split entries whose own org was added by the bill are repointed just as add
        // entries are.
        Stream.of(effectBillBo.billData.getMergeEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("adminorg.boid")))
                .forEach(entryDy -> {
                    long boId = entryDy.getLong("adminorg.boid");
                    entryDy.set("adminorgboid", boId);
                    long orgHisId = versionRecorder.getVersion(boId).masterData;
                    entryDy.set("adminorg_id", orgHisId);
                    entryDy.getDynamicObject("adminorg").set("id", orgHisId);
                });
        Stream.of(effectBillBo.billData.getSplitEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("adminorg.boid")))
                .forEach(entryDy -> {
                    long boId = entryDy.getLong("adminorg.boid");
                    entryDy.set("adminorgboid", boId);
                    long orgHisId = versionRecorder.getVersion(boId).masterData;
                    entryDy.set("adminorg_id", orgHisId);
                    entryDy.getDynamicObject("adminorg").set("id", orgHisId);
                });
        // Struct add and change entries whose struct parent is a new org get the parent's master
        // version id in struct_parent_org.
        Stream.of(effectBillBo.billData.getStructAddEntry(), effectBillBo.billData.getStructChgEntry())
                .flatMap(Collection::stream)
                .forEach(structEntryData -> {
                    long structProjectParentId = structEntryData.getStructProjectParentId(); //parentorg
                    if (addEntryBoIdSet.contains(structProjectParentId)) {
                        DynamicObject structEntry = structEntryData.getStructEntry();
                        long orgHisId = versionRecorder.getVersion(structProjectParentId).masterData;
                        structEntry.set("struct_parent_org_id", orgHisId);
                        structEntry.getDynamicObject("struct_parent_org").set("id", orgHisId);
                    }
                });
    }

    /**
     * Adds strategies for add entries and changes them for parent and info entries, except
     * enable-scene orgs. It then disables strategies for disable entries and enables them for
     * enable-scene info entries. The change call is skipped for an empty list.
     */
    public void synStrategy() {
        final Set<Long> enableOrgIdSet = getEnableEntryOrgIdSet();
        OrgStrategyHelper.addStrategy4BatchModify(effectBillBo.billData.getAddEntry());
        //变更:启用的组织不做变更
        List<DynamicObject> changeList = Stream.of(effectBillBo.billData.getParentEntry(),
                effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .filter(org -> !enableOrgIdSet.contains(org.getLong("adminorg.boid")))
                .collect(Collectors.toList());
        Optional.of(changeList)
                .filter(list -> list.size() != 0)
                .ifPresent(OrgStrategyHelper::changeStrategy4BatchModify);
        OrgStrategyHelper.disableStrategy4BatchModify(effectBillBo.billData.getDisableEntry());
        List<DynamicObject> enableList = effectBillBo.billData.getInfoEntry()
                .stream()
                .filter(org -> enableOrgIdSet.contains(org.getLong("adminorg.boid")))
                .collect(Collectors.toList());
        OrgStrategyHelper.enableStrategy4BatchModify(enableList);
    }

    /**
     * Calls add and then disable for the same add entries.
     */
    public void synAddDisableStrategy() {
        OrgStrategyHelper.addStrategy4BatchModify(effectBillBo.billData.getAddEntry());
        OrgStrategyHelper.disableStrategy4BatchModify(effectBillBo.billData.getAddEntry());
    }
    
    /**
     * Calls change and then disable on the parent and info entries. Only the change call is
     * skipped for an empty list.
     */
    public void synChangeDisableStrategy() {
        List<DynamicObject> changeList = Stream.of(effectBillBo.billData.getParentEntry(),
                effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        Optional.of(changeList)
                .filter(list -> list.size() != 0)
                .ifPresent(OrgStrategyHelper::changeStrategy4BatchModify);
        OrgStrategyHelper.disableStrategy4BatchModify(changeList);
    }

    /**
     * Enable runs before change here, the reverse of the order in synChangeDisableStrategy.
     */
    public void synChangeEnableStrategy() {
        List<DynamicObject> changeList = Stream.of(effectBillBo.billData.getParentEntry(),
                effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        OrgStrategyHelper.enableStrategy4BatchModify(changeList);
        Optional.of(changeList)
                .filter(list -> list.size() != 0)
                .ifPresent(OrgStrategyHelper::changeStrategy4BatchModify);
    }

    /**
     * Loads only billstatus and auditstatus of the bill and sets both to C. If queryOne finds no
     * row, the set call throws a NullPointerException.
     */
    public void auditBill() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        DynamicObject dynamicObject = serviceHelper.queryOne("billstatus,auditstatus", new QFilter("id", "=", effectBillBo.billData.getBillId()).toArray());
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("auditstatus", "C");
        serviceHelper.updateOne(dynamicObject);
    }

    /**
     * 获取本次生效的事件id
     */
    public long getEventId() {
        return eventId;
    }

    /**
     * 获取公司变更的组织数据
     *
     * @return 公司变更的组织数据
     */
    public List<DynamicObject> getCompanyChangeOrgList() {
        // Non-null after an inline save, in which case it is returned directly. Otherwise this
        // waits on the pool task. If waiting fails, the failure is thrown to the caller, and an
        // interrupt stays set on the thread; the task may already have written the effecting
        // versions, so they are not submitted again.
        if (companyChangeOrgList != null) {
            return companyChangeOrgList;
        }
        try {
            return futureCompanyChangeOrgList.get();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("future get company change org error :" + e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException("future get company change org error", e);
        }
    }

    /**
     * 获取生效的公司变更的组织数据
     *
     * @return 生效的公司变更的组织数据
     */
    public List<DynamicObject> getEffectCompanyChangeOrgList() {
        // Filled during saveAdminOrg's pending-version sweep, and left empty after
        // saveAdminOrgWithMultiCaster.
        return effectCompanyChangeOrgList;
    }

    /**
     * Records the header's billenable only when the bill type has that property and the value is
     * non-null. homs_orgfastchgadd bills key it by orgid, and all other bills key it by
     * adminorg.boid.
     */
    private void setOrgIdToBillEnableMap(DynamicObject bill){
        if (!bill.getDynamicObjectType().getProperties().containsKey("billenable")){
            return;
        }
        String billEnable = bill.getString("billenable");
        if (billEnable == null){
            return;
        }
        if (bill.getDataEntityType().toString().equals("homs_orgfastchgadd")){
            orgIdToBillEnableMap.put(bill.getLong("orgid"), billEnable);
        }else {
            orgIdToBillEnableMap.put(bill.getLong("adminorg.boid"), billEnable);
        }
    }

}
