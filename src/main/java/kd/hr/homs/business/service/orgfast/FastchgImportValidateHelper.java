/*
 * Validates rows of an administrative-organization import, both fast creation (operate key "save")
 * and change confirmation (operate key "confirmchangenoaudit"), and collects localized error
 * messages for each row. The constructor preloads enabled reference data, the user's business-unit
 * and admin-org permissions, and versions that start after now, and it groups the rows by their
 * start date "bsed". The public check methods read these caches and append to one shared errorMap
 * keyed by row index. Several checks also write values back into the rows: sort index, resolved
 * adminorg, country taken from city, change type and scene, effdt, and generated numbers. Callers
 * read the result through getErrorMap or the return value of checkOrgNumberEffectiveness, and
 * nothing clears the map between calls.
 */
package kd.hr.homs.business.service.orgfast;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.constants.TeamCoopRelConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.common.model.OrgNameBean;

/**
 * Some check methods take a row array as a parameter, while others use the rows passed to the
 * constructor. All of them write into the same errorMap, keyed by each row's getDataEntityIndex,
 * so messages from different checks pile up on the same row.
 */
public class FastchgImportValidateHelper {

    private static final Log LOG = LogFactory.getLog(FastchgImportValidateHelper.class);
    /**
     * Maps enabled change type ids to their names. The map is static and every constructor call
     * replaces it, so all instances see the map of the most recently built helper. It only feeds
     * the in-progress bill message in checkOrgNumberEffectiveness.
     */
    private static Map<Long, String> changeTypeMap;
    /**
     * Rows of in-progress change bills, loaded once through
     * OrgBatchBillCheckHelper.queryBillOrgList. Each check builds its own map from this list,
     * keyed by org boid, parent id or number. Where a merge function is given, the last row for a
     * key wins.
     */
    private List<OrgBatchCheckDto> checkDtoList;
    /**
     * Maps a row index to its messages, in the order they were added. recordErrorMsgInMap and
     * several inline blocks use getOrDefault and then put, so a row's list is created on first use
     * and later messages append to the same list.
     */
    private Map<Integer, List<String>> errorMap = new HashMap<>();
    /**
     * Versions that start after now, keyed by org boid and, in the next map, by number; a set of
     * their numbers follows. constructFutureOrgInfo fills these once in the constructor. When two
     * future versions share a key, the later query row replaces the earlier one.
     */
    Map<Long, DynamicObject> futureChgOrgMap = Maps.newHashMapWithExpectedSize(16);
    Map<String, DynamicObject> futureNumber2ChgOrgMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Future names indexed as parent org boid, then locale id, then name value, mapping to an
     * OrgNameBean that holds the name and the future start date. GLang entries and empty names are
     * not indexed.
     */
    Map<Long, Map<String, Map<String, OrgNameBean>>> futureOrgNames = Maps.newHashMapWithExpectedSize(16);
    Set<String> futureOrgNumbers = Sets.newHashSetWithExpectedSize(16);
    /**
     * Enabled change scenes by id. A disabled or unknown scene has no entry, so lookups return
     * null and the containsKey guards in checkBasedataInBU skip their checks for it.
     */
    private Map<Long, DynamicObject> changesceneMap;
    /**
     * Enabled admin org types by id. checkAdminorgtype applies its field rules only when the row's
     * type is a key here.
     */
    private Map<Long, DynamicObject> adminorgTypeMap;
    /**
     * Maps an org type id to its standard type id (adminorgtypestd). The template checks compare
     * standard ids against the OrgBatchCheckConstants sets; a type missing here yields null, and
     * those checks skip the row.
     */
    private Map<Long, Long> orgTypeStdIdMap;
    /**
     * Maps a legal entity id to its use org id, for entities whose oprsts is "1" only.
     * checkBasedataInBU reports any corporate org whose id is not a key here.
     */
    private Map<Long, Long> lawentityMap;
    /**
     * Business unit ids the user may manage, from getDefaultOrg. Checks compare the "org.id" of
     * the row or of its parent against this list.
     */
    private List<Long> buids;
    /**
     * Admin org boids the user is authorized for, from getPermOrgs. Used both for the row's own
     * boid and for its parent's boid.
     */
    private List<Long> permOrgs;

    /**
     * Rows grouped by their exact start date, so rows that share a date are validated with one
     * query per date. Rows with a null bsed are left out of every check that iterates this map.
     */
    private Map<Date, List<ExtendedDataEntity>> bsedMap;
    /**
     * All rows given to the constructor, including those without bsed. Used by checks that must
     * see the whole import.
     */
    private ExtendedDataEntity[] dataEntities;

