/*
 * Supports the checks run on organization batch change bills by reading pending bill entries and
 * current administrative-organization data, then offering comparison, merge and cycle-detection
 * utilities over them. queryBillOrgList turns each bill entry row into an OrgBatchCheckDto. Merge
 * and split rows borrow field values from an earlier entry of the same org through a map shared
 * with createChangeCheckDto. Struct-project parents are then attached by
 * queryBillStructEntryOrgList. The other query methods return maps keyed by boid or org id for
 * callers. containsCycle and containsStructCycle walk CycleOrgBean or StructCycleOrgBean edges
 * depth-first, and only edges whose dates overlap are followed. The only shared state is the two
 * static sentinel dates, which getTimeSpan reads.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheck4LayerModelBO;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.business.service.validcommon.StructCycleOrgBean;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.OrgCoopInfo;

/**
 * Every member is static, and the class keeps no per-call state. Results depend only on the
 * arguments and on the queried tables or remote services.
 */
public class OrgBatchBillCheckHelper {

    private static final Log LOGGER = LogFactory.getLog(OrgBatchBillCheckHelper.class);

    /**
     * 2999-12-31 转的Date对象
     */
    public static Date lastDate;
    /**
     * lastDate and lastDate3000 are the two far-future end dates that getTimeSpan treats as an
     * open end.
     */
    public static Date lastDate3000;

