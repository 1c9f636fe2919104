/*
 * Records what a bill changed on each of its organisations. The constructor runs before the
 * effect and keeps the before state: the org's current version (loaded here) and the company,
 * group, department and cooperation records the caller read; the setters add the structures.
 * saveAdminOrgChgDetail runs after the effect, reloads the current versions and layer records, and
 * saves one homs_adminorgchgdetail row per changed field, cooperation type, structure project and
 * belonging company, compared by the rules of the change preview (OrgChgBillEntryDetailQueryHelper).
 */
package kd.hr.homs.business.service.chgbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batcheffect.MethodHelper;
import kd.hr.homs.business.service.batcheffect.QueryHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

/**
 * <p>
 * <ul>
 * <li>包名：kd.hr.homs.business.service.chgbill</li>
 * <li>文件名称：AdminChgDetailService</li>
 * <li>说明：组织变更明细，比较生效前后的组织信息并保存</li>
 * </ul>
 */
public class AdminChgDetailService {

    /**
     * 比较的组织字段，与变更预览相同；公司、行业、部门类型及集团愿景、使命取自公司、部门、集团信息
     */
    private static final List<String> COMPARE_FIELDS = Arrays.asList("number", "name", "simplename", "tobedisableflag", "adminorgtype", "parentorg", "establishmentdate", "org", "corporateorg", "adminorglayer", "adminorgfunction", "tobedisabledate",
            "companyarea", "city", "workplace", "detailaddress", "description", "index", "positioning", "mainduty", "safelevel", "safetype", "safedescription",
            "companytype", "industrytype", "departmenttype",
            "groupvision", "groupmission");

    /**
     * 多语言字段比较的语言
     */
    private static final List<String> LANGS = Arrays.asList("en_US", "zh_CN", "zh_TW");

    /**
     * Used only to create an empty organisation version for comparison, never to query.
     */
    private static final HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
    /**
     * Saves the change-detail rows built by newDetail.
     */
    private static final HRBaseServiceHelper chgDetailHelper = new HRBaseServiceHelper("homs_adminorgchgdetail");

    /**
     * Before-effect company, group and department records keyed by organisation boid; they are
     * ignored for entries whose change type is ADD.
     */
    private final Map<Long, DynamicObject> oldCompanyMap;
    private final Map<Long, DynamicObject> oldGroupMap;
    private final Map<Long, DynamicObject> oldDepartmentMap;
    /**
     * Before-effect cooperation relations per boid, whose items are read through coopreltype.id
     * and cooporgteam.boid.
     */
    private final Map<Long, List<DynamicObject>> orgId2CoopDynsMap;
    /**
     * The same boid list is used for the before query in the constructor and every after query in
     * saveAdminOrgChgDetail, so both sides cover the same organisations.
     */
    private final List<Long> allBoids;
    /**
     * 生效前组织的当前版本
     */
    private final Map<Long, DynamicObject> oldOrgMap;
    /**
     * Defaults to empty maps, so without the setters no structure details are produced and no
     * lookup hits null.
     */
    private Map<Long, List<DynamicObject>> newOrgId2structDynMap = new HashMap<>(16);
    private Map<Long, List<DynamicObject>> oldOrgId2structDynMap = new HashMap<>(16);

    public AdminChgDetailService(Map<Long, DynamicObject> oldCompanyMap, Map<Long, DynamicObject> oldGroupMap,
                                 Map<Long, DynamicObject> oldDepartmentMap, Map<Long, List<DynamicObject>> orgId2CoopDynsMap,
                                 List<Long> allBoids) {
        this.oldCompanyMap = oldCompanyMap;
        this.oldGroupMap = oldGroupMap;
        this.oldDepartmentMap = oldDepartmentMap;
        this.orgId2CoopDynsMap = orgId2CoopDynsMap;
        this.allBoids = allBoids;
        // Loaded at construction, so the object must be built before the effect saves new
        // versions; built afterwards, before and after would be the same rows and no field details
        // would be recorded.
        this.oldOrgMap = queryCurrentOrgMap(allBoids);
    }

    /**
     * Values are rows from the bill's struct_project_entry, read through struct_project.id and
     * struct_parent_org.id.
     */
    public void setNewOrgId2structDynMap(Map<Long, List<DynamicObject>> newOrgId2structDynMap) {
        this.newOrgId2structDynMap = newOrgId2structDynMap;
    }

    /**
     * Values are current structure records, read through structproject.id and parentorg.id.
     */
    public void setOldOrgId2structDynMap(Map<Long, List<DynamicObject>> oldOrgId2structDynMap) {
        this.oldOrgId2structDynMap = oldOrgId2structDynMap;
    }

