/*
 * Turns the cascade results of the version tree into rows: each changed org version is cut into
 * slices at the boundaries of its changes, and every slice gets a copy of its master, structure
 * and sort-code rows with the covering changes applied. The entry orgs of the bill take the first
 * slice of their new version (which starts at their effect date) as their entry data; every other
 * slice becomes cascade data.
 */
package kd.hr.homs.business.service.batcheffect;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgDataEntryBO;
import kd.hr.homs.business.service.batcheffect.bo.BillData;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeBo;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeResult;
import kd.hr.homs.business.service.batcheffect.cascade.model.MasterCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.SortCodeCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.StructCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.tree.DateRangeNode;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;

/**
 * 行政组织生效数据创建者
 */
public class AdminOrgDataCreator {

    private static final String MASTER = "haos_adminorgdetail";
    private static final String STRUCT = "haos_adminorgstruct";
    private static final String SORT_CODE = "haos_orgsortcode";

    /**
     * Tells which boids are entry orgs and supplies the four entry lists that create turns into
     * entry data.
     */
    private BillData billData;

    /**
     * Maps each boid to its version nodes in the tree; findCascadeBo picks among them by effect
     * range.
     */
    private Map<Long, List<DateRangeNode<CascadeBo>>> boVsNodeList;

    /**
     * One result per cascaded version node, with the changes the cascade made to that version.
     */
    private List<CascadeResult> cascadeResultList;

    /**
     * Versions that have no stored row. create registers them by id before loading stored
     * versions, so stored versions are fetched only for ids not already known.
     */
    private List<DynamicObject> virtualVersionDyList;

    private final List<AdminOrgData> cascadeOrgDataList = new ArrayList<>();

    private final AdminOrgDataEntryBO entryOrgDataListBO = new AdminOrgDataEntryBO();

    /**
     * 实体 -> 版本id -> 版本：虚拟版本及树中其余从库中读取的版本
     */
    private final Map<String, Map<Long, DynamicObject>> entityVsIdVsVersion = new HashMap<>();

    /**
     * Supplies the fresh ids given to each structure and sort-code slice copy.
     */
    private final IdCreator idCreator = new IdCreator();

    /**
     * All four setters must be called before create. Results accumulate in the final lists, so a
     * second call would append a second time.
     */
    public void create() {
        virtualVersionDyList.forEach(dy -> versionsOf(dy.getDynamicObjectType().getName()).put(dy.getLong("id"), dy));
        loadStoredVersions();
        Map<Long, AdminOrgData> boVsEntryData = new HashMap<>();
        for (CascadeResult cascadeResult : cascadeResultList) {
            long boId = cascadeResult.getId();
            // The node is the one whose effect range equals the result's range; findCascadeBo
            // throws when none matches.
            CascadeBo cascadeBo = findCascadeBo(boId, cascadeResult.getEffectRange());
            // 分录组织的新版本（虚拟主档版本id即boid）
            boolean isEntryVersion = billData.getAllBoSet().contains(boId)
                    && cascadeBo.getMasterList().get(0).getVid() == boId;
            // A version that is not an entry org's new version and has no changes needs no new
            // rows, so it is skipped.
            List<CascadeModel> changedList = cascadeResult.getChangedCascadeModelList();
            if (!isEntryVersion && changedList.isEmpty()) {
                continue;
            }
            // Each slice has one fixed set of covering changes. For example, a version over days
            // 1..30 with one change over days 10..19 gives slices 1..9, 10..19 and 20..30. Only
            // the middle slice becomes cascade data, unless this is an entry version.
            List<LocalDateRange> sliceList = slice(cascadeResult.getEffectRange(), changedList);
            for (int i = 0; i < sliceList.size(); i++) {
                LocalDateRange slice = sliceList.get(i);
                List<CascadeModel> coveringList = changedList.stream()
                        .filter(model -> model.getEffectRange().overlaps(slice))
                        .collect(Collectors.toList());
                if (!isEntryVersion && coveringList.isEmpty()) {
                    continue;
                }
                AdminOrgData adminOrgData = createSliceData(cascadeBo, slice, coveringList);
                // Only slice 0 of an entry version starts at the entry org's effect date, so it is
                // the one that goes to the entry lists. Later slices of the same version are
                // cascade data.
                if (isEntryVersion && i == 0) {
                    boVsEntryData.put(boId, adminOrgData);
                } else {
                    cascadeOrgDataList.add(adminOrgData);
                }
            }
        }
        // Entry data is looked up by the entry's boid. computeIfAbsent caches the fallback, so an
        // org listed in several entry lists shares one AdminOrgData object.
        Function<List<DynamicObject>, List<AdminOrgData>> toEntryData = entries -> entries.stream()
                .map(entry -> entry.getLong("adminorg.boid"))
                .map(boId -> boVsEntryData.computeIfAbsent(boId, this::createEntryDataFromVirtual))
                .collect(Collectors.toList());
        entryOrgDataListBO.addAdminOrgDataList.addAll(toEntryData.apply(billData.getAddEntry()));
        entryOrgDataListBO.disableAdminOrgDataList.addAll(toEntryData.apply(billData.getDisableEntry()));
        entryOrgDataListBO.infoChangeAdminOrgDataList.addAll(toEntryData.apply(billData.getInfoEntry()));
        entryOrgDataListBO.parentChangeAdminOrgDataList.addAll(toEntryData.apply(billData.getParentEntry()));
    }