    static {
        try {
            // If parsing fails, the error is only logged, and the field that failed stays null for
            // the life of the class.
            lastDate = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
            lastDate3000 = HRDateTimeUtils.parseDate("3000-01-01", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("HRDateTimeUtils.parseDate error");
        }
    }

    /**
     * 多表体展示页签名称
     *
     * @return Map<String, String>
     */
    public static Map<String, String> assembleMultiEntryName() {
        // Each key is the name of an entry collection on the bill form, and each value is its tab
        // title loaded from the resource bundle with the Chinese text as fallback. There are six
        // puts, so the HashMap resizes past its expected size of 4. This changes nothing for
        // callers.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
        map.put("entryentity_add", ResManager.loadResFormat("新增组织", "OrgBatchBillCheckHelper_3", "odc-homs-business"));
        map.put("entryentity_parent", ResManager.loadResFormat("调整上级", "OrgBatchBillCheckHelper_4", "odc-homs-business"));
        map.put("entryentity_info", ResManager.loadResFormat("变更信息", "OrgBatchBillCheckHelper_5", "odc-homs-business"));
        map.put("entryentity_disable", ResManager.loadResFormat("停用组织", "OrgBatchBillCheckHelper_6", "odc-homs-business"));
        map.put("entryentity_merge", ResManager.loadResFormat("合并组织", "OrgBatchBillCheckHelper_7", "odc-homs-business"));
        map.put("entryentity_split", ResManager.loadResFormat("拆分组织", "OrgBatchBillCheckHelper_8", "odc-homs-business"));
        return map;
    }

    /**
     * 查询所有单据上的组织
     * @return 单据中组织信息
     */
    public static List<OrgBatchCheckDto> queryBillOrgList(Long changeTypeId) {
        // The result keeps one dto per returned entry row in query order, so an org changed in
        // several entries appears several times.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        // Unaliased a.* columns hold the values entered on the entry. The aliased c/d/g columns
        // (name, number, orgtype, flag, parent, parentBoId) hold the org's stored values, the
        // to-be-disable flag from the extension table and the boid of the entry's chosen parent.
        // Because the joins are left joins, entries for orgs not yet in t_haos_adminorg still
        // produce rows.
        sb.append("select b.fid,b.fbillno,a.fentryid,b.feffdt,a.festablishmentdate,a.fnumber,a.fmergesplitstatus,a.fadminorgboid,a.fname,a.fadminorgid,a.fmodifytime,")
            .append("c.fboid,c.fname name,c.fnumber number,c.fadminorgtypeid orgtype,d.ftobedisableflag flag,c.fparentid parent,g.fboid parentBoId,")
            .append("a.fparentid,a.forgtypeid,a.ftobedisableflag, a.fchangesceneid,a.fchangetypeid,")
            .append("a.fbeforemergeorgid,a.faftermergeorgid,a.fbeforesplitorgid,a.faftersplitorgid ")
            .append("from t_homs_orgchgbillentry a ")
            .append("left join t_homs_orgchgbill b on b.fid = a.fid ")
            .append("left join t_haos_adminorg c on a.fadminorgid = c.fid ")
            .append("left join t_haos_adminorg g on g.fid = a.fparentid ")
            .append("left join t_haos_adminorg_a d on d.fid = c.fid ")
            .append("where b.fbillstatus in('B','D') ");
        // obj stays null when no change type is given, so the query then runs without any bind
        // parameters.
        Object[] obj = null;
        if (changeTypeId != null) {
            // The status condition above ends with a space, so this clause can be appended
            // directly and it binds the single parameter in obj.
            sb.append("and a.fchangetypeid=?");
            obj = new Long[]{changeTypeId};
        }
        // The map is keyed by adminorg id. createChangeCheckDto writes to it and
        // setCheckDtoCommonFiled reads from it. A merge or split row inherits values only from a
        // non-merge entry of the same org that was returned earlier. The SQL has no ORDER BY, so
        // which rows see a prior entry depends on the order in which the database returns them.
        Map<Long, OrgBatchCheckDto> map = new HashMap<>();
        Date modifyTime = null;
        // try-with-resources closes the DataSet even if building a dto throws.
        try (DataSet ds = HRDBUtil.queryDataSet("queryBillOrgList", new DBRoute("haos"), sb.toString(), obj)) {
            for (Row data : ds) {
                if (modifyTime == null) {
                    modifyTime = data.getDate("fmodifytime");
                }
                // 如果org存在了，就老的checkDto就能拿到新的org信息
                OrgBatchCheckDto checkDto = getNewCheckDto(data);
                Long type = data.getLong("fchangetypeid");
                // Merge and split rows take their descriptive fields from an earlier entry or from
                // the stored org. Every other change type takes them from the entry itself and
                // registers itself in the map.
                if (OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(type) || OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(type)) {
                    setCheckDtoCommonFiled(map, checkDto, data);
                } else {
                    createChangeCheckDto(map, data, checkDto);
                }
                result.add(checkDto);
            }
        }
        // This runs after every row has a dto, because it fetches the struct-project sub-entries
        // of all entries in one query using the collected entry ids.
        queryBillStructEntryOrgList(result);
        return result;
    }

    private static void createChangeCheckDto(Map<Long, OrgBatchCheckDto> map, Row data, OrgBatchCheckDto checkDto) {
        // The values copied here come from the entry columns, not from the stored org, so they
        // describe the org as the bill wants it after the change.
        checkDto.setTobeDisableFlag(data.getBoolean("ftobedisableflag"));
        checkDto.setNumber(data.getString("fnumber"));
        checkDto.setName(data.getString("fname"));
        // parentOrgId holds the entry's parent version id. The two boid fields set next come from
        // different joins: the stored org's current parent and the entry's chosen parent.
        checkDto.setParentOrgId(data.getLong("fparentid"));
        // check要使用的
        checkDto.setParentOrgBoId(data.getLong("parent"));
        // 判断是否有环使用的是调整后的
        checkDto.setAfterParentBoId(data.getLong("parentBoId"));
        checkDto.setOrgTypeId(data.getLong("forgtypeid"));
        // The dto is registered as the latest entry for its org id, so a later non-merge entry for
        // the same org replaces it, and merge or split rows read from whichever dto was registered
        // last.
        map.put(checkDto.getOrgId(), checkDto);
        // The put happens first, so the block below finds the same object and copies its fields
        // onto itself, which leaves the dto unchanged.
        if (map.containsKey(checkDto.getOrgId())) {
            OrgBatchCheckDto existCheckDto = map.get(checkDto.getOrgId());
            existCheckDto.setTobeDisableFlag(checkDto.isTobeDisableFlag());
            existCheckDto.setNumber(checkDto.getNumber());
            existCheckDto.setName(checkDto.getName());
            existCheckDto.setParentOrgId(checkDto.getParentOrgId());
            existCheckDto.setParentOrgBoId(checkDto.getParentOrgBoId());
            existCheckDto.setOrgTypeId(checkDto.getOrgTypeId());
        }
    }

    private static OrgBatchCheckDto getNewCheckDto(Row data) {
        // Only fields that come from the bill header or that identify the entry are set here. The
        // descriptive fields are filled later by one of the two branches in queryBillOrgList.
        OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
        checkDto.setBillId(data.getLong("fid"));
        checkDto.setBillNo(data.getString("fbillno"));
        checkDto.setEntryId(data.getLong("fentryid"));
        checkDto.setChangeTypeId(data.getLong("fchangetypeid"));
        checkDto.setChangeSceneId(data.getLong("fchangesceneid"));
        checkDto.setOrgId(data.getLong("fadminorgid"));
        checkDto.setOrgBoId(data.getLong("fboid"));
        // orgBoId and adminOrgBoid both come from the stored org's fboid. setCheckDtoCommonFiled
        // may later overwrite orgBoId alone when it falls back to the stored org.
        checkDto.setAdminOrgBoid(data.getLong("fboid"));
        checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
        // 调整后的上级组织boid
        checkDto.setAfterParentBoId(data.getLong("parentBoId"));
        checkDto.setEffectDate(data.getDate("feffdt"));
        return checkDto;
    }

    /**
     * 给公共字段赋值
     * @param map 存储了单据上存在的组织
     * @param checkDto key 对象
     * @param data 数据
     */
    private static void setCheckDtoCommonFiled(Map<Long, OrgBatchCheckDto> map, OrgBatchCheckDto checkDto, Row data) {
        // The lookup uses the org id set from this row. If an earlier non-merge entry changed the
        // same org, its values are reused. Otherwise the stored org's current values are used,
        // because merge and split entries carry no edited name, number or type of their own.
        if (map.containsKey(checkDto.getOrgId())) {
            OrgBatchCheckDto existCheckDto = map.get(checkDto.getOrgId());
            // Identity fields (org id and both boids) are copied along with the descriptive ones.
            // Bill id, entry id, change type and dates stay as this row set them.
            setFiledFromExistCheckDto(checkDto, existCheckDto);
        } else {
            // The flag, number, name, parent boid and type read here are the aliased columns of
            // the stored org, not the entry's own values.
            checkDto.setTobeDisableFlag(data.getBoolean("flag"));
            checkDto.setNumber(data.getString("number"));
            checkDto.setName(data.getString("name"));
            checkDto.setParentOrgBoId(data.getLong("parent"));
            // 判断是否有环使用的是调整后的
            checkDto.setAfterParentBoId(data.getLong("parentBoId"));
            checkDto.setParentOrgId(data.getLong("fparentid"));
            checkDto.setOrgTypeId(data.getLong("orgtype"));
            checkDto.setOrgBoId(data.getLong("fboid"));
            checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
            //增加生效日期收集
            checkDto.setEffectDate(data.getDate("feffdt"));
        }
    }

    /**
     * 赋值公共字段
     * @param checkDto 附对象
     * @param existCheckDto 源对象
     */
    private static void setFiledFromExistCheckDto(OrgBatchCheckDto checkDto, OrgBatchCheckDto existCheckDto) {
        // afterParentBoId is not copied, so cycle detection for a merge or split row still uses
        // the parent boid read from that row.
        checkDto.setTobeDisableFlag(existCheckDto.isTobeDisableFlag());
        checkDto.setNumber(existCheckDto.getNumber());
        checkDto.setName(existCheckDto.getName());
        checkDto.setParentOrgId(existCheckDto.getParentOrgId());
        checkDto.setParentOrgBoId(existCheckDto.getParentOrgBoId());
        checkDto.setOrgTypeId(existCheckDto.getOrgTypeId());
        checkDto.setOrgId(existCheckDto.getOrgId());
        checkDto.setOrgBoId(existCheckDto.getOrgBoId());
        checkDto.setAdminOrgBoid(existCheckDto.getAdminOrgBoid());
    }

    /**
     * 查询所有单据上的组织
     * @return 单据中组织信息
     */
    public static List<OrgBatchCheckDto> queryBillOrgList() {
        // A null change type means no extra filter is applied, so entries of every change type are
        // returned.
        return queryBillOrgList(null);
    }

    /**
     * 根据单据id，查询所有单据上的组织信息
     * @param billId 单据id
     */
    public static DynamicObjectCollection queryCurrentOrgCollectionByBillId(Long billId) {
        // Loads the bill's entries without merge and split change types, then drops entries that
        // lose out to another entry for the same org according to the mergesplitstatus rules
        // below.
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("billid", "=", billId);
        QFilter changeTypeFilter = new QFilter("changetype.id", "not in",
            Arrays.asList(ChangeTypeEnum.MERGE.getId(), ChangeTypeEnum.SPLIT.getId()));
        // Struct-project sub-entry fields are selected as well, so callers can read struct parents
        // from the returned rows without another query.
        DynamicObject[] dyArr = entryHelper.query("id,adminorg.id,adminorgtype.id,parentorg,number,name,tobedisableflag,changetype,mergesplitstatus,struct_project_entry.struct_project,struct_project_entry.struct_parent_org",
            new QFilter[] {entryFilter, changeTypeFilter});
        // 创建返回集合
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // The query result is a plain array. It is copied into a collection so that stream and
        // removeIf can be used on it.
        for (DynamicObject dynamicObject : dyArr) {
            collection.add(dynamicObject);
        }
        // 处理合并、拆分分录
        Map<String, List<DynamicObject>> statusMap =
            collection.stream().collect(Collectors.groupingBy(entry -> entry.getString("mergesplitstatus"), Collectors.toList()));
        // 待新增组织
        Set<Long> toSaveOrgIdSet =
            statusMap.getOrDefault("0", new ArrayList<>()).stream().map(entry -> entry.getLong("adminorg.id")).collect(Collectors.toSet());
        // 待删除组织
        Set<Long> toDeleteOrgIdSet =
            statusMap.getOrDefault("1", new ArrayList<>()).stream().map(entry -> entry.getLong("adminorg.id")).collect(Collectors.toSet());
        // An entry is removed when its org is in the "1" set, whatever the entry's own status is.
        // It is also removed when its org is in the "0" set and the entry's own status is "2". For
        // example, org 7 with entries of status "0" and "2" keeps only the "0" entry, and org 8
        // with any entry of status "1" loses all its entries.
        collection.removeIf(entry -> {
            long orgId = entry.getLong("adminorg.id");
            String status = entry.getString("mergesplitstatus");
            if (toSaveOrgIdSet.contains(orgId)) {
                if (HRStringUtils.equals("2", status)) {
                    return true;
                }
            }
            return toDeleteOrgIdSet.contains(orgId);
        });
        return collection;
    }

    /**
     * 查询BOS系统组织number
     */
    public static Set<String> queryBosOrgNumberSet(Set<Long> boIdSet, Set<String> numberSet) {
        // Returns the numbers in numberSet that are already held by a bos_org record other than
        // those in boIdSet, keeping only numbers whose structure row has isfreeze "0". The ids in
        // boIdSet are compared with bos_org ids.
        HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org");
        QFilter qFilter = new QFilter("number", "in", numberSet);
        // When boIdSet is null or empty, no record is excluded, so any existing holder of the
        // number counts.
        if (!CollectionUtils.isEmpty(boIdSet)) {
            qFilter.and("id", "not in", boIdSet);
        }
        DynamicObjectCollection numberDynamicObjects = bosOrgHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
        if (CollectionUtils.isEmpty(numberDynamicObjects)) {
            // With no holder of any number, the second query is skipped and an empty set is
            // returned.
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(numberDynamicObjects.size());
        numberDynamicObjects.forEach(dy -> orgIds.add(dy.getLong("id")));
        // 查询组织是否被冻结
        QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
        bosOrgFilter.and("org.id", "in", orgIds);
        // The freeze state is checked on bos_org_structure. An org with several structure rows may
        // yield its number more than once, and the Set removes the duplicates.
        bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
        DynamicObjectCollection orgColl = bosOrgHelper.queryOriginalCollection("org.number", new QFilter[] {bosOrgFilter});
        return orgColl.stream().map(dy -> dy.getString("org.number")).collect(Collectors.toSet());
    }

    /**
     * 判断多语言字段中是否有变更
     */
    public static boolean isMultiLangeFieldPropChanged(ILocaleString newLocaleString, ILocaleString oldLocaleString) {
        // An AtomicBoolean is used because the lambda cannot assign a local variable. Only locales
        // present in the new value are compared, so a locale that exists only in the old value is
        // not reported as a change. For example, new {zh_CN:"A"} against old {zh_CN:"A",
        // en_US:"B"} returns false.
        AtomicBoolean isChanged = new AtomicBoolean(false);
        newLocaleString.forEach((code, newVal) -> {
            // code=GLang的属性，是无效的
            if (HRStringUtils.equals(code, "GLang")) {
                // Returning from the lambda skips only this locale entry, and the loop continues
                // with the next one.
                return;
            }
            // A null old value is replaced by an empty LocaleString so that the get below does not
            // fail.
            ILocaleString oldLocaleValue = Optional.ofNullable(oldLocaleString).orElseGet(LocaleString::new);
            if (!HRStringUtils.equals(newVal, oldLocaleValue.get(code))) {
                isChanged.set(true);
            }
        });
        return isChanged.get();
    }

    /**
     * 组装分分录信息，方便后续处理
     */
    public static void constructEntryEntityInfo(DynamicObject[] dyns, DynamicObject bill) {
        // An empty array leaves everything untouched. Otherwise only the first element is rebuilt,
        // and any further elements are ignored.
        if (dyns.length == 0) {
            return;
        }
        DynamicObject dyn = dyns[0];
        // The row types are taken from the existing collections, so every new row matches the
        // schema of the collection it will replace.
        DynamicObjectType infoType = dyn.getDynamicObjectCollection("entryentity_info").getDynamicObjectType();
        DynamicObjectType addType = dyn.getDynamicObjectCollection("entryentity_add").getDynamicObjectType();
        DynamicObjectType parentType = dyn.getDynamicObjectCollection("entryentity_parent").getDynamicObjectType();
        DynamicObjectType disableType = dyn.getDynamicObjectCollection("entryentity_disable").getDynamicObjectType();
        String infoPrefix = "info_";
        String parentPrefix = "parent_";
        String addPreix = "add_";
        String disablePrefix = "disable_";

        // entryentity_all is the single source. Each of its rows is routed by changetype.number,
        // rows without a change type are skipped, and numbers other than the four handled here are
        // dropped.
        DynamicObjectCollection entryentityAll = dyn.getDynamicObjectCollection("entryentity_all");
        DynamicObjectCollection infoEntryEntity = new DynamicObjectCollection();
        DynamicObjectCollection addEntryEntity = new DynamicObjectCollection();
        DynamicObjectCollection parentEntryEntity = new DynamicObjectCollection();
        DynamicObjectCollection disableEntryEntity = new DynamicObjectCollection();
        for (DynamicObject entry : entryentityAll) {
            if (entry.getString("changetype.number") == null) {
                continue;
            }
            if (entry.getString("changetype.number").equals("1030_S")) {
                // 变更信息
                DynamicObject info = new DynamicObject(infoType);
                info.set("id", entry.getLong("id"));
                info.set("seq", entry.getLong("seq"));
                // Set explicitly because the prefix rule below would map the source property
                // adminorgid to info_adminorgid rather than info_adminorg. The bill's org is
                // copied onto every row.
                info.set("info_adminorg", entry.getDynamicObject("adminorgid"));
                info.set("info_org", bill.getDynamicObject("org"));
                // Each source property is copied into the property with the same name plus the
                // prefix, when the target type defines one. For example, source "name" goes to
                // "info_name", and properties without a prefixed twin are skipped.
                for (IDataEntityProperty property : entry.getDynamicObjectType().getProperties()) {
                    if (infoType.getProperty(infoPrefix + property.getName()) == null) {
                        continue;
                    }
                    info.set(infoPrefix + property.getName(), entry.get(property));
                }
                infoEntryEntity.add(info);
            } else if (entry.getString("changetype.number").equals("1010_S")) {
                // 新增信息
                DynamicObject add = new DynamicObject(addType);
                add.set("id", entry.getLong("id"));
                add.set("seq", entry.getLong("seq"));
                // As in the info branch, the adminorg reference and the bill org are set by hand,
                // and the rest of the properties follow the add_ prefix rule.
                add.set("add_adminorg", entry.getDynamicObject("adminorgid"));
                add.set("add_org", bill.getDynamicObject("org"));
                for (IDataEntityProperty property : entry.getDynamicObjectType().getProperties()) {
                    if (addType.getProperty(addPreix + property.getName()) == null) {
                        continue;
                    }
                    add.set(addPreix + property.getName(), entry.get(property));
                }
                addEntryEntity.add(add);
            } else if (entry.getString("changetype.number").equals("1020_S")) {
                // 调整上级
                DynamicObject parent = new DynamicObject(parentType);
                parent.set("id", entry.getLong("id"));
                parent.set("seq", entry.getLong("seq"));
                // Same copy pattern with the parent_ prefix. Only properties that the
                // parent-adjust type defines with that prefix are carried over.
                parent.set("parent_adminorg", entry.getDynamicObject("adminorgid"));
                parent.set("parent_org", bill.getDynamicObject("org"));
                for (IDataEntityProperty property : entry.getDynamicObjectType().getProperties()) {
                    if (parentType.getProperty(parentPrefix + property.getName()) == null) {
                        continue;
                    }
                    parent.set(parentPrefix + property.getName(), entry.get(property));
                }
                parentEntryEntity.add(parent);
            } else if (entry.getString("changetype.number").equals("1040_S")) {
                // 停用组织
                DynamicObject disable = new DynamicObject(disableType);
                disable.set("id", entry.getLong("id"));
                disable.set("seq", entry.getLong("seq"));
                // Same copy pattern with the disable_ prefix.
                disable.set("disable_adminorg", entry.getDynamicObject("adminorgid"));
                disable.set("disable_org", bill.getDynamicObject("org"));
                for (IDataEntityProperty property : entry.getDynamicObjectType().getProperties()) {
                    if (disableType.getProperty(disablePrefix + property.getName()) == null) {
                        continue;
                    }
                    disable.set(disablePrefix + property.getName(), entry.get(property));
                }
                disableEntryEntity.add(disable);
            }
        }
        // The four collections are replaced wholesale, so whatever they held before is discarded.
        // The merge and split collections are not touched.
        dyn.set("entryentity_info", infoEntryEntity);
        dyn.set("entryentity_add", addEntryEntity);
        dyn.set("entryentity_parent", parentEntryEntity);
        dyn.set("entryentity_disable", disableEntryEntity);
    }

    /**
     * 动态实体是否一致
     *
     * @param one
     *            动态实体1
     * @param another
     *            动态实体2
     * @return true-一致，false-不一致
     */
    public static boolean dynIsSame(DynamicObject one, DynamicObject another) {
        // Two nulls or the same reference count as the same.
        if (one == another) {
            return true;
        }
        if (one == null || another == null) {
            return false;
        }
        // Only the ids are compared, so two distinct objects carrying the same id are the same.
        // getLong returns a primitive long, so == compares values.
        return one.getLong("id") == another.getLong("id");
    }

    /**
     * 判断单据上的组织是否有协作关系的变更
     * @param currentOrgId 当前组织
     * @param targetObject 单据上的org
     * @param orgOldInfoMap 变更前信息
     * @return true-有变更，false-无变更
     */
    public static boolean isChangeOrgteamcooprel(Long currentOrgId, DynamicObject targetObject, Map<Long, DynamicObject> orgOldInfoMap) {

        // The new relations come from the bill's org object. The old ones come from orgOldInfoMap,
        // which must contain currentOrgId, because its value is dereferenced without a check.
        DynamicObjectCollection cooEntityView = targetObject.getDynamicObjectCollection("cooprelentryentity");

        DynamicObject orgOldInfo = orgOldInfoMap.get(currentOrgId);
        DynamicObjectCollection oldOrgCoopInfo = orgOldInfo.getDynamicObjectCollection("cooprelentryentity");

        int oldOrgCoopInfoSize = oldOrgCoopInfo.size();
        int newOrgCoopInfoSize = cooEntityView.size();
        // 如果新老协作关系都为0，那就没有变化
        if (oldOrgCoopInfoSize == 0 && newOrgCoopInfoSize == 0) {
            return false;
        }

        // 大小不一致，一定存涉及到新增或者删除
        if (oldOrgCoopInfoSize != newOrgCoopInfoSize) {
            return true;
        }

        List<OrgCoopInfo> orgNewCoopInfo = constructOrgCoopInfo(currentOrgId, cooEntityView);
        List<OrgCoopInfo> orgOldCoopInfo = constructOrgCoopInfo(currentOrgId, oldOrgCoopInfo);
        // With equal sizes, the lists are compared by membership under OrgCoopInfo equality,
        // ignoring multiplicity. For example, old [A,B] against new [A,A] counts as unchanged,
        // while old [A,A] against new [A,B] counts as changed.
        return !orgOldCoopInfo.containsAll(orgNewCoopInfo);
    }

    /**
     * The field names read here, coopreltyp and cooporgteam, are the ones
     * batchQueryOrgDetailInfoById writes when it copies relations into cooprelentryentity.
     */
    private static List<OrgCoopInfo> constructOrgCoopInfo(Long orgId, DynamicObjectCollection orgCoopInfo) {
        List<OrgCoopInfo> list = Lists.newArrayListWithCapacity(orgCoopInfo.size());
        for (DynamicObject dynamicObject : orgCoopInfo) {
            // A missing relation type or cooperating org becomes 0, so two rows that both lack the
            // same reference compare equal. The type is keyed by id, while the cooperating org is
            // keyed by boid.
            long coopTypeId = Optional.ofNullable(dynamicObject.getDynamicObject("coopreltyp")).map(dy -> dy.getLong("id")).orElse(0L);
            long coopOrgId = Optional.ofNullable(dynamicObject.getDynamicObject("cooporgteam")).map(dy -> dy.getLong("boid")).orElse(0L);

            list.add(new OrgCoopInfo(orgId, coopOrgId, coopTypeId));
        }
        return list;
    }

    /**
     * 根据行政组织类别，获取行政组织的标准类型
     * @return orgTypeId-行政组织类别id，typeStdId-行政组织类别标准类型id
     */
    public static Map<Long, Long> queryOrgTypeTypeStdIdMap() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        // Both enabled and disabled types are included, so a type disabled after use can still be
        // resolved to its standard type.
        QFilter idFilter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        DynamicObject[] dynamicObjArr = serviceHelper.queryOriginalArray("id,adminorgtypestd", new QFilter[]{idFilter});
        return Arrays.stream(dynamicObjArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("adminorgtypestd")));
    }

