/*
 * Runs the administrative-organisation adjustment checks for one object. handle first fills any
 * shared data the caller left null in the OrgBatchCheckCacheModel, then builds a fresh list of
 * check services and concatenates their prompts in list order. The cache model is changed in place
 * and read by every service in the run, so values filled here stay in the model for any later call
 * that reuses it and are not reloaded. Which list of services runs depends on the check type and
 * on whether the object has an effdt property.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.orgbatch.OrgAffiliationCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgBatchAffiliationCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgBatchDisableCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgBatchEffectDateCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgBatchLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgBatchNameCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgChgFeasibleCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.OrgNameCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.ParentOrgBatchCheckServiceImpl;
import kd.hr.homs.business.service.orgbatch.ParentOrgCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgChgFeasibleCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgEffectDateCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.orgfast.FastOrgNameCheckServiceImpl;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织调整校验入口：按校验对象选出一组校验服务，补齐共享数据后依次校验，汇总全部提示。
 * 校验类型 billBatch 校验整张批量调整单；带生效日期的快速调整数据（含 orgChangeEnabled）走快速调整校验；
 * 其余为批量调整单的单条分录校验（变更类型取 cacheModel.getChangeType()）。
 * 校验服务有状态，每次 handle 重新创建。
 */
public class OrgBatchBillCheckContext {

    /**
     * 整单校验
     */
    public static final String CHECK_TYPE_BILL_BATCH = "billBatch";

    /**
     * 快速调整：组织变更启用校验
     */
    public static final String CHECK_TYPE_ORG_CHANGE_ENABLED = "orgChangeEnabled";

    /**
     * Either a whole bill with its entry collections or a single entry or fast-adjust row;
     * entryRows uses containsProperty to tell these apart.
     */
    private final DynamicObject checkObject;

    private final OrgBatchCheckCacheModel cacheModel;

    public OrgBatchBillCheckContext(DynamicObject checkObject, OrgBatchCheckCacheModel cacheModel) {
        this.checkObject = checkObject;
        this.cacheModel = cacheModel;
    }

    /**
     * 校验
     *
     * @return 所有校验服务的提示，空集合表示校验通过
     */
    public List<CalibratorBean> handle() {
        // Must run before the services are created, because they read the fields that this step
        // fills.
        initCacheModel();
        List<CalibratorBean> result = new ArrayList<>();
        // Results keep the service order, then each service's own order, so an empty list from one
        // service adds nothing.
        for (IOrgBatchBillCheckService checkService : createCheckServices()) {
            result.addAll(checkService.check(checkObject, cacheModel));
        }
        return result;
    }

    private List<IOrgBatchBillCheckService> createCheckServices() {
        // The whole-bill type is tested first, so billBatch selects the six batch services even
        // when the object has effdt.
        if (CHECK_TYPE_BILL_BATCH.equals(cacheModel.getCheckType())) {
            return Arrays.asList(new ParentOrgBatchCheckServiceImpl(), new OrgBatchAffiliationCheckServiceImpl(),
                new OrgBatchEffectDateCheckServiceImpl(), new OrgBatchLevel4ModelCheckServiceImpl(),
                new OrgBatchNameCheckServiceImpl(), new OrgBatchDisableCheckServiceImpl());
        }
        // 快速调整数据自带生效日期，批量调整单分录取单据的生效日期
        if (CHECK_TYPE_ORG_CHANGE_ENABLED.equals(cacheModel.getCheckType()) || checkObject.containsProperty("effdt")) {
            // Reached when the type is orgChangeEnabled or the object has effdt; for example, a
            // single row with effdt and a null check type gets these four fast-adjust services.
            return Arrays.asList(new FastOrgChgFeasibleCheckServiceImpl(), new FastOrgEffectDateCheckServiceImpl(),
                new FastOrgNameCheckServiceImpl(), new FastOrgLevel4ModelCheckServiceImpl());
        }
        // The fallback for a single bill entry without effdt is five services, starting with the
        // change-feasibility check.
        return Arrays.asList(new OrgChgFeasibleCheckServiceImpl(), new ParentOrgCheckServiceImpl(),
            new OrgAffiliationCheckServiceImpl(), new OrgNameCheckServiceImpl(), new OrgLevel4ModelCheckServiceImpl());
    }