    /**
     * 保存组织变更明细：字段、合作小组、结构视图、所属公司
     */
    public void saveAdminOrgChgDetail(DynamicObject bill, DynamicObject[] entries) {
        // Reloaded at this point, after the effect, so these are the new current versions; "1"
        // selects current layer records.
        Map<Long, DynamicObject> newOrgMap = queryCurrentOrgMap(allBoids);
        Map<Long, DynamicObject> newCompanyMap = AdminOrgFastChgHelper.getCompanyMap(allBoids, "1");
        Map<Long, DynamicObject> newGroupMap = AdminOrgFastChgHelper.getGroupMap(allBoids, "1");
        Map<Long, DynamicObject> newDepartmentMap = AdminOrgFastChgHelper.getDepartmentMap(allBoids, "1");
        // Every detail is collected here and saved in one call at the end.
        List<DynamicObject> details = new ArrayList<>(16);
        for (DynamicObject entry : entries) {
            long boid = entry.getLong("adminorg.boid");
            // 新增组织生效前没有任何信息
            boolean isAdd = ChangeTransactionConstants.ADD.equals(entry.getLong("changetype.id"));
            // For an ADD entry the before side is an empty generated version, so each field
            // compares against its default and any value set counts as a change.
            DynamicObject beforeOrg = orNew(isAdd ? null : oldOrgMap.get(boid));
            // An organisation missing after the effect is compared as empty rather than skipped.
            DynamicObject afterOrg = orNew(newOrgMap.get(boid));
            // Company, group and department records of an ADD entry are passed as null, so those
            // five derived fields start from null.
            Map<String, Object> before = orgValues(beforeOrg, isAdd ? null : oldCompanyMap.get(boid),
                    isAdd ? null : oldGroupMap.get(boid), isAdd ? null : oldDepartmentMap.get(boid));
            Map<String, Object> after = orgValues(afterOrg, newCompanyMap.get(boid), newGroupMap.get(boid), newDepartmentMap.get(boid));
            // The COMPARE_FIELDS order fixes the order of the field detail rows.
            for (String field : COMPARE_FIELDS) {
                Object be = before.get(field);
                Object af = after.get(field);
                // A field missing from both maps gives null against null and is not recorded.
                if (isChanged(be, af)) {
                    details.add(newDetail(bill, entry, "field", field, toText(be), toText(af)));
                }
            }
            // 合作小组：Map<合作类型id, 合作小组boid>
            Map<Long, Long> beforeCoopMap = (isAdd ? Collections.<DynamicObject>emptyList() : orgId2CoopDynsMap.getOrDefault(boid, Collections.emptyList()))
                    .stream().collect(Collectors.toMap(item -> item.getLong("coopreltype.id"), item -> item.getLong("cooporgteam.boid")));
            // The after relations come from the bill entry itself rather than the database; a
            // cooperation type repeated on either side makes Collectors.toMap throw
            // IllegalStateException.
            Map<Long, Long> afterCoopMap = entry.getDynamicObjectCollection("cooprelentryentity")
                    .stream().collect(Collectors.toMap(item -> item.getLong("coopreltyp.id"), item -> item.getLong("cooporgteam.boid")));
            // A TreeSet union of both key sets catches types that were added or removed and sorts
            // the detail rows by type id.
            Set<Long> coopTypes = new TreeSet<>(beforeCoopMap.keySet());
            coopTypes.addAll(afterCoopMap.keySet());
            for (Long coopType : coopTypes) {
                Long be = beforeCoopMap.get(coopType);
                Long af = afterCoopMap.get(coopType);
                // Example: type 5 with before team 10 and no after team gives a detail "10" → ""
                // (toText turns null into an empty string).
                if (!Objects.equals(be, af)) {
                    details.add(newDetail(bill, entry, "coop", String.valueOf(coopType), toText(be), toText(af)));
                }
            }
            // 结构视图：Map<结构项目id, 上级组织id>，只记新增（上级不为空）和变化
            Map<Long, Long> beforeStructMap = (isAdd ? Collections.<DynamicObject>emptyList() : oldOrgId2structDynMap.getOrDefault(boid, Collections.emptyList()))
                    .stream().collect(Collectors.toMap(item -> item.getLong("structproject.id"), item -> item.getLong("parentorg.id")));
            // Only the bill entry's structure rows count as the after side; rows of other entries
            // are not consulted.
            Map<Long, Long> afterStructMap = newOrgId2structDynMap.getOrDefault(boid, Collections.emptyList())
                    .stream().collect(Collectors.toMap(item -> item.getLong("struct_project.id"), item -> item.getLong("struct_parent_org.id")));
            // Only projects on the after side are checked, so a project present only before
            // produces no row.
            for (Long project : new TreeSet<>(afterStructMap.keySet())) {
                Long be = beforeStructMap.get(project);
                Long af = afterStructMap.get(project);
                // Example: no before row and parent 0 records nothing; no before row and parent 7
                // records "" → "7"; parent 3 changed to 7 records "3" → "7".
                if (be == null ? af != 0L : !be.equals(af)) {
                    details.add(newDetail(bill, entry, "struct", String.valueOf(project), toText(be), toText(af)));
                }
            }
            // 所属公司按boid比较（所属公司存组织boid）
            long beforeCompany = beforeOrg.getLong("belongcompany_id");
            long afterCompany = afterOrg.getLong("belongcompany_id");
            // Compared as raw ids; 0 means no company and is written as an empty string.
            if (beforeCompany != afterCompany) {
                details.add(newDetail(bill, entry, "company", "belongcompany",
                        beforeCompany == 0L ? "" : String.valueOf(beforeCompany), afterCompany == 0L ? "" : String.valueOf(afterCompany)));
            }
        }
        // Called even when nothing changed, in which case the array is empty.
        chgDetailHelper.save(details.toArray(new DynamicObject[0]));
    }