    /**
     * 根据行政组织类别，获取行政组织的标准类型
     * @param orgIdOrgtypeIdMap  orgId-行政组织id，orgtypeId-行政组织类别id
     * @return orgTypeId-行政组织类别id，typeStdId-行政组织类别标准类型id
     */
    public static Map<Long, Long> queryOrgTypeTypeStdIdMap(Map<Long, Long> orgIdOrgtypeIdMap) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        // Only the map's values, the type ids, are used. The org ids in its keys play no part, and
        // several orgs sharing a type produce one entry.
        QFilter idFilter = new QFilter("id", "in", orgIdOrgtypeIdMap.values());
        DynamicObjectCollection orgTypeColl = serviceHelper.queryOriginalCollection("id,adminorgtypestd", new QFilter[] {idFilter});
        return orgTypeColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("adminorgtypestd")));
    }

    /**
     * 获取行政组织类别
     * @return
     */
    public static DynamicObject queryOrgTypeById(Long orgTypeId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter idFilter = new QFilter("id", "=", orgTypeId);
        return serviceHelper.loadDynamicObject(idFilter);
    }

    /**
     * 查询基础资料信息
     * @param entityName 实体标识
     * @param selectProperties 查询属性
     * @return 基础资料的id-name
     */
    public static Map<Long, String> queryBaseDataInfo(String entityName, String selectProperties) {
        // selectProperties must include id and name, since both are read for every row. Only rows
        // with enable "1" are returned.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // 默认状态是启用的
        DynamicObject[] objects = serviceHelper.query(selectProperties, new QFilter[] {new QFilter("enable", "=", "1")});
        return Arrays.stream(objects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name")));
    }

    /**
     * 查询组织大类
     * @param orgId
     * @return
     */
    public static Map<String, String> queryAdminOrgTypeNameMap(long orgId) {
        HRBaseServiceHelper orgtypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        // Only types whose standard type is one of the system-preset ids are considered.
        QFilter qFilter = new QFilter("adminorgtypestd.id", "in", OrgBatchCheckConstants.ADMINORGTYPE_SYSPRESET_ID);
        qFilter.and(new QFilter("enable", "=", "1"));
        // An orgId of 0 means no base-data control, so types visible to every org are listed. Any
        // other id adds that org's base-data filter.
        if (orgId != 0) {
            qFilter.and(BaseDataHelper.getBaseDataFilter("haos_adminorgtype", orgId));
        }
        DynamicObject[] orgTypeDys = orgtypeHelper.query("id,name,adminorgtypestd", new QFilter[] {qFilter});
        List<String> aboveGroupList = Lists.newArrayListWithExpectedSize(10);
        List<String> aboveCompanyList = Lists.newArrayListWithExpectedSize(10);
        List<String> lowerCompanyList = Lists.newArrayListWithExpectedSize(10);
        List<String> lowerDeptList = Lists.newArrayListWithExpectedSize(10);
        // Each type is tested against all four level sets independently, so a type whose standard
        // id is in two sets lands in both lists.
        for (DynamicObject dy : orgTypeDys) {
            Long typeStdId = dy.getLong("adminorgtypestd.id");
            String orgTypeName = dy.getString("name");
            if (OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(typeStdId)) {
                aboveGroupList.add(orgTypeName);
            }
            if (OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(typeStdId)) {
                aboveCompanyList.add(orgTypeName);
            }
            if (OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(typeStdId)) {
                lowerCompanyList.add(orgTypeName);
            }
            if (OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(typeStdId)) {
                lowerDeptList.add(orgTypeName);
            }
        }
        // Each value is the output of generateOrgTypeNameStr, for example "[A]、[B]", or "" when no
        // type falls in that level.
        Map<String, String> result = Maps.newHashMapWithExpectedSize(4);
        result.put("level4_above_group", generateOrgTypeNameStr(aboveGroupList));
        result.put("level4_above_company", generateOrgTypeNameStr(aboveCompanyList));
        result.put("level4_lower_company", generateOrgTypeNameStr(lowerCompanyList));
        result.put("level4_lower_dept", generateOrgTypeNameStr(lowerDeptList));
        return result;
    }

    public static List<String> queryGroupOrgTypeNameList(Long adminorgtypestd) {
        HRBaseServiceHelper orgtypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        // Combines the preset-id restriction with an exact standard-type match, so an
        // adminorgtypestd outside the preset ids yields an empty list.
        QFilter qFilter = new QFilter("adminorgtypestd.id", "in", OrgBatchCheckConstants.ADMINORGTYPE_SYSPRESET_ID);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("adminorgtypestd", "=", adminorgtypestd));
        DynamicObject[] nameDynamicObject = orgtypeHelper.query("name", new QFilter[] {qFilter});
        List<String> list = Lists.newArrayListWithExpectedSize(nameDynamicObject.length);
        for (int i = 0; i < nameDynamicObject.length; i++) {
            list.add(nameDynamicObject[i].getString("name"));
        }
        return list;
    }

    public static String groupCompanyStr() {
        // The group and company standard types are passed as adminorgtypestd ids. The group names
        // are written first, then the company names.
        List<String> groupList = queryGroupOrgTypeNameList(OrgBatchChgBillConstants.NUMBER_ORGTYPE_GROUP);
        List<String> companyList = queryGroupOrgTypeNameList(OrgBatchChgBillConstants.NUMBER_ORGTYPE_COMPANY);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < groupList.size(); i++) {
            String orgTypeName = groupList.get(i);
            stringBuilder.append(orgTypeName);
            if (i == groupList.size() - 1) {
                stringBuilder.append("]、[");
            } else
                stringBuilder.append("、");
        }
        for (int i = 0; i < companyList.size(); i++) {
            String orgTypeName = companyList.get(i);
            stringBuilder.append(orgTypeName);
            if (i!=companyList.size() - 1) {
                stringBuilder.append("、");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 拼接行政组织类别名
     * @param orgTypeNameList
     * @return
     */
    public static String generateOrgTypeNameStr(List<String> orgTypeNameList) {
        // Empty names are skipped. For example, ["A","","B"] builds "[A]、[B]、" and the trim below
        // turns it into "[A]、[B]".
        StringBuilder stringBuilder = new StringBuilder();
        for (String orgTypeName : orgTypeNameList) {
            if (HRStringUtils.isNotEmpty(orgTypeName)) {
                stringBuilder.append('[').append(orgTypeName).append("]、");
            }
        }
        int strLength = stringBuilder.length();
        // Dropping one character removes the trailing 、 after the final bracket, and an empty list
        // yields "".
        return strLength == 0 ? "" : stringBuilder.substring(0, strLength - 1);
    }

    /**
     * 获取组织历史版本最晚的值
     */
    public static Map<Long, Date> getOrgInfoLatestBsed(Map<Long, Date> orgIdBsedMap, String openApiFlag) {
        // Each org's date is raised to the latest bsed found among five sources: base info,
        // company, group, department and cooperation relations. The map passed in is changed in
        // place and then returned. For example, input day 5 with company day 9 and department day
        // 7 becomes day 9.
        Set<Long> orgIdSet = orgIdBsedMap.keySet();
        //获取基础信息最晚版本
        Map<Long, Date> baseInfoOrgIdBsed = getOrgIdBsedMapBasInfo(orgIdSet);
        //获取公司历史版本最晚值
        HRBaseServiceHelper companyHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        // Company, group and department share getOrgIdBsedMapCommon, because their tables are all
        // filtered by adminorg. Base info is filtered by id instead.
        Map<Long, Date> companyOrgIdBsed = getOrgIdBsedMapCommon(orgIdSet, companyHelper);
        //获取集团历史版本最晚值
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("haos_adminorggroup");
        Map<Long, Date> groupOrgIdBsed = getOrgIdBsedMapCommon(orgIdSet, groupHelper);

        //获取部门历史版本最晚值
        HRBaseServiceHelper deptHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        Map<Long, Date> deptOrgIdBsed = getOrgIdBsedMapCommon(orgIdSet, deptHelper);
        //获取协作关系的最晚值
        Map<Long, Date> orgCoopRelBsed = getOrgCoopRelLastBsed(orgIdBsedMap.keySet());

        for (Map.Entry<Long, Date> longDateEntry : orgIdBsedMap.entrySet()) {
            Long orgId = longDateEntry.getKey();
            Date latestBsed = longDateEntry.getValue();
            // An org whose incoming date is null keeps null and is not compared, because after()
            // needs a non-null argument.
            if (latestBsed == null) {
                continue;
            }
            if (companyOrgIdBsed.get(orgId) != null && companyOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = companyOrgIdBsed.get(orgId);
            }
            if (groupOrgIdBsed.get(orgId) != null && groupOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = groupOrgIdBsed.get(orgId);
            }
            if (deptOrgIdBsed.get(orgId) != null && deptOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = deptOrgIdBsed.get(orgId);
            }
            if (orgCoopRelBsed.get(orgId) != null && orgCoopRelBsed.get(orgId).after(latestBsed)) {
                latestBsed = orgCoopRelBsed.get(orgId);
            }
            if (baseInfoOrgIdBsed.get(orgId) != null && baseInfoOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = baseInfoOrgIdBsed.get(orgId);
            }
            // Replacing the value of a key that already exists is not a structural change, so it
            // is allowed while iterating entrySet.
            orgIdBsedMap.put(orgId, latestBsed);
        }
        return orgIdBsedMap;
    }

    public static Map<Long, Date> getOrgInfoLatestBsed(Map<Long, Date> orgIdBsedMap) {
        return getOrgInfoLatestBsed(orgIdBsedMap, null);
    }

    /**
     * 获取一组组织信息最晚的bsed
     */
    public static Map<Long, Date> getOrgIdBsedMapCommon(Set<Long> orgIdSet, HRBaseServiceHelper helper) {
        // Only enabled, effective, initialized rows count. The helper's entity must expose
        // adminorg and bsed.
        QFilter qFilter = new QFilter("adminorg", "in", orgIdSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("initstatus", "=", "2"));

        DynamicObjectCollection orgInfoColl = helper.queryOriginalCollection("adminorg,bsed", new QFilter[] {qFilter});
        Map<Long, Date> result = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        // Keeps the maximum bsed per org. Orgs without a matching row are absent, and
        // getOrgInfoLatestBsed treats them as no later date.
        for (DynamicObject dynamicObject : orgInfoColl) {
            Long orgId = dynamicObject.getLong("adminorg");
            Date curDate = dynamicObject.getDate("bsed");
            if (result.containsKey(orgId)) {
                Date date = result.get(orgId);
                if (curDate.after(date)) {
                    result.put(orgId, curDate);
                }
            } else {
                result.put(orgId, curDate);
            }
        }
        return result;
    }

    /**
     * 获取一组组织基础信息最晚值
     */
    public static Map<Long, Date> getOrgIdBsedMapBasInfo(Set<Long> orgIdSet) {
        HRBaseServiceHelper baseInfoHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Filters by id rather than adminorg, so the keys are version ids of haos_adminorgdetail.
        // These match the org ids passed in.
        QFilter qFilter = new QFilter("id", "in", orgIdSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("initstatus", "=", "2"));

        DynamicObjectCollection orgInfoColl = baseInfoHelper.queryOriginalCollection("id,bsed", new QFilter[] {qFilter});
        Map<Long, Date> result = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        for (DynamicObject dynamicObject : orgInfoColl) {
            Long orgId = dynamicObject.getLong("id");
            Date curDate = dynamicObject.getDate("bsed");
            if (result.containsKey(orgId)) {
                Date date = result.get(orgId);
                if (curDate.after(date)) {
                    result.put(orgId, curDate);
                }
            } else {
                result.put(orgId, curDate);
            }
        }
        return result;
    }

    /**
     * 获取一组组织协作关系的最晚值
     */
    public static Map<Long, Date> getOrgCoopRelLastBsed(Set<Long> orgIdSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        // Same maximum-per-org reduction as the other bsed queries, keyed by the relation's org
        // field.
        QFilter orgIdFilter = new QFilter("org", "in", orgIdSet);
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        // 有效
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("org,bsed", new QFilter[] {orgIdFilter});
        Map<Long, Date> result = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long orgId = dynamicObject.getLong("org");
            Date curDate = dynamicObject.getDate("bsed");
            if (result.containsKey(orgId)) {
                Date date = result.get(orgId);
                if (curDate.after(date)) {
                    result.put(orgId, curDate);
                }
            } else {
                result.put(orgId, curDate);
            }
        }
        return result;
    }

    public static Map<Long, List<String>> invokePersonService(Set<Long> orgIds, Long buOrgId) {
        // 获取是否允许组织停用时，仍存在任职信息的操作 参数
        boolean isAllow = SystemParamHelper.getAllowPersonOnPosDisableParameter(buOrgId);
        return invokePersonService(orgIds, isAllow);
    }

    public static Map<Long, List<String>> invokePersonService(Set<Long> orgIds, boolean isAllow) {
        Map<Long, List<String>> orgIdNameMap = new HashMap<>(16);
        // When it is allowed, the remote service is not called and the map stays empty, so no org
        // is reported as having people.
        if (!isAllow) {
            List<Long> orgIdList = new ArrayList<>(orgIds);
            LOGGER.info("request param:{}", SerializationUtils.toJsonString(orgIdList));
            // The org ids are sent as a list together with a null second argument. The response is
            // cast to a list of person maps.
            List<Map<String, Object>> personResult =
                (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonByOrgs",
                    new Object[] {orgIdList, null});
            LOGGER.info("response date:{}", SerializationUtils.toJsonString(personResult));

            // 根据行政组织分组
            Map<Long, List<Map<String, Object>>> orgIdPersonMap =
                personResult.stream().collect(Collectors.groupingBy(personMap -> (Long) personMap.get("adminorg")));
            for (Map.Entry<Long, List<Map<String, Object>>> longListEntry : orgIdPersonMap.entrySet()) {
                List<String> names = getNames(longListEntry.getValue());
                orgIdNameMap.put(longListEntry.getKey(), names);
            }
        }
        return orgIdNameMap;
    }

    public static List<String> getNames(List<Map<String, Object>> personList) {
        List<String> nameList = Lists.newArrayListWithCapacity(personList.size());
        for (Map<String, Object> person : personList) {
            // String.valueOf turns a missing name into the text "null" rather than skipping the
            // person.
            nameList.add(String.valueOf(person.get("name")));
        }
        return nameList;
    }

    /**
     * 新增组织多语言名称重复检验共同key
     *
     * @param parentId
     *            父组织标识ID
     * @param locale
     *            语言代码
     * @param name
     *            组织名称
     * @return key
     */
    public static String generateMultiNameComboKey(long parentId, String locale, String name) {
        // Only the locale is lowercased, so names differing in case give different keys. For
        // example, (100, "zh_CN", "Sales") gives "100#zh_cn#Sales". A null locale throws.
        return parentId + "#" + locale.toLowerCase() + "#" + name;
    }

    /**
     * 组装父组织ID，语言代码，组织名称关键信息
     *
     * @param dynamicObject
     *            org or entryentityInfo or changeInfo
     * @return 父组织ID，语言代码，父组织名称 组合信息KEY集合
     */
    public static Set<String> assembleMultiNameComboKey(DynamicObject dynamicObject) {
        Set<String> orgNameKeySet = new HashSet<>(3);

        // One key is produced per locale present in the name, all sharing the parent id, so the
        // set size equals the number of locales.
        long parentOrgId = dynamicObject.getLong("parentorg.id");
        OrmLocaleValue nameOrm = (OrmLocaleValue)dynamicObject.get("name");
        for (String ormKey : nameOrm.keySet()) {
            String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, ormKey, nameOrm.get(ormKey));
            orgNameKeySet.add(multiNameKey);
        }

        return orgNameKeySet;
    }

    /**
     * 支持简中，繁中，英文三种语言
     * @return
     */
    public static Map<String, String> assembleMultiName() {
        // The map is limited to these three locales. Only the Chinese labels are loaded from
        // resources, and "English" stays fixed.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(3);
        map.put("zh_CN", ResManager.loadKDString("简体中文", "OrgBatchBillCheckHelper_1", "odc-homs-business"));
        map.put("zh_TW", ResManager.loadKDString("繁体中文", "OrgBatchBillCheckHelper_2", "odc-homs-business"));
        map.put("en_US", "English");
        return map;
    }

    public static boolean isInvalidOrgId(Long orgId) {
        // Returns true when the id is absent, meaning null or 0. The cycle queries use this to
        // skip rows lacking an org.
        return orgId == null || orgId.equals(0L);
    }

    /**
     * 查询当前版本已停用的组织id
     * @param boIdList
     * @return
     */
    public static Set<Long> queryCurrentDisableOrgIdSet(Set<Long> boIdList) {
        // Selects current versions that are disabled and returns their version ids, not boids.
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter adminFilter = new QFilter("boid", "in", boIdList);
        adminFilter.and(new QFilter("iscurrentversion", "=", "1"));
        adminFilter.and(new QFilter("enable", "=", "0"));

        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id", new QFilter[] {adminFilter});
        return orgColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 返回生效时间，来校验停用信息
     *
     * @param boIdList
     * @param effectdate
     * @return K:boid V:bsed
     */
    public static Map<Long, Date> queryFutureDisableOrgIdSet(Set<Long> boIdList, Date effectdate) {
        // Selects non-current versions with datastatus "0" that are disabled and end on or after
        // the effect date, or today when it is null. When a boid has several such versions, the
        // merge function keeps the one read last, and the query has no order.
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter adminFilter = new QFilter("boid", "in", boIdList);
        adminFilter.and(new QFilter("iscurrentversion", "=", "0"));
        adminFilter.and(new QFilter("enable", "=", "0"));
        adminFilter.and(new QFilter("datastatus", "=", "0"));
        adminFilter.and(new QFilter("bsled", ">=", effectdate == null ? HRDateTimeUtils.getNowDate() : effectdate));

        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id,boid,name,bsed", new QFilter[] {adminFilter});
        return orgColl.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("bsed"), (v1, v2) -> v2));
    }

    /**
     * 返回生效时间，来校验停用信息
     *
     * @param boIdList
     * @param effectdate
     * @return K:boid V:DynamicObject
     */
    public static Map<Long, DynamicObject> queryFutureDisableOrgIdMap(Set<Long> boIdList, Date effectdate) {
        // Same selection as queryFutureDisableOrgIdSet, but each boid maps to the whole row
        // instead of its bsed.
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter adminFilter = new QFilter("boid", "in", boIdList);
        adminFilter.and(new QFilter("iscurrentversion", "=", "0"));
        adminFilter.and(new QFilter("enable", "=", "0"));
        adminFilter.and(new QFilter("datastatus", "=", "0"));
        adminFilter.and(new QFilter("bsled", ">=", effectdate == null ? HRDateTimeUtils.getNowDate() : effectdate));

        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id,boid,name,bsed", new QFilter[] {adminFilter});
        return orgColl.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy, (v1, v2) -> v2));
    }

    /**
     * 返回生效时间，来校验停用信息
     *
     * @param boIdList
     * @param effectdate
     * @return K:boid V:bsed
     */
    public static Map<Long, Date> queryFutureOrgIdSet(Set<Long> boIdList, Date effectdate) {
        // Same as queryFutureDisableOrgIdSet without the enable filter, so enabled future versions
        // are included too.
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter adminFilter = new QFilter("boid", "in", boIdList);
        adminFilter.and(new QFilter("iscurrentversion", "=", "0"));
        adminFilter.and(new QFilter("datastatus", "=", "0"));
        adminFilter.and(new QFilter("bsled", ">=", effectdate == null ? HRDateTimeUtils.getNowDate() : effectdate));

        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id,boid,name,bsed", new QFilter[] {adminFilter});
        return orgColl.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("bsed"), (v1, v2) -> v2));
    }

    /**
     * Without a merge function, toMap throws IllegalStateException if two matching versions share
     * a boid.
     */
    public static Map<Long, DynamicObject> queryFutureOrgId2Org(Set<Long> boIdList, Date effectdate) {
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter adminFilter = new QFilter("boid", "in", boIdList);
        adminFilter.and(new QFilter("iscurrentversion", "=", "0"));
        adminFilter.and(new QFilter("datastatus", "=", "0"));
        adminFilter.and(new QFilter("bsled", ">=", effectdate == null ? HRDateTimeUtils.getNowDate() : effectdate));

        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id,boid,name,bsed,establishmentdate,enable", new QFilter[] {adminFilter});
        return orgColl.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
    }

    /**
     * 批量查询组织信息
     * @param orgIds
     * @return
     */
    public static Map<Long, DynamicObject> batchQueryOrgDetailInfoById(Set<Long> orgIds) {
        // An empty or null id set returns an empty map without querying.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Full objects are loaded, not original collections, because the code below appends rows
        // and sets fields on them.
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", orgIds)});
        Map<Long, DynamicObject> orgDetailInfoMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        // 查询可协作的信息
        Map<Long, List<DynamicObject>> orgCoopInfoMap = queryOrgCoopInfoByOrgTeamId(orgIds);
        orgCoopInfoMap.forEach((orgId, orgCoopInfos) -> {
            Optional.ofNullable(orgDetailInfoMap.get(orgId)).ifPresent(dy -> {
                DynamicObjectCollection collection = dy.getDynamicObjectCollection("cooprelentryentity");
                for (DynamicObject coopInfo : orgCoopInfos) {
                    DynamicObject object = new DynamicObject(collection.getDynamicObjectType());
                    object.set("coopreltyp", coopInfo.getDynamicObject("coopreltype"));
                    object.set("cooporgteam", coopInfo.getDynamicObject("cooporgteam"));
                    object.set("cooprelid", coopInfo.getLong("sourcevid"));
                    object.set("ceffectdate", coopInfo.getDate("bsed"));
                    collection.add( object);
                }
            });
        });


        // 查询集团、公司、部门合并字段
        Map<Long, OrgBatchCheck4LayerModelBO> org4LayerModelBOMap = batchQueryOrgCompDepGroupInfo(orgIds);
        org4LayerModelBOMap.forEach((orgId, org4LayerModel) -> {
            Optional.ofNullable(orgDetailInfoMap.get(orgId)).ifPresent(org -> {
                // 初始化集团、公司、部门字段的值
                for (String fieldKey : OrgBatchCheckConstants.INFOCHG_CHECK_COMPANY_GROUP_FIELD) {
                    Optional.ofNullable(org4LayerModel.getPropValue(fieldKey)).ifPresent(fieldVal -> {
                        org.set(fieldKey, fieldVal);
                    });
                }
            });
        });
        return orgDetailInfoMap;
    }

    /**
     * 根据行政组织查询协作关系
     * @return
     */
    private static Map<Long, List<DynamicObject>> queryOrgCoopInfoByOrgTeamId(Set<Long> orgIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        // Orgs without any matching relation are absent from the grouped result.
        QFilter qFilter = new QFilter("org", "in", orgIds);
        qFilter.and("iscurrentversion", "=", "1");
        qFilter.and("enable", "=", "1");
        qFilter.and("coopreltype", "!=", 1010L);
        DynamicObject[] dynamicObjects = serviceHelper.query("sourcevid,org,cooporgteam,coopreltype,bsed",
            new QFilter[] {qFilter});
        return Arrays.stream(dynamicObjects)
            .collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
    }

    /**
     * 批量查询组织集团、公司、部门合并字段的值
     * @return
     */
    public static Map<Long, OrgBatchCheck4LayerModelBO> batchQueryOrgCompDepGroupInfo(Set<Long> orgIds) {
        // An empty or null id set returns an empty map without querying.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 查询集团信息
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        // One filter is reused for all three entities, so each of them must expose adminorg,
        // iscurrentversion, enable and datastatus.
        QFilter qFilter = new QFilter("adminorg", "in", orgIds);
        qFilter.and("iscurrentversion", "=", "1");
        qFilter.and("enable", "=", "1");
        qFilter.and("datastatus", "=", "1");
        Map<Long, OrgBatchCheck4LayerModelBO> map = Maps.newHashMapWithExpectedSize(orgIds.size());
        DynamicObject[] groupInfo =
            serviceHelper.query("adminorg,groupvision,groupmission", new QFilter[] {qFilter});
        for (DynamicObject object : groupInfo) {
            long orgId = object.getLong("adminorg.id");
            ILocaleString groupVision = object.getLocaleString("groupvision");
            ILocaleString groupMission = object.getLocaleString("groupmission");
            // Group rows create the BO with mission and vision. A second group row for the same
            // org replaces the first.
            map.put(orgId, new OrgBatchCheck4LayerModelBO(orgId, groupMission, groupVision));
        }
        // 查询公司信息
        serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        DynamicObject[] companyInfo =
            serviceHelper.query("adminorg,companytype,industrytype", new QFilter[] {qFilter});
        for (DynamicObject object : companyInfo) {
            long orgId = object.getLong("adminorg.id");
            DynamicObject companyTypeDyn = object.getDynamicObject("companytype");
            DynamicObject industryTypeDyn = object.getDynamicObject("industrytype");
            // computeIfAbsent never yields null here, so Optional.of always runs the setter. An
            // org that is a company but has no group row gets a fresh BO built from its id.
            Optional.of(map.computeIfAbsent(orgId, OrgBatchCheck4LayerModelBO::new)).ifPresent(orgBatchCheck4LayerModelBO -> {
                orgBatchCheck4LayerModelBO.setCompanyType(companyTypeDyn);
                orgBatchCheck4LayerModelBO.setIndustryType(industryTypeDyn);
            });
        }
        // 查询部门信息
        serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
        DynamicObject[] orgDepartmentInfo =
            serviceHelper.query("adminorg,departmenttype", new QFilter[] {qFilter});
        for (DynamicObject object : orgDepartmentInfo) {
            long orgId = object.getLong("adminorg.id");
            DynamicObject departmentType = object.getDynamicObject("departmenttype");
            // Department data is added to the same BO, so an org present in several tables ends up
            // with all of their fields.
            Optional.of(map.computeIfAbsent(orgId, OrgBatchCheck4LayerModelBO::new)).ifPresent(orgBatchCheck4LayerModelBO -> orgBatchCheck4LayerModelBO.setDepartmentType(departmentType));
        }
        return map;
    }

    /**
     *
     * @param boIdSet 单据中要校验的组织
     * @param effectDate 单据生效日期
     * @return 在单据生效日期之内停用的组织，或者将要停用的组织
     */
    public static Set<Long> queryDisableOrgBoIdSet(Set<Long> boIdSet, Date effectDate) {
        // Returns boids that have a disabled version with datastatus "1" or "2" ending on or after
        // the effect date, whether or not that version is current.
        QFilter adminFilter = new QFilter("boid", "in", boIdSet);
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("enable", "=", "0"));
        adminFilter.and(new QFilter("datastatus", "in", new String[]{"1", "2"}));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("boid", new QFilter[] {adminFilter});
        return orgColl.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     *
     * @param boIdSet 单据中要校验的组织
     * @param effectDate 单据生效日期
     * @return 在单据生效日期之后或同天停用的组织，或者将要停用的组织
     */
    public static DynamicObjectCollection queryFutureDisableOrgBoIdSet(Set<Long> boIdSet, Date effectDate) {
        // Returns the raw boid and bsed rows of disabled non-current versions with datastatus "0"
        // ending on or after the date. A boid can therefore appear once per version.
        QFilter adminFilter = new QFilter("boid", "in", boIdSet);
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("enable", "=", "0"));
        adminFilter.and(new QFilter("datastatus", "=", "0"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        return adminHelper.queryOriginalCollection("boid,bsed", new QFilter[] {adminFilter});
    }

    public static Map<Long, DynamicObject> queryCurBillInfoChgOrgs(Long currentBillId) {
        // Reads the bill's info-change entries keyed by the org's boid. Two such entries for the
        // same org make toMap throw IllegalStateException.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter qFilter = new QFilter("billid", "=", currentBillId);
        qFilter.and("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_INFO);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});
        return Stream.of(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), dy -> dy));
    }

    /**
     * 批量获取，最新有效版本的行政组织id
     * @param boIdSet
     * @return K：组织boId V：有效版本的组织Id
     */
    public static Map<Long, Long> queryNewBoIdOrgIdMap(Set<Long> boIdSet) {
        // Rows are ordered by bsed descending, and groupingBy keeps encounter order in each list,
        // so element 0 is the latest version. For example, versions with bsed day 1 (id 11) and
        // day 9 (id 19) give id 19.
        QFilter adminFilter = new QFilter("boid", "in", boIdSet);
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("enable", "=", "1"));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("boid,id", new QFilter[] {adminFilter}, "bsed desc");

        Map<Long, List<DynamicObject>> orgGroupMap = orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        Map<Long, Long> boIdOrgIdMap = Maps.newHashMapWithExpectedSize(orgColl.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : orgGroupMap.entrySet()) {
            // 拿到最新生效的版本id
            Long orgId = entry.getValue().get(0).getLong("id");
            boIdOrgIdMap.put(entry.getKey(), orgId);
        }
        return boIdOrgIdMap;
    }

    public static List<CycleOrgBean> queryAdminOrgColl(Date effectDate) {
        // Selects relations of type 1010L whose version covers the effect date, meaning it starts
        // on or before the date and ends on or after it.
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("bsed", "<=", effectDate));
        adminFilter.and("coopreltype", "=", 1010L);
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("org,cooporgteam,bsed,bsled", new QFilter[] {adminFilter});
        List<CycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            Long orgId = dy.getLong("org");
            Long coopOrgId = dy.getLong("cooporgteam");
            // Rows missing either end of the edge are dropped, since a cycle search cannot follow
            // them.
            if (isInvalidOrgId(orgId) || isInvalidOrgId(coopOrgId)) {
                continue;
            }
            CycleOrgBean cycleOrg = new CycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setCoopOrgId(coopOrgId);
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            // Beans built from stored relations are tagged "admin". Bill-derived beans such as
            // those from assembleCycleOrg are left without a tag.
            cycleOrg.setDataSource("admin");
            result.add(cycleOrg);
        }
        return result;
    }

    public static List<CycleOrgBean> queryFutureAdminOrgColl(Date effectDate) {
        // Unlike queryAdminOrgColl, versions with datastatus "0" are taken with only an end bound,
        // so versions starting after the date are included.
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "=", "0"));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and("coopreltype", "=", 1010L);
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("org,cooporgteam,bsed,bsled", new QFilter[] {adminFilter});
        List<CycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            Long orgId = dy.getLong("org");
            Long coopOrgId = dy.getLong("cooporgteam");
            if (isInvalidOrgId(orgId) || isInvalidOrgId(coopOrgId)) {
                continue;
            }
            CycleOrgBean cycleOrg = new CycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setCoopOrgId(coopOrgId);
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            cycleOrg.setDataSource("admin");
            result.add(cycleOrg);
        }
        return result;
    }

    public static List<StructCycleOrgBean> queryStructAdminOrgColl(Set<Long> orgIds, Date effectDate) {
        // Selects struct rows of the given orgs whose version covers the effect date.
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("bsed", "<=", effectDate));
        adminFilter.and("adminorg", "in", orgIds);
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("adminorg,parentorg,structproject,structlongnumber,bsed,bsled", new QFilter[] {adminFilter});
        List<StructCycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            Long orgId = dy.getLong("adminorg");
            Long parentOrgId = dy.getLong("parentorg");
            // Rows without a parent end the chain, so they cannot be part of a cycle and are
            // skipped.
            if (isInvalidOrgId(orgId) || isInvalidOrgId(parentOrgId)) {
                continue;
            }
            StructCycleOrgBean cycleOrg = new StructCycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setParentId(parentOrgId);
            cycleOrg.setStructproject(dy.getLong("structproject"));
            cycleOrg.setStructLongNumber(dy.getString("structlongnumber"));
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            cycleOrg.setDataSource("admin");
            result.add(cycleOrg);
        }
        return result;
    }

    /**
     * 判断时间是否交叉
     * @param isTime
     * @param checkOrg
     * @param coopOrg
     * @return
     */
    public static boolean isTimeOverlap(boolean isTime, CycleOrgBean checkOrg, CycleOrgBean coopOrg) {
        // With isTime false, every pair counts as overlapping, so the cycle search then ignores
        // dates.
        if (!isTime) {
            return true;
        }
        // The intervals overlap when they strictly intersect or when one's start falls on the same
        // day as the other's end. For example, day 1–10 against day 10–20 overlaps through the day
        // match. All four dates must be non-null.
        return (checkOrg.getBsed().before(coopOrg.getBsled()) && checkOrg.getBsled().after(coopOrg.getBsed()))
            || HRDateTimeUtils.dayEquals(checkOrg.getBsed(), coopOrg.getBsled())
            || HRDateTimeUtils.dayEquals(checkOrg.getBsled(), coopOrg.getBsed());
    }

    /**
     * 判断组织是否有环
     * @return
     */
    public static Deque<CycleOrgBean> containsCycle(CycleOrgBean checkOrg,
        Map<Long, List<CycleOrgBean>> orgIdNodesMap, boolean isTime) {
        // Depth-first search for a path of relation edges leading back to checkOrg's org. It
        // returns the stack holding the closing edge when a cycle is found, or null when none is
        // found.
        Deque<CycleOrgBean> stack = new ArrayDeque<>();
        // An edge from an org to itself is returned at once as a cycle of length one.
        if (checkOrg.getOrgId() != null && checkOrg.getCoopOrgId() != null
            && checkOrg.getOrgId().equals(checkOrg.getCoopOrgId())) {
            // 如果出现自己关联自己的情况，直接视为成环
            stack.push(checkOrg);
            return stack;
        }

        // recordSet records every bean already expanded, so each bean is taken at most once, even
        // when it is reachable along several edges.
        Set<CycleOrgBean> recordSet = Sets.newHashSetWithExpectedSize(orgIdNodesMap.size() << 3);
        stack.push(checkOrg);
        Long checkOrgId = checkOrg.getOrgId();
        boolean hasCycle = false;
        while (!hasCycle && !stack.isEmpty()) {
            CycleOrgBean current = stack.pop();
            Long coopId = current.getCoopOrgId();
            // orgIdNodesMap must be keyed by the org each bean starts from. A missing key means
            // the current edge leads nowhere.
            List<CycleOrgBean> coopNodeList = orgIdNodesMap.getOrDefault(coopId, new ArrayList<>(48));
            for (CycleOrgBean coopOrg : coopNodeList) {
                if (!recordSet.add(coopOrg)) {
                    continue;
                }
                // Only edges whose dates overlap the edge that led to them are followed.
                if (!isTimeOverlap(isTime, current, coopOrg)) {
                    continue;
                }
                // An edge that leads back into checkOrg's org and also overlaps checkOrg closes
                // the cycle. The bill number of that edge is copied onto current so callers can
                // report it.
                if (checkOrgId.equals(coopOrg.getCoopOrgId()) && isTimeOverlap(isTime, checkOrg, coopOrg)) {
                    // 如果检查的组织，cooprel也存在这个组织，此时也进入死循环判断
                    hasCycle = true;
                    current.setBillNo(coopOrg.getBillNo());
                    stack.push(current);
                    break;
                }
                // current is pushed again under each neighbor, so the stack keeps the edges along
                // the way. For example, checking A→B with B→C and C→A: A→B is popped, A→B and B→C
                // are pushed, B→C is popped, C→A closes the cycle, and the returned stack holds
                // B→C on top of A→B.
                stack.push(current);
                stack.push(coopOrg);
            }
        }
        return hasCycle ? stack : null;
    }

    /**
     * A checkDate is accepted when it lies between bsed and bsled, matches either end by day, or
     * precedes bsed. Only a date past the end is rejected. For example, with a version from day 10
     * to day 20, day 5 and day 15 pass and day 25 fails.
     */
    public static boolean isExistsHisInterval(Date checkDate, DynamicObject dynamicObject) {
        Date bsed = dynamicObject.getDate("bsed");
        Date bsled = dynamicObject.getDate("bsled");
        // 判断时间是否在map中的区间里
        if ((HRDateTimeUtils.dayBefore(bsed, checkDate) && HRDateTimeUtils.dayBefore(checkDate, bsled)) ||
            HRDateTimeUtils.dayEquals(checkDate, bsed) ||
            HRDateTimeUtils.dayEquals(checkDate, bsled) ||
            HRDateTimeUtils.dayBefore(checkDate, bsed)) {
            return true;
        }
        return false;
    }

    /**
     * 查询父组织下，生效日期之后仍有效的子组织名称。
     * @param parentBoIdSet 父组织的boId
     * @return
     */
    public static List<OrgBatchCheckDto> queryAdminOrgLocaleNames(Set<Long> parentBoIdSet, Date effectDate, boolean isEnabled) {
        // Returns one dto per version of each child org and per locale, because of the join on the
        // localized table, so one org can yield several rows with different localeIds.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fboid, a.fparentid, b.flocaleid, b.fname, a.fbsed, a.fbsled, a.fdatastatus ")
            .append("from t_haos_adminorg a ")
            .append("left join t_haos_adminorg_l b on b.fid = a.fid ")
            .append("where a.fparentid in (");
        // One placeholder is written per id, and the trailing comma is then removed. parentBoIdSet
        // must be non-empty, or the removed character is the opening parenthesis.
        parentBoIdSet.forEach(id -> sb.append('?').append(','));
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');

        // 非失效状态
        sb.append(" and a.fdatastatus in ('0','1','2') ");
        // 已启用数据
        if (isEnabled) {
            // The enabled filter is applied only on request, so callers can include disabled
            // children in name checks.
            sb.append(" and a.fenable = '1' ");
        }
        // 已初始化数据
        sb.append(" and a.finitstatus = '2' ");
        // 增加时间过滤
        sb.append(" and a.fbsled >= ?");
        // Parameters follow placeholder order: the parent ids for the IN list, then the effect
        // date for the bsled bound.
        List<Object> params = Lists.newArrayListWithExpectedSize(parentBoIdSet.size() + 1);
        params.addAll(parentBoIdSet);
        params.add(effectDate);

        try (DataSet ds = HRDBUtil.queryDataSet("queryAdminOrgLocaleNames", new DBRoute("haos"), sb.toString(), params.toArray())) {
            for (Row data : ds) {
                OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
                checkDto.setOrgBoId(data.getLong("fboid"));
                checkDto.setParentOrgId(data.getLong("fparentid"));
                checkDto.setLocaleId(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                checkDto.setOrgBsed(data.getDate("fbsed"));
                checkDto.setOrgBsled(data.getDate("fbsled"));
                checkDto.setDataStatus(data.getString("fdatastatus"));
                result.add(checkDto);
            }
        }
        return result;
    }

    /**
     * 查询父组织的组织名称。
     * @param parentIdSet 父组织的id
     * @return
     */
    public static List<OrgBatchCheckDto> queryBillOrgLocaleNames(Set<Long> parentIdSet) {
        // Reads bill entries under the given parent version ids in bills of status B or D, one row
        // per entry and locale.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbillno,b.fadminorgid,a.feffdt,b.festablishmentdate,b.fchangetypeid,b.fparentid,c.flocaleid,c.fname, b.fadminorgboid, b.fnumber ")
            .append("from t_homs_orgchgbill a ")
            .append("left join t_homs_orgchgbillentry b on b.fid = a.fid ")
            .append("left join t_homs_orgchgbillentry_l c on c.fentryid = b.fentryid ")
            .append("where a.fbillstatus in('B','D') ")
            .append("and b.fparentid in (");
        // Same placeholder construction as queryAdminOrgLocaleNames, so the set must be non-empty.
        parentIdSet.forEach(id -> sb.append('?').append(','));
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');

        try (DataSet ds = HRDBUtil.queryDataSet("queryBillOrgLocaleNames", new DBRoute("haos"), sb.toString(), parentIdSet.toArray())) {
            for (Row data : ds) {
                Long type = data.getLong("fchangetypeid");
                // Merge and split entries are skipped, matching queryCurrentOrgCollectionByBillId,
                // which also excludes them.
                if (OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(type) || OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(type)) {
                    continue;
                }
                OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
                checkDto.setOrgId(data.getLong("fadminorgid"));
                checkDto.setChangeTypeId(type);
                checkDto.setOrgBoId(data.getLong("fadminorgboid"));
                checkDto.setNumber(data.getString("fnumber"));
                checkDto.setBillNo(data.getString("fbillno"));
                checkDto.setParentOrgId(data.getLong("fparentid"));
                checkDto.setLocaleId(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                //增加生效日期收集
                checkDto.setEffectDate(data.getDate("feffdt"));
                checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
                result.add(checkDto);
            }
        }
        return result;
    }

    /**
     * 查询父组织的组织名称。
     * @param parentIdSet 父组织的boId
     * @return
     */
    public static List<OrgBatchCheckDto> queryBillOrgLocaleNamesByParentBoId(Set<Long> parentIdSet) {
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        // Unlike queryBillOrgLocaleNames, the parent is matched by its boid through the join on
        // t_haos_adminorg, so entries pointing at any version of the parent are found.
        sb.append("select a.fbillno,b.fadminorgid,a.feffdt,b.festablishmentdate,b.fchangetypeid,b.fparentid,c.flocaleid,c.fname, b.fadminorgboid, b.fnumber ")
            .append("from t_homs_orgchgbill a ")
            .append("left join t_homs_orgchgbillentry b on b.fid = a.fid ")
            .append("left join t_homs_orgchgbillentry_l c on c.fentryid = b.fentryid ")
            .append("left join t_haos_adminorg d on d.fid = b.fparentid ")
            .append("where a.fbillstatus in('B','D') ")
            .append("and d.fboid in (");
        // The set must be non-empty for the IN list to stay valid.
        parentIdSet.forEach(id -> sb.append('?').append(','));
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');

        try (DataSet ds = HRDBUtil.queryDataSet("queryBillOrgLocaleNamesByParentBoId", new DBRoute("haos"), sb.toString(), parentIdSet.toArray())) {
            for (Row data : ds) {
                Long type = data.getLong("fchangetypeid");
                if (OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(type) || OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(type)) {
                    continue;
                }
                OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
                checkDto.setOrgId(data.getLong("fadminorgid"));
                checkDto.setChangeTypeId(type);
                checkDto.setOrgBoId(data.getLong("fadminorgboid"));
                checkDto.setNumber(data.getString("fnumber"));

                checkDto.setBillNo(data.getString("fbillno"));
                checkDto.setParentOrgId(data.getLong("fparentid"));
                checkDto.setLocaleId(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
                //增加生效日期收集
                checkDto.setEffectDate(data.getDate("feffdt"));
                checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
                result.add(checkDto);
            }
        }
        return result;
    }

    /**
     * 构造 bean
     * @param orgId 组织
     * @param coopOrgId 协作组织
     * @return
     */
    public static CycleOrgBean assembleCycleOrg(Long orgId, Long coopOrgId, Date effectDate) {
        // Builds an open-ended edge for a relation taken from a bill, starting on the effect date.
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(coopOrgId);
        cycleOrg.setBsed(effectDate);
        // The current time is only a fallback end date, used when parsing the far-future end
        // fails.
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        return cycleOrg;
    }

    /**
     * 格式化  生效日期->失效日期
     * @param startTime
     * @param endTime
     * @return
     */
    public static String getTimeSpan(Date startTime, Date endTime) {
        // Missing dates are only logged, and formatting continues with them.
        if (startTime == null || endTime == null) {
            LOGGER.info("kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper.getTimeSpan startTime [{}], endTime: [{}]", startTime, endTime);
        }
        String toNow = ResManager
            .loadKDString("至今", "OrgBatchDisableCheckServiceImpl_9", "odc-homs-business");
        // Produces start and end in yyyy-MM-dd form joined by "-". An end equal to either
        // far-future sentinel is shown as the resource text for an open end.
        return HRDateTimeUtils.format(startTime, "yyyy-MM-dd") + "-" +
            (lastDate.equals(endTime) || lastDate3000.equals(endTime) ? toNow
                : HRDateTimeUtils.format(endTime, "yyyy-MM-dd"));
    }

    /**
     * 获取父组织对应的组织类别
     *
     * @param parentBoIds
     * @param effectDate
     * @return
     */
    public static Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> getParentAdminStdTypeByBoId(Set<Long> parentBoIds, Date effectDate) {
        // Maps each parent boid to its type on the effect date, using versions that cover the
        // date.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "in", parentBoIds);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("bsed", "<=", effectDate));

        DynamicObject[] dynamicObjects =
            serviceHelper.queryOriginalArray("id,boid,adminorgtype,bsed,bsled", new QFilter[] {qFilter});
        Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> result = new HashMap<>();
        for (DynamicObject dy : dynamicObjects) {
            // The query already limits versions by date. This check keeps only those whose
            // interval, judged by day, contains or follows the effect date.
            if (OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dy)) {
                // Several matching versions of one boid overwrite each other, so the one read last
                // wins.
                result.put(dy.getLong("boid"), new OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam(false,
                    dy.getLong("adminorgtype"), effectDate, dy.getDate("bsled")));
            }
        }
        return result;
    }

    /**
     * 获取父组织未来版本对应的组织类别
     *
     * @param parentBoIds
     * @param effectDate
     * @return
     */
    public static Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> getFutureParentAdminStdTypeByBoId(Set<Long> parentBoIds, Date effectDate) {
        // Unlike the method above, versions with datastatus "0" are read without date bounds.
        // isExistsHisInterval then drops those that ended before the effect date.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "in", parentBoIds);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "=", "0"));
        qFilter.and(new QFilter("enable", "=", "1"));

        DynamicObject[] dynamicObjects =
            serviceHelper.queryOriginalArray("id,boid,adminorgtype,bsed,bsled", new QFilter[] {qFilter});
        Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> result = new HashMap<>();
        for (DynamicObject dy : dynamicObjects) {
            if (OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dy)) {
                result.put(dy.getLong("boid"), new OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam(false,
                    dy.getLong("adminorgtype"), effectDate, dy.getDate("bsled")));
            }
        }
        return result;
    }

    /**
     * 获取父组织和其对应的子组织boid合集
     * @param parentOrgIdOrgDynamicMap
     * @return
     */
    public static Map<Long, Set<Long>> getParentOrgIdOrgIdSetMap(Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap) {
        // Each parent maps to the set of its children's boids, so duplicate boids in the list
        // collapse.
        Map<Long, Set<Long>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : parentOrgIdOrgDynamicMap.entrySet()) {
            List<DynamicObject> dyList = entry.getValue();
            Set<Long> orgBoIdSet = Sets.newHashSetWithExpectedSize(dyList.size());
            for (DynamicObject dy : dyList) {
                orgBoIdSet.add(dy.getLong("boid"));
            }
            parentOrgIdOrgIdSetMap.put(entry.getKey(), orgBoIdSet);
        }
        return parentOrgIdOrgIdSetMap;
    }

    public static Map<Long, EnableSubValidate> getParentOrg2SubNames(
        Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap) {
        // Each parent maps to its children's bracketed names and the latest bsled among them.
        // Every child must carry a non-null bsled.
        Map<Long, EnableSubValidate> parentOrg2SubNames =
            Maps.newHashMapWithExpectedSize(parentOrgIdOrgDynamicMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : parentOrgIdOrgDynamicMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            EnableSubValidate enableSubValidate = new EnableSubValidate();
            Map<Long, String> boidToNames = Maps.newHashMapWithExpectedSize(parentOrgIdOrgDynamicMap.size());
            // Starting from the epoch means any real bsled replaces it. For example, children
            // ending on day 10 and day 30 give day 30.
            Date latestBsled =  new Date(0L);
            for (DynamicObject dynamicObject : value) {
                boidToNames.put(dynamicObject.getLong("boid"), "[" + dynamicObject.getString("name") + "]");
                Date bsled = dynamicObject.getDate("bsled");
                if (bsled.after(latestBsled)) {
                    latestBsled = bsled;
                }
            }
            enableSubValidate.setEndTime(latestBsled);
            enableSubValidate.setBoidToNames(boidToNames);
            parentOrg2SubNames.put(entry.getKey(), enableSubValidate);
        }
        return parentOrg2SubNames;
    }

    public static Map<Long, Long> getPositionCountByOrg(List<Long> boidList) {
        // Counts positions per adminorg from the remote response. An empty response or a code
        // other than 200 leaves the map empty, so no org shows any positions.
        Map<String, Object> orgPositionMap =
                (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService", "queryPositionHisAndFutureByOrgIds", new Object[] {boidList});
        Map<Long, Long> positionSumMap = new HashMap<>(boidList.size());
        // 按行政组织统计岗位数量
        if (!CollectionUtils.isEmpty(orgPositionMap)) {
            // A non-empty response must carry an Integer code, because it is unboxed here.
            int code = (Integer)orgPositionMap.get("code");
            if (code == 200) {
                List<Map<String, Object>> positionInfoList = (List<Map<String, Object>>)orgPositionMap.get("data");
                // Each position's adminorg must be present, because its string form is parsed as a
                // long. Orgs without positions are absent from the map.
                positionSumMap = positionInfoList.stream().collect(
                        Collectors.groupingBy(position -> Long.parseLong(position.get("adminorg").toString()), Collectors.counting()));
            }
        }
        return positionSumMap;
    }

    /**
     * Same as the single-argument overload, with the date passed to the remote service as a second
     * argument.
     */
    public static Map<Long, Long> getPositionCountByOrg(List<Long> boidList, Date date) {
        Map<String, Object> orgPositionMap =
            (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                "queryPositionHisAndFutureByOrgIds", new Object[] {boidList, date});
        Map<Long, Long> positionSumMap = new HashMap<>(boidList.size());
        // 按行政组织统计岗位数量
        if (!CollectionUtils.isEmpty(orgPositionMap)) {
            int code = (Integer)orgPositionMap.get("code");
            if (code == 200) {
                List<Map<String, Object>> positionInfoList = (List<Map<String, Object>>)orgPositionMap.get("data");
                positionSumMap = positionInfoList.stream().collect(
                    Collectors.groupingBy(position -> Long.parseLong(position.get("adminorg").toString()), Collectors.counting()));
            }
        }
        return positionSumMap;
    }

    /**
     * Holds the result for one parent built by getParentOrg2SubNames. endTime is the latest bsled
     * among its children.
     */
    public static class EnableSubValidate{
        /**
         * K:子组织的boid
         * V:"["+name+"]"
         */
        private Map<Long, String> boidToNames;
        private Date endTime;

        public Map<Long, String> getBoidToNames() {
            return boidToNames;
        }

        public void setBoidToNames(
            Map<Long, String> boidToNames) {
            this.boidToNames = boidToNames;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(final Date endTime) {
            this.endTime = endTime;
        }
    }

    public static List<StructCycleOrgBean> queryParentOrgColl(Date effectDate, Set<Long> parentIds) {
        // Selects struct rows of the given orgs covering the effect date. Unlike
        // queryStructAdminOrgColl, rows without a parent are kept and no data source tag is set.
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("bsed", "<=", effectDate));
        adminFilter.and(new QFilter("adminorg", "in", parentIds));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgstruct");

        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("adminorg,parentorg,structlongnumber,structproject,bsed,bsled", new QFilter[] {adminFilter});
        List<StructCycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            Long orgId = dy.getLong("adminorg");
            StructCycleOrgBean cycleOrg = new StructCycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setStructLongNumber(dy.getString("structlongnumber"));
            cycleOrg.setStructproject(dy.getLong("structproject"));
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            cycleOrg.setParentId(dy.getLong("parentorg"));
            result.add(cycleOrg);
        }
        return result;
    }

    /**
     * 判断组织是否有环
     *
     * @param checkOrg
     *            要校验的组织
     * @param orgIdNodesMap
     *            组织和上级组织的映射关系
     * @param isTime
     *            是否根据时间校验环信息
     * @return
     */
    public static Deque<StructCycleOrgBean> containsStructCycle(StructCycleOrgBean checkOrg,
        Map<Long, List<StructCycleOrgBean>> orgIdNodesMap, boolean isTime) {
        // Same depth-first search as containsCycle, but it follows parentId edges and needs the
        // struct project to match. There is no self-loop shortcut, so an org that is its own
        // parent is found through the lookup instead.
        Deque<StructCycleOrgBean> stack = new ArrayDeque<>();

        Set<StructCycleOrgBean> recordSet = Sets.newHashSetWithExpectedSize(orgIdNodesMap.size() << 3);
        stack.push(checkOrg);
        Long checkOrgId = checkOrg.getOrgId();
        boolean hasCycle = false;
        while (!hasCycle && !stack.isEmpty()) {
            StructCycleOrgBean current = stack.pop();
            // orgIdNodesMap must be keyed by org id. The lookup finds the struct rows of current's
            // parent.
            Long parentId = current.getParentId();
            List<StructCycleOrgBean> coopNodeList = orgIdNodesMap.getOrDefault(parentId, new ArrayList<>(48));
            for (StructCycleOrgBean coopOrg : coopNodeList) {
                if (!recordSet.add(coopOrg)) {
                    continue;
                }
                if (!isTimeOverlapStruct(isTime, current, coopOrg)) {
                    continue;
                }
                // Reaching a row whose parent is the checked org means the chain leads back to it.
                // For example, checking A with parent B, where B's row has parent A, closes at
                // once.
                if (checkOrgId.equals(coopOrg.getParentId()) && isTimeOverlapStruct(isTime, checkOrg, coopOrg)) {
                    // 如果检查的组织是该节点的上级，说明成环
                    hasCycle = true;
                    current.setBillNo(coopOrg.getBillNo());
                    stack.push(current);
                    break;
                }
                // As in containsCycle, current is pushed under each unvisited neighbor, so the
                // returned stack holds the path to the closing row.
                stack.push(current);
                stack.push(coopOrg);
            }
        }
        return hasCycle ? stack : null;
    }

    public static boolean isTimeOverlapStruct(boolean isTime, StructCycleOrgBean checkOrg,
        StructCycleOrgBean coopOrg) {
        if (!isTime) {
            return true;
        }
        // With isTime true, rows must belong to the same struct project before dates are compared,
        // so cycles never span two projects. checkOrg's structproject must be non-null.
        return (checkOrg.getStructproject().equals(coopOrg.getStructproject())) && (
            (checkOrg.getBsed().before(coopOrg.getBsled()) && checkOrg.getBsled().after(coopOrg.getBsed()))
                || HRDateTimeUtils.dayEquals(checkOrg.getBsed(), coopOrg.getBsled())
                || HRDateTimeUtils.dayEquals(checkOrg.getBsled(), coopOrg.getBsed()));
    }

    /**
     * 查询单据的分录中的上级组织结构
     * @param checkDtoList
     */
    public static void queryBillStructEntryOrgList(List<OrgBatchCheckDto> checkDtoList) {
        if (CollectionUtils.isEmpty(checkDtoList)) {
            return;
        }
        // 查询组织结构数据来源的分录id
        List<Long> entryIds = checkDtoList.stream().map(orgBatchCheckDto -> orgBatchCheckDto.getEntryId()).collect(Collectors.toList());
        // Each dto must have a distinct, non-null entry id and a non-null bill number, because
        // toMap rejects duplicate keys and null values.
        if (CollectionUtils.isEmpty(entryIds)) {
            return;
        }
        Map<Long, String> billNoMap =
                checkDtoList.stream().collect(Collectors.toMap(orgBatchCheckDto -> orgBatchCheckDto.getEntryId(), orgBatchCheckDto -> orgBatchCheckDto.getBillNo()));
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("id", "in", entryIds);
        // The struct sub-entries are read in one query for all collected entry ids.
        DynamicObject[] dyArr = entryHelper.query("id,adminorg,struct_project_entry.struct_project,struct_project_entry.struct_parent_org",
                new QFilter[]{entryFilter});
        Map<Long, DynamicObject> entryMap = Arrays.asList(dyArr).stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));
        for (OrgBatchCheckDto orgBatchCheckDto : checkDtoList) {
            Long entryId = orgBatchCheckDto.getEntryId();
            // Entries absent from the query result, or without any struct rows, keep whatever
            // structCycleOrgBeans they already had.
            if (!entryMap.containsKey(entryId)) {
                continue;
            }
            DynamicObject entryDy = entryMap.get(entryId);
            if (!entryDy.containsProperty("struct_project_entry")) {
                continue;
            }
            DynamicObjectCollection structCollection = entryDy.getDynamicObjectCollection("struct_project_entry");
            if (CollectionUtils.isEmpty(structCollection)) {
                continue;
            }
            // Any earlier list on the dto is replaced, so calling this twice does not duplicate
            // beans.
            orgBatchCheckDto.setStructCycleOrgBeans(new ArrayList<>(structCollection.size()));
            structCollection.forEach(dynamicObject -> {
                // One bean is built per struct row, holding the entry's org id, the row's parent
                // and project ids, and the bill number. These beans are the edges
                // containsStructCycle follows for bill entries.
                orgBatchCheckDto.getStructCycleOrgBeans()
                        .add(new StructCycleOrgBean(entryDy.getDynamicObject("adminorg").getLong("id"),
                                HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("struct_parent_org")),
                                HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("struct_project")),
                                billNoMap.get(entryId)));
            });
        }
    }
}
