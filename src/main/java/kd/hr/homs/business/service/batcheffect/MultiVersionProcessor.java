/*
 * Loads the version chains (master, structure, sort code) of every org a bill can affect and
 * rewrites them into the world after the bill, so MultiVersionTree can compute what descendants
 * inherit. init loads the stored versions of the bill's orgs, their old and new parents and the
 * current descendants of the changed orgs; execute then gives every entry org a virtual version
 * from its effect date to the open end built from the entry, cuts the version covering that date
 * to end the day before and drops the versions scheduled after it, which the bill supersedes.
 * When an approved bill comes back on its day, the waiting versions it cascaded to the
 * descendants at approval are set aside the same way, so the descendants cascade again.
 */
package kd.hr.homs.business.service.batcheffect;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.batcheffect.bo.BillData;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 多版本处理：加载受影响组织的版本并按单据生效后的情况重组
 */
public class MultiVersionProcessor {

    private static final String MASTER = "haos_adminorgdetail";
    private static final String STRUCT = "haos_adminorgstruct";
    private static final String SORT_CODE = "haos_orgsortcode";
    /**
     * 分录拷入版本时不覆盖的字段
     */
    private static final Set<String> ENTRY_IGNORE_KEYS = new HashSet<>(Arrays.asList(
            "id", "boid", "sourcevid", "bsed", "bsled", "iscurrentversion", "datastatus", "enable"));

    private BillData billData;

    /**
     * Master versions of every affected org. init loads them and execute rewrites them, and they
     * then include the virtual versions.
     */
    private final List<DynamicObject> hisMasterDyList = new ArrayList<>();

    private final List<DynamicObject> hisStructDyList = new ArrayList<>();

    private final List<DynamicObject> hisSortCodeDyList = new ArrayList<>();

    /**
     * execute新建、不在库中的版本
     */
    private final List<DynamicObject> virtualVersionDyList = new ArrayList<>();

    private final IdCreator idCreator = new IdCreator();

    public void setBillData(BillData billData) {
        this.billData = billData;
    }

    /**
     * 加载分录组织、其新旧上级及变更组织当前下级的生效中和待生效版本（失效日期不早于最早的生效或成立日期）
     */
    public void init() {
        // Parent, info and disable orgs are the changed orgs; added orgs are handled by
        // createAddVersions.
        Set<Long> changeBoSet = getChangeBoSet();
        Set<Long> boSet = new HashSet<>(changeBoSet);
        billData.getAllEntry().stream()
                .map(entry -> entry.getLong("parentorg.boid"))
                .forEach(boSet::add);
        // Loads the rows whose id is a changed boid and adds the parent each one refers to,
        // alongside the new parents named in the entries.
        Arrays.stream(QueryHelper.loadById(MASTER, changeBoSet))
                .map(org -> org.getLong("parentorg.id"))
                .forEach(boSet::add);
        Set<Long> descendantSet = new HashSet<>(queryCurrentDescendants(changeBoSet));
        // Changed orgs can be descendants of one another; removing them from descendantSet keeps
        // their own versions out of the reopening step.
        descendantSet.removeAll(changeBoSet);
        boSet.addAll(descendantSet);
        // Empty parent references read as 0, and added orgs are dropped from the query;
        // createAddVersions builds their versions from the staged rows instead.
        boSet.remove(0L);
        boSet.removeAll(billData.getAddBoSet());
        if (boSet.isEmpty()) {
            return;
        }
        Date fromDate = billData.getAllEntry().stream()
                .map(entry -> billData.getAddEntry().contains(entry) && entry.getDate("establishmentdate") != null
                        ? entry.getDate("establishmentdate") : getEffectDate(entry.getLong("adminorg.boid")))
                .min(Date::compareTo)
                .orElse(billData.getEffectDate());
        // Only versions ending on or after fromDate are loaded. For example, with one entry
        // effective on day 10 and an added org established on day 5, fromDate is day 5, so
        // versions that ended by day 4 are not read.
        hisMasterDyList.addAll(loadVersions(MASTER, "boid", boSet, fromDate));
        hisStructDyList.addAll(loadVersions(STRUCT, "adminorg.id", boSet, fromDate,
                new QFilter("structproject.id", "=", EffectBillConstant.ADMIN_STRUCT_PROJECT)));
        hisSortCodeDyList.addAll(loadVersions(SORT_CODE, "adminorg.id", boSet, fromDate));

        // Reopening must follow the loads, because it searches the loaded lists for the waiting
        // versions.
        Set<LocalDate> waitingEffectDates = getWaitingEffectDates();
        reopenCascadedVersions(MASTER, "boid", hisMasterDyList, descendantSet, waitingEffectDates);
        reopenCascadedVersions(STRUCT, "adminorg.id", hisStructDyList, descendantSet, waitingEffectDates,
                new QFilter("structproject.id", "=", EffectBillConstant.ADMIN_STRUCT_PROJECT));
        reopenCascadedVersions(SORT_CODE, "adminorg.id", hisSortCodeDyList, descendantSet, waitingEffectDates);
    }