    /**
     * Keyed by boid; duplicate rows for one boid are combined by MethodHelper.overlapMerger.
     */
    private static Map<Long, DynamicObject> queryCurrentOrgMap(List<Long> boids) {
        return Arrays.stream(QueryHelper.loadMasterDataByOrgBoId(boids))
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy, MethodHelper.overlapMerger()));
    }

    /**
     * 没有组织时用空组织比较，字段取默认值
     */
    private static DynamicObject orNew(DynamicObject org) {
        // A generated empty version makes getLong and get return defaults instead of failing on
        // null.
        return org == null ? adminOrgHelper.generateEmptyDynamicObject() : org;
    }

    /**
     * 组织的比较字段值，公司、行业、部门类型及集团愿景、使命取自公司、集团、部门信息
     */
    private static Map<String, Object> orgValues(DynamicObject org, DynamicObject company, DynamicObject group, DynamicObject department) {
        // Sized for the 28 compared fields.
        Map<String, Object> values = new HashMap<>(32);
        for (String field : COMPARE_FIELDS) {
            // Fields the version type lacks are left out, so both sides read null for them.
            if (org.containsProperty(field)) {
                values.put(field, org.get(field));
            }
        }
        // Set after the loop so these five always come from the layer records, even if the version
        // has properties with the same names.
        values.put("companytype", company == null ? null : company.get("companytype"));
        values.put("industrytype", company == null ? null : company.get("industrytype"));
        values.put("departmenttype", department == null ? null : department.get("departmenttype"));
        values.put("groupvision", group == null ? null : group.get("groupvision"));
        values.put("groupmission", group == null ? null : group.get("groupmission"));
        return values;
    }

    /**
     * 基础资料按id比较，多语言按语言比较，日期按时间比较，其他按值比较
     */
    private static boolean isChanged(Object be, Object af) {
        // If either side is a reference object, only the ids from MethodHelper.smartGetId are
        // compared, so a renamed reference with the same id is not a change.
        if (be instanceof DynamicObject || af instanceof DynamicObject) {
            return MethodHelper.smartGetId(be) != MethodHelper.smartGetId(af);
        }
        if (be instanceof OrmLocaleValue && af instanceof OrmLocaleValue) {
            Set<String> langs = new HashSet<>(LANGS);
            // Languages checked are the three fixed ones plus any on the after value; a language
            // found only on the before value outside the fixed three is not checked.
            langs.addAll(((OrmLocaleValue) af).keySet());
            // GLang is dropped from the set before comparing.
            langs.remove("GLang");
            // emptyToNull makes a missing translation and an empty one compare equal.
            return langs.stream().anyMatch(lang -> !Objects.equals(emptyToNull(((OrmLocaleValue) be).get(lang)), emptyToNull(((OrmLocaleValue) af).get(lang))));
        }
        if (be instanceof Date || af instanceof Date) {
            // Both null cannot reach here; one null counts as changed, two dates compare by
            // millisecond time.
            return be == null || af == null || ((Date) be).getTime() != ((Date) af).getTime();
        }
        // If only one side is a multilingual value, it is compared with Objects.equals here.
        return !Objects.equals(be, af);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Turns a compared value into the text stored on the detail row; null becomes "".
     */
    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            // A reference object is written as its id, matching how isChanged compares it.
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        if (value instanceof OrmLocaleValue) {
            // Uses the value for the current locale, so the stored text may differ from the
            // language that changed.
            String text = ((OrmLocaleValue) value).getLocaleValue();
            return text == null ? "" : text;
        }
        if (value instanceof Date) {
            // %tF formats the date as yyyy-MM-dd, dropping the time part.
            return String.format("%tF", (Date) value);
        }
        return String.valueOf(value);
    }

    /**
     * Builds one unsaved detail row linking the bill, its entry and the organisation boid with an
     * item type (field, coop, struct or company), the item key and the before and after text.
     */
    private static DynamicObject newDetail(DynamicObject bill, DynamicObject entry, String itemType, String item, String before, String after) {
        DynamicObject detail = chgDetailHelper.generateEmptyDynamicObject();
        detail.set("billid", bill.getLong("id"));
        detail.set("billentryid", entry.getLong("id"));
        detail.set("adminorg", entry.getLong("adminorg.boid"));
        detail.set("itemtype", itemType);
        detail.set("item", item);
        detail.set("beforevalue", before);
        detail.set("aftervalue", after);
        return detail;
    }
}