    /**
     * 一个切片的主档、架构、管理域数据：取覆盖切片的变更模型（没有时取节点原有模型）对应的版本拷贝，
     * 应用变更后统一为切片区间；主档保留来源版本id，架构和管理域用新id
     */
    private AdminOrgData createSliceData(CascadeBo cascadeBo, LocalDateRange slice, List<CascadeModel> coveringList) {
        // Each entity gets a copy of the version chosen by sourceVid. The copy is null when no
        // version overlaps the slice or its id was never loaded.
        DynamicObject master = copyVersion(MASTER, sourceVid(cascadeBo.getMasterList(), coveringList, MasterCascadeModel.class, slice));
        DynamicObject struct = copyVersion(STRUCT, sourceVid(cascadeBo.getStructList(), coveringList, StructCascadeModel.class, slice));
        DynamicObject sortCode = copyVersion(SORT_CODE, sourceVid(cascadeBo.getSortCodeList(), coveringList, SortCodeCascadeModel.class, slice));
        // Each covering change writes its values onto the copy of its own entity. A model that is
        // neither master nor structure is applied to the sort-code copy.
        for (CascadeModel model : coveringList) {
            DynamicObject target = model instanceof MasterCascadeModel ? master
                    : model instanceof StructCascadeModel ? struct : sortCode;
            if (target != null) {
                model.dynamicObjectSetter(target);
            }
        }
        // The effect range is set after the changes are applied, so every row of the slice spans
        // exactly the slice.
        for (DynamicObject dy : new DynamicObject[]{master, struct, sortCode}) {
            if (dy != null) {
                LocalDateRangeUtils.setEffectRange(dy, slice);
            }
        }
        // The master copies level and structlongnumber from the structure slice, and later its
        // sortcode from the sort-code slice, so all three rows agree after the changes.
        if (struct != null) {
            struct.set("id", idCreator.getId());
            master.set("level", struct.get("level"));
            master.set("structlongnumber", struct.get("structlongnumber"));
        }
        if (sortCode != null) {
            sortCode.set("id", idCreator.getId());
            master.set("sortcode", sortCode.get("sortcode"));
        }
        return new AdminOrgData(master, struct, sortCode);
    }

    /**
     * 没有进入版本树的分录组织直接取其虚拟版本
     */
    private AdminOrgData createEntryDataFromVirtual(long boId) {
        // Master rows are matched on boid, while structure and sort-code rows are matched on
        // adminorg.id. The first virtual match is copied, and an entity with no match yields null.
        Function<String, DynamicObject> finder = entityNumber -> virtualVersionDyList.stream()
                .filter(dy -> entityNumber.equals(dy.getDynamicObjectType().getName()))
                .filter(dy -> (MASTER.equals(entityNumber) ? dy.getLong("boid") : dy.getLong("adminorg.id")) == boId)
                .findFirst().map(MethodHelper::copy).orElse(null);
        return new AdminOrgData(finder.apply(MASTER), finder.apply(STRUCT), finder.apply(SORT_CODE));
    }

    /**
     * Changes of the entity's class take priority. Only when none covers the slice does the node's
     * own version list apply. The first candidate overlapping the slice supplies the vid, and 0
     * means none overlaps.
     */
    private static long sourceVid(List<? extends CascadeModel> nodeModelList, List<CascadeModel> coveringList,
                                  Class<? extends CascadeModel> modelClass, LocalDateRange slice) {
        List<? extends CascadeModel> candidateList = coveringList.stream().anyMatch(modelClass::isInstance)
                ? coveringList.stream().filter(modelClass::isInstance).collect(Collectors.toList())
                : nodeModelList;
        return candidateList.stream()
                .filter(model -> model.getEffectRange().overlaps(slice))
                .map(CascadeModel::getVid)
                .findFirst()
                .orElse(0L);
    }