    /**
     * 已审核的单据到期再生效时，分录的变更后版本是库中的待生效版本；返回这些版本的生效日期
     */
    private Set<LocalDate> getWaitingEffectDates() {
        // The entries' afterbaseinfoid values name the versions the bill wrote. Only those still
        // in status "0" count, and their start dates are returned.
        Set<Long> afterIds = billData.getAllEntry().stream()
                .map(entry -> entry.getLong("afterbaseinfoid"))
                .collect(Collectors.toSet());
        return hisMasterDyList.stream()
                .filter(dy -> afterIds.contains(dy.getLong("id")) && "0".equals(dy.getString("datastatus")))
                .map(dy -> MethodHelper.toLocalDate(dy.getDate("bsed")))
                .collect(Collectors.toSet());
    }

    /**
     * 下级组织自这些日期起的待生效版本是该单据审核时级联写入的，不算已在位：移除它们，
     * 被其截断到前一天的版本恢复到其失效日期，下级组织据此重新级联
     */
    private static void reopenCascadedVersions(String entityNumber, String orgField, List<DynamicObject> versionList,
                                               Set<Long> descendantSet, Set<LocalDate> waitingEffectDates,
                                               QFilter... extraFilters) {
        // Only descendants' versions in status "0" that start on a waiting date are keyed. When
        // one org has several, toMap keeps the first in list order.
        Map<Long, DynamicObject> boVsWaiting = versionList.stream()
                .filter(dy -> descendantSet.contains(dy.getLong(orgField)) && "0".equals(dy.getString("datastatus"))
                        && waitingEffectDates.contains(MethodHelper.toLocalDate(dy.getDate("bsed"))))
                .collect(Collectors.toMap(dy -> dy.getLong(orgField), dy -> dy, (first, second) -> first));
        if (boVsWaiting.isEmpty()) {
            return;
        }
        // The cascaded versions leave the list, so the tree no longer sees them as present.
        versionList.removeAll(boVsWaiting.values());
        // Reloads every version of those orgs with no date limit, because the version cut to end
        // the day before may have ended before fromDate and so was never loaded.
        for (DynamicObject version : loadVersions(entityNumber, orgField, boVsWaiting.keySet(), null, extraFilters)) {
            DynamicObject waiting = boVsWaiting.get(version.getLong(orgField));
            // A version counts as cut only when it ends exactly the day before the waiting version
            // starts. For example, a version over days 1..9 followed by a waiting version from day
            // 10 gets the waiting version's end, and so covers the whole span again.
            if (MethodHelper.toLocalDate(version.getDate("bsled")).plusDays(1L)
                    .equals(MethodHelper.toLocalDate(waiting.getDate("bsed")))) {
                version.set("bsled", waiting.getDate("bsled"));
                // The reloaded object differs from any copy already in the list, so the stale copy
                // is removed by id before the reloaded one is added.
                versionList.removeIf(dy -> dy.getLong("id") == version.getLong("id"));
                versionList.add(version);
            }
        }
    }

