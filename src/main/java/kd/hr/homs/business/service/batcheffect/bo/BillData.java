/*
 * Splits the bill's entries by change type once, in the constructor, and precomputes what later
 * steps read: entry lists, org bo sets, belong company values before the change, organizations
 * whose admin org type standard changes, and other-structure rows sorted into add, change and
 * delete. The constructor runs two queries, one for before-change master data and one for current
 * structure rows, so building the object already reads the database. Getters hand out the internal
 * collections; only changeRootData is set after construction.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.model.ChangeRootData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batcheffect.QueryHelper;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 生效单据数据：单据头及按变动类型分类的分录，构建后只读
 */
public class BillData {

    private final DynamicObject bill;

    private final List<DynamicObject> addEntry = new ArrayList<>();

    private final List<DynamicObject> parentEntry = new ArrayList<>();

    private final List<DynamicObject> infoEntry = new ArrayList<>();

    private final List<DynamicObject> disableEntry = new ArrayList<>();

    private final List<DynamicObject> mergeEntry = new ArrayList<>();

    private final List<DynamicObject> splitEntry = new ArrayList<>();

    /**
     * Add, parent, info and disable entries in that order; getEntryOrgEffectDate depends on this
     * order when one org has several entries.
     */
    private final List<DynamicObject> allEntry = new ArrayList<>();

    private final List<DynamicObject> mergeSplitEntry = new ArrayList<>();

    /**
     * Bo sets hold each organization once even when several entries name it.
     */
    private final Set<Long> addBoSet;

    private final Set<Long> parentBoSet;

    private final Set<Long> infoBoSet;

    private final Set<Long> disableBoSet;

    private final Set<Long> allBoSet;

    /**
     * Filled by initBeforeVersionFields from parent-change and info-change entries only.
     */
    private final Set<Long> orgTypeChangedBoSet = new HashSet<>();

    /**
     * 停用、信息变更、调整上级组织的所属公司（旧值为变更前版本的值）
     */
    private final FieldChangeRecorder<Long> belongCompanyChangedRecorder = new FieldChangeRecorder<>();

    private final List<StructEntryData> structAddEntry = new ArrayList<>();

    private final List<StructEntryData> structChgEntry = new ArrayList<>();

    private final List<StructEntryData> structDeleteEntry = new ArrayList<>();

    /**
     * Not set by the constructor; null until setChangeRootData is called.
     */
    private ChangeRootData changeRootData;