    /**
     * 补齐调用方未设置的共享数据：其他在途单据的组织、本单分录，以及本单各页签中的组织
     */
    private void initCacheModel() {
        // Null for a bill without an id; the steps below handle that case separately.
        Long billId = cacheModel.getCurrentBillId();
        // Each block runs only while its field is still null, so a value the caller supplied, even
        // an empty one, is kept unchanged.
        if (cacheModel.getBillOrgList() == null) {
            // Removes rows of the current bill so it is not compared with itself; when billId is
            // null, rows that have a bill id all pass, because equals(null) is false.
            cacheModel.setBillOrgList(OrgBatchBillCheckHelper.queryBillOrgList().stream()
                .filter(dto -> !dto.getBillId().equals(billId)).collect(Collectors.toList()));
        }
        if (cacheModel.getCurrentOrgColl() == null) {
            // With no bill id there is nothing to query, so an empty collection is stored instead
            // of leaving null.
            cacheModel.setCurrentOrgColl(billId == null ? new DynamicObjectCollection()
                : OrgBatchBillCheckHelper.queryCurrentOrgCollectionByBillId(billId));
        }
        if (cacheModel.getOwnEnableOrgList() == null) {
            List<OrgBatchCheckDto> ownEnableOrgList = new ArrayList<>();
            // Collects rows from the add, parent and info tabs in that order; the disable tab is
            // handled separately below.
            for (EntryEntityEnum entryEntity : Arrays.asList(EntryEntityEnum.addEntry, EntryEntityEnum.parentEntry, EntryEntityEnum.infoEntry)) {
                entryRows(entryEntity).forEach(row -> ownEnableOrgList.add(toCheckDto(row)));
            }
            cacheModel.setOwnEnableOrgList(ownEnableOrgList);
        }
        if (cacheModel.getOwnDisableOrgIdSet() == null) {
            Map<Long, String> disableOrgIdMap = new HashMap<>(16);
            // Keyed by org id, so an org that appears twice keeps the number from its last row.
            entryRows(EntryEntityEnum.disableEntry).forEach(row -> disableOrgIdMap.put(row.getLong("adminorg.id"), row.getString("adminorg.number")));
            cacheModel.setOwnDisableOrgIdSet(disableOrgIdMap);
        }
        // Reads ownEnableOrgList, so it must come after that list is filled; a list the caller
        // supplied is used as given.
        if (cacheModel.getOwnTobeDisableOrgIdMap() == null) {
            Map<Long, String> tobeDisableOrgIdMap = new HashMap<>(16);
            cacheModel.getOwnEnableOrgList().stream().filter(OrgBatchCheckDto::isTobeDisableFlag)
                .forEach(dto -> tobeDisableOrgIdMap.put(dto.getOrgId(), dto.getNumber()));
            cacheModel.setOwnTobeDisableOrgIdMap(tobeDisableOrgIdMap);
        }
        if (cacheModel.getParentEntryIds() == null) {
            Set<Long> parentEntryIds = new HashSet<>(16);
            // Stores adminorg.boid rather than adminorg.id, unlike the disable map, which is keyed
            // by id.
            entryRows(EntryEntityEnum.parentEntry).forEach(row -> parentEntryIds.add(row.getLong("adminorg.boid")));
            cacheModel.setParentEntryIds(parentEntryIds);
        }
    }

    /**
     * 单据页签中的分录；校验对象不是整张单据时为空
     */
    private List<DynamicObject> entryRows(EntryEntityEnum entryEntity) {
        // A single row lacks the tab keys, which gives an empty list and so empty own-bill
        // collections.
        return checkObject.containsProperty(entryEntity.getEntryKey())
            ? checkObject.getDynamicObjectCollection(entryEntity.getEntryKey()) : new ArrayList<>();
    }

    /**
     * billId comes from the cache model and not from the row, so rows from every tab carry the
     * current bill id.
     */
    private OrgBatchCheckDto toCheckDto(DynamicObject row) {
        OrgBatchCheckDto dto = new OrgBatchCheckDto();
        dto.setBillId(cacheModel.getCurrentBillId());
        dto.setEntryId(row.getLong("id"));
        dto.setChangeTypeId(row.getLong("changetype.id"));
        dto.setOrgId(row.getLong("adminorg.id"));
        dto.setOrgBoId(row.getLong("adminorg.boid"));
        dto.setParentOrgId(row.getLong("parentorg.id"));
        dto.setParentOrgBoId(row.getLong("parentorg.boid"));
        dto.setOrgTypeId(row.getLong("adminorgtype.id"));
        dto.setOrgTypeStdId(row.getLong("adminorgtype.adminorgtypestd.id"));
        dto.setNumber(row.getString("number"));
        dto.setName(row.getString("name"));
        // Keeps the raw name value next to its string form, because the raw value may hold several
        // languages.
        dto.setOrgNameObj(row.get("name"));
        dto.setTobeDisableFlag(row.getBoolean("tobedisableflag"));
        return dto;
    }
}