    /**
     * Pattern used to format every date shown in the messages.
     */
    private static final String YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * Multi-language fields that compareOrgBaseInfo compares locale by locale against the current
     * base-info version.
     */
    private static String[] multiLangFields = new String[]{"name", "simplename", "detailaddress", "description", "safedescription",
            "positioning", "mainduty"};
    /**
     * Basedata reference paths that compareOrgBaseInfo compares by id against the current
     * base-info version.
     */
    private static String[] basedataFields = new String[]{"adminorgtype.id", "parentorg.id", "corporateorg.id", "belongcompany.id",
            "adminorglayer.id", "adminorgfunction.id", "companyarea.id", "city.id", "workplace.id", "safelevel.id",
            "safetype.id"};
    /**
     * validateNameSpecialChar uses the pattern helper to test names and the tips helper to list
     * every separator in its message.
     */
    private PatternUtil patternUtil = new PatternUtil();
    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    /**
     * Loads reference data in a fixed order: change types, in-progress bill rows, scenes, org
     * types and legal entities. Business units are loaded before admin-org permissions because
     * getPermOrgs reads buids in its filter. Last, it groups the rows by bsed and loads future
     * versions, so every check method can be called right after construction.
     */
    public FastchgImportValidateHelper(ExtendedDataEntity[] dataEntities) {
        DynamicObject[] changeTypes = getBaseData("haos_orgchangetype");
        // Keyed by id with the default toMap collector, which throws on a duplicate key.
        changeTypeMap = Arrays.stream(changeTypes).collect(Collectors.toMap(dy -> dy.getLong("id"),
                changeType -> changeType.getString("name")));
        this.checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();
        DynamicObject[] changescenes = getBaseData("haos_changescene");
        this.changesceneMap = Arrays.stream(changescenes).collect(Collectors.toMap(scene -> scene.getLong("id"), Function.identity()));
        DynamicObject[] adminorgtypes = getBaseData("haos_adminorgtype");
        this.adminorgTypeMap = Arrays.stream(adminorgtypes).collect(Collectors.toMap(adminorgtype -> adminorgtype.getLong("id"),
                Function.identity()));
        this.orgTypeStdIdMap = Arrays.stream(adminorgtypes).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getLong("adminorgtypestd.id")));
        DynamicObject[] lawentitys = getBaseData("hbss_lawentity");
        // Only legal entities whose oprsts is "1" enter the map. checkBasedataInBU reports
        // entities with any other status as missing or disabled.
        this.lawentityMap = Arrays.stream(lawentitys)
                .filter(lawentity -> "1".equals(lawentity.getString("oprsts")))
                .collect(Collectors.toMap(lawentity -> lawentity.getLong("id"), lawentity -> lawentity.getLong("useorg.id")));
        this.buids = getDefaultOrg();
        this.permOrgs = getPermOrgs();
        this.dataEntities = dataEntities;
        // Grouping uses Date equality. Two rows on the same day but with different times fall into
        // separate groups and trigger separate queries.
        this.bsedMap = Arrays.stream(dataEntities)
                .filter(ex -> ex.getDataEntity().getDate("bsed") != null)
                .collect(Collectors.groupingBy(extendedDataEntity -> extendedDataEntity.getDataEntity().getDate("bsed")));
        // Fills the four future* fields in place. The method is static and takes the maps as
        // parameters, so other callers can build the same indexes.
        constructFutureOrgInfo(futureChgOrgMap, futureOrgNames, futureOrgNumbers, futureNumber2ChgOrgMap);
    }

    /**
     * Queries admin org detail versions that have data status "0", are not the current version and
     * start after now. Each version is indexed by boid and by number, and its number is added to
     * the set. If it has a parent, each non-empty, non-GLang name is also stored under the parent
     * boid and locale. Example: a future child named A in zh_CN under parent boid 7 yields
     * futureOrgNames[7]["zh_CN"]["A"].
     */
    public static void constructFutureOrgInfo(Map<Long, DynamicObject> futureChgOrgMap, Map<Long, Map<String, Map<String, OrgNameBean>>> futureOrgNames, Set<String> futureOrgNumbers, Map<String, DynamicObject> futureNumber2ChgOrgMap) {
        HRBaseServiceHelper adminOrgDetailHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter futureFilter = new QFilter("datastatus", "=", "0");
        futureFilter.and(new QFilter("iscurrentversion", "=", "0"));
        // The cutoff is the moment of the call, so a version that starts later today still counts
        // as future.
        futureFilter.and(new QFilter("bsed", ">", new Date()));
        DynamicObject[] futureOrgs = adminOrgDetailHelper.query("isvirtualorg,org,boid,name,number,parentorg,bsed,enable,establishmentdate,adminorgtype", new QFilter[]{futureFilter});
        for (DynamicObject dynamicObject : futureOrgs) {
            futureChgOrgMap.put(dynamicObject.getLong("boid"), dynamicObject);
            futureNumber2ChgOrgMap.put(dynamicObject.getString("number"), dynamicObject);
            futureOrgNumbers.add(dynamicObject.getString("number"));
            // Versions without a parent stay in the number and boid indexes but are left out of
            // the name index, which is keyed by parent.
            long parentOrgId = dynamicObject.getLong("parentorg.boid");
            if (parentOrgId == 0) continue;
            ILocaleString nameLocaleString = dynamicObject.getLocaleString("name");
            // forEach walks every locale stored in the multi-language name, GLang included; GLang
            // is skipped just below.
            nameLocaleString.forEach((code, nameVal) -> {
                if (HRStringUtils.isEmpty(nameVal) || HRStringUtils.equalsIgnoreCase(code, "GLang")) {
                    return;
                }
                // The nested maps are created when first needed and put back on every pass. The
                // put changes nothing when a map already existed and stores it when it is new.
                Map<String, Map<String, OrgNameBean>> nameMultiLangMap = futureOrgNames.get(parentOrgId);
                if (nameMultiLangMap == null) {
                    nameMultiLangMap = Maps.newHashMapWithExpectedSize(4);
                }
                Map<String, OrgNameBean> nameBeanMap = nameMultiLangMap.get(code);
                if (nameBeanMap == null) {
                    nameBeanMap = Maps.newHashMapWithExpectedSize(futureOrgs.length);
                }
                // A second future version with the same name under the same parent and locale
                // replaces the first bean.
                nameBeanMap.put(nameVal, new OrgNameBean(nameVal, dynamicObject.getDate("bsed"), null));
                nameMultiLangMap.put(code, nameBeanMap);
                futureOrgNames.put(parentOrgId, nameMultiLangMap);
            });
        }
    }

    /**
     * Loads every record of the entity whose enable flag is "1". The constructor builds its
     * reference maps from these records.
     */
    private DynamicObject[] getBaseData(String entityName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        return helper.loadDynamicObjectArray(new QFilter("enable", "=", "1").toArray());
    }

    /**
     * Runs the name checks in order. First, for each bsed group, it compares names with existing
     * siblings under the same parent that are still valid at that date, and assigns a sort index.
     * Then it checks duplicates inside this import, names in in-progress bills, and forbidden
     * separators. Every finding goes to errorMap; operateKey only decides whether setIndex assigns
     * an index.
     */
    public void checkOrgNameEffectiveness(String operateKey) {
        bsedMap.forEach((bsed, list) -> {
            //额外校验 上级行政组织下是否存在相同状态下的相同名称
            List<Long> parentBoids = list.stream().map(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                return dataEntity.getLong("parentorg.boid");
            }).distinct().collect(Collectors.toList());
            Map<Long, List<OrgBatchCheckDto>> localeNames = queryAdminOrgLocaleNames(parentBoids, bsed);
            // If the parents have no existing children at all, neither the name check nor setIndex
            // runs for this group, so zero indexes stay zero here.
            if (localeNames.isEmpty()) {
                return;
            }
            list.forEach(extendedDataEntity -> {
                int rowIndex = extendedDataEntity.getDataEntityIndex();
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                long boid = dataEntity.getLong("boid");
                DynamicObject parentorg = dataEntity.getDynamicObject("parentorg");
                // Rows without a parent have nothing to compare against and are skipped for both
                // the name check and the index.
                if (parentorg == null) {
                    return;
                }
                long parentboid = dataEntity.getLong("parentorg.boid");
                // The parent's name for the current locale, or an empty string when unset. It is
                // used only in the message.
                String parentorgName = dataEntity.getLocaleString("parentorg.name").getLocaleValue();
                if (StringUtils.isEmpty(parentorgName)) {
                    parentorgName = "";
                }
                // A parent with no existing named children is skipped, so its rows keep their
                // index as well.
                if (!localeNames.containsKey(parentboid)) {
                    return;
                }
                // Removes the row's own org so that keeping its own name is not reported as a
                // clash. The remaining entries are grouped by locale for validateLocaleName.
                Map<String, List<OrgBatchCheckDto>> siblingsByLocale = localeNames.get(parentboid).stream().filter(dto -> dto.getOrgBoId() != boid).collect(Collectors.groupingBy(dto -> dto.getLocaleId()));
                ILocaleString name = dataEntity.getLocaleString("name");
                validateLocaleName(rowIndex, name, siblingsByLocale, parentorgName, bsed);

                // Highest index among all import rows under the same parent, including rows
                // without bsed. The Optional always holds a value because the current row itself
                // matches the filter. The value is recomputed for each row, so it includes indexes
                // set for earlier rows.
                Integer maxIndex = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity()).filter(dy -> dy.getLong("parentorg.boid") == parentboid)
                        .map(dy -> dy.getInt("index"))
                        .max(Integer::compare).get();
                // 批量修改打开的时候不设置index
                setIndex(dataEntity, localeNames, parentboid, operateKey, maxIndex);
            });
        });
        // Second pass over every row. It groups rows by their zh_CN name and, separately, by their
        // English name. Empty values are not grouped, so blank names never collide.
        Map<String, List<ExtendedDataEntity>> nameCNMap = new HashMap<>();
        Map<String, List<ExtendedDataEntity>> nameUsMap = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            ILocaleString name = dataEntity.getLocaleString("name");
            if (!StringUtils.isEmpty(name.getLocaleValue_zh_CN())) {
                List<ExtendedDataEntity> nameCNList = nameCNMap.getOrDefault(name.getLocaleValue_zh_CN(), new ArrayList<>());
                nameCNList.add(extendedDataEntity);
                nameCNMap.put(name.getLocaleValue_zh_CN(), nameCNList);
            }
            if (!StringUtils.isEmpty(name.getLocaleValue_en())) {
                List<ExtendedDataEntity> nameUSList = nameUsMap.getOrDefault(name.getLocaleValue_en(), new ArrayList<>());
                nameUSList.add(extendedDataEntity);
                nameUsMap.put(name.getLocaleValue_en(), nameUSList);
            }
        }
        // These four checks run over all rows, whether or not they have bsed.
        validateNameInThisImport(nameCNMap, "zh_CN");
        validateNameInThisImport(nameUsMap, "en_US");
        validateNameOnTheWay(dataEntities);
        validateNameSpecialChar(dataEntities);
    }

    /**
     * Fills only a zero index, and never for confirmchangenoaudit. The new index is one more than
     * the larger of the highest existing sibling index and the highest import index under the
     * parent, capped at 99999. Example: existing siblings reach 5 and import rows reach 0, so the
     * row gets 6. A second zero row under that parent then sees maxIndex 6 and gets 7. If either
     * maximum reaches 99999, the row gets 99999.
     */
    private void setIndex(DynamicObject dataEntity, Map<Long, List<OrgBatchCheckDto>> localeNames, Long parentboid, String operateKey, Integer maxIndex) {
        if (dataEntity.getInt("index") != 0) {
            return;
        }
        if (operateKey.equals("confirmchangenoaudit")) {
            return;
        }
        List<OrgBatchCheckDto> orgBatchCheckDtos = localeNames.getOrDefault(parentboid, new ArrayList<>());
        if (orgBatchCheckDtos.isEmpty()) {
            dataEntity.set("index", 1);
            return;
        }
        // Only reached with a non-empty list, so get() has a value.
        int childMaxIndex = orgBatchCheckDtos.stream().map(dto -> dto.getIndex()).max(Integer::compare).get();
        // The cap is checked before the comparison, so an assigned index never exceeds 99999, the
        // upper bound that checkBasedataInBU enforces.
        if (childMaxIndex >= 99999 || maxIndex >= 99999) {
            dataEntity.set("index", 99999);
        } else if (maxIndex > childMaxIndex) {
            dataEntity.set("index", maxIndex + 1);
        } else {
            dataEntity.set("index", childMaxIndex + 1);
        }
    }

    /**
     * 组织名称中是否存在特殊的分隔符
     *
     * @param dataEntities
     */
    private void validateNameSpecialChar(ExtendedDataEntity[] dataEntities) {
        // For each locale value other than GLang, patternUtil.validName4Config decides the
        // outcome. A true result records one message naming the value and the full separator list
        // from nameSeparatorTipsUtil.
        for (ExtendedDataEntity exdataEntity : dataEntities) {
            ILocaleString name = exdataEntity.getDataEntity().getLocaleString("name");
            name.forEach((localeId, localeValue) -> {
                if ("GLang".equals(localeId)) {
                    return;
                }
                if (patternUtil.validName4Config(localeValue)) {
                    recordErrorMsgInMap(exdataEntity.getDataEntityIndex(), String.format(Locale.ROOT,
                            ResManager.loadKDString("行政组织[%1$s]名称不允许有特殊的分隔符（%2$s），请修改;",
                                    "FastchgImportValidateHelper_3", "odc-homs-business",
                                    new Object[0]),
                                    localeValue, nameSeparatorTipsUtil.getAllSeparator()));
                }
            });
        }
    }

    /**
     * 校验行政组织名称在本次导入的在途单据中是否存在
     *
     * @param dataEntities 待校验Extended实体
     */
    private void validateNameOnTheWay(ExtendedDataEntity[] dataEntities) {
        // Parents are identified here by "parentorg.sourcevid", both for the lookup set and for
        // matching the parent id of the bill rows.
        Set<Long> parentOrgIds = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("parentorg.sourcevid")).collect(Collectors.toSet());
        // 在途单据中的行政组织
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgLocaleNames(parentOrgIds);
        // Bill rows are grouped by parent id, so each import row is compared only with bills under
        // its own parent.
        Map<Long, List<OrgBatchCheckDto>> parentMap = orgBatchCheckDtos.stream()
                .collect(Collectors.groupingBy(dto -> dto.getParentOrgId()));

        for (ExtendedDataEntity exdataEntity : dataEntities) {
            DynamicObject dataEntity = exdataEntity.getDataEntity();
            // 校验行政组织名称
            String number = dataEntity.getString("number");
            long parentorgBoid = dataEntity.getLong("parentorg.sourcevid");
            // Rows whose parent has no bill entries are skipped.
            if (!parentMap.containsKey(parentorgBoid)) {
                continue;
            }
            List<OrgBatchCheckDto> list = parentMap.get(parentorgBoid);
            ILocaleString name = dataEntity.getLocaleString("name");
            name.forEach((localeid, localValue) -> {
                if ("GLang".equals(localeid)) {
                    return;
                }
                list.forEach(dto -> {
                    String orgNumber = dto.getNumber();
                    // A bill entry with the same number as the row is treated as the row's own org
                    // and ignored.
                    if (orgNumber.equals(number)) {
                        return;
                    }
                    // A clash needs both the same locale id and an identical name. One message is
                    // recorded per matching bill entry, so the same name in two bills gives two
                    // messages.
                    if (localeid.equals(dto.getLocaleId()) && localValue.equals(dto.getName())) {
                        recordErrorMsgInMap(exdataEntity.getDataEntityIndex(), String.format(Locale.ROOT,
                                ResManager.loadKDString("在途单据[%1$s]中 %2$s 下已存在 %3$s 名称[%4$s]的行政组织，请修改;",
                                        "FastchgImportValidateHelper_2", "odc-homs-business",
                                        new Object[0]),
                                        dto.getBillNo(),
                                        dataEntity.getString("parentorg.name"),
                                        MultiLangEnum.getName(localeid),
                                        localValue));
                    }
                });
            });
        }
    }

    /**
     * Appends to the row's list, creating the list on first use. Most checks report through this
     * single path, which keeps a row's messages in call order.
     */
    private void recordErrorMsgInMap(int rowIndex, String errorMsg) {
        List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<>());
        errorList.add(errorMsg);
        errorMap.put(rowIndex, errorList);
    }

    /**
     * 校验行政组织名称在本次导入中是否重复（同一个上级组织下）
     *
     * @param nameMap 以名称分组的行政组织集合
     * @param localid 行政组织语言包
     */
    private void validateNameInThisImport(Map<String, List<ExtendedDataEntity>> nameMap, String localid) {
        // Works in two levels: first names used by at least two rows, then, among those, rows that
        // share a parent boid. Every row in such a sub-group is reported. Example: three rows
        // named X under parents P, P and Q give messages for both P rows and none for the Q row.
        // localid only selects the language label shown in the message.
        nameMap.forEach((name, extendedDataEntities) -> {
            if (extendedDataEntities.size() >= 2) {
                Map<Long, List<ExtendedDataEntity>> parentorgMap = extendedDataEntities.stream().collect(Collectors.groupingBy(dy -> dy.getDataEntity().getLong("parentorg.boid")));
                parentorgMap.forEach((parentorgboid, list) -> {
                    if (list.size() >= 2) {
                        for (ExtendedDataEntity extendedDataEntity : list) {
                            String parentName = extendedDataEntity.getDataEntity().getString("parentorg.name");
                            int rowIndex = extendedDataEntity.getDataEntityIndex();
                            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                    ResManager.loadKDString("导入文件中，上级为%1$s下的%3$s名称%2$s重复。",
                                            "FastchgImportValidateHelper_1", "odc-homs-business",
                                            new Object[0]),
                                            parentName, name, MultiLangEnum.getName(localid)));
                        }
                    }
                });
            }
        });
    }

    /**
     * For each locale value of the row's name, finds existing siblings with the same locale and
     * the same name, and reports the overlap period. Matches are sorted by end date. The period
     * starts at the later of the first match's start and the import date, and ends at the last
     * match's end. Example: matches ending on day 20 and day 40, the first starting on day 5, with
     * bsed on day 10, report day 10 to day 40.
     */
    private void validateLocaleName(int rowIndex, ILocaleString name, Map<String, List<OrgBatchCheckDto>> siblingsByLocale, String parentorgName, Date bsed) {
        if (siblingsByLocale.isEmpty()) {
            return;
        }
        // 校验行政组织名称
        name.forEach((localeid, localeValue) -> {
            // GLang and empty values are not checked, so a blank translation never clashes.
            if (HRStringUtils.equals("GLang", localeid) || HRStringUtils.isEmpty(localeValue)) {
                return;
            }
            List<OrgBatchCheckDto> orgBatchCheckDtos = siblingsByLocale.getOrDefault(localeid, new ArrayList<>())
                    .stream().filter(dto -> localeValue.equals(dto.getName())).sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled)).collect(Collectors.toList());
            if (orgBatchCheckDtos == null || orgBatchCheckDtos.isEmpty()) {
                return;
            }
            // After sorting by end date, the last element carries the latest end.
            Date bsled = orgBatchCheckDtos.get(orgBatchCheckDtos.size() - 1).getOrgBsled();
            Date orgBsed = orgBatchCheckDtos.get(0).getOrgBsed();
            Date start = orgBsed.after(bsed) ? orgBsed : bsed;
            // Appends directly instead of calling recordErrorMsgInMap, with the same effect on
            // errorMap.
            List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<>());
            errorList.add(String.format(Locale.ROOT, ResManager.loadKDString("在[%1$s至%2$s]期间，%3$s 下已存在 [%4$s]名称[%5$s]的行政组织，请修改;",
                    "FastchgImportValidateHelper_0", "odc-homs-business", new Object[0]),
                    HRDateTimeUtils.format(start, YYYY_MM_DD), HRDateTimeUtils.format(bsled, YYYY_MM_DD),
                    parentorgName, MultiLangEnum.getName(localeid), localeValue));
            errorMap.put(rowIndex, errorList);
        });
    }

    /**
     * 查询行政组织下已存在的行政组织名称
     * 排除停用和未初始化数据
     *
     * @param parentBoids boid
     * @return
     */
    private Map<Long, List<OrgBatchCheckDto>> queryAdminOrgLocaleNames(List<Long> parentBoids, Date bsed) {
        // For each parent boid, returns one entry per locale row of each child version that has
        // data status "1" or "2", is enabled, has init status "2" and ends on or after bsed.
        // Versions that end before the import date are left out.
        Map<Long, List<OrgBatchCheckDto>> result = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fboid,a.fparentid,b.flocaleid,b.fname, a.fbsed, a.fbsled , a.findex ")
                .append("from t_haos_adminorg a ").append("left join t_haos_adminorg_l b on b.fid = a.fid ")
                .append("where a.fparentid in (");
        // Adds one "?," per boid and then drops the last comma, so boids 3 and 4 give "in (?,?)".
        // The list must not be empty, or the deletion would remove the opening parenthesis.
        parentBoids.forEach(id -> sql.append("?").append(','));
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        sql.append(" and a.fdatastatus in ('1','2') ").append(" and a.fenable = '1' ").append(" and a.finitstatus = '2' ")
                .append(" and a.fbsled >= ?");
        // Parameters follow placeholder order: all parent boids first, then bsed for the final
        // fbsled comparison.
        List<Object> params = Lists.newArrayListWithExpectedSize(parentBoids.size() + 1);
        params.addAll(parentBoids);
        params.add(bsed);

        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = HRDBUtil.queryDataSet("queryAdminOrgLocaleNames", new DBRoute("haos"), sql.toString(), params.toArray())) {
            for (Row data : ds) {
                String flocaleid = data.getString("flocaleid");
                // The language table is joined with a left join. A child without language rows
                // comes back with a null locale and is skipped.
                if (StringUtils.isEmpty(flocaleid)) {
                    continue;
                }
                // Lists are keyed by the child's fparentid and put back after each add, so newly
                // created lists are stored.
                List<OrgBatchCheckDto> list = result.getOrDefault(data.getLong("fparentid"), new ArrayList<>());
                OrgBatchCheckDto rowdata = new OrgBatchCheckDto();
                rowdata.setOrgBoId(data.getLong("fboid"));
                rowdata.setParentOrgBoId(data.getLong("fparentid"));
                rowdata.setLocaleId(data.getString("flocaleid"));
                rowdata.setName(data.getString("fname"));
                rowdata.setOrgBsed(data.getDate("fbsed"));
                rowdata.setOrgBsled(data.getDate("fbsled"));
                rowdata.setIndex(data.getInteger("findex"));
                list.add(rowdata);
                result.put(data.getLong("fparentid"), list);
            }
            return result;
        }
    }

    /**
     * Checks each row in turn. It looks for future versions with the same number, and checks that
     * the number names an enabled existing org the user may manage; that org is stored as
     * "adminorg". It then checks for the "!" separator and for in-progress bills on the same org,
     * and runs the per-row checks listed at the end. Returns errorMap itself, not a copy, so later
     * checks keep adding to what the caller holds.
     */
    public Map<Integer, List<String>> checkOrgNumberEffectiveness(ExtendedDataEntity[] dataEntities, DynamicObject[] dysInDB, String operateKey) {
        // Enabled DB orgs keyed by number; if two share a number, the later one wins. A disabled
        // org is absent, so its row gets the "disabled or not found" message.
        Map<String, DynamicObject> existDys = Arrays.stream(dysInDB).filter(dy -> "1".equals(dy.getString("enable")))
                .collect(Collectors.toMap(dy -> dy.getString("number"), Function.identity(), (oldValue, newValue) -> newValue));
        // Loads only the countries, cities and workplaces that the rows reference and that are
        // enabled. checkCompanyarea treats any other non-zero id as missing.
        DynamicObject[] companyareas = getCompanyareasAndCityAndworkPlace(dataEntities, "bd_country", "companyarea.id", "id");
        DynamicObject[] citys = getCompanyareasAndCityAndworkPlace(dataEntities, "bd_admindivision", "city.id", "id, country.id");
        DynamicObject[] workplaces = getCompanyareasAndCityAndworkPlace(dataEntities, "hbss_workplace", "workplace.id", "id");

        Map<Long, DynamicObject> companyareaMap = Arrays.stream(companyareas).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (oldV, newV) -> newV));
        Map<Long, Long> cityMap = Arrays.stream(citys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("country.id")));
        List<Long> workplaceIds = Arrays.stream(workplaces).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        // In-progress bill rows with change types other than 1010, keyed by org boid. A row whose
        // org has such an entry is reported as already being changed in that bill.
        Map<Long, OrgBatchCheckDto> orgOntheways = checkDtoList.stream().filter(dto -> dto.getChangeTypeId() != OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue()).collect(Collectors.toMap(dto -> dto.getOrgBoId(), Function.identity(), (oldValue, newValue) -> newValue));
        // Running org operate tasks are read once here and passed to checkOperateTaskIng for every
        // row.
        DynamicObject[] operateTaskIngArr = OrgOperateTaskRepository.getInstance().getAllOrgTaskByIng();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            long boid = dataEntity.getLong("boid");
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            // The list obtained here is put back before the per-row checks start. Their
            // recordErrorMsgInMap calls therefore append to this same list, after these messages.
            List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<>());
            // 未来生效的数据中存在相同编码
            if (futureNumber2ChgOrgMap.containsKey(number)) {
                Long orgChangeTypeId = dataEntity.getLong("changescene.orgchangetype.id");
                DynamicObject futureOrg = futureNumber2ChgOrgMap.get(number);
                Date futureDate = HRDateTimeUtils.truncateDate(futureOrg.getDate("bsed"));
                Date establishmentdate = HRDateTimeUtils.truncateDate(dataEntity.getDate("establishmentdate"));
                Date effdt = HRDateTimeUtils.truncateDate(dataEntity.getDate("establishmentdate"));
                if (orgChangeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue() && HRDateTimeUtils.dayBefore(futureDate, establishmentdate)) {
                    errorList.add(ResManager.loadKDString("与%1$s生效的数据有相同行政组织编码存在，请修改。", "ImportCommonValidator_46", "odc-homs-formplugin", HRDateTimeUtils.format(futureDate, YYYY_MM_DD)));
                } else if ((orgChangeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue() || orgChangeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_INFO.longValue()) && HRDateTimeUtils.dayBefore(futureDate, effdt)) {
                    errorList.add(ResManager.loadKDString("与%1$s生效的数据有相同行政组织编码存在，请修改。", "ImportCommonValidator_46", "odc-homs-formplugin", HRDateTimeUtils.format(futureDate, YYYY_MM_DD)));
                }
            }
            DynamicObject originalOrg = existDys.get(number);
            // A number missing from the enabled map gets one message and no adminorg. The
            // permission check below needs the matched org, so it runs only in the else branch.
            if (!existDys.containsKey(number)) {
                errorList.add(ResManager.loadKDString("行政组织已停用或不存在, 请修改;", "FastchgImportValidateHelper_40",
                        "odc-homs-business", new Object[0]));
            } else {
                // Stores the matched org on the row for later steps.
                dataEntity.set("adminorg", originalOrg);
                // Reported when the boid is not in permOrgs, or when the matched org's business
                // unit is not in buids.
                if (!permOrgs.contains(boid) || (permOrgs.contains(boid) && !buids.contains(originalOrg.getLong("org.id")))) {
                    errorList.add(ResManager.loadKDString("行政组织不在用户权限范围内，请修改;", "FastchgImportValidateHelper_41",
                            "odc-homs-business", new Object[0]));
                }
            }
            // 添加行政组织编码特殊字符校验
            if (number.contains("!") || number.contains("！")) {
                // Both the ASCII and the full-width exclamation mark are rejected in numbers.
                errorList.add(ResManager.loadKDString("行政组织编码中不允许有特殊的分隔符“!”，请修改。",
                        "FastchgImportValidateHelper_63", "odc-homs-business",
                        new Object[0]));
            }
            // 在途单据中操作了变动，添加错误提示
            if (orgOntheways.containsKey(boid)) {
                // Uses the bill number and change type name (through changeTypeMap) of the last
                // bill row kept for this boid.
                OrgBatchCheckDto dto = orgOntheways.get(boid);
                String errorMsg =
                        String.format(Locale.ROOT, ResManager.loadKDString("行政组织在单据[%1$s]的 %2$s 中，不允许同时对组织进行多种变动操作;",
                                "FastchgImportValidateHelper_42", "odc-homs-business", new Object[0]), dto.getBillNo(), changeTypeMap.get(dto.getChangeTypeId()));
                errorList.add(errorMsg);
            }
            // Stores the list for rows that had none before; for an existing list this put changes
            // nothing.
            errorMap.put(rowIndex, errorList);
            // Each remaining check records through recordErrorMsgInMap. checkMustInput and
            // checkNull return early for "save", checkEstablishmentdate needs existDys to compare
            // establishment dates, and checkCompanyarea may rewrite the row's city and country.
            checkMustInput(rowIndex, dataEntity, operateKey);
            checkNull(rowIndex, dataEntity, operateKey);
            checkOperateTaskIng(dataEntity, rowIndex, operateTaskIngArr);
            checkBasedataInBU(dataEntity, rowIndex, operateKey);
            checkTextOverLength(dataEntity, rowIndex);
            checkEstablishmentdate(dataEntity, rowIndex, existDys);
            checkBU(dataEntity, rowIndex);
            checkAdminorgtype(dataEntity, rowIndex);
            checkCompanyarea(dataEntity, rowIndex, companyareaMap, cityMap, workplaceIds);
        }
        return errorMap;
    }

    /**
     * For operations other than "save", collects the display names of an empty parent org, org
     * type, business unit, establishment date and name into one message. Example: a missing parent
     * and a missing name give their two display names joined by "、". The trailing separator is
     * removed before formatting.
     */
    private void checkNull(int rowIndex, DynamicObject dataEntity, String operateKey) {
        if ("save".equals(operateKey)) {
            //快速新建
            return;
        }
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        StringBuilder errorStr = new StringBuilder();
        DynamicObject parentorg = dataEntity.getDynamicObject("parentorg");
        if (parentorg == null) {
            errorStr.append(properties.get("parentorg").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDynamicObject("adminorgtype") == null) {
            errorStr.append(properties.get("adminorgtype").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDynamicObject("org") == null) {
            errorStr.append(properties.get("org").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDate("establishmentdate") == null) {
            errorStr.append(properties.get("establishmentdate").getDisplayName().getLocaleValue()).append("、");
        }
        // The name counts as empty when its getLocaleValue is empty, even if other locales are
        // filled.
        if (StringUtils.isEmpty(dataEntity.getLocaleString("name").getLocaleValue())) {
            errorStr.append(properties.get("name").getDisplayName().getLocaleValue()).append("、");
        }
        if (errorStr.length() == 0) {
            return;
        }
        // deleteCharAt drops the last "、", so the list ends on a field name.
        StringBuilder replaceError = errorStr.deleteCharAt(errorStr.length() - 1);
        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("%s不能为空，请修改；",
                "FastchgImportValidateHelper_52", "odc-homs-business",
                new Object[0]), replaceError));
    }

    /**
     * Collects one id per row from the given path, zero when unset, and loads the enabled records
     * of the entity with those ids, selecting only selectFields. Ids that are missing or disabled
     * are simply absent from the result.
     */
    public DynamicObject[] getCompanyareasAndCityAndworkPlace(ExtendedDataEntity[] dataEntities, String entityName, String field, String selectFields) {
        List<Long> fieldIds = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong(field)).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("id", "in", fieldIds));
        return helper.queryOriginalArray(selectFields, filter.toArray());
    }

    /**
     * Validates country, city and workplace ids against the preloaded enabled records; a zero id
     * means unset and is never reported. A city outside the chosen country is reported and the
     * row's city is cleared. A city with no country set fills the country from the city's country,
     * using a new bd_country object that carries only that id.
     */
    public void checkCompanyarea(DynamicObject dataEntity, int rowIndex, Map<Long, DynamicObject> companyareas, Map<Long, Long> citys, List<Long> workplaces) {
        long companyarea = dataEntity.getLong("companyarea.id");
        long city = dataEntity.getLong("city.id");
        long workplace = dataEntity.getLong("workplace.id");
        if (companyarea != 0 && !companyareas.containsKey(companyarea)) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("%s 不存在或已禁用,请修改;",
                    "FastchgImportValidateHelper_36", "odc-homs-business",
                    new Object[0]), dataEntity.getLocaleString("companyarea.name").getLocaleValue()));
        }

        // An unknown city is reported and nothing else happens. A known city is compared with the
        // row's country.
        if (city != 0 && !citys.containsKey(city)) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("%s 不存在或已禁用,请修改;",
                    "FastchgImportValidateHelper_36", "odc-homs-business",
                    new Object[0]), dataEntity.getLocaleString("city.name").getLocaleValue()));
        } else if (citys.containsKey(city)) {
            long countryId = citys.get(city);
            if (companyarea != 0 && companyarea != countryId) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("所在城市[%1$s]不属于国家地区[%2$s]，请修改;",
                        "FastchgImportValidateHelper_37", "odc-homs-business",
                        new Object[0]), dataEntity.getLocaleString("city.name").getLocaleValue(), dataEntity.getLocaleString("companyarea.name").getLocaleValue()));
                // The local city id still holds the old value, but the block below requires an
                // empty country, so it does not run after a mismatch.
                dataEntity.set("city", null);
            }
        }
        // 当“国家地区”为空，“所在城市”不为空，地区默认为上级地区
        if (companyarea == 0 && city != 0 && citys.containsKey(city)) {
            long countryId = citys.get(city);
            // A fresh bd_country object with only its id set is placed on the row.
            DynamicObject companyareaDy = BusinessDataServiceHelper.newDynamicObject("bd_country");
            companyareaDy.set("id", countryId);
            dataEntity.set("companyarea", companyareaDy);
        }
        // Workplaces are checked only for existence; they are not matched to the country or the
        // city.
        if (workplace != 0 && !workplaces.contains(workplace)) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("%s 不存在或已禁用,请修改;",
                    "FastchgImportValidateHelper_36", "odc-homs-business",
                    new Object[0]), dataEntity.getLocaleString("workplace.name").getLocaleValue()));
        }
    }

    /**
     * Only types present in adminorgTypeMap are checked. Rules by standard type: a group may not
     * have a department type; a company may not have a department type, group vision or mission; a
     * department may not have a company type, industry type, vision or mission; a region may have
     * none of these. The branches are exclusive, so at most one message is recorded.
     */
    public void checkAdminorgtype(DynamicObject dataEntity, int rowIndex) {
        DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
        if (adminorgtype == null) {
            return;
        }
        long adminorgtypeId = adminorgtype.getLong("id");
        String adminorgtypeName = adminorgtype.getLocaleString("name").getLocaleValue();
        if (adminorgTypeMap.containsKey(adminorgtypeId)) {
            // The standard id is read from the row's own type object, not from orgTypeStdIdMap.
            Long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
            DynamicObject departmenttype = dataEntity.getDynamicObject("departmenttype");
            // Vision and mission count as filled if any locale value is non-empty.
            Collection<String> groupvision = dataEntity.getLocaleString("groupvision").values();
            List<String> groupvisionNames = groupvision.stream().filter(vision -> !StringUtils.isEmpty(vision)).collect(Collectors.toList());
            Collection<String> groupmission = dataEntity.getLocaleString("groupmission").values();
            List<String> groupmissionNames = groupmission.stream().filter(mission -> !StringUtils.isEmpty(mission)).collect(Collectors.toList());
            DynamicObject companytype = dataEntity.getDynamicObject("companytype");
            DynamicObject industrytype = dataEntity.getDynamicObject("industrytype");
            if (AdminOrgType.GROUP.getId() == orgtypeStdId && departmenttype != null) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                        ResManager.loadKDString("[%s]不能填写部门信息，请修改;",
                                "FastchgImportValidateHelper_34", "odc-homs-business",
                                new Object[0]), adminorgtypeName));
            } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && (departmenttype != null || !groupmissionNames.isEmpty() || !groupvisionNames.isEmpty())) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                        ResManager.loadKDString("[%s]不能填写集团、部门信息，请修改;",
                                "FastchgImportValidateHelper_35", "odc-homs-business",
                                new Object[0]), adminorgtypeName));
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && (companytype != null || industrytype != null || !groupmissionNames.isEmpty() || !groupvisionNames.isEmpty())) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                        ResManager.loadKDString("[%s]不能填写集团、公司信息，请修改;",
                                "FastchgImportValidateHelper_60", "odc-homs-business",
                                new Object[0]), adminorgtypeName));
            } else if (AdminOrgType.REGION.getId() == orgtypeStdId && (companytype != null || industrytype != null || !groupmissionNames.isEmpty() || !groupvisionNames.isEmpty() || departmenttype != null)) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                        ResManager.loadKDString("[%s]不能填写集团、公司、部门信息，请修改;",
                                "FastchgImportValidateHelper_61", "odc-homs-business",
                                new Object[0]), adminorgtypeName));
            }
        }
    }

    /**
     * If the row gives an establishment date and the org exists by number, the date must equal the
     * stored one exactly, time included. Separately, a start date after the current moment is
     * reported.
     */
    private void checkEstablishmentdate(DynamicObject dataEntity, int rowIndex, Map<String, DynamicObject> existDys) {
        String number = dataEntity.getString("number");
        DynamicObject dynamicObject = existDys.get(number);
        Date establishmentdate = dataEntity.getDate("establishmentdate");
        if (establishmentdate != null && existDys.containsKey(number)) {
            Date originalEstablishmentdate = dynamicObject.getDate("establishmentdate");
            // Date.equals compares milliseconds, so the same day with a different time is
            // reported.
            if (!establishmentdate.equals(originalEstablishmentdate)) {
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString("成立日期不允许修改。",
                        "FastchgImportValidateHelper_32", "odc-homs-business",
                        new Object[0]));
            }
        }
        Date bsed = dataEntity.getDate("bsed");
        if (bsed != null && bsed.after(new Date())) {
            recordErrorMsgInMap(rowIndex, ResManager.loadKDString("生效日期不能晚于当前日期;",
                    "FastchgImportValidateHelper_46", "odc-homs-business",
                    new Object[0]));
        }
    }

    /**
     * Reports a row whose business unit is not in buids, naming that unit.
     */
    private void checkBU(DynamicObject dataEntity, int rowIndex) {
        long curBu = dataEntity.getLong("org.id");
        if (!buids.contains(curBu)) {
            String msg = ResManager.loadKDString("您没有组织体系管理组织[%s] 的权限，不能更新;",
                    "FastchgImportValidateHelper_64", "odc-homs-business",
                    new Object[0]);
            String curBuName = dataEntity.getString("org.name");
            recordErrorMsgInMap(rowIndex, String.format(msg, curBuName));
        }
    }

    /**
     * Returns the larger of defaultLength and the property's declared maximum length when the
     * property is a multi-language or plain text property. Other property types, an unknown key or
     * any exception give defaultLength. Example: a default of 255 with a declared 500 gives 500,
     * and with a declared 100 gives 255, so the default acts as a floor.
     */
    public int getPropLength(DynamicObject dataEntity, String key, int defaultLength) {
        try {
            if (dataEntity.getDynamicObjectType().getProperties().containsKey(key)) {
                IDataEntityProperty iDataEntityProperty = dataEntity.getDynamicObjectType().getProperties().get(key);
                if (iDataEntityProperty instanceof MuliLangTextProp) {
                    MuliLangTextProp muliLangTextProp = (MuliLangTextProp) iDataEntityProperty;
                    defaultLength = muliLangTextProp.getMaxLenth() > defaultLength ? muliLangTextProp.getMaxLenth() : defaultLength;
                } else if (iDataEntityProperty instanceof TextProp) {
                    TextProp textProp = (TextProp) iDataEntityProperty;
                    defaultLength = textProp.getMaxLenth() > defaultLength ? textProp.getMaxLenth() : defaultLength;
                }
            }
        } catch (Exception e) {
            // Failures are logged and the default is kept, so a metadata problem does not stop
            // validation.
            LOG.warn("getPropLength", e);
        }
        return defaultLength;
    }

    /**
     * Checks each text field's length against getPropLength with its default floor: 255 for most
     * fields, 60 for number, 100 for short name, and 2000 for positioning and main duty.
     * Multi-language fields are checked per locale and give one message per offending locale.
     * Empty values are ignored.
     */
    public void checkTextOverLength(DynamicObject dataEntity, int rowIndex) {
        String changedescription = dataEntity.getString("changedescription");
        //变动说明
        int changedescriptionLen = getPropLength(dataEntity, "changedescription", 255);
        if (!StringUtils.isEmpty(changedescription) && changedescription.length() > changedescriptionLen) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“变动说明”（%1$s）输入长度超出限定范围[0，%2$s]。",
                    "FastchgImportValidateHelper_20", "odc-homs-business",
                    new Object[0]), MultiLangEnum.getName("zh_CN"), changedescriptionLen));
        }
        //调整后行政组织名称
        ILocaleString name = dataEntity.getLocaleString("name");
        int nameLen = getPropLength(dataEntity, "name", 255);
        //调整后行政组织编码
        String number = dataEntity.getString("number");
        int numberLen = getPropLength(dataEntity, "number", 60);
        //简称
        ILocaleString simplename = dataEntity.getLocaleString("simplename");
        int simplenameLen = getPropLength(dataEntity, "simplename", 100);
        // Every stored locale is checked here, GLang included, unlike the name checks that skip
        // it.
        name.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > nameLen) {
                recordErrorMsgInMap(rowIndex,
                        String.format(Locale.ROOT, ResManager.loadKDString("字段“调整后行政组织名称”（%1$s）输入长度超出限定范围[0，%2$s]。",
                                "FastchgImportValidateHelper_21", "odc-homs-business", new Object[0]),
                                MultiLangEnum.getName(localId), nameLen));
            }
        });
        if (!StringUtils.isEmpty(number) && number.length() > numberLen) {
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“调整后行政组织编码”输入长度超出限定范围[0，%s]。",
                    "FastchgImportValidateHelper_22", "odc-homs-business",
                    new Object[0]), numberLen));
        }
        simplename.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > simplenameLen) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“简称”（%1$s）输入长度超出限定范围[0，%2$s]。",
                        "FastchgImportValidateHelper_23", "odc-homs-business",
                        new Object[0]), MultiLangEnum.getName(localId), simplenameLen));
            }
        });
        //描述
        ILocaleString description = dataEntity.getLocaleString("description");
        int descriptionLen = getPropLength(dataEntity, "description", 255);
        description.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > descriptionLen) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“描述”（%1$s）输入长度超出限定范围[0，%2$s]。",
                        "FastchgImportValidateHelper_24", "odc-homs-business",
                        new Object[0]), MultiLangEnum.getName(localId), descriptionLen));
            }
        });
        //定位
        ILocaleString positioning = dataEntity.getLocaleString("positioning");
        int positioningLen = getPropLength(dataEntity, "positioning", 2000);
        positioning.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > positioningLen) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“定位”（%1$s）输入长度超出限定范围[0，%2$s]。",
                        "FastchgImportValidateHelper_25", "odc-homs-business",
                        new Object[0]), MultiLangEnum.getName(localId), positioningLen));
            }
        });
        //主要职责
        ILocaleString mainduty = dataEntity.getLocaleString("mainduty");
        int maindutyLen = getPropLength(dataEntity, "mainduty", 2000);
        mainduty.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > maindutyLen) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“主要职责”（%1$s）输入长度超出限定范围[0，%2$s]。",
                        "FastchgImportValidateHelper_26", "odc-homs-business",
                        new Object[0]), MultiLangEnum.getName(localId), maindutyLen));
            }
        });
        //保密描述
        ILocaleString safedescription = dataEntity.getLocaleString("safedescription");
        int safedescriptionLen = getPropLength(dataEntity, "safedescription", 255);
        safedescription.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > safedescriptionLen) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“保密描述”（%1$s）输入长度超出限定范围[0，%2$s]",
                        "FastchgImportValidateHelper_30", "odc-homs-business", new Object[0]), MultiLangEnum.getName(localId), safedescriptionLen));
            }
        });
        //详细地址
        ILocaleString detailaddress = dataEntity.getLocaleString("detailaddress");
        int detailaddressLen = getPropLength(dataEntity, "detailaddress", 255);
        detailaddress.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > detailaddressLen) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“详细地址”（%1$s）输入长度超出限定范围[0，%2$s]。",
                        "FastchgImportValidateHelper_27", "odc-homs-business",
                        new Object[0]), MultiLangEnum.getName(localId), detailaddressLen));
            }
        });
        //集团愿景
        ILocaleString groupvision = dataEntity.getLocaleString("groupvision");
        int groupvisionLen = getPropLength(dataEntity, "groupvision", 255);
        groupvision.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > groupvisionLen) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“集团愿景”（%1$s）输入长度超出限定范围[0，%2$s]。",
                        "FastchgImportValidateHelper_28", "odc-homs-business",
                        new Object[0]), MultiLangEnum.getName(localId), groupvisionLen));
            }
        });
        //集团使命
        ILocaleString groupmission = dataEntity.getLocaleString("groupmission");
        int groupmissionLen = getPropLength(dataEntity, "groupmission", 255);
        groupmission.forEach((localId, value) -> {
            if (!StringUtils.isEmpty(value) && value.length() > groupmissionLen) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("字段“集团使命”（%1$s）输入长度超出限定范围[0，%2$s]。",
                        "FastchgImportValidateHelper_29", "odc-homs-business",
                        new Object[0]), MultiLangEnum.getName(localId), groupmissionLen));
            }
        });

    }

    /**
     * If the user has all-org permission on homs_adminorgdetail, returns every enabled org of the
     * org-structure view numbered "21". Otherwise returns the permitted orgs from the permission
     * result. An empty structure query yields an empty list.
     */
    private List<Long> getDefaultOrg() {
        List<Long> orgIds = new ArrayList<>();
        // 只要用户拥有行政组织全部组织权限，都取所有组织
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg("homs_adminorgdetail");
        if (permOrg.hasAllOrgPerm()) {
            // 查出所有业务单元
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
            QFilter viewFilter = new QFilter("view.number", "=", "21");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject[] orgStructures = helper.query("org.id", new QFilter[] {viewFilter, enableFilter});
            if (!ArrayUtils.isEmpty(orgStructures)) {
                Stream.of(orgStructures).forEach(dy -> orgIds.add(dy.getLong("org.id")));
            }
            return orgIds;
        }
        orgIds.addAll(permOrg.getHasPermOrgs());
        return orgIds;
    }

    /**
     * Asks the hrcs permission service for the admin orgs the current user may use. With all-org
     * permission, it asks for every admin org instead. The returned boid list is what the method
     * returns.
     */
    private List<Long> getPermOrgs() {
        AuthorizedOrgResult permResult = (AuthorizedOrgResult)HRMServiceHelper.
                invokeHRMPService( "hrcs", "IHRCSBizDataPermissionService",
                "getUserAdminOrgs",
                new Object[]{RequestContext.get().getCurrUserId(), "homs",
                        "homs_adminorgdetail", "47150e89000000ac", "boid", null});
        List<Long> boidIds;
        if (!permResult.isHasAllOrgPerm()) {
            boidIds = permResult.getHasPermOrgs();
        } else {
            boidIds = (List)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAllAdminOrgs", new Object[]{Boolean.FALSE});
        }
        LOG.info("kd.hr.homs.opplugin.web.impo.AdmingorgImportValidator.getPermOrgs orgIds={}", JSONObject.toJSONString(boidIds));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter filter = new QFilter("boid", "in", boidIds);
        // buids must be set before this runs. The constructor ensures that by calling
        // getDefaultOrg first.
        QFilter orgIdFilter = new QFilter("org", "in", buids);
        QFilter dataStatusfilter = new QFilter("datastatus", "in", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initstatusFilter = new QFilter("initstatus", "=", "2");
        helper.query("id, boid, org.id", new QFilter[]{filter, orgIdFilter, dataStatusfilter, enableFilter,
                iscurrentversionFilter, initstatusFilter});

        return boidIds;
    }

    /**
     * For rows whose number has a future version, records a message for change types 1020, 1030
     * and 1040, naming the future version's name and establishment date. Other change types are
     * not reported.
     */
    public void checkIsExistFutureData(ExtendedDataEntity[] dataEntities, String operateKey) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            Long orgChangeTypeId = dataEntity.getLong("changescene.orgchangetype.id");
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            List<String> errorList = errorMap.getOrDefault(rowIndex, new ArrayList<>());
            DynamicObject futureOrg = futureNumber2ChgOrgMap.get(number);
            if (futureNumber2ChgOrgMap.containsKey(number)) {   // 新增不做校验
                if (orgChangeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue()) {
                    errorList.add(ResManager.loadKDString("调整上级：“%1$s”有未来%2$s的待生效数据，" +
                                    "需要将未来生效的数据撤销后才可调整上级。",
                            "ImportCommonValidator_34", "odc-homs-formplugin", futureOrg.getString("name"), HRDateTimeUtils.format(futureOrg.getDate("establishmentdate"), YYYY_MM_DD)));
                } else if (orgChangeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_INFO.longValue()) {
                    errorList.add(ResManager.loadKDString("变更信息：“%1$s”有未来%2$s的待生效数据，" +
                                    "需要将未来生效的数据撤销后才可变更信息。",
                            "ImportCommonValidator_35", "odc-homs-formplugin", futureOrg.getString("name"), HRDateTimeUtils.format(futureOrg.getDate("establishmentdate"), YYYY_MM_DD)));
                }  else if (orgChangeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.longValue()) {
                    errorList.add(ResManager.loadKDString("停用组织：“%1$s”有未来%2$s的待生效数据，" +
                                    "需要将未来生效的数据撤销后才可停用组织。",
                            "ImportCommonValidator_36", "odc-homs-formplugin", futureOrg.getString("name"), HRDateTimeUtils.format(futureOrg.getDate("establishmentdate"), YYYY_MM_DD)));
                }
            }

            errorMap.put(rowIndex, errorList);
        }
    }

    /**
     * Checks each row's parent org. The parent is looked up first among dysInDB by boid, then
     * among future versions by number. Depending on change type and operation, it checks that the
     * parent actually changes, parent dates, business-unit permission, virtual, disabled or
     * to-be-disabled parents, admin-org permission, and in-progress bills that disable the parent.
     * Finally it stores the resolved change type and scene on the row.
     */
    public void checkParentOrgEffectiveness(DynamicObject[] dysInDB, String operateKey) {
        // DB rows by boid, used both for the parent and for the row's own current version.
        Map<Long, DynamicObject> originalOrgMap = Arrays.stream(dysInDB).collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (oldV, newV) -> newV));
        // In-progress bill rows by org boid, last wins. Used to find a bill that disables the
        // parent or marks it to be disabled.
        Map<Long, OrgBatchCheckDto> orgBoIdBillMap = checkDtoList.stream().collect(Collectors.toMap(OrgBatchCheckDto::getOrgBoId, Function.identity(),
                (v1, v2) -> v2));
        // Numbers of all import rows, so a parent that is itself being imported can be recognized.
        List<String> orgnumbers = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getString("number")).collect(Collectors.toList());
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject parentorg = dataEntity.getDynamicObject("parentorg");
            if (parentorg == null && operateKey.equals("save")) {
                continue;
            }
            if (parentorg == null) {
                continue;
            }
            String parentNumber = parentorg.getString("number");
            String parentName = parentorg.getLocaleString("name").getLocaleValue();
            long parentBoId = parentorg.getLong("boid");
            // The parent object is replaced by its DB version, or by the future version with the
            // same number when the DB has none. The parent's number, name and boid were read from
            // the row's own parent before this.
            parentorg = originalOrgMap.get(parentBoId);
            if (parentorg == null) {
                parentorg = futureNumber2ChgOrgMap.get(parentNumber);
            }
            long changesceneId = dataEntity.getLong("changescene.id");
            // The change type comes from the cached scene, not from the row's scene object. A row
            // whose scene is empty or not enabled has no change type and is skipped.
            if (!changesceneMap.containsKey(changesceneId)) {
                continue;
            }
            long orgchangetype = changesceneMap.get(changesceneId).getLong("orgchangetype.id");

            //调整后上级行政组织不能和调整前一致
            if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue() && "confirmchangenoaudit".equals(operateKey)
                    && originalOrgMap.containsKey(dataEntity.getLong("boid"))) {
                // For a parent change, the row's current DB version is looked up by boid. If its
                // stored parent id equals the new parent boid, nothing changed and the row is
                // reported.
                long originalParentboid = originalOrgMap.get(dataEntity.getLong("boid")).getLong("parentorg.id");
                if (originalParentboid == parentBoId) {
                    recordErrorMsgInMap(rowIndex, ResManager.loadKDString("调整后上级行政组织未变化。",
                            "FastchgImportValidateHelper_7", "odc-homs-business", new Object[0]));
                }
            }
            // New orgs in "save" under a future parent are reported if that future version is
            // disabled, or if dayBefore holds for the row's establishment date against the
            // parent's establishment date. Parent changes in confirmchangenoaudit get the same two
            // checks below, with their own messages and the row's bsed in place of its
            // establishment date.
            if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue() && "save".equals(operateKey)) {
                // 上级行政组织为未来生效数据
                if (futureNumber2ChgOrgMap.containsKey(parentNumber)) {
                    DynamicObject futureOrg = futureNumber2ChgOrgMap.get(parentNumber);
                    Date establishmentdate = HRDateTimeUtils.truncateDate(dataEntity.getDate("establishmentdate"));
                    Date futureDate = HRDateTimeUtils.truncateDate(futureOrg.getDate("bsed"));
                    Date futureEstablishmentdate = HRDateTimeUtils.truncateDate(futureOrg.getDate("establishmentdate"));
                    boolean isEnable = futureOrg.getBoolean("enable");
                    if (!isEnable) {
                        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("上级行政组织将在%1$s停用，不能在该组织下新设组织，请修改。",
                                        "ImportCommonValidator_47", "odc-homs-formplugin", new Object[0]),
                                HRDateTimeUtils.format(futureDate, YYYY_MM_DD)));
                    }
                    if (HRDateTimeUtils.dayBefore(establishmentdate, futureEstablishmentdate)) {
                        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("上级行政组织为未来生效数据，" +
                                                "新增行政组织成立日期需晚于上级行政组织成立日期%1$s。",
                                        "ImportCommonValidator_49", "odc-homs-formplugin", new Object[0]),
                                HRDateTimeUtils.format(futureEstablishmentdate, YYYY_MM_DD)));
                    }
                }
            } else if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue() && "confirmchangenoaudit".equals(operateKey)) {
                if (futureNumber2ChgOrgMap.containsKey(parentNumber)) {
                    DynamicObject futureOrg = futureNumber2ChgOrgMap.get(parentNumber);
                    Date bsed = HRDateTimeUtils.truncateDate(dataEntity.getDate("bsed"));
                    Date futureDate = HRDateTimeUtils.truncateDate(futureOrg.getDate("bsed"));
                    Date futureEstablishmentdate = HRDateTimeUtils.truncateDate(futureOrg.getDate("establishmentdate"));
                    boolean isEnable = futureOrg.getBoolean("enable");
                    if (!isEnable) {
                        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("上级行政组织将在%1$s停用，不能调整到该组织下，请修改。",
                                        "ImportCommonValidator_48", "odc-homs-formplugin", new Object[0]),
                                HRDateTimeUtils.format(futureDate, YYYY_MM_DD)));
                    }
                    if (bsed != null && HRDateTimeUtils.dayBefore(bsed, futureEstablishmentdate)) {
                        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("上级行政组织为待生效数据，生效日期需晚于上级行政组织成立日期%1$s。",
                                        "ImportCommonValidator_50", "odc-homs-formplugin", new Object[0]),
                                HRDateTimeUtils.format(futureEstablishmentdate, YYYY_MM_DD)));
                    }
                }
            }
            if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue() && "confirmchangenoaudit".equals(operateKey) && parentorg != null) {
                // For a parent change, the row's start date may not be before the resolved
                // parent's establishment date.
                Date establishmentdate = parentorg.getDate("establishmentdate");
                if (dataEntity.getDate("bsed") != null && dataEntity.getDate("bsed").before(establishmentdate)) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("生效日期不能早于上级行政组织的成立日期 %s，请修改;",
                                    "FastchgImportValidateHelper_10", "odc-homs-business",
                                    new Object[0]), HRDateTimeUtils.format(establishmentdate, YYYY_MM_DD)));
                }
            } else if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_INFO.longValue() && "confirmchangenoaudit".equals(operateKey)
                    && originalOrgMap.containsKey(dataEntity.getLong("boid"))) {
                // For an info change, a parent different from the stored one is reported, and the
                // message points the user to the parent-change scene.
                long originalParentboid = originalOrgMap.get(dataEntity.getLong("boid")).getLong("parentorg.id");
                if (originalParentboid != parentBoId) {
                    recordErrorMsgInMap(rowIndex, ResManager.loadKDString("如需调整上级行政组织，需填写变动类型为“调整上级”的变动场景。",
                            "FastchgImportValidateHelper_39", "odc-homs-business",
                            new Object[0]));
                }
            }
            // 申请层级：所在行政组织的业务单元内
            if (parentorg != null && (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue() || orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue())) {
                // Adds and parent changes need the resolved parent's business unit to be in buids.
                long parentbuid = parentorg.getLong("org.id");
                if (!buids.contains(parentbuid)) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织“%s”的组织体系管理组织不在用户权限范围内，请修改。",
                                    "FastchgImportValidateHelper_62", "odc-homs-business",
                                    new Object[0]), parentName));
                }
            }
            // 虚拟组织，不允许作为其他行政组织的上级
            if (parentorg != null && "true".equals(parentorg.getString("isvirtualorg"))) {
                // isvirtualorg is compared as the string "true".
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString("上级行政组织不允许为虚拟组织，请修改;",
                        "FastchgImportValidateHelper_65", "odc-homs-business", new Object[0]));
            }
            if (orgchangetype != OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue() && orgchangetype != OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue()) {
                continue;
            }
            // 上级是否停用
            if (parentorg != null && "0".equals(parentorg.get("enable"))) {
                // The else-if chain reports at most one of three cases. The first is a disabled
                // parent. The second is a parent missing from the DB. The third is an enabled
                // parent flagged tobedisableflag, when SystemParamHelper.getAllowTobeDisableChg is
                // false for the row's business unit.
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString("上级行政组织已停用，请修改;",
                        "FastchgImportValidateHelper_4", "odc-homs-business", new Object[0]));
            } else if (originalOrgMap.containsKey(parentBoId) && "0".equals(parentorg.getString("enable"))) {
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString("上级行政组织已停用，请修改;",
                        "FastchgImportValidateHelper_4", "odc-homs-business", new Object[0]));
            } else if (!originalOrgMap.containsKey(parentBoId)) {
                // A parent missing from the DB is reported in confirmchangenoaudit unless a future
                // version has its number. In "save" it is reported when the parent number belongs
                // to another import row.
                if (operateKey.equals("confirmchangenoaudit") && !futureNumber2ChgOrgMap.containsKey(parentNumber)) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织 [%1$s/%2$s]不存在，请修改;",
                                    "FastchgImportValidateHelper_8", "odc-homs-business", new Object[0]),
                            parentNumber,
                            parentName));
                } else if (operateKey.equals("save") && orgnumbers.contains(parentNumber)) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织 [%1$s/%2$s]不存在，请修改;",
                                    "FastchgImportValidateHelper_8", "odc-homs-business", new Object[0]),
                            parentNumber,
                            parentName));
                }
            } else if (!SystemParamHelper.getAllowTobeDisableChg(dataEntity.getLong("org.id")) && originalOrgMap.containsKey(parentBoId)
                    && "1".equals(parentorg.getString("enable")) && parentorg.getBoolean("tobedisableflag")) {
                if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue()) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织“%s”为待停用组织，不能调整到该组织下。",
                                    "FastchgImportValidateHelper_53", "odc-homs-business", new Object[0]),
                            parentName));
                } else {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("上级行政组织“%s”为待停用组织，不能在该组织下新增组织。",
                                    "FastchgImportValidateHelper_55", "odc-homs-business", new Object[0]),
                            parentName));
                }
            }
            // 上级行政组织是否在用户权限范围内
            if (!orgnumbers.contains(parentNumber) && (!permOrgs.contains(parentBoId) || (parentorg != null && !buids.contains(parentorg.getLong("org.id"))))) {
                // Skipped when the parent number is also an import row. Otherwise reported when
                // the parent boid is not in permOrgs or the resolved parent's business unit is not
                // in buids.
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                        ResManager.loadKDString("上级行政组织[%1$s/%2$s]不在用户权限范围内，请修改;",
                                "FastchgImportValidateHelper_5", "odc-homs-business",
                                new Object[0]), parentNumber,
                        parentName));
            }
            // 在途数据中有上级行政组织停用，添加错误提示
            if (orgBoIdBillMap.containsKey(parentBoId)) {
                OrgBatchCheckDto dto = orgBoIdBillMap.get(parentBoId);
                // A bill that disables the parent is reported, with wording chosen by operation.
                // Otherwise, a bill that marks the parent to be disabled is reported unless the
                // business unit allows it, with wording chosen by change type.
                if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                    String errorMsg = "confirmchangenoaudit".equals(operateKey) ? ResManager.loadKDString(
                            "上级行政组织在在途单据（编号：%s）中做了“停用”操作，不能调整到该组织下，请修改。", "FastchgImportValidateHelper_6", "odc-homs-business",
                            new Object[0]) : ResManager.loadKDString(
                            "上级行政组织在在途单据（编号：%s）中做了“停用”操作，不能在该组织下新增组织，请修改。", "FastchgImportValidateHelper_51", "odc-homs-business",
                            new Object[0]);
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, errorMsg, dto.getBillNo()));
                } else if (dto.isTobeDisableFlag() && !SystemParamHelper.getAllowTobeDisableChg(dataEntity.getLong("org.id"))) {
                    if (orgchangetype == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue()) {
                        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("上级行政组织“%1$s”在在途单据（编号：%2$s）中已设置为待停用组织，不能调整到该组织下。",
                                        "FastchgImportValidateHelper_54", "odc-homs-business", new Object[0]),
                                parentName, dto.getBillNo()));
                    } else {
                        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                                ResManager.loadKDString("上级行政组织“%1$s”在在途单据（编号：%2$s）中已设置为待停用组织，不能在该组织下新增组织。",
                                        "FastchgImportValidateHelper_9", "odc-homs-business", new Object[0]),
                                parentName, dto.getBillNo()));
                    }
                }
            }
            // Rows that reach this point get the scene's change type and the cached scene object
            // written back.
            dataEntity.set("changetype", changesceneMap.get(changesceneId).getDynamicObject("orgchangetype"));
            dataEntity.set("changescene", changesceneMap.get(changesceneId));
        }
    }

    /**
     * Detects cycles in the parent relation. It gathers relations of coop type 1010 from effective
     * admin data at each bsed date, and parent relations from in-progress bills. It then adds each
     * row's own org-to-parent relation at its effective date and runs
     * FastCoopOrgInfoCheckServiceImpl.affiliationCheck.
     */
    public void checkAffiliation() {
        // 在途单据上级组织数据
        List<CycleOrgBean> billAffiliationList = queryBillOrgCoopList();
        // 行政组织生效数据中的隶属关系
        List<CycleOrgBean> adminAffiliationList = Lists.newArrayListWithExpectedSize(10);
        bsedMap.forEach((bsed, list) -> {
            // Queried once per start date; relations from all dates go into one list.
            List<CycleOrgBean> adminCycleOrgList = FastCoopOrgInfoCheckServiceImpl.queryAdminCoopOrgColl(bsed);
            adminCycleOrgList.forEach(coop -> {
                if (TeamCoopRelConstants.AFFILIATION_ID.longValue() == coop.getCoopTypeId().longValue()) {
                    adminAffiliationList.add(coop);
                }
            });
        });
        List<CalibratorBean> result = new ArrayList<>();
        // 导入数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject targetObject = dataEntity.getDataEntity();
            // effdt defaults to bsed, and that value is written back to the row.
            if ( targetObject.getDate("effdt") == null) {
                targetObject.set("effdt", targetObject.getDate("bsed"));
            }
            // 判断是否存在循环
            Long orgBoId = targetObject.getLong("adminorg.boid");
            Long parentBoId = targetObject.getLong("parentorg.boid");
            Date effectDate = targetObject.getDate("effdt");
            if (effectDate == null) {
                continue;
            }
            // The row's relation is added before the check and stays in the list. The list passed
            // to affiliationCheck for a later row therefore also contains the relations of earlier
            // rows.
            CycleOrgBean adminBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgBoId, parentBoId, effectDate);
            adminAffiliationList.add(adminBean);
            // The start and end log lines bracket affiliationCheck so its duration can be read
            // from the log.
            LOG.info(String.format(Locale.ROOT, "containsCycle start time is %s", System.currentTimeMillis()));
            FastCoopOrgInfoCheckServiceImpl.affiliationCheck(targetObject, adminAffiliationList, billAffiliationList, result);
            LOG.info(String.format(Locale.ROOT, "containsCycle end time is %s", System.currentTimeMillis()));
            result.forEach(cb -> recordErrorMsgInMap(dataEntity.getDataEntityIndex(), cb.getMessage("odc-homs-business")));
        }
    }

    /**
     * Reads every bill with status B or D and returns one bean per entry, holding the bill number,
     * the entry's org boid and its parent's boid. Both boids are resolved by joining the org table
     * on the version ids stored in the entry.
     */
    public List<CycleOrgBean> queryBillOrgCoopList() {
        List<CycleOrgBean> billAffiliationList = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbillno,b.fadminorgboid,b.fadminorgid,b.fparentid, c.fboid as fparentboid,d.fboid  "
                + " from t_homs_orgchgbill a ")
                .append(" left join t_homs_orgchgbillentry b on b.fid = a.fid ")
                .append(" left join t_haos_adminorg d on  d.fid = b.fadminorgid ")
                .append(" left join t_haos_adminorg c on  c.fid = b.fparentid")
                .append(" where a.fbillstatus in('B','D')");
        // The query has no placeholders, so null is passed as the parameter array.
        try (DataSet ds = HRDBUtil.queryDataSet("queryBillOrgCoopList", new DBRoute("haos"), sb.toString(), null)) {
            for (Row data : ds) {
                CycleOrgBean affiliationOrg = new CycleOrgBean();
                affiliationOrg.setBillNo(data.getString("fbillno"));
                affiliationOrg.setOrgId(data.getLong("fboid"));
                affiliationOrg.setCoopOrgId(data.getLong("fparentboid"));
                billAffiliationList.add(affiliationOrg);
            }
        }
        return billAffiliationList;
    }

    /**
     * Checks the template rules for org type levels. First the row's parent is checked against
     * effective data, in-progress bills and future versions; then, except for "save", the row's
     * children are checked the same three ways.
     */
    public void check4Model(String operateKey) {
        EffectiveParentLevel4ModelCheck();
        OntheWayParentLevel4ModelCheck(dataEntities, this.orgTypeStdIdMap);
        futureEffectiveParentLevel4ModelCheck();
        // 新设组织，只看上级组织的类型是否符合模板定义，其下级不用管
        if ("save".equals(operateKey)) {
            return;
        }
        EffectiveChildLevel4ModelCheck();
        OntheWayChildLevel4ModelCheck(dataEntities, this.orgTypeStdIdMap);

        futureEffectiveChildLevel4ModelCheck();
    }

    private void OntheWayChildLevel4ModelCheck(ExtendedDataEntity[] dataEntities, Map<Long, Long> orgTypeStdIdMap) {
        // In-progress bill rows keyed by parent id, last wins, so at most one bill child per
        // parent is checked.
        Map<Long, OrgBatchCheckDto> onthewayBillMap = this.checkDtoList.stream()
                .collect(Collectors.toMap(dto -> dto.getParentOrgId(), Function.identity(), (oldV, newV) -> newV));
        // Import rows grouped by parent boid, to find the children of a row inside this import.
        Map<Long, List<DynamicObject>> entitiesMap = Arrays.stream(dataEntities).map(ex -> ex.getDataEntity()).collect(Collectors.groupingBy(dy -> dy.getLong("parentorg.boid")));

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long boid = dataEntity.getLong("boid");
            long sourcevid = dataEntity.getLong("sourcevid");
            DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
            if (adminorgtype == null) {
                continue;
            }
            long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
            String orgTypeName = adminorgtype.getString("name");
            // 在途上级组织的子组织
            if (onthewayBillMap.containsKey(sourcevid)) {
                // A bill row under this org, matched by the row's sourcevid, must have a standard
                // type allowed below a company or a department. A type unknown to orgTypeStdIdMap
                // is skipped.
                OrgBatchCheckDto childDto = onthewayBillMap.get(sourcevid);
                Long childStdId = orgTypeStdIdMap.get(childDto.getOrgTypeId());
                if (!Objects.isNull(childStdId)) {
                    String errorMsg = ResManager.loadKDString("行政组织类型[%1$s]的下级行政组织类型只能为 %2$s，目前有在途单[%3$s]不满足，请修改;", "FastchgImportValidateHelper_57", "odc-homs-business",
                            new Object[0]);
                    if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childStdId)) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_lower_company"), childDto.getBillNo());
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childStdId)) {
                        Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                        errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_lower_dept"), childDto.getBillNo());
                        recordErrorMsgInMap(rowIndex, errorMsg);
                    }
                }
            }
            // 本单据内以本行政组织为上级的子组织
            if (entitiesMap.containsKey(boid)) {
                // Each import row whose parent is this row is checked the same way, with one
                // message per offending child.
                List<DynamicObject> childEntitys = entitiesMap.get(boid);
                for (DynamicObject childEntity : childEntitys) {
                    Long childStdId = orgTypeStdIdMap.get(childEntity.getLong("adminorgtype.id"));
                    if (Objects.isNull(childStdId)) {
                        continue;
                    }
                    String errorMsg = ResManager.loadKDString("本模板 行政组织类型[%1$s]的上级行政组织类型只能为 %2$s，请修改;", "FastchgImportValidateHelper_13", "odc-homs-business",
                            new Object[0]);
                    if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                        if (!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_lower_company"));
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        }
                    } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId) {
                        if (!OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_lower_dept"));
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each start date, loads existing versions whose parent is one of the rows' orgs and that
     * are still valid at that date. It reports a company or department row that has a child whose
     * standard type is not allowed below it, together with the period of the violation.
     */
    private void EffectiveChildLevel4ModelCheck() {
        for (Map.Entry<Date, List<ExtendedDataEntity>> entry : this.bsedMap.entrySet()) {
            Date bsed = entry.getKey();
            List<ExtendedDataEntity> list = entry.getValue();
            // Here the rows' own boids are collected, because the rows act as parents.
            List<Long> parentBoids = list.stream().map(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                return dataEntity.getLong("boid");
            }).distinct().collect(Collectors.toList());
            QFilter adminFilter = new QFilter("parentorg", "in", parentBoids);
            List<OrgBatchCheckDto> effectiveChildOrgsInDB = queryAdminorgtypestd(bsed, adminFilter);
            if (effectiveChildOrgsInDB.isEmpty()) {
                continue;
            }
            Map<Long, List<OrgBatchCheckDto>> effectiveChildOrgsMap = effectiveChildOrgsInDB.stream()
                    .collect(Collectors.groupingBy(dto -> dto.getParentOrgBoId()));
            list.forEach(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                long boid = dataEntity.getLong("boid");
                DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
                if (adminorgtype == null) {
                    return;
                }
                long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                String orgTypeName = adminorgtype.getString("name");
                if (!effectiveChildOrgsMap.containsKey(boid)) {
                    return;
                }

                // Children are sorted by end date, so the last offending child gives the end of
                // the period.
                List<OrgBatchCheckDto> orgBatchCheckDtos =
                        effectiveChildOrgsMap.get(boid).stream().sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled))
                                .collect(Collectors.toList());

                Date endDate = new Date();
                Date start = bsed;
                int times = 0;
                // Walks the offending children: the start comes from the first one, as the later
                // of its start and bsed, and the end comes from the last one. Example: offending
                // children ending on day 30 and day 50 give an end of day 50. If none offend,
                // times stays 0 and nothing is reported.
                for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
                    Long childOrgTypeStdId = dto.getOrgTypeStdId();
                    if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgTypeStdId)
                            || AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgTypeStdId)) {
                        endDate = dto.getOrgBsled();
                        if (times == 0) {
                            start = dto.getOrgBsed().after(bsed) ? dto.getOrgBsed() : bsed;
                        }
                        times++;
                    }
                }
                if (times == 0) {
                    return;
                }

                // The type name map is loaded for each reported row, from the row's business unit.
                String errorMsg = ResManager.loadKDString("行政组织类型[%1$s]的下级行政组织类型只能为%2$s，在[%3$s至%4$s]期间不满足规则，请修改;", "FastchgImportValidateHelper_58", "odc-homs-business", new Object[0]);
                Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId) {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_lower_dept"), HRDateTimeUtils.format(start, YYYY_MM_DD), HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                } else {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_lower_company"), HRDateTimeUtils.format(start, YYYY_MM_DD), HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                }
                recordErrorMsgInMap(extendedDataEntity.getDataEntityIndex(), errorMsg);
            });
        }
    }

    /**
     * Same as EffectiveChildLevel4ModelCheck, but against versions with data status "0" from
     * queryFutureAdminorgtypestd. Its message does not show the period.
     */
    private void futureEffectiveChildLevel4ModelCheck() {
        // 校验未来生效数据的下级行政组织类型
        for (Map.Entry<Date, List<ExtendedDataEntity>> entry : this.bsedMap.entrySet()) {
            Date bsed = entry.getKey();
            List<ExtendedDataEntity> list = entry.getValue();
            List<Long> parentBoids = list.stream().map(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                return dataEntity.getLong("boid");
            }).distinct().collect(Collectors.toList());
            QFilter futureAdminFilter = new QFilter("parentorg", "in", parentBoids);
            List<OrgBatchCheckDto> futureEffectiveParentInDBs = queryFutureAdminorgtypestd(bsed, futureAdminFilter);
            Map<Long, List<OrgBatchCheckDto>> FutureAdminorgtypestdMap = futureEffectiveParentInDBs.stream()
                    .collect(Collectors.groupingBy(dto -> dto.getParentOrgBoId()));
            // An empty query result skips the whole date group.
            if (futureEffectiveParentInDBs.isEmpty()) {
                continue;
            }
            list.forEach(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                long boid = dataEntity.getLong("boid");
                DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
                if (adminorgtype == null) {
                    return;
                }
                long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                String orgTypeName = adminorgtype.getString("name");
                if (!FutureAdminorgtypestdMap.containsKey(boid)) {
                    return;
                }

                Date endDate = new Date();
                Date start = bsed;
                int times = 0;
                List<OrgBatchCheckDto> FutureOrgBatchCheckDtos =
                        FutureAdminorgtypestdMap.get(boid).stream().sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled))
                                .collect(Collectors.toList());
                for (OrgBatchCheckDto dto : FutureOrgBatchCheckDtos) {
                    Long childOrgTypeStdId = dto.getOrgTypeStdId();
                    if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgTypeStdId)
                            || AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgTypeStdId)) {
                        endDate = dto.getOrgBsled();
                        if (times == 0) {
                            start = dto.getOrgBsed().after(bsed) ? dto.getOrgBsed() : bsed;
                        }
                        times++;
                    }
                }
                if (times == 0) {
                    return;
                }
                Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                String errorMsg = ResManager.loadKDString("行政组织类型[%1$s]的下级行政组织类型只能为[%2$s]，目前有未来的待生效行政组织数据不满足，请修改。",
                        "ImportCommonValidator_52", "odc-homs-formplugin", new Object[0]);
                if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId) {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                            adminOrgTypeNameMap.get("level4_lower_dept"), HRDateTimeUtils.format(start, YYYY_MM_DD), HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                } else {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                            adminOrgTypeNameMap.get("level4_lower_company"), HRDateTimeUtils.format(start, YYYY_MM_DD), HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                }
                recordErrorMsgInMap(extendedDataEntity.getDataEntityIndex(), errorMsg);
            });
        }
    }

    /**
     * 在途单据对本单据形成的影响
     *
     * @param dataEntities
     * @param orgTypeStdIdMap
     */
    private void OntheWayParentLevel4ModelCheck(ExtendedDataEntity[] dataEntities, Map<Long, Long> orgTypeStdIdMap) {
        // In-progress bill rows keyed by org boid. A row whose parent is one of those orgs is
        // checked against that bill's org type.
        Map<Long, OrgBatchCheckDto> onthewayBillMap = this.checkDtoList.stream()
                .collect(Collectors.toMap(dto -> dto.getOrgBoId(),
                        Function.identity(),
                        (oldV, newV) -> newV));

        // Import rows keyed by their own id, matched against each row's parentorg.id to find a
        // parent inside this import.
        Map<Long, DynamicObject> entitiesMap = Arrays.stream(dataEntities).map(ex -> ex.getDataEntity()).collect(Collectors.toMap(dy -> dy.getLong("id"),
                Function.identity()));

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
            // Rows without a parent or a type have nothing to check.
            if (dataEntity.getDynamicObject("parentorg") == null || adminorgtype == null) {
                continue;
            }
            long parentorgboid = dataEntity.getLong("parentorg.boid");
            long parentorgid = dataEntity.getLong("parentorg.id");
            long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
            String orgTypeName = adminorgtype.getString("name");

            // 校验在途数据，单据上级内是否有不符合本单据模板设置的
            if (onthewayBillMap.containsKey(parentorgboid)) {
                // Group rows need a parent standard type in LEVEL4_ABOVE_GROUP, and company rows
                // need one in LEVEL4_ABOVE_COMPANY. Other types are not restricted here.
                OrgBatchCheckDto dto = onthewayBillMap.get(parentorgboid);
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (!Objects.isNull(parentStdId)) {
                    String errorMsg = ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为 %2$s，目前有在途单[%3$s]不满足，请修改;", "FastchgImportValidateHelper_12", "odc-homs-business",
                            new Object[0]);
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId) {
                        if (!OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_group"), dto.getBillNo());
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        }
                    } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                        if (!OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_company"), dto.getBillNo());
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        }
                    }
                }
            }

            // 校验本单据内上级组织
            if (entitiesMap.containsKey(parentorgid)) {
                // Same rule when the parent is another row of this import. An unknown parent type
                // ends the work for this row through continue.
                DynamicObject parentEntity = entitiesMap.get(parentorgid);
                    Long parentStdId = orgTypeStdIdMap.get(parentEntity.getLong("adminorgtype.id"));
                    if (Objects.isNull(parentStdId)) {
                        continue;
                    }
                    String errorMsg = ResManager.loadKDString("本模板 行政组织类型[%1$s]的上级行政组织类型只能为 %2$s，请修改;", "FastchgImportValidateHelper_13", "odc-homs-business",
                            new Object[0]);
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId) {
                        if (!OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_group"));
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        }
                    } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                        if (!OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                            Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                            errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_company"));
                            recordErrorMsgInMap(rowIndex, errorMsg);
                        }
                    }
            }
        }
    }

    // 校验未来生效数据的上级行政组织类型
    private void futureEffectiveParentLevel4ModelCheck() {
        // Same as EffectiveParentLevel4ModelCheck, but against future versions from
        // queryFutureAdminorgtypestd, keyed by the parent's boid. The message names no period.
        for (Map.Entry<Date, List<ExtendedDataEntity>> entry : this.bsedMap.entrySet()) {
            Date bsed = entry.getKey();
            List<ExtendedDataEntity> list = entry.getValue();
            List<Long> parentBoids = list.stream().map(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                return dataEntity.getLong("parentorg.boid");
            }).distinct().collect(Collectors.toList());
            // Filters by the parents' boids, so the query returns the parents themselves.
            QFilter futureAdminFilter = new QFilter("boid", "in", parentBoids);
            List<OrgBatchCheckDto> futureEffectiveParentInDBs = queryFutureAdminorgtypestd(bsed, futureAdminFilter);
            Map<Long, List<OrgBatchCheckDto>> FutureAdminorgtypestdMap = futureEffectiveParentInDBs.stream()
                    .collect(Collectors.groupingBy(dto -> dto.getOrgBoId()));

            list.forEach(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                long parentorgboid = dataEntity.getLong("parentorg.boid");
                DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
                if (parentorgboid == 0 || adminorgtype == null) {
                    return;
                }
                long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                String orgTypeName = adminorgtype.getLocaleString("name").getLocaleValue();
                if (!FutureAdminorgtypestdMap.containsKey(parentorgboid)) {
                    return;
                }
                Date endDate = new Date();
                Date start = bsed;
                int times = 0;
                int rowIndex = extendedDataEntity.getDataEntityIndex();
                if (!FutureAdminorgtypestdMap.containsKey(parentorgboid)) {
                    return;
                }
                List<OrgBatchCheckDto> FutureOrgBatchCheckDtos =
                        FutureAdminorgtypestdMap.get(parentorgboid).stream().sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled))
                                .collect(Collectors.toList());
                // A row is reported once if any future version of its parent has a standard type
                // that is not allowed above a group or company row.
                for (OrgBatchCheckDto dto : FutureOrgBatchCheckDtos) {
                    Long parentOrgTypeStdId = dto.getOrgTypeStdId();
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgTypeStdId)
                            || AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgTypeStdId)) {
                        endDate = dto.getOrgBsled();
                        if (times == 0) {
                            start = dto.getOrgBsed().after(bsed) ? dto.getOrgBsed() : bsed;
                        }
                        times++;
                    }
                }
                if (times == 0) {
                    return;
                }
                Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                String errorMsg =
                        ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为[%2$s]，目前有未来的待生效行政组织数据不满足，请修改。",
                                "ImportCommonValidator_51", "odc-homs-formplugin", new Object[0]);
                if (AdminOrgType.GROUP.getId() == orgtypeStdId) {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                            adminOrgTypeNameMap.get("level4_above_group"));
                } else {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName,
                            adminOrgTypeNameMap.get("level4_above_company"));
                }
                recordErrorMsgInMap(rowIndex, errorMsg);
            });
        }
    }

    /**
     * For each start date, loads effective versions of the rows' parents that are still valid at
     * that date. It reports a group or company row whose parent, in some version, has a standard
     * type not allowed above it. The period runs from the later of the first offending version's
     * start and bsed to the last offending version's end.
     */
    private void EffectiveParentLevel4ModelCheck() {
        for (Map.Entry<Date, List<ExtendedDataEntity>> entry : this.bsedMap.entrySet()) {
            Date bsed = entry.getKey();
            List<ExtendedDataEntity> list = entry.getValue();
            List<Long> parentBoids = list.stream().map(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                return dataEntity.getLong("parentorg.boid");
            }).distinct().collect(Collectors.toList());
            // The QFilter is created here and extended inside queryAdminorgtypestd, so every call
            // works on a fresh filter.
            QFilter adminFilter = new QFilter("boid", "in", parentBoids);
            List<OrgBatchCheckDto> effectiveParentInDBs = queryAdminorgtypestd(bsed, adminFilter);
            Map<Long, List<OrgBatchCheckDto>> adminorgtypestdMap = effectiveParentInDBs.stream().collect(Collectors.groupingBy(dto -> dto.getOrgBoId()));

            list.forEach(extendedDataEntity -> {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                long parentorgboid = dataEntity.getLong("parentorg.boid");
                DynamicObject adminorgtype = dataEntity.getDynamicObject("adminorgtype");
                if (parentorgboid == 0 || adminorgtype == null) {
                    return;
                }
                long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                String orgTypeName = adminorgtype.getLocaleString("name").getLocaleValue();
                if (!adminorgtypestdMap.containsKey(parentorgboid)) {
                    return;
                }

                // Sorting by end date makes the last offending version the end of the reported
                // period.
                List<OrgBatchCheckDto> orgBatchCheckDtos = adminorgtypestdMap.get(parentorgboid).stream()
                        .sorted(Comparator.comparing(OrgBatchCheckDto::getOrgBsled)).collect(Collectors.toList());
                Date endDate = new Date();
                Date start = bsed;
                int times = 0;
                int rowIndex = extendedDataEntity.getDataEntityIndex();
                for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
                    Long parentOrgTypeStdId = dto.getOrgTypeStdId();
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgTypeStdId)
                            || AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgTypeStdId)) {
                        endDate = dto.getOrgBsled();
                        if (times == 0) {
                            start = dto.getOrgBsed().after(bsed) ? dto.getOrgBsed() : bsed;
                        }
                        times++;
                    }
                }
                if (times == 0) {
                    return;
                }
                String errorMsg = ResManager.loadKDString("行政组织类型[%1$s]的上级行政组织类型只能为%2$s，在[%3$s至%4$s]期间不满足规则，请修改;", "FastchgImportValidateHelper_11", "odc-homs-business",
                        new Object[0]);
                Map<String, String> adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(dataEntity.getLong("org.id"));
                if (AdminOrgType.GROUP.getId() == orgtypeStdId) {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_group"), HRDateTimeUtils.format(start, YYYY_MM_DD), HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                } else {
                    errorMsg = String.format(Locale.ROOT, errorMsg, orgTypeName, adminOrgTypeNameMap.get("level4_above_company"), HRDateTimeUtils.format(start, YYYY_MM_DD), HRDateTimeUtils.format(endDate, YYYY_MM_DD));
                }
                recordErrorMsgInMap(rowIndex, errorMsg);
            });
        }
    }

    /**
     * Adds data status "1" or "2", enabled, init status "2" and an end date on or after bsed to
     * the given filter, changing it in place. Each version is then mapped to a DTO with type,
     * standard type, boid, parent id and validity dates.
     */
    private List<OrgBatchCheckDto> queryAdminorgtypestd(Date bsed, QFilter adminFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        adminFilter.and(new QFilter("datastatus", "in", new String[]{"1", "2"}));
        adminFilter.and(new QFilter("enable", "=", "1"));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("bsled", ">=", bsed));
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("adminorgtype.id, adminorgtype.adminorgtypestd.id, boid, id, bsed, bsled, parentorg.id", adminFilter.toArray());
        List<OrgBatchCheckDto> list = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            OrgBatchCheckDto dto = new OrgBatchCheckDto();
            dto.setOrgTypeStdId(dy.getLong("adminorgtype.adminorgtypestd.id"));
            dto.setOrgTypeId(dy.getLong("adminorgtype.id"));
            dto.setOrgBoId(dy.getLong("boid"));
            // parentorg.id is stored as the parent boid. The child checks group by it and compare
            // it with the rows' boids.
            dto.setParentOrgBoId(dy.getLong("parentorg.id"));
            dto.setOrgBsed(dy.getDate("bsed"));
            dto.setOrgBsled(dy.getDate("bsled"));
            list.add(dto);
        }
        return list;
    }

    /**
     * Same mapping as queryAdminorgtypestd, but filtered to data status "0", the status
     * constructFutureOrgInfo loads as versions starting after now.
     */
    private List<OrgBatchCheckDto> queryFutureAdminorgtypestd(Date bsed, QFilter adminFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        adminFilter.and(new QFilter("datastatus", "=", "0"));
        adminFilter.and(new QFilter("enable", "=", "1"));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("bsled", ">=", bsed));
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("adminorgtype.id, adminorgtype.adminorgtypestd.id, boid, id, bsed, bsled, parentorg.id", adminFilter.toArray());
        List<OrgBatchCheckDto> list = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            OrgBatchCheckDto dto = new OrgBatchCheckDto();
            dto.setOrgTypeStdId(dy.getLong("adminorgtype.adminorgtypestd.id"));
            dto.setOrgTypeId(dy.getLong("adminorgtype.id"));
            dto.setOrgBoId(dy.getLong("boid"));
            dto.setParentOrgBoId(dy.getLong("parentorg.id"));
            dto.setOrgBsed(dy.getDate("bsed"));
            dto.setOrgBsled(dy.getDate("bsled"));
            list.add(dto);
        }
        return list;
    }

    /**
     * Checks scene, reason, index and legal entity. In confirmchangenoaudit, the scene's change
     * type must be 1020 or 1030 and the scene id must not be 1070; in "save", the change type must
     * be 1010. A reason must be one linked to the scene, the index must lie in range, and a
     * non-zero corporate org must be an active legal entity.
     */
    public void checkBasedataInBU(DynamicObject dataEntity, int rowIndex, String operateKey) {
        // Double-brace initialization creates an anonymous ArrayList subclass holding the two
        // allowed change types.
        List<Long> usableChangeTypes = new ArrayList<Long>() {{
            add(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT);
            add(OrgBatchChgBillConstants.CHANGE_TYPE_INFO);
        }};
        Long changescene = dataEntity.getLong("changescene.id");
        // Reads the scene name from the row's scene object; a row without a scene, which
        // checkMustInput reports, has no name.
        String  changesceneName = dataEntity.getDynamicObject("changescene") == null ? null
                : dataEntity.getDynamicObject("changescene").getLocaleString("name").getLocaleValue();
        if ("confirmchangenoaudit".equals(operateKey)) {
            // Scenes not in the enabled cache skip the type check.
            if (changesceneMap.containsKey(changescene)) {
                Long orgchangetype = changesceneMap.get(changescene).getLong("orgchangetype.id");
                if (!usableChangeTypes.contains(orgchangetype)) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("需填写变动类型为[调整上级][变更信息]的变动场景，请修改;",
                                    "FastchgImportValidateHelper_15", "odc-homs-business",
                                    new Object[0])));
                }
            }
            // Compares the scene id itself with 1070, not its change type.
            if (changescene == OrgBatchChgBillConstants.CHANGE_SCENE_ENABLE.longValue()) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                        ResManager.loadKDString("变动场景不能填写“组织启用”。",
                                "FastchgImportValidateHelper_16", "odc-homs-business",
                                new Object[0])));
            }
        } else if ("save".equals(operateKey)) {
            // 新设组织的时候，变动场景只能有 新增组织 的类型
            if (changesceneMap.containsKey(changescene)) {
                long orgchangetype = changesceneMap.get(changescene).getLong("orgchangetype.id");
                if (orgchangetype != OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue()) {
                    recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                            ResManager.loadKDString("需填写变动类型为[新增组织]的变动场景，请修改;",
                                    "FastchgImportValidateHelper_44", "odc-homs-business",
                                    new Object[0])));
                }
            }

        }

        long changereason = dataEntity.getLong("changereason.id");
        // Only filled reasons are checked, and only for cached scenes. The allowed ids come from
        // the scene's multi-basedata entries.
        if (changereason != 0 && changesceneMap.containsKey(changescene)) {
            DynamicObjectCollection relativeChangereasons = changesceneMap.get(changescene).getDynamicObjectCollection("changereason");
            List<Long> relativeChangereasonIds = relativeChangereasons.stream().map(dy -> dy.getLong("fbasedataid.id")).distinct().collect(Collectors.toList());
            if (!relativeChangereasonIds.contains(changereason)) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                        ResManager.loadKDString("需填写变动场景为[%s]关联的的变动原因，请修改;",
                                "FastchgImportValidateHelper_18", "odc-homs-business",
                                new Object[0]), changesceneName));
            }
        }
        int index = dataEntity.getInt("index");
        // confirmchangenoaudit needs an index from 1 to 99999. Example: 0 and 100000 are reported,
        // while 1 and 99999 pass.
        if (operateKey.equals("confirmchangenoaudit") && (index > 99999 || index < 1)) {
                // 排序号只能填写1-99999之间的整数
                   recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                           ResManager.loadKDString("排序号只能填写1-99999之间的整数。",
                                   "FastchgImportValidateHelper_19", "odc-homs-business",
                                   new Object[0]), changesceneName));
        } else if (operateKey.equals("save") && (index < 0 || index > 99999)) {
            // In "save", 0 also passes. setIndex assigns a zero index when it runs for an
            // operation other than confirmchangenoaudit.
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                    ResManager.loadKDString("排序号只能填写1-99999之间的整数。",
                            "FastchgImportValidateHelper_19", "odc-homs-business",
                            new Object[0]), changesceneName));
        }

        long corporateorg = dataEntity.getLong("corporateorg.id");
        // A corporate org of 0 means unset; any other id missing from lawentityMap is reported.
        if (corporateorg != 0 && !lawentityMap.containsKey(corporateorg)) {
            String corporateorgName = dataEntity.getLocaleString("corporateorg.name").getLocaleValue();
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT,
                    ResManager.loadKDString("%s 不存在或已禁用，请修改;",
                            "FastchgImportValidateHelper_33", "odc-homs-business",
                            new Object[0]), corporateorgName));
        }
    }

    /**
     * For each row with a type, compares every changed field with the current version that holds
     * it, and reports a start date earlier than that version's start. Group rows compare vision,
     * mission and company fields; company rows compare company fields; department rows compare
     * department type. Every row also compares the base-info fields in multiLangFields and
     * basedataFields against orgbaseinfoBsedMap.
     */
    public void checkEffdt(ExtendedDataEntity[] dataEntities, Map<Long, DynamicObject> orgbaseinfoBsedMap) {
        List<Long> boids = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("boid")).distinct().collect(Collectors.toList());
        // Current enabled extension records keyed by org boid, each with its own bsed.
        Map<Long, DynamicObject> adminorgGroupMap = getAdminorgOtherInfos("haos_adminorggroup", boids, "groupmission, groupvision");
        Map<Long, DynamicObject> adminorgcompanyMap = getAdminorgOtherInfos("haos_adminorgcompany", boids, "industrytype.id, companytype.id");
        Map<Long, DynamicObject> adminorgdepartmentMap = getAdminorgOtherInfos("haos_adminorgdepartment", boids, "departmenttype");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject target = extendedDataEntity.getDataEntity();
            int rowIndex = extendedDataEntity.getDataEntityIndex();
            DynamicObject adminorgtype = target.getDynamicObject("adminorgtype");
            if ( adminorgtype != null) {
                Long orgtypeStdId = adminorgtype.getLong("adminorgtypestd.id");
                long boid = target.getLong("boid");
                // 存量数据
                Date bsed = target.getDate("bsed");
                DynamicObject originalCompany = adminorgcompanyMap.get(boid);
                if (orgtypeStdId == (AdminOrgType.GROUP.getId())) {
                    DynamicObject originalGroup = adminorgGroupMap.get(boid);
                    compareILocaleString(target, "groupvision", originalGroup, bsed, rowIndex);
                    compareILocaleString(target, "groupmission", originalGroup, bsed, rowIndex);
                    // Group rows also compare company type and industry type against the company
                    // record.
                    compareBaseInfo(target, "companytype.id", originalCompany, bsed, rowIndex);
                    compareBaseInfo(target, "industrytype.id", originalCompany, bsed, rowIndex);
                } else if (orgtypeStdId == (AdminOrgType.COMPANY.getId())) {
                    compareBaseInfo(target, "companytype.id", originalCompany, bsed, rowIndex);
                    compareBaseInfo(target, "industrytype.id", originalCompany, bsed, rowIndex);
                } else if (orgtypeStdId == (AdminOrgType.DEPARTMENT.getId())) {
                    DynamicObject originalDepartmenttype = adminorgdepartmentMap.get(boid);
                    compareBaseInfo(target, "departmenttype.id", originalDepartmenttype, bsed, rowIndex);
                }
                // A row whose boid is absent from orgbaseinfoBsedMap passes null, which the
                // compare methods treat as nothing to compare.
                compareOrgBaseInfo(target, orgbaseinfoBsedMap.get(boid), bsed, rowIndex);
            }
        }
    }

    /**
     * Runs the per-locale comparison for each multi-language field and the id comparison for each
     * basedata path.
     */
    private void compareOrgBaseInfo(DynamicObject target, DynamicObject original, Date bsed, int rowIndex) {
        for (String multiLangField : multiLangFields) {
            compareILocaleString(target, multiLangField, original, bsed, rowIndex);
        }
        for (String basedataField : basedataFields) {
            compareBaseInfo(target, basedataField, original, bsed, rowIndex);
        }
    }

    private void compareBaseInfo(DynamicObject target, String propertyname, DynamicObject original, Date bsed, int rowIndex) {
        // Reported only when the original exists, the id differs and the row starts before the
        // original's bsed. An unset reference reads as 0, so clearing a field counts as a change.
        long targetId = target.getLong(propertyname);
        if (original != null && targetId != original.getLong(propertyname) &&
                bsed != null && bsed.before(original.getDate("bsed"))) {
           recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("组织调整生效日期不能早于调整内容当前生效日期%s, 请修改;",
                   "FastchgImportValidateHelper_38", "odc-homs-business",
                   new Object[0]), HRDateTimeUtils.format(original.getDate("bsed"), YYYY_MM_DD)));
        }
    }

    /**
     * Skips a missing original, GLang, and a property the original stores as plain text, then
     * compares locale by locale. Only a non-empty new value that differs from the original value
     * is checked, so clearing a translation is not reported.
     */
    private void compareILocaleString(DynamicObject target, String propertyname, DynamicObject original, Date bsed, int rowIndex) {
        if (original == null) {
            return;
        }
        ILocaleString iLocaleString = target.getLocaleString(propertyname);
        iLocaleString.forEach((localeid, value) -> {
            if ("GLang".equals(localeid)) {
                return;
            }
            if (original.get(propertyname) instanceof String) {
                // 原数据中该属性不是多语言文本，不做比较
                LOG.info("property is" + propertyname);
                return;
            }
            // The original value for the same locale, or null when that locale has none.
            String originalValue = original.getLocaleString(propertyname).get(localeid);
            if (StringUtils.isEmpty(value) && StringUtils.isEmpty(originalValue)) {
                return;
            }
            if (!StringUtils.isEmpty(value) && !value.equals(originalValue) &&
                    bsed != null && bsed.before(original.getDate("bsed"))) {
                recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("组织调整生效日期不能早于调整内容当前生效日期%s, 请修改;",
                        "FastchgImportValidateHelper_38", "odc-homs-business",
                        new Object[0]), HRDateTimeUtils.format(original.getDate("bsed"), YYYY_MM_DD)));
            }
        });
    }

    /**
     * Loads the extension entity's records for the given org boids that have data status "1", are
     * enabled, are the current version and have init status "2". They are keyed by adminorg boid;
     * if several match one boid, the last is kept.
     */
    private Map<Long, DynamicObject> getAdminorgOtherInfos(String entityName, List<Long> boids, String selectSql) {
        QFilter orgIdFilter = new QFilter("adminorg", "in", boids);
        QFilter dataStatusfilter = new QFilter("datastatus", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initstatusFilter = new QFilter("initstatus", "=", "2");
        QFilter[] filters = new QFilter[]{orgIdFilter, dataStatusfilter, enableFilter, iscurrentversionFilter, initstatusFilter};
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // adminorg.boid and bsed are always selected, because callers key by the one and compare
        // with the other.
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("adminorg.boid, bsed," + selectSql, filters);
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), Function.identity(), (oldV, newV) -> newV));
    }

    /**
     * Returns the live map, so later checks still add to it.
     */
    public Map<Integer, List<String>> getErrorMap() {
        return errorMap;
    }

    /**
     * For operations other than "save", reports an empty number, start date and change scene in
     * one message. The display names are joined with "、" and the trailing separator is dropped.
     */
    public void checkMustInput(int rowIndex, DynamicObject dataEntity, String operateKey) {
        if ("save".equals(operateKey)) {
            //快速新建
            return;
        }
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        StringBuilder errorStr = new StringBuilder();
        String number = dataEntity.getString("number");
        if (StringUtils.isEmpty(number)) {
            errorStr.append(properties.get("number").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDate("bsed") == null) {
            errorStr.append(properties.get("bsed").getDisplayName().getLocaleValue()).append("、");
        }
        if (dataEntity.getDynamicObject("changescene") == null) {
            errorStr.append(properties.get("changescene").getDisplayName().getLocaleValue()).append("、");
        }
        if (errorStr.length() == 0) {
            return;
        }
        StringBuilder replaceError = errorStr.deleteCharAt(errorStr.length() - 1);
        recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, ResManager.loadKDString("有必填项未填写：%s, 请修改;",
                "FastchgImportValidateHelper_43", "odc-homs-business",
                new Object[0]), replaceError));
    }

    /**
     * Separate from checkBU: a zero business unit passes here. A start date after now is reported
     * with the establishment-date wording.
     */
    public void checkOrgAndBsed(DynamicObject dataEntity, int rowIndex) {
        long buid = dataEntity.getLong("org.id");
        if (buid != 0 && !buids.contains(buid)) {
            String msg = ResManager.loadKDString("您无权限在组织体系管理组织[%s]下新增组织;",
                    "FastchgImportValidateHelper_45", "odc-homs-business",
                    new Object[0]);
            String curBuName = dataEntity.getLocaleString("org.name").getLocaleValue();
            recordErrorMsgInMap(rowIndex, String.format(Locale.ROOT, msg, curBuName));
        }
        Date bsed = dataEntity.getDate("bsed");
        if (bsed != null && bsed.after(new Date())) {
            recordErrorMsgInMap(rowIndex, ResManager.loadKDString("成立日期不能晚于当前日期;",
                    "FastchgImportValidateHelper_50", "odc-homs-business",
                    new Object[0]));
        }
    }

    /**
     * Checks the numbers of imported rows and generates numbers for rows without one. For each
     * start date, filled numbers are checked against DB versions and future versions, then the
     * code rule generates numbers for blank rows. Afterwards, filled numbers are checked for
     * duplicates within the import, in in-progress bills, in the base org tables, and for "!".
     */
    public void checkNewImportOrgNumber() {
        List<String> allNumbers = Lists.newArrayListWithExpectedSize(16);
        // Bill number for each number found in in-progress bills; the last bill wins for a
        // repeated number.
        Map<String, String> onthewayMap = this.checkDtoList.stream()
                .collect(Collectors.toMap(dto -> dto.getNumber(), dto -> dto.getBillNo(),(oldV, newV) -> newV));
        this.bsedMap.forEach((bsed, list) -> {
            List<DynamicObject> adminorgHrDys = new ArrayList<>(list.size());
            Map<Long, DynamicObject> orgDyMap = new HashMap<>(list.size());
            for (ExtendedDataEntity ex : list) {
                DynamicObject dataEntity = ex.getDataEntity();
                String number = dataEntity.getString("number");
                // allNumbers is shared across date groups, so each DB lookup also includes the
                // numbers of groups processed before it.
                if (HRStringUtils.isNotEmpty(number)) {
                    allNumbers.add(number);
                } else {
                    // Blank rows get an HR org object for the code rule and are remembered by
                    // their id, so a generated number can be written back.
                    adminorgHrDys.add(AdminOrgBatchChgHelper.getAdminorgHrDy(dataEntity));
                    orgDyMap.put(dataEntity.getLong("id"), dataEntity);
                }
            }
            // DB versions that AdOrgRepository returns for these numbers at this date, grouped by
            // number.
            DynamicObject[] dysInDB = AdOrgRepository.getOrgDyArrByNumbers(allNumbers, bsed);
            Map<String, List<DynamicObject>> repeatMap = Arrays.stream(dysInDB).collect(Collectors.groupingBy(dy -> dy.getString("number")));
            list.forEach(ex -> {
                DynamicObject dataEntity = ex.getDataEntity();
                String number = dataEntity.getString("number");
                if (HRStringUtils.isNotEmpty(number) && repeatMap.containsKey(number)) {
                    List<DynamicObject> dynamicObjects  = repeatMap.get(number);
                    // Sorted by end date. The reported period starts at the later of the first
                    // version's start and bsed, and ends at the last version's end.
                    List<DynamicObject> repeatList = dynamicObjects.stream().sorted(Comparator.comparing(dy -> dy.getDate("bsled")))
                            .collect(Collectors.toList());
                    Date orgBsed = repeatList.get(0).getDate("bsed");
                    Date start = orgBsed.after(bsed) ? orgBsed : bsed;
                    Date end = repeatList.get(repeatList.size() - 1).getDate("bsled");
                    recordErrorMsgInMap(ex.getDataEntityIndex(), String.format(Locale.ROOT,
                            ResManager.loadKDString("在%1$s至%2$s期间，有相同行政组织编码存在，请修改;",
                                    "FastchgImportValidateHelper_47", "odc-homs-business",
                                    new Object[0]), HRDateTimeUtils.format(start, YYYY_MM_DD), HRDateTimeUtils.format(end, YYYY_MM_DD)));
                }
                // 检查未来生效的数据，和未来是否有相同日期的
                if (futureNumber2ChgOrgMap.containsKey(number)) {
                    // Same future-version rule as in checkOrgNumberEffectiveness, applied to every
                    // row of the group.
                    Long orgChangeTypeId = dataEntity.getLong("changescene.orgchangetype.id");
                    DynamicObject futureOrg = futureNumber2ChgOrgMap.get(number);
                    Date futureDate = HRDateTimeUtils.truncateDate(futureOrg.getDate("bsed"));
                    Date establishmentdate = HRDateTimeUtils.truncateDate(dataEntity.getDate("establishmentdate"));
                    Date effdt = HRDateTimeUtils.truncateDate(dataEntity.getDate("establishmentdate"));
                    if (orgChangeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue() && HRDateTimeUtils.dayBefore(futureDate, establishmentdate)) {
                        recordErrorMsgInMap(ex.getDataEntityIndex(),
                                String.format(Locale.ROOT,
                                        ResManager.loadKDString("与%1$s生效的数据有相同行政组织编码存在，请修改。",
                                                "ImportCommonValidator_46", "odc-homs-formplugin",
                                                new Object[0]), HRDateTimeUtils.format(futureDate, YYYY_MM_DD)));
                    } else if ((orgChangeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.longValue() || orgChangeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_INFO.longValue()) && HRDateTimeUtils.dayBefore(futureDate, effdt)) {
                        recordErrorMsgInMap(ex.getDataEntityIndex(),
                                String.format(Locale.ROOT,
                                        ResManager.loadKDString("与%1$s生效的数据有相同行政组织编码存在，请修改。",
                                                "ImportCommonValidator_46", "odc-homs-formplugin",
                                                new Object[0]), HRDateTimeUtils.format(futureDate, YYYY_MM_DD)));
                    }
                }
            });
            // Generation runs only when this date group has blank rows.
            if (!CollectionUtils.isEmpty(adminorgHrDys)) {
                setOrgNumber(adminorgHrDys, onthewayMap, allNumbers, orgDyMap, bsed);
            }
        });

        // 检查导入的编码是否存在重复
        List<String> duplicateNumbers =
                allNumbers.stream().collect(Collectors.toMap(nu -> nu, nu -> 1, (count1, count2) -> count1 + count2)).entrySet().stream()
                        .filter(entry -> entry.getValue() > 1).map(entry -> entry.getKey()).collect(Collectors.toList());
        // Numbers already used in the base org tables, as returned by
        // OrgBatchBillCheckHelper.queryBosOrgNumberSet.
        Set<String> bosNumbers = OrgBatchBillCheckHelper.queryBosOrgNumberSet(null, new HashSet<>(allNumbers));
        // Duplicates are counted over allNumbers. For A, B, A the counts are A=2 and B=1, so both
        // rows with A are reported. Rows still without a number are skipped.
        for (ExtendedDataEntity ex : this.dataEntities) {
            String number = ex.getDataEntity().getString("number");
            if (HRStringUtils.isEmpty(number)) {
                continue;
            }
            if (duplicateNumbers != null && !duplicateNumbers.isEmpty() && duplicateNumbers.contains(number)) {
                recordErrorMsgInMap(ex.getDataEntityIndex(),
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("行政组织编码“%s”在本模板已存在，请修改。",
                                        "FastchgImportValidateHelper_48", "odc-homs-business", new Object[0]),
                                number));
            }
            if (onthewayMap != null && !onthewayMap.isEmpty() && onthewayMap.containsKey(number)) {
                recordErrorMsgInMap(ex.getDataEntityIndex(),
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("行政组织编码已存在在途单据（单据编号：%s）中，请修改。",
                                        "FastchgImportValidateHelper_49", "odc-homs-business", new Object[0]),
                                onthewayMap.get(number)));
            }
            if (bosNumbers != null && !bosNumbers.isEmpty() && bosNumbers.contains(number)) {
                recordErrorMsgInMap(ex.getDataEntityIndex(),
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("行政组织编码“%s”与“基础服务云>企业建模>组织管理>行政组织/业务单元”中编码重复，请修改。",
                                        "FastchgImportValidateHelper_59", "odc-homs-business", new Object[0]),
                                number));
            }

            if (number.contains("!") || number.contains("！")) {
                recordErrorMsgInMap(ex.getDataEntityIndex(),
                        ResManager.loadKDString("行政组织编码中不允许有特殊的分隔符“!”，请修改。",
                                "FastchgImportValidateHelper_63", "odc-homs-business",
                                new Object[0]));
            }
            if (number.contains("!") || number.contains("！")) {
                recordErrorMsgInMap(ex.getDataEntityIndex(),
                        ResManager.loadKDString("行政组织编码中不允许有特殊的分隔符“!”，请修改。",
                                "FastchgImportValidateHelper_63", "odc-homs-business",
                                new Object[0]));
            }
        }
    }

    /**
     * Asks the code rule for one number per HR org object and pairs numbers with objects by
     * position. A number is not used if it repeats within the import, sits in an in-progress bill,
     * or exists in the base org tables or in DB versions at bsed. Its object is collected instead,
     * and the method calls itself for those objects to get fresh numbers. Every other number is
     * written to the matching import row.
     */
    private void setOrgNumber(List<DynamicObject> adminorgHrDys, Map<String, String> onthewayMap,
                              List<String> allNumbers, Map<Long, DynamicObject> orgDyMap,
                              Date bsed) {
        List<String> allOrgNumbers = new ArrayList<>(allNumbers.size());
        allOrgNumbers.addAll(allNumbers);
        // An empty result ends generation, and those rows keep no number.
        List<String> orgNumbers = CodeRuleServiceHelper.getNumbers("haos_adminorghr", adminorgHrDys);
        if (CollectionUtils.isEmpty(orgNumbers)) {
            return;
        }
        allOrgNumbers.addAll(orgNumbers);
        DynamicObject[] dysInDB = AdOrgRepository.getOrgDyArrByNumbers(orgNumbers, bsed);

        Map<String, List<DynamicObject>> repeatMap = Arrays.stream(dysInDB).collect(Collectors.groupingBy(dy -> dy.getString("number")));
        List<DynamicObject> orgHrDys = new ArrayList<>(adminorgHrDys.size());

        // 检查批量生成的编码是否存在重复
        List<String> duplicateNumbers =
                allOrgNumbers.stream().collect(Collectors.toMap(nu -> nu, nu -> 1, (count1, count2) -> count1 + count2)).entrySet().stream()
                        .filter(entry -> entry.getValue() > 1).map(entry -> entry.getKey()).collect(Collectors.toList());
        Set<String> bosNumbers = OrgBatchBillCheckHelper.queryBosOrgNumberSet(null, new HashSet<>(orgNumbers));
        for (int i = 0; i < adminorgHrDys.size(); i++) {
            // Objects beyond the returned list, or with an empty generated number, are left as
            // they are.
            if (orgNumbers.size() < i + 1 || HRStringUtils.isEmpty(orgNumbers.get(i))) {
                continue;
            }
            String orgNumber = orgNumbers.get(i);
            if ((duplicateNumbers != null && !duplicateNumbers.isEmpty()
                    && duplicateNumbers.contains(orgNumber)) || (onthewayMap != null
                    && !onthewayMap.isEmpty() && onthewayMap.containsKey(orgNumber)) || (bosNumbers != null && !bosNumbers.isEmpty() && bosNumbers.contains(orgNumber))
                    || (repeatMap != null && !repeatMap.isEmpty() && repeatMap.containsKey(orgNumber))) {
                orgHrDys.add(adminorgHrDys.get(i));
            } else {
                // The HR object's id must equal the key orgDyMap was built with, which is the
                // import row's id.
                Long orgId = adminorgHrDys.get(i).getLong("id");
                DynamicObject orgDy = orgDyMap.get(orgId);
                orgDy.set("number", orgNumber);
            }
        }

        // Retries only the rejected objects, passing the original allNumbers again.
        if (!CollectionUtils.isEmpty(orgHrDys)) {
            setOrgNumber(orgHrDys, onthewayMap, allNumbers, orgDyMap, bsed);
        }
    }

    /**
     * Compares the row with each running operate task. A task on the same org reports a running
     * change; otherwise, by structlongnumber prefix, a task on an ancestor or on a descendant
     * reports that the related change is unfinished. The first match records one message and
     * returns.
     */
    public void checkOperateTaskIng(DynamicObject dataEntity, int rowIndex, DynamicObject[] operateTaskIngArr) {
        Long orgId = dataEntity.getLong("boid");
        String orgStructLongNumber = dataEntity.getString("structlongnumber");
        for (DynamicObject orgOperateTask : operateTaskIngArr) {
            // A task org id equal to the row's boid means the row's own org is being changed.
            if (orgId.equals(orgOperateTask.getLong("adminorgid.id"))) {
                recordErrorMsgInMap(rowIndex, ResManager.loadKDString("该组织正在执行“变更”，请稍后进行操作。可通过“组织发展云>组织管理>"
                        + "组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。",
                        "FastOrgOperateTaskCheckServiceImpl_0","odc-homs-business", new Object[0]));
                return;
            }
            String operateTaskStructLongNumber = orgOperateTask.getString("structlongnumber");
            DynamicObject adminorg = orgOperateTask.getDynamicObject("adminorgid");
            if (orgId.equals(adminorg.getLong("id"))) {
                continue;
            }
            // If the row's long number starts with the task's, the task org is above the row.
            // Example: a task with long number X and a row with XY match here.
            if (orgStructLongNumber.startsWith(operateTaskStructLongNumber)) {
                recordErrorMsgInMap(rowIndex, String.format(ResManager.loadKDString("因上级组织“%1$s”/“%2$s”变更同步更新本"
                                + "组织的信息，该动作尚未完成，请稍后进行操作。可通过“组织发展云>组织管理>"
                                + "组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。",
                        "FastOrgOperateTaskCheckServiceImpl_1","odc-homs-business", new Object[0]),
                        adminorg.getString("name"), adminorg.getString("number")));
                return;
            }
            // If the task's long number starts with the row's, the task org is below the row.
            if (operateTaskStructLongNumber.startsWith(orgStructLongNumber)){
                recordErrorMsgInMap(rowIndex, String.format(ResManager.loadKDString("因本组织变更需要同步处理下级组织的信息，"
                                + "但是这些下级组织在组织“%1$s”/“%2$s”变更事务中尚未完成，请稍后进行操作。"
                                + "可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。",
                                "FastOrgOperateTaskCheckServiceImpl_2","odc-homs-business", new Object[0]),
                        adminorg.getString("name"), adminorg.getString("number")));
                return;
            }
        }
    }

}