    public BillData(DynamicObject bill, DynamicObject[] entries) {
        this.bill = bill;
        // Entries whose change type matches none of the six constants are dropped and appear in no
        // list or set.
        for (DynamicObject entry : entries) {
            long changeType = getChangeType(entry);
            if (OrgBatchChgBillConstants.CHANGE_TYPE_ADD == changeType) {
                addEntry.add(entry);
            } else if (OrgBatchChgBillConstants.CHANGE_TYPE_PARENT == changeType) {
                parentEntry.add(entry);
            } else if (OrgBatchChgBillConstants.CHANGE_TYPE_INFO == changeType) {
                infoEntry.add(entry);
            } else if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE == changeType) {
                disableEntry.add(entry);
            } else if (OrgBatchChgBillConstants.CHANGE_TYPE_MERGE == changeType) {
                mergeEntry.add(entry);
            } else if (OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT == changeType) {
                splitEntry.add(entry);
            }
        }
        // The combined lists are built before the bo sets because allBoSet is derived from
        // allEntry.
        Stream.of(addEntry, parentEntry, infoEntry, disableEntry).forEach(allEntry::addAll);
        Stream.of(mergeEntry, splitEntry).forEach(mergeSplitEntry::addAll);
        addBoSet = toBoSet(addEntry);
        parentBoSet = toBoSet(parentEntry);
        infoBoSet = toBoSet(infoEntry);
        disableBoSet = toBoSet(disableEntry);
        allBoSet = toBoSet(allEntry);
        // Both steps read the classified lists, so they must stay after the loop; neither depends
        // on the other.
        initBeforeVersionFields();
        initStructEntry();
    }

    /**
     * 变动类型取分录的变动类型，为空时取变动场景的变动类型
     */
    private static long getChangeType(DynamicObject entry) {
        // An id of 0 means the entry has no change type of its own, so the change scene's org
        // change type is used; if both are 0 the result is 0 and the constructor drops the entry.
        long changeType = entry.getLong("changetype.id");
        return changeType != 0L ? changeType : entry.getLong("changescene.orgchangetype.id");
    }

    private static long getBo(DynamicObject entry) {
        return entry.getLong("adminorg.boid");
    }

    private static Set<Long> toBoSet(Collection<DynamicObject> entries) {
        return entries.stream().map(BillData::getBo).collect(Collectors.toSet());
    }

    /**
     * 读取变更前版本（分录的beforebaseinfoid，没有时取当前版本），
     * 记录所属公司旧值及行政组织类型标准有变化的组织
     */
    private void initBeforeVersionFields() {
        // Disable, info and parent entries are the ones that have a version before this change.
        List<DynamicObject> changeEntries = Stream.of(disableEntry, infoEntry, parentEntry)
                .flatMap(Collection::stream).collect(Collectors.toList());
        // Each entry contributes its beforebaseinfoid, or its org bo when that is 0; the set
        // removes repeats.
        Set<Long> beforeIds = changeEntries.stream()
                .map(entry -> entry.getLong("beforebaseinfoid") != 0L ? entry.getLong("beforebaseinfoid") : getBo(entry))
                .collect(Collectors.toSet());
        // Loaded rows are keyed by boid, and when two rows share a boid the first one is kept, so
        // each org gets one before version.
        Map<Long, DynamicObject> boVsBefore = Arrays.stream(QueryHelper.loadById("haos_adminorgdetail", beforeIds))
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy, (first, second) -> first));
        changeEntries.forEach(entry -> {
            DynamicObject before = boVsBefore.get(getBo(entry));
            // setOldValue is called for every change entry, with null when no before version was
            // loaded for its org.
            belongCompanyChangedRecorder.setOldValue(getBo(entry), before == null ? null : before.getLong("belongcompany.id"));
        });
        // Disable entries are left out here; an org counts as type-changed only when a before
        // version exists and its type standard id differs from the entry's, for example 10 before
        // and 20 on the entry.
        Stream.of(parentEntry, infoEntry).flatMap(Collection::stream)
                .filter(entry -> {
                    DynamicObject before = boVsBefore.get(getBo(entry));
                    return before != null && before.getLong("adminorgtype.adminorgtypestd.id")
                            != entry.getLong("adminorgtype.adminorgtypestd.id");
                })
                .forEach(entry -> orgTypeChangedBoSet.add(getBo(entry)));
    }

    /**
     * 分录的其他架构行：新增组织的行为新增；调整上级、信息变更组织已在该结构项目中的为变更，不在的为新增，
     * 上级为空且已在项目中的为删除。行政组织架构项目不在此处理。
     */
    private void initStructEntry() {
        // Rows of added orgs with parent org id 0 are skipped, so such a row leads to no add,
        // change or delete.
        addEntry.forEach(entry -> getStructRows(entry).stream()
                .filter(row -> row.getLong("struct_parent_org.id") != 0L)
                .forEach(row -> structAddEntry.add(new StructEntryData(row, StructEntryData.CHANGE_TYPE_ADD, getBo(entry)))));

        // Only parent and info entries that carry other-structure rows need the membership lookup
        // below.
        List<DynamicObject> changeEntries = Stream.of(parentEntry, infoEntry).flatMap(Collection::stream)
                .filter(entry -> !getStructRows(entry).isEmpty()).collect(Collectors.toList());
        // Returning here avoids querying with an empty bo set.
        if (changeEntries.isEmpty()) {
            return;
        }
        // Current structure rows of these orgs in every project except the admin structure
        // project.
        QFilter filter = new QFilter("adminorg.id", "in", toBoSet(changeEntries))
                .and("iscurrentversion", "=", "1")
                .and("structproject.id", "!=", EffectBillConstant.ADMIN_STRUCT_PROJECT);
        // Membership is kept as bo_project keys; org 100 in project 7 gives 100_7.
        Set<String> orgProjects = Arrays.stream(new HRBaseServiceHelper("haos_adminorgstruct")
                        .loadDynamicObjectArray(new QFilter[]{filter}))
                .map(dy -> dy.getLong("adminorg.id") + "_" + dy.getLong("structproject.id"))
                .collect(Collectors.toSet());
        changeEntries.forEach(entry -> getStructRows(entry).forEach(row -> {
            boolean belongs = orgProjects.contains(getBo(entry) + "_" + row.getLong("struct_project.id"));
            // Parent id 0 with membership gives delete and without membership gives nothing; a
            // non-zero parent gives change with membership and add without.
            if (row.getLong("struct_parent_org.id") == 0L) {
                if (belongs) {
                    structDeleteEntry.add(new StructEntryData(row, StructEntryData.CHANGE_TYPE_DELETE, getBo(entry)));
                }
            } else if (belongs) {
                structChgEntry.add(new StructEntryData(row, StructEntryData.CHANGE_TYPE_CHANGE, getBo(entry)));
            } else {
                structAddEntry.add(new StructEntryData(row, StructEntryData.CHANGE_TYPE_ADD, getBo(entry)));
            }
        }));
    }

    private static List<DynamicObject> getStructRows(DynamicObject entry) {
        // Entries whose type lacks the struct_project_entry collection have no structure rows.
        if (!entry.getDynamicObjectType().getProperties().containsKey("struct_project_entry")) {
            return Collections.emptyList();
        }
        // Rows without a project and rows for the admin structure project are left out, so callers
        // see only other projects.
        return entry.getDynamicObjectCollection("struct_project_entry").stream()
                .filter(row -> row.getLong("struct_project.id") != 0L
                        && row.getLong("struct_project.id") != EffectBillConstant.ADMIN_STRUCT_PROJECT)
                .collect(Collectors.toList());
    }

    public DynamicObject getBill() {
        return bill;
    }

    public long getBillId() {
        return bill.getLong("id");
    }

    public Date getEffectDate() {
        return bill.getDate("effdt");
    }

    public Object getCreator() {
        return bill.get("creator");
    }

    /**
     * 单据类型：批量变动单为"2"，快速变动单为"1"
     */
    public String getBillType() {
        return "homs_orgbatchchgbill".equals(bill.getDynamicObjectType().getName()) ? "2" : "1";
    }

    /**
     * 分录组织自己的生效日期（新增取成立日期），没有时取单据生效日期
     */
    public Date getEntryOrgEffectDate(long adminOrgBo) {
        // Searches allEntry in its add, parent, info, disable order and takes the first non-null
        // date among this org's entries: establishmentdate for add entries, bsed for the rest;
        // orgs only in merge or split entries, or without any date, fall back to the bill effdt.
        return allEntry.stream()
                .filter(entry -> getBo(entry) == adminOrgBo)
                .map(entry -> addEntry.contains(entry) ? entry.getDate("establishmentdate") : entry.getDate("bsed"))
                .filter(date -> date != null)
                .findFirst()
                .orElse(getEffectDate());
    }

    /**
     * These getters return the internal lists and sets themselves, so a change made by one caller
     * is seen by every other reader of this BillData.
     */
    public List<DynamicObject> getAddEntry() {
        return addEntry;
    }

    public List<DynamicObject> getParentEntry() {
        return parentEntry;
    }

    /**
     * 含启用场景分录
     */
    public List<DynamicObject> getInfoEntry() {
        return infoEntry;
    }

    public List<DynamicObject> getDisableEntry() {
        return disableEntry;
    }

    public List<DynamicObject> getMergeEntry() {
        return mergeEntry;
    }

    public List<DynamicObject> getSplitEntry() {
        return splitEntry;
    }

    /**
     * 新增、调整上级、信息变更、停用分录（不含合并、拆分）
     */
    public List<DynamicObject> getAllEntry() {
        return allEntry;
    }

    public List<DynamicObject> getMergeSplitEntry() {
        return mergeSplitEntry;
    }

    public Set<Long> getAddBoSet() {
        return addBoSet;
    }

    public Set<Long> getParentBoSet() {
        return parentBoSet;
    }

    public Set<Long> getInfoBoSet() {
        return infoBoSet;
    }

    public Set<Long> getDisableBoSet() {
        return disableBoSet;
    }

    public Set<Long> getAllBoSet() {
        return allBoSet;
    }

    public Set<Long> getOrgTypeChangedBoSet() {
        return orgTypeChangedBoSet;
    }

    /**
     * Holds old values filled during construction.
     */
    public FieldChangeRecorder<Long> getBelongCompanyChangedRecorder() {
        return belongCompanyChangedRecorder;
    }

    public List<StructEntryData> getStructAddEntry() {
        return structAddEntry;
    }

    public List<StructEntryData> getStructChgEntry() {
        return structChgEntry;
    }

    public List<StructEntryData> getStructDeleteEntry() {
        return structDeleteEntry;
    }

    public ChangeRootData getChangeRootData() {
        return changeRootData;
    }

    public void setChangeRootData(ChangeRootData changeRootData) {
        this.changeRootData = changeRootData;
    }
}