    /**
     * 为每个分录组织建立单据生效后的虚拟版本；组织在树中须同时有架构和管理域版本
     */
    public void execute() {
        // If one org appears in more than one of these lists, the later entry finds the earlier
        // virtual version as its covering version. It removes that version from the history list
        // and builds on it.
        Stream.of(billData.getParentEntry(), billData.getInfoEntry(), billData.getDisableEntry())
                .flatMap(Collection::stream)
                .forEach(this::createChangeVersion);
        createAddVersions();

        Set<Long> structBoSet = hisStructDyList.stream().map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toSet());
        Set<Long> sortCodeBoSet = hisSortCodeDyList.stream().map(dy -> dy.getLong("adminorg.id")).collect(Collectors.toSet());
        // Master versions are dropped for orgs that lack a structure or a sort-code version in the
        // lists, so every org the tree receives has all three.
        hisMasterDyList.removeIf(dy -> !structBoSet.contains(dy.getLong("boid")) || !sortCodeBoSet.contains(dy.getLong("boid")));
    }

    /**
     * 变更、停用组织：以生效日期所在版本加分录信息为新版本
     */
    private void createChangeVersion(DynamicObject entry) {
        long boId = entry.getLong("adminorg.boid");
        Date effectDate = getEffectDate(boId);
        // Cutting must run before the new version is built, since the covering version is the base
        // that is copied.
        DynamicObject coveringMaster = cutVersions(hisMasterDyList, dy -> dy.getLong("boid"), boId, effectDate);
        if (coveringMaster == null) {
            throw new IllegalStateException(String.format("admin org %s has no version on %s", boId, effectDate));
        }
        DynamicObject master = newVersion(MASTER, coveringMaster, effectDate);
        copyFromEntry(entry, master);
        // The virtual master's id equals its boid. AdminOrgDataCreator relies on this to recognise
        // an entry org's new version.
        master.set("id", boId);
        master.set("boid", boId);
        master.set("iscurrentversion", Boolean.TRUE);
        // Disable takes precedence over an enable change scene; an org that is neither keeps the
        // status copied from its base.
        if (billData.getDisableBoSet().contains(boId)) {
            MethodHelper.setDisable(master);
        } else if (entry.getLong("changescene.id") == OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE) {
            MethodHelper.setEnabled(master);
        }
        addVirtual(hisMasterDyList, master);

        DynamicObject coveringStruct = cutVersions(hisStructDyList, dy -> dy.getLong("adminorg.id"), boId, effectDate);
        if (coveringStruct != null) {
            DynamicObject struct = newVersion(STRUCT, coveringStruct, effectDate);
            struct.set("id", idCreator.getId());
            // The structure's parent is taken from the new master, so a parent given in the entry
            // reaches the structure version.
            struct.set("parentorg", master.getLong("parentorg.id"));
            addVirtual(hisStructDyList, struct);
        }
        DynamicObject coveringSortCode = cutVersions(hisSortCodeDyList, dy -> dy.getLong("adminorg.id"), boId, effectDate);
        if (coveringSortCode != null) {
            DynamicObject sortCode = newVersion(SORT_CODE, coveringSortCode, effectDate);
            sortCode.set("id", idCreator.getId());
            addVirtual(hisSortCodeDyList, sortCode);
        }
    }

    /**
     * 新增组织：以保存单据时写入的暂存数据加分录信息为新版本，从成立日期起
     */
    private void createAddVersions() {
        List<Long> addBoIds = new ArrayList<>(billData.getAddBoSet());
        Map<Long, DynamicObject> boVsMaster = MethodHelper.toLongVsDyMap(
                Arrays.asList(QueryHelper.loadMasterDataByOrgBoId(addBoIds)), "boid");
        Map<Long, DynamicObject> boVsStruct = MethodHelper.toLongVsDyMap(
                Arrays.asList(QueryHelper.loadStructByOrgBoId(addBoIds)), "adminorg.id");
        Map<Long, DynamicObject> boVsSortCode = MethodHelper.toLongVsDyMap(
                Arrays.asList(QueryHelper.loadSortCodeByOrgBoId(addBoIds)), "adminorg.id");
        for (DynamicObject entry : billData.getAddEntry()) {
            long boId = entry.getLong("adminorg.boid");
            DynamicObject temp = boVsMaster.get(boId);
            // The establishment date is taken from the entry first, then from the staged row, and
            // last from the effect date.
            Date establishmentDate = entry.getDate("establishmentdate") != null ? entry.getDate("establishmentdate")
                    : temp != null && temp.getDate("establishmentdate") != null ? temp.getDate("establishmentdate")
                    : getEffectDate(boId);
            DynamicObject master = newVersion(MASTER, temp, establishmentDate);
            copyFromEntry(entry, master);
            master.set("id", boId);
            master.set("boid", boId);
            addVirtual(hisMasterDyList, master);

            DynamicObject struct = newVersion(STRUCT, boVsStruct.get(boId), establishmentDate);
            struct.set("id", idCreator.getId());
            // Added orgs' structure and sort-code rows are tied to the boid and the admin
            // structure project explicitly, whatever the staged rows held.
            struct.set("adminorg", boId);
            struct.set("parentorg", master.getLong("parentorg.id"));
            struct.set("structproject", EffectBillConstant.ADMIN_STRUCT_PROJECT);
            addVirtual(hisStructDyList, struct);

            DynamicObject sortCode = newVersion(SORT_CODE, boVsSortCode.get(boId), establishmentDate);
            sortCode.set("id", idCreator.getId());
            sortCode.set("adminorg", boId);
            addVirtual(hisSortCodeDyList, sortCode);
        }
    }

    /**
     * 截断组织的版本：生效日期起的版本被单据取代而移除，覆盖生效日期的版本截止到前一天
     *
     * @return 覆盖生效日期的版本，没有时为null
     */
    private DynamicObject cutVersions(List<DynamicObject> versionList, Function<DynamicObject, Long> boGetter,
                                      long boId, Date effectDate) {
        Date dayBefore = MethodHelper.toDate(MethodHelper.toLocalDate(effectDate).minusDays(1));
        DynamicObject covering = null;
        Iterator<DynamicObject> iterator = versionList.iterator();
        while (iterator.hasNext()) {
            DynamicObject version = iterator.next();
            // Versions of other orgs, and versions that ended before the effect date, stay
            // untouched.
            if (boGetter.apply(version) != boId || version.getDate("bsled").before(effectDate)) {
                continue;
            }
            // For example, with versions over days 1..9, 10..19 and 20 onward and an effect date
            // of day 15: the first is skipped, the second becomes covering and is cut to 10..14,
            // and the third is removed. With an effect date of day 10, the second is still
            // returned as covering but is removed rather than cut.
            if (!version.getDate("bsed").after(effectDate)) {
                covering = version;
            }
            if (version.getDate("bsed").before(effectDate)) {
                version.set("bsled", dayBefore);
            } else {
                iterator.remove();
            }
        }
        return covering;
    }

    /**
     * 以已有版本为底的新版本（未持久化），区间为生效日期至2999
     */
    private DynamicObject newVersion(String entityNumber, DynamicObject base, Date effectDate) {
        // The result starts as a new empty object of the entity, so nothing is shared with the
        // base except the copied values.
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        HRDynamicObjectUtils.copy(base, version);
        MethodHelper.setEffectingRange(version, effectDate);
        return version;
    }

    /**
     * Adding to both lists lets the tree see the version and lets the creator find it by id.
     */
    private void addVirtual(List<DynamicObject> versionList, DynamicObject version) {
        versionList.add(version);
        virtualVersionDyList.add(version);
    }

    /**
     * 分录上填写了的字段拷入版本
     */
    private static void copyFromEntry(DynamicObject entry, DynamicObject version) {
        // Every version property that the entry lacks or leaves empty joins the ignore set, so
        // blank entry fields keep the base version's values. For example, an entry with only a new
        // name changes only the name.
        Set<String> ignoreKeys = new HashSet<>(ENTRY_IGNORE_KEYS);
        for (IDataEntityProperty property : version.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (!entry.containsProperty(name) || isEmpty(entry.get(name))) {
                ignoreKeys.add(name);
            }
        }
        HRDynamicObjectUtils.copy(entry, version, ignoreKeys);
    }

    private static boolean isEmpty(Object value) {
        // A locale string counts as empty when its value in the current locale is null or empty.
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null || text.isEmpty();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).isEmpty();
        }
        // A number counts as empty when it is zero, so an entry cannot copy a zero over a non-zero
        // value. A Boolean false is not empty and is copied.
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        return value == null || "".equals(value);
    }

    /**
     * 分录组织的生效日期：逐组织生效日期的单据取分录日期，其余取单据生效日期
     */
    private Date getEffectDate(long boId) {
        return "4".equals(billData.getBillType()) ? billData.getEntryOrgEffectDate(boId) : billData.getEffectDate();
    }

    private Set<Long> getChangeBoSet() {
        return Stream.of(billData.getParentBoSet(), billData.getInfoBoSet(), billData.getDisableBoSet())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * 按当前架构长编码查询下级组织
     */
    private static Set<Long> queryCurrentDescendants(Set<Long> boSet) {
        if (boSet.isEmpty()) {
            return Collections.emptySet();
        }
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper(STRUCT);
        Set<Long> descendants = new HashSet<>();
        // Runs one query per changed org. Appending the separator before the wildcard matches only
        // orgs below it, and excludes the org itself as well as orgs whose long number merely
        // starts with the same text.
        for (DynamicObject struct : QueryHelper.loadStructByOrgBoId(new ArrayList<>(boSet))) {
            QFilter filter = new QFilter("structlongnumber", "like",
                    struct.getString("structlongnumber") + EffectBillConstant.STRUCT_LONG_NUMBER_SEPARATOR + "%")
                    .and("iscurrentversion", "=", "1")
                    .and("structproject.id", "=", EffectBillConstant.ADMIN_STRUCT_PROJECT);
            Arrays.stream(structHelper.loadDynamicObjectArray(new QFilter[]{filter}))
                    .map(dy -> dy.getLong("adminorg.id"))
                    .forEach(descendants::add);
        }
        return descendants;
    }

    private static List<DynamicObject> loadVersions(String entityNumber, String orgField, Set<Long> boSet, Date fromDate,
                                                    QFilter... extraFilters) {
        // Loads only the non-current rows of the given orgs in status "0" or "1". A null fromDate
        // removes the lower bound on the end date.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(
                new QFilter(orgField, "in", boSet),
                new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "in", new String[]{"0", "1"})));
        if (fromDate != null) {
            filters.add(new QFilter("bsled", ">=", fromDate));
        }
        filters.addAll(Arrays.asList(extraFilters));
        return Arrays.asList(new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(filters.toArray(new QFilter[0])));
    }

    /**
     * The getters return the live lists, so callers see any later changes to them.
     */
    public List<DynamicObject> getHisMasterDyList() {
        return hisMasterDyList;
    }

    public List<DynamicObject> getHisStructDyList() {
        return hisStructDyList;
    }

    public List<DynamicObject> getHisSortCodeDyList() {
        return hisSortCodeDyList;
    }

    public List<DynamicObject> getVirtualVersionDyList() {
        return virtualVersionDyList;
    }
}