    /**
     * 按变更模型的起止把版本区间切成若干段
     */
    private static List<LocalDateRange> slice(LocalDateRange range, List<CascadeModel> changedList) {
        // Boundaries are the version's start, each change's start, and the day after each change's
        // end when that change ends inside the version. The TreeSet drops duplicate boundaries and
        // keeps them in date order.
        TreeSet<LocalDate> starts = new TreeSet<>();
        starts.add(range.getStart());
        for (CascadeModel model : changedList) {
            starts.add(model.getEffectRange().getStart());
            if (model.getEffectRange().getEndInclusive().isBefore(range.getEndInclusive())) {
                starts.add(model.getEffectRange().getEndInclusive().plusDays(1));
            }
        }
        List<LocalDateRange> sliceList = new ArrayList<>();
        for (LocalDate start : starts) {
            LocalDate next = starts.higher(start);
            // A slice runs from its boundary to the day before the next one; the last slice runs
            // to the version's end.
            LocalDate end = next == null ? range.getEndInclusive() : next.minusDays(1);
            // The intersection keeps each slice inside the version's own range.
            sliceList.add(range.intersection(LocalDateRange.ofClosed(MethodHelper.toDate(start), MethodHelper.toDate(end))));
        }
        return sliceList;
    }

    private CascadeBo findCascadeBo(long boId, LocalDateRange effectRange) {
        return boVsNodeList.get(boId).stream()
                .map(DateRangeNode::getVal)
                .filter(cascadeBo -> cascadeBo.getEffectRange().equals(effectRange))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("no version node of admin org " + boId));
    }

    /**
     * 树中不是虚拟版本的各实体版本，每个实体一次从库中读取
     */
    private void loadStoredVersions() {
        // Gathers every node of every org, so all the versions the tree refers to are loaded
        // together.
        List<CascadeBo> cascadeBoList = boVsNodeList.values().stream().flatMap(Collection::stream)
                .map(DateRangeNode::getVal).collect(Collectors.toList());
        loadStoredVersions(MASTER, cascadeBoList.stream().flatMap(cascadeBo -> cascadeBo.getMasterList().stream()));
        loadStoredVersions(STRUCT, cascadeBoList.stream().flatMap(cascadeBo -> cascadeBo.getStructList().stream()));
        loadStoredVersions(SORT_CODE, cascadeBoList.stream().flatMap(cascadeBo -> cascadeBo.getSortCodeList().stream()));
    }

    private void loadStoredVersions(String entityNumber, Stream<? extends CascadeModel> modelStream) {
        Map<Long, DynamicObject> idVsVersion = versionsOf(entityNumber);
        // Ids already in the map are skipped. These are the virtual versions registered first in
        // create, plus any loaded earlier, so each entity needs at most one query by id.
        Set<Long> vids = modelStream.map(CascadeModel::getVid)
                .filter(vid -> !idVsVersion.containsKey(vid))
                .collect(Collectors.toSet());
        for (DynamicObject dy : QueryHelper.loadById(entityNumber, vids)) {
            idVsVersion.put(dy.getLong("id"), dy);
        }
    }

    private DynamicObject copyVersion(String entityNumber, long vid) {
        // A vid of 0 is sourceVid's "no version" result, so it maps to null without a lookup.
        DynamicObject version = vid == 0L ? null : versionsOf(entityNumber).get(vid);
        return version == null ? null : MethodHelper.copy(version);
    }

    private Map<Long, DynamicObject> versionsOf(String entityNumber) {
        // Creates the per-entity map on first use.
        return entityVsIdVsVersion.computeIfAbsent(entityNumber, key -> new HashMap<>());
    }

    public void setBillData(BillData billData) {
        this.billData = billData;
    }

    public void setBoVsNodeList(Map<Long, List<DateRangeNode<CascadeBo>>> boVsNodeList) {
        this.boVsNodeList = boVsNodeList;
    }

    public void setCascadeResultList(List<CascadeResult> cascadeResultList) {
        this.cascadeResultList = cascadeResultList;
    }

    public void setVirtualVersionDyList(List<DynamicObject> virtualVersionDyList) {
        this.virtualVersionDyList = virtualVersionDyList;
    }

    public List<AdminOrgData> getCascadeOrgDataList() {
        return cascadeOrgDataList;
    }

    public AdminOrgDataEntryBO getEntryOrgDataListBO() {
        return entryOrgDataListBO;
    }
}
