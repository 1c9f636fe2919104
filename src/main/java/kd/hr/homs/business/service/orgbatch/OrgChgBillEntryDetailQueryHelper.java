/*
 * Builds the before-and-after rows that preview one administrative-organization change row,
 * comparing the live detail record with the edited values held in `data`. The constructor loads
 * the current record and extends the compared field list. It then precomputes per-boid maps of
 * cooperation-team and structure-project differences. `getChangeList` walks the field list and
 * emits one `ChangeDetailPreviewVO` per differing field. It then appends cooperation-team rows,
 * structure rows and a belonging-company row built from those maps. `getChangeList` writes onto
 * `adminOrg` and appends to the shared `changeList` field, so each instance should have it called
 * only once.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.common.model.ChangeDetailPreviewVO;

public class OrgChgBillEntryDetailQueryHelper {
    /**
     * Property names compared by `getChangeList`, in this order, which is also the order of the
     * field rows in the result; `init` appends extension properties to the end.
     */
    public List<String> testInfo = new ArrayList<>(Arrays.asList("number", "name", "simplename", "tobedisableflag", "adminorgtype", "parentorg", "establishmentdate", "org", "corporateorg", "adminorglayer", "adminorgfunction", "tobedisabledate",
            "companyarea", "city", "workplace", "detailaddress", "description", "index", "positioning", "mainduty", "safelevel", "safetype", "safedescription",
            "companytype", "industrytype", "departmenttype",
            "groupvision", "groupmission"));


    /**
     * Entity-bound DAOs shared by all instances; each only loads or queries records of the entity
     * named in its constructor.
     */
    private static final HRBaseServiceHelper batchOrgEntityDao = new HRBaseServiceHelper("homs_batchorgentity");
    private static final HRBaseServiceHelper adminOrgDetailDao = new HRBaseServiceHelper("haos_adminorgdetail");
    private static final HRBaseServiceHelper adminorgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
    private static final HRBaseServiceHelper teamCoopRelTypeDao = new HRBaseServiceHelper("haos_teamcoopreltype");
    private static final HRBaseServiceHelper adminOrgTeamDao = new HRBaseServiceHelper("haos_adminorgteam");
    private static final HRBaseServiceHelper structProjectDao = new HRBaseServiceHelper("haos_structproject");
    private static final HRBaseServiceHelper virtualOrgF7Dao = new HRBaseServiceHelper("haos_virtualorg_f7");
    private static final HRBaseServiceHelper adminOrgCompanyTypeDao = new HRBaseServiceHelper("haos_companytype");
    private static final HRBaseServiceHelper adminOrgIndustryTypeDao = new HRBaseServiceHelper("hbss_industrytype");
    private static final HRBaseServiceHelper adminOrgDepartmentTypeDao = new HRBaseServiceHelper("haos_departmenttype");
    private static final HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
    /**
     * Snapshots keyed by organization boid; `getBoid2CoopStructMap` replaces or fills these, so
     * the empty initial maps only matter if it is never run.
     */
    Map<Long, List<DynamicObject>> oldOrgId2CoopDynsMap = new HashMap<>(16);
    Map<Long, List<DynamicObject>> newOrgId2structDynMap = new HashMap<>(16);
    Map<Long, List<DynamicObject>> oldOrgId2structDynMap = new HashMap<>(16);
    Map<Long, DynamicObject> oldCompanyMap = new HashMap<>(16);
    Map<Long, DynamicObject> oldGroupMap = new HashMap<>(16);
    Map<Long, DynamicObject> oldDepartmentMap = new HashMap<>(16);
    Map<Long, List<DynamicObject>> newOrgId2CoopDynsMap = new HashMap<>(16);
    //变化前键值对：boid对应：Map<合作小组类型Id,合作小组boid>变化后键值对：新增的Map<合作小组类型Id,合作小组boid>
    Map<Long, Map<Long, Long>> boid2CoopNewChangeMap = new HashMap<>(16);
    //变化前键值对：boid对应：Map<合作小组类型Id,合作小组boid>变化后键值对：删除的Map<合作小组类型Id,合作小组boid>
    Map<Long, Map<Long, Long>> boid2CoopDeleteChangeMap = new HashMap<>(16);
    //变化前键值对：boid对应：Map<合作小组类型Id,合作小组boid>变化后键值对：变化的Map<合作小组类型Id,List<合作小组boid>>
    Map<Long, Map<Long, List<Long>>> boid2CoopChangeMap = new HashMap<>(16);
    //boid对应：新增的Map<结构项目Id,上级组织id>
    Map<Long, Map<Long, Long>> boid2StructNewChangeMap = new HashMap<>(16);
    //boid对应：变化的Map<结构项目Id,List<上级组织id>>
    Map<Long, Map<Long, List<Long>>> boid2StructChangeMap = new HashMap<>(16);


    /**
     * Separator between language variants in `formatString`; it is a single char, which
     * `formatString` relies on when trimming the trailing one.
     */
    private static final String DELIMITER = "、";
    /**
     * Full-width brackets used to build the "name（number）" display values throughout.
     */
    private static final char LEFT_BRACKET = '（';
    private static final char RIGHT_BRACKET = '）';
    /**
     * `data` holds the edited (after) values; `adminOrg` holds the persisted (before) record and
     * is overwritten in places by `getChangeList` and `getBelongCompanyChange`.
     */
    private DynamicObject data = new DynamicObject();
    private DynamicObject adminOrg = new DynamicObject();
    private List<ChangeDetailPreviewVO> changeList = new ArrayList<>();

    /**
     * The order matters: `init` must extend `testInfo` and `getBoid2CoopStructMap` must fill the
     * diff maps before `getChangeList` reads them.
     */
    public OrgChgBillEntryDetailQueryHelper(DynamicObject data) {
        this.data = data;
        // The before record is looked up by the boid of the referenced organization, not by its
        // row id.
        this.adminOrg = adminOrgDetailDao.queryOne(data.getLong("adminorg.boid"));
        init();
        getBoid2CoopStructMap();
    }

    private void init() {
        DynamicObject dynamicObject = adminorgHelper.generateEmptyDynamicObject();
        MainEntityType dataEntityType = (MainEntityType) dynamicObject.getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for (String property : allFields.keySet()) {
            // Only extension properties with a non-empty alias are added, so extension fields
            // without an alias never appear in the preview.
            if (PatternUtil.isExProperty(property) && !HRStringUtils.isEmpty(dataEntityType.getProperty(property).getAlias())) {
                testInfo.add(property);
            }
        }
    }

    /**
     * Returns field rows first, then cooperation-team rows, then structure-project rows, and
     * finally at most one belonging-company row. It overwrites several fields of `adminOrg`, so a
     * second call compares altered data and appends duplicate rows to the same list.
     */
    public List<ChangeDetailPreviewVO> getChangeList() {
        Long boid = adminOrg.getLong("boid");
        DynamicObjectType dot = adminOrg.getDynamicObjectType();
        DynamicObject oldCompany = oldCompanyMap.get(boid);
        DynamicObject oldGroup = oldGroupMap.get(boid);
        // The group record is reloaded by id so that its `groupvision` and `groupmission` values
        // can be copied onto `adminOrg` for comparison.
        DynamicObject oldGroupMulti = oldGroup == null ? null : groupServiceHelper.loadDynamicObject(new QFilter("id", "=", oldGroup.getLong("id")));
        DynamicObject oldDepartment = oldDepartmentMap.get(boid);
        // Company, industry and department types live on separate per-boid records, so they are
        // copied onto `adminOrg` before the loop. An id of 0 means unset and becomes null, so it
        // compares equal to an empty after value.
        adminOrg.set("companytype", oldCompany == null ? null : oldCompany.getLong("companytype") == 0 ? null : adminOrgCompanyTypeDao.loadSingle(oldCompany.getLong("companytype")));
        adminOrg.set("industrytype", oldCompany == null ? null : oldCompany.getLong("industrytype") == 0 ? null : adminOrgIndustryTypeDao.loadSingle(oldCompany.getLong("industrytype")));
        adminOrg.set("departmenttype", oldDepartment == null ? null : oldDepartment.getLong("departmenttype") == 0 ? null : adminOrgDepartmentTypeDao.loadSingle(oldDepartment.getLong("departmenttype")));
        adminOrg.set("groupvision", oldGroupMulti == null ? null : oldGroupMulti.get("groupvision"));
        adminOrg.set("groupmission", oldGroupMulti == null ? null : oldGroupMulti.get("groupmission"));
        // Each property falls into exactly one branch: reference, multilingual text, date, or
        // plain value, in that priority.
        for (String property : testInfo) {
            Object be = adminOrg.get(property);
            Object af = data.get(property);
            // References are compared by id, with a missing side treated as 0. A row is added only
            // when the ids differ, and the name with its number is shown.
            if ((be instanceof DynamicObject) || (af instanceof DynamicObject)) {
                long beforeId = be == null ? 0 : ((DynamicObject) be).getLong("id");
                long afterId = af == null ? 0 : ((DynamicObject) af).getLong("id");
                //上级组织按boid比较
                if (property.equals("parentorg") && afterId != 0) {
                    afterId = ((DynamicObject) af).getLong("boid");
                }
                // Example: the before parent has id 100; the after parent object has id 205 and
                // boid 100. Then `afterId` becomes 100 and no row is produced.
                if (beforeId != afterId) {
                    ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                    vo.setDisplayName(dot.getProperty(property).getDisplayName().getLocaleValue());
                    vo.setBefore(be == null ? "" : ((DynamicObject) be).getString("name"));
                    vo.setBeforeValue(be == null ? "" : ((DynamicObject) be).getString("name") + LEFT_BRACKET + ((DynamicObject) be).getString("number") + RIGHT_BRACKET);
                    vo.setAfter(af == null ? "" : ((DynamicObject) af).getString("name"));
                    vo.setAfterValue(af == null ? "" : ((DynamicObject) af).getString("name") + LEFT_BRACKET + ((DynamicObject) af).getString("number") + RIGHT_BRACKET);
                    changeList.add(vo);
                }
            } else if ((be instanceof OrmLocaleValue) && (af instanceof OrmLocaleValue)) {
                AtomicBoolean breaked = new AtomicBoolean(false);
                // Only these three languages are checked in the first pass and printed by
                // `formatString`.
                List<String> langList = Arrays.asList("en_US", "zh_CN", "zh_TW");
                ((OrmLocaleValue) be).forEach((beCode, beNameVal) -> {
                    if (HRStringUtils.equals("GLang", beCode)) {
                        return;
                    }
                    if (!langList.contains(beCode)) {
                        return;
                    }
                    String afterVal = ((OrmLocaleValue) af).get(beCode);
                    if (afterVal == null && !HRStringUtils.isEmpty(beNameVal) && !breaked.get()) {
                        breaked.set(true);
                        return;
                    }
                    if (breaked.get()) {
                        return;
                    }
                    if (!HRStringUtils.equals(beNameVal, afterVal)) {
                        breaked.set(true);
                        return;
                    }
                });
                ((OrmLocaleValue) af).forEach((afCode, afNameVal) -> {
                    if (HRStringUtils.equals("GLang", afCode)) {
                        return;
                    }
                    String beVal = ((OrmLocaleValue) be).get(afCode);
                    if (beVal == null && !HRStringUtils.isEmpty(afNameVal) && !breaked.get()) {
                        breaked.set(true);
                        return;
                    }
                });
                if (breaked.get()) {
                    //国际化字段值发生了变化，需要展示
                    String beforeStr = formatString((OrmLocaleValue) be, langList);
                    String afterStr = formatString((OrmLocaleValue) af, langList);
                    ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                    vo.setDisplayName(dot.getProperty(property).getDisplayName().getLocaleValue());
                    vo.setBefore(beforeStr);
                    vo.setBeforeValue(beforeStr);
                    vo.setAfter(afterStr);
                    vo.setAfterValue(afterStr);
                    changeList.add(vo);
                }
            } else if ((be instanceof Timestamp) || (af instanceof Date)) {
                if (be != null && af != null && ((Date) be).getTime() == ((Date) af).getTime()) {
                } else {
                    ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                    vo.setDisplayName(dot.getProperty(property).getDisplayName().getLocaleValue());
                    // `String.format("%tF", null)` yields the text "null", so that text is mapped
                    // to an empty string; otherwise the value prints as year-month-day.
                    vo.setBefore(String.format("%tF", ((Date) be)).equals("null") ? "" : String.format("%tF", ((Date) be)));
                    vo.setBeforeValue(String.format("%tF", ((Date) be)).equals("null") ? "" : String.format("%tF", ((Date) be)));
                    vo.setAfter(String.format("%tF", ((Date) af)).equals("null") ? "" : String.format("%tF", ((Date) af)));
                    vo.setAfterValue(String.format("%tF", ((Date) af)).equals("null") ? "" : String.format("%tF", ((Date) af)));
                    changeList.add(vo);
                }
            } else if (be == null && af == null) {
            } else if (be == null || af == null || !be.equals(af)) {
                // Combo values are shown by their item title. A stored value with no matching item
                // gives a null title.
                if (dot.getProperty(property) instanceof ComboProp) {
                    List<ValueMapItem> comboItemList = ((ComboProp) dot.getProperty(property)).getComboItems();
                    //下拉值到显示名称的映射
                    Map<String, String> valueToTitle = new HashMap<>(16);
                    for (ValueMapItem comboItem : comboItemList) {
                        valueToTitle.put(comboItem.getValue(), comboItem.getName().toString());
                    }
                    ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                    vo.setDisplayName(dot.getProperty(property).getDisplayName().getLocaleValue());
                    vo.setBefore(be == null ? "" : valueToTitle.get(be));
                    vo.setBeforeValue(be == null ? "" : valueToTitle.get(be));
                    vo.setAfter(af == null ? "" : valueToTitle.get(af));
                    vo.setAfterValue(af == null ? "" : valueToTitle.get(af));
                    changeList.add(vo);
                } else {
                    // Boolean values are rendered with localized yes and no labels.
                    if (dot.getProperty(property) instanceof BooleanProp) {
                        ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                        vo.setDisplayName(dot.getProperty(property).getDisplayName().getLocaleValue());
                        String yes = ResManager.loadKDString("是", "AdminorgBatchBillPlugin_56", "odc-homs-formplugin", new Object[0]);
                        String no = ResManager.loadKDString("否", "AdminorgBatchBillPlugin_57", "odc-homs-formplugin", new Object[0]);
                        vo.setBefore((Boolean) be ? yes : no);
                        vo.setBeforeValue((Boolean) be ? yes : no);
                        vo.setAfter((Boolean) af ? yes : no);
                        vo.setAfterValue((Boolean) af ? yes : no);
                        changeList.add(vo);
                        // A change of `tobedisableflag` adds a second row for the pending-disable
                        // date right after the flag row.
                        if (property.equals("tobedisableflag")) {
                            toBeDisableDatePreviewVoSet();
                        }
                    } else {
                        // All other types are shown as their raw objects on both sides.
                        ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                        vo.setDisplayName(dot.getProperty(property).getDisplayName().getLocaleValue());
                        vo.setBefore(be);
                        vo.setBeforeValue(be);
                        vo.setAfter(af);
                        vo.setAfterValue(af);
                        changeList.add(vo);
                    }
                }
            }
        }
        // Cooperation-team rows come from the maps built in the constructor. Only the maps stored
        // under this boid are used.
        if (boid2CoopNewChangeMap.containsKey(boid) || boid2CoopDeleteChangeMap.containsKey(boid) || boid2CoopChangeMap.containsKey(boid)) {
            //组装合作小组的变化详情
            buildCoopStructBasePreviewVO(this.changeList, boid2CoopNewChangeMap.get(boid), boid2CoopDeleteChangeMap.get(boid), boid2CoopChangeMap.get(boid));
        }
        if (boid2StructNewChangeMap.containsKey(boid) || boid2StructChangeMap.containsKey(boid)) {
            //组装结构视图的变化详情
            buildStructBasePreviewVO(this.changeList, boid2StructNewChangeMap.get(boid), boid2StructChangeMap.get(boid));
        }
        //组装所属公司的变化情况
        getBelongCompanyChange();
        return changeList;
    }

    /**
     * The before value is the stored `tobedisabledate`. The after value is the edited row's
     * `modifytime`, and only when no before date exists; otherwise the after side is left blank.
     */
    public void toBeDisableDatePreviewVoSet() {
        String beforeDisableDate = adminOrg.getDate("tobedisabledate") == null ? "" : String.format("%tF", adminOrg.getDate("tobedisabledate"));
        String afterModifyTime = data.getDate("modifytime") == null ? "" : String.format("%tF", data.getDate("modifytime"));
        ChangeDetailPreviewVO changeDetailPreviewVO = new ChangeDetailPreviewVO();
        changeDetailPreviewVO.setDisplayName(ResManager.loadKDString("待停用日期", "AdminorgBatchBillPlugin_60", "odc-homs-formplugin", new Object[0]));
        changeDetailPreviewVO.setBefore(beforeDisableDate);
        changeDetailPreviewVO.setBeforeValue(beforeDisableDate);
        if (beforeDisableDate.equals("")) {
            changeDetailPreviewVO.setAfter(afterModifyTime);
            changeDetailPreviewVO.setAfterValue(afterModifyTime);
        } else {
            changeDetailPreviewVO.setAfter("");
            changeDetailPreviewVO.setAfterValue("");
        }
        this.changeList.add(changeDetailPreviewVO);
    }

    /**
     * Joins the non-empty variants in `langList` order. Example: en_US "Finance" and zh_CN "Caiwu"
     * give "Finance（EN）、Caiwu（ZH）". For zh_TW the label is the localized "ZF" resource instead of
     * the code prefix.
     */
    private String formatString(OrmLocaleValue value, List<String> langList) {
        StringBuilder str = new StringBuilder();
        String zf = ResManager.loadKDString("ZF", "AdminorgBatchBillPlugin_62", "odc-homs-formplugin", new Object[0]);
        for (String langCode : langList) {
            if (value.get(langCode) == null || value.get(langCode).equals("")) {
                continue;
            }
            if (!langCode.equals("zh_TW")) {
                str.append(value.get(langCode)).append(LEFT_BRACKET).append(langCode.substring(0, 2).toUpperCase(Locale.ROOT)).append(RIGHT_BRACKET).append(DELIMITER);
            } else {
                str.append(value.get(langCode)).append(LEFT_BRACKET).append(zf).append(RIGHT_BRACKET).append(DELIMITER);
            }
        }
        //删除最后一个分隔符
        if (!str.toString().equals("")) {
            // Removes the single trailing `DELIMITER` char.
            str.deleteCharAt(str.length() - 1);
        }
        return str.toString();
    }

    /**
     * Compares the stored belonging company with the one implied by the edited type and parent,
     * adding a row only when their boids differ.
     */
    private void getBelongCompanyChange() {
        DynamicObject beforeCompany = adminOrg.getDynamicObject("belongcompany");
        DynamicObject afterCompany = adminorgHelper.generateEmptyDynamicObject();
        //当变更后的类型是公司或集团无需去取上级组织的所属公司，直接根据自身
        List<Long> groupCompanyList = Arrays.asList(AdminOrgType.GROUP.getId(), AdminOrgType.COMPANY.getId());
        // When the edited type's standard id is one of these two values, the organization is its
        // own company, so its boid, name and number are used directly.
        if (groupCompanyList.contains(data.getLong("adminorgtype.adminorgtypestd.id"))) {
            afterCompany.set("boid", data.getString("adminorg.boid"));
            afterCompany.set("name", data.getString("name"));
            afterCompany.set("number", data.getString("number"));
        } else {
            //需要根据所属组织和所属类型找到所属公司
            adminOrg.set("parentorg", data.get("parentorg") == null ? null : adminOrgDetailDao.loadSingle(data.getLong("parentorg.id")));
            adminOrg.set("adminorgtype", data.get("adminorgtype"));
            afterCompany = findBelongCompany(adminOrg);
            // No company found up the chain becomes boid 0 with blank name and number, which still
            // yields a row if the before company had a boid.
            if (afterCompany == null) {
                afterCompany = adminorgHelper.generateEmptyDynamicObject();
                afterCompany.set("boid", 0L);
                afterCompany.set("name", null);
                afterCompany.set("number", null);
            }
        }
        if (beforeCompany.getLong("boid") != afterCompany.getLong("boid")) {
            //所属公司发生变化
            ChangeDetailPreviewVO changeDetailPreviewVO = new ChangeDetailPreviewVO();
            changeDetailPreviewVO.setDisplayName(ResManager.loadKDString("所属公司", "AdminorgBatchBillPlugin_61", "odc-homs-formplugin", new Object[0]));
            //变更前
            changeDetailPreviewVO.setBefore(beforeCompany.get("name"));
            // The before value always shows name and number, even when either is null.
            changeDetailPreviewVO.setBeforeValue(beforeCompany.get("name") + "（" + beforeCompany.get("number") + "）");
            //变更后
            String afterName = afterCompany.getString("name") == null ? "" : afterCompany.getString("name");
            String afterNumber = afterCompany.getString("number") == null ? "" : afterCompany.getString("number");
            changeDetailPreviewVO.setAfter(afterName);
            // A blank after name leaves the whole after value blank rather than showing empty
            // brackets.
            changeDetailPreviewVO.setAfterValue(afterName.equals("") ? "" : afterName + LEFT_BRACKET + afterNumber + RIGHT_BRACKET);
            changeList.add(changeDetailPreviewVO);
        }
    }

    /**
     * Walks up the `parentorg` chain starting at the given organization itself. It returns the
     * first node whose standard type id matches COMPANY or GROUP, or null when the chain ends.
     */
    public static DynamicObject findBelongCompany(DynamicObject parentOrg) {
        if (Objects.isNull(parentOrg)) {
            return null;
        }
        // F7 objects are reloaded as full detail records so that the type path and `parentorg`
        // used below can be read.
        if (parentOrg.getDynamicObjectType().getName().equals("haos_adminorgf7")) {
            parentOrg = adminorgHelper.loadSingle(parentOrg.getLong("id"));
        }
        long parentOrgTypeStdId = parentOrg.getLong("adminorgtype.adminorgtypestd.id");
        if (parentOrgTypeStdId == AdminOrgType.COMPANY.getId() || parentOrgTypeStdId == AdminOrgType.GROUP.getId()) {
            return parentOrg;
        } else {
            return findBelongCompany(parentOrg.getDynamicObject("parentorg"));
        }
    }

    /**
     * 获取该组织经过变更后需要变化的：
     * 1    合作小组
     * 2    结构视图
     */
    private void getBoid2CoopStructMap() {
        // Only the edited organization's boid is ever collected, so every loop below runs once.
        List<Long> allBoids = new ArrayList<>();
        allBoids.add(data.getLong("adminorg.boid"));

        adminOrgDetailDao.loadSingle(data.getLong("adminorg.id"));

        //用于存储工作台的与结构项目相关的
        DynamicObjectCollection struct_project_entry = data.getDynamicObjectCollection("struct_project_entry");
        // Sized from the edited structure rows, with 10 as the expected size when that collection
        // is null.
        Set<Long> structProjectIdSet = Sets.newHashSetWithExpectedSize(struct_project_entry != null ? struct_project_entry.size() : 10);
        // The after cooperation rows come straight from the edited row's `cooprelentryentity`
        // collection.
        newOrgId2CoopDynsMap.put(data.getLong("adminorg.boid"), new ArrayList<>(data.getDynamicObjectCollection("cooprelentryentity")));
        // The structure projects named in the edited row limit which stored structure entries are
        // loaded as the before state.
        data.getDynamicObjectCollection("struct_project_entry").stream().map(structRow -> structRow.getLong("struct_project.id")).forEach(structProjectIdSet::add);

        oldOrgId2CoopDynsMap = AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(allBoids);
        oldOrgId2structDynMap = AdminOrgFastChgHelper.getStructMap(allBoids, structProjectIdSet);

        // After-state structure entries are derived from the edited row itself rather than loaded.
        newOrgId2structDynMap = AdminOrgFastChgHelper.getStructEntryMapFromOrgEntry(new DynamicObject[]{data});
        // 行政组织对应公司信息
        oldCompanyMap = AdminOrgFastChgHelper.getCompanyMap(allBoids, "1");
        //行政组织对应集团信息
        oldGroupMap = AdminOrgFastChgHelper.getGroupMap(allBoids, "1");
        //行政组织对应部门信息
        oldDepartmentMap = AdminOrgFastChgHelper.getDepartmentMap(allBoids, "1");

        /*
         * 比较变化前合作小组
         */
        for (Long boid : allBoids) {
            List<DynamicObject> beforeCoopList = oldOrgId2CoopDynsMap.get(boid) == null ? new ArrayList<>() : oldOrgId2CoopDynsMap.get(boid);
            List<DynamicObject> afterCoopList = newOrgId2CoopDynsMap.get(boid) == null ? new ArrayList<>() : newOrgId2CoopDynsMap.get(boid);
            //将合作关系进行分类如：Map<合作类型id，合作id>
            Map<Long, Long> beforeCoopMap = beforeCoopList.stream().collect(Collectors.toMap(item -> item.getLong("coopreltype.id"), item -> item.getLong("cooporgteam.boid")));
            Map<Long, Long> afterCoopMap = afterCoopList.stream().collect(Collectors.toMap(item -> item.getLong("coopreltyp.id"), item -> item.getLong("cooporgteam.boid")));

            // Keys only in the before map became removals; keys only in the after map became
            // additions; shared keys with a different team boid became changes stored as [before,
            // after].
            Set<Long> onlyInBeforeMap = new HashSet<>(beforeCoopMap.keySet());
            Set<Long> onlyInAfterMap = new HashSet<>(afterCoopMap.keySet());
            onlyInBeforeMap.removeAll(afterCoopMap.keySet());
            onlyInAfterMap.removeAll(beforeCoopMap.keySet());
            Set<Long> commonKeys = new HashSet<>(beforeCoopMap.keySet());
            commonKeys.retainAll(afterCoopMap.keySet());
            Map<Long, List<Long>> differingValues = new HashMap<>();
            for (Long key : commonKeys) {
                if (!Objects.equals(beforeCoopMap.get(key), afterCoopMap.get(key))) {
                    differingValues.put(key, Arrays.asList(beforeCoopMap.get(key), afterCoopMap.get(key)));
                }
            }
            Map<Long, Long> deleteChange = new HashMap<>();
            // Before-only types are stored in `boid2CoopDeleteChangeMap`. Example: before {T1:10,
            // T2:20}, after {T2:21, T3:30} gives delete {T1:10}, new {T3:30}, change {T2:[20,21]}.
            for (Long coopTypeId : onlyInBeforeMap) {
                deleteChange.putIfAbsent(coopTypeId, beforeCoopMap.get(coopTypeId));
            }
            boid2CoopDeleteChangeMap.put(boid, deleteChange);
            Map<Long, Long> addChange = new HashMap<>();
            for (Long coopTypeId : onlyInAfterMap) {
                addChange.putIfAbsent(coopTypeId, afterCoopMap.get(coopTypeId));
            }
            // After-only types become the new-change map.
            boid2CoopNewChangeMap.put(boid, addChange);
            boid2CoopChangeMap.put(boid, differingValues);
        }
        /*
         * 比较变化前结构视图
         */
        for (Long boid : allBoids) {
            List<DynamicObject> beforeStructList = oldOrgId2structDynMap.get(boid) == null ? new ArrayList<>() : oldOrgId2structDynMap.get(boid);
            List<DynamicObject> afterStructList = newOrgId2structDynMap.get(boid) == null ? new ArrayList<>() : newOrgId2structDynMap.get(boid);
            //将结构视图进行分类如：Map<结构项目id，上级组织id>
            Map<Long, Long> beforeStructMap = beforeStructList.stream().collect(Collectors.toMap(item -> item.getLong("structproject.id"), item -> item.getLong("parentorg.id")));
            Map<Long, Long> afterStructMap = afterStructList.stream().collect(Collectors.toMap(item -> item.getLong("struct_project.id"), item -> item.getLong("struct_parent_org.id")));

            // Projects present only before produce no entry, so the structure preview shows only
            // additions and changes.
            Set<Long> onlyInAfterMap = new HashSet<>(afterStructMap.keySet());
            onlyInAfterMap.removeAll(beforeStructMap.keySet());
            Set<Long> commonKeys = new HashSet<>(beforeStructMap.keySet());
            commonKeys.retainAll(afterStructMap.keySet());
            Map<Long, List<Long>> differingValues = new HashMap<>();
            for (Long key : commonKeys) {
                if (!Objects.equals(beforeStructMap.get(key), afterStructMap.get(key))) {
                    differingValues.put(key, Arrays.asList(beforeStructMap.get(key), afterStructMap.get(key)));
                }
            }
            Map<Long, Long> addChange = new HashMap<>();
            for (Long key : onlyInAfterMap) {
                // Added projects with parent id 0 are skipped, since they have no parent to
                // display.
                if (!afterStructMap.get(key).equals(0L)) {
                    addChange.put(key, afterStructMap.get(key));
                }
            }
            // The change map may still hold pairs with 0 on one side. Example: before {P1:0},
            // after {P1:7} gives P1 → [0,7], which is handled in `buildStructBasePreviewVO`.
            boid2StructNewChangeMap.put(boid, addChange);
            //组装变化前变化后变更map
            boid2StructChangeMap.put(boid, differingValues);
        }
    }

    /**
     * 修改时，组装详细的合作小组变化情况
     */
    private void buildCoopStructBasePreviewVO(List<ChangeDetailPreviewVO> changeList, Map<Long, Long> addMap, Map<Long, Long> deleteMap, Map<Long, List<Long>> changeMap) {
        // Each entry loads the cooperation type, whose name becomes the row label, and the team
        // shown as name and number. An added team fills only the after side.
        if (addMap != null) {
            for (Map.Entry<Long, Long> addEntry : addMap.entrySet()) {
                ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                DynamicObject coopType = teamCoopRelTypeDao.loadSingle(addEntry.getKey());
                DynamicObject coopTeam = adminOrgTeamDao.loadSingle(addEntry.getValue());
                vo.setDisplayName(coopType.getString("name"));
                vo.setBefore("");
                vo.setBeforeValue("");
                vo.setAfter(coopTeam.getString("name"));
                vo.setAfterValue(coopTeam.getString("name") + LEFT_BRACKET + coopTeam.getString("number") + RIGHT_BRACKET);
                changeList.add(vo);
            }
        }
        // Removed teams fill only the before side.
        if (deleteMap != null) {
            for (Map.Entry<Long, Long> deleteEntry : deleteMap.entrySet()) {
                ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                DynamicObject coopType = teamCoopRelTypeDao.loadSingle(deleteEntry.getKey());
                DynamicObject coopTeam = adminOrgTeamDao.loadSingle(deleteEntry.getValue());
                vo.setDisplayName(coopType.getString("name"));
                vo.setBefore(coopTeam.getString("name"));
                vo.setBeforeValue(coopTeam.getString("name") + LEFT_BRACKET + coopTeam.getString("number") + RIGHT_BRACKET);
                vo.setAfter("");
                vo.setAfterValue("");
                changeList.add(vo);
            }
        }
        // Changed entries hold exactly two team boids, before at index 0 and after at index 1, as
        // stored by `getBoid2CoopStructMap`.
        if (changeMap != null) {
            for (Map.Entry<Long, List<Long>> changeEntry : changeMap.entrySet()) {
                ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                DynamicObject coopType = teamCoopRelTypeDao.loadSingle(changeEntry.getKey());
                List<Long> teamList = changeEntry.getValue();
                DynamicObject beforeCoopTeam = adminOrgTeamDao.loadSingle(teamList.get(0));
                DynamicObject afterCoopTeam = adminOrgTeamDao.loadSingle(teamList.get(1));
                vo.setDisplayName(coopType.getString("name"));
                vo.setBefore(beforeCoopTeam.getString("name"));
                vo.setBeforeValue(beforeCoopTeam.getString("name") + LEFT_BRACKET + beforeCoopTeam.getString("number") + RIGHT_BRACKET);
                vo.setAfter(afterCoopTeam.getString("name"));
                vo.setAfterValue(afterCoopTeam.getString("name") + LEFT_BRACKET + afterCoopTeam.getString("number") + RIGHT_BRACKET);
                changeList.add(vo);
            }
        }
    }

    /**
     * 修改时，组装详细的结构视图变化情况
     */
    private void buildStructBasePreviewVO(List<ChangeDetailPreviewVO> changeList, Map<Long, Long> addMap, Map<Long, List<Long>> changeMap) {
        // Rows are labelled with the structure project name; parents are loaded through the
        // virtual-org F7 entity.
        if (addMap != null) {
            for (Map.Entry<Long, Long> addEntry : addMap.entrySet()) {
                ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                DynamicObject structProject = structProjectDao.loadSingle(addEntry.getKey());
                DynamicObject parentOrg = virtualOrgF7Dao.loadSingle(addEntry.getValue());
                vo.setDisplayName(structProject.getString("name"));
                vo.setBefore("");
                vo.setBeforeValue("");
                vo.setAfter(parentOrg.getString("name"));
                vo.setAfterValue(parentOrg.getString("name") + LEFT_BRACKET + parentOrg.getString("number") + RIGHT_BRACKET);
                changeList.add(vo);
            }
        }
        if (changeMap != null) {
            for (Map.Entry<Long, List<Long>> changeEntry : changeMap.entrySet()) {
                ChangeDetailPreviewVO vo = new ChangeDetailPreviewVO();
                DynamicObject structProject = structProjectDao.loadSingle(changeEntry.getKey());
                List<Long> parentOrgList = changeEntry.getValue();
                // A before parent of 0 means there was no parent, so only the after side is
                // filled.
                if (parentOrgList.get(0).equals(0L)) {
                    DynamicObject afterParentOrg = virtualOrgF7Dao.loadSingle(parentOrgList.get(1));
                    vo.setDisplayName(structProject.getString("name"));
                    vo.setBefore("");
                    vo.setBeforeValue("");
                    vo.setAfter(afterParentOrg.getString("name"));
                    vo.setAfterValue(afterParentOrg.getString("name") + LEFT_BRACKET + afterParentOrg.getString("number") + RIGHT_BRACKET);
                    changeList.add(vo);
                } else if (parentOrgList.get(1).equals(0L)) {
                    DynamicObject beforeParentOrg = virtualOrgF7Dao.loadSingle(parentOrgList.get(0));
                    vo.setDisplayName(structProject.getString("name"));
                    vo.setDisplayName(structProject.getString("name"));
                    vo.setBefore(beforeParentOrg.getString("name"));
                    vo.setBeforeValue(beforeParentOrg.getString("name") + LEFT_BRACKET + beforeParentOrg.getString("number") + RIGHT_BRACKET);
                    vo.setAfter("");
                    vo.setAfterValue("");
                    changeList.add(vo);
                } else {
                    DynamicObject beforeParentOrg = virtualOrgF7Dao.loadSingle(parentOrgList.get(0));
                    DynamicObject afterParentOrg = virtualOrgF7Dao.loadSingle(parentOrgList.get(1));
                    vo.setDisplayName(structProject.getString("name"));
                    vo.setBefore(beforeParentOrg.getString("name"));
                    vo.setBeforeValue(beforeParentOrg.getString("name") + LEFT_BRACKET + beforeParentOrg.getString("number") + RIGHT_BRACKET);
                    vo.setAfter(afterParentOrg.getString("name"));
                    vo.setAfterValue(afterParentOrg.getString("name") + LEFT_BRACKET + afterParentOrg.getString("number") + RIGHT_BRACKET);
                    changeList.add(vo);
                }
            }
        }
    }
}
