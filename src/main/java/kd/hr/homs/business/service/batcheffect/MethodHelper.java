/*
 * Static helpers for the batch effect code. They stamp standard fields (effective range, enable
 * flag, creator, init markers) onto DynamicObjects and convert between Date and LocalDate in the
 * system time zone. They also pull ids out of mixed-type values, and provide mapper and merger
 * functions that plug into Collectors.toMap to build keyed lookups or grouped lists.
 * convert2ChgPjtOrgModel joins a scene map to bill entries and turns the entries in
 * organisation-change scenes into ProjectTeamOrgChangeModel objects.
 */
package kd.hr.homs.business.service.batcheffect;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * @Description：工具类
 */
public class MethodHelper {
    /**
     * One shared bos_user instance with id 1; every setCreatorAdministrator call sets this same
     * object as the creator.
     */
    private static final DynamicObject ADMINISTRATOR = BusinessDataServiceHelper.newDynamicObject("bos_user");

    static {
        ADMINISTRATOR.set("id", 1);
    }

    /**
     * 把动态对象列表按指定字段转为Map
     */
    public static Map<Long, DynamicObject> toLongVsDyMap(List<DynamicObject> dynamicObjectList, String key) {
        // For example, with key "adminorg", objects whose adminorg values are 5 and 7 map as
        // 5→first and 7→second.
        return toMap(dynamicObjectList, dy -> dy.getLong(key));
    }

    public static <T> Map<T, DynamicObject> toMap(List<DynamicObject> dynamicObjectList, Function<DynamicObject, T> mapper) {
        // Collectors.toMap throws IllegalStateException when two objects map to the same key;
        // callers needing tolerance must use toMap with a merger such as overlapMerger.
        return dynamicObjectList.stream().collect(Collectors.toMap(mapper, dy -> dy));
    }

    public static void setEffectingRange(DynamicObject dynamicObject, Date effectDate) {
        // The range starts at effectDate and ends at the far end date from
        // HisEffDateCommonService, leaving the record open-ended.
        dynamicObject.set("bsed", effectDate);
        dynamicObject.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
    }

    public static void setEnabled(DynamicObject dynamicObject) {
        dynamicObject.set("enable", "1");
    }

    public static void setCreateTime(DynamicObject dynamicObject) {
        dynamicObject.set("createtime", new Date());
    }

    public static void setDisable(DynamicObject dynamicObject) {
        dynamicObject.set("enable", "0");
    }

    /**
     * 默认为超级管理员
     */
    public static void setCreatorAdministrator(DynamicObject dynamicObject) {
        dynamicObject.set("creator", ADMINISTRATOR);
    }

    public static void setInitFields(DynamicObject dynamicObject) {
        // An existing data source is kept, while initbatch and initstatus are always overwritten.
        if (dynamicObject.get("initdatasource") == null) {
            dynamicObject.set("initdatasource", "0");
        }
        dynamicObject.set("initbatch", 0L);
        dynamicObject.set("initstatus", "2");
    }


    public static void copyInitFields(DynamicObject from, DynamicObject to) {
        // Copies all three values as they are, nulls included, so the target ends up with the same
        // init markers as the source.
        to.set("initdatasource", from.get("initdatasource"));
        to.set("initbatch", from.get("initbatch"));
        to.set("initstatus", from.get("initstatus"));
    }

    public static LocalDateRange getEffectDateRangeFromHisDy(DynamicObject hisDy) {
        // Closed range: both the bsed and bsled days belong to it.
        return LocalDateRange.ofClosed(hisDy.getDate("bsed"), hisDy.getDate("bsled"));
    }

    /**
     * 按系统时区取当天零点
     *
     * @param localDate LocalDate
     * @return Date
     */
    public static Date toDate(LocalDate localDate) {
        // Midnight in the system zone, not UTC; with a UTC+8 system zone, 2024-03-01 becomes the
        // instant 2024-02-29T16:00Z.
        return Date.from(
                ZonedDateTime
                        .of(localDate, LocalTime.MIN, KDDateUtils.getSysTimeZone().toZoneId())
                        .toInstant()
        );
    }

    public static Date toDate(LocalDate localDate, LocalTime localTime) {
        // A null localTime falls back to midnight through toDate(localDate).
        return Objects.isNull(localTime) ? toDate(localDate) : Date.from(
                ZonedDateTime
                        .of(localDate, localTime, KDDateUtils.getSysTimeZone().toZoneId())
                        .toInstant()
        );
    }

    public static LocalDate toLocalDate(Date date) {
        // Uses the same zone as toDate, so toLocalDate(toDate(d)) returns d.
        return ZonedDateTime.ofInstant(date.toInstant(), KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
    }

    public static Date getDate2999() {
        return HisEffDateCommonService.getInstance().getDate2999(null);
    }

    public static LocalDate getLocalDate2999() {
        // Same conversion as toLocalDate, applied to the far end date.
        return ZonedDateTime.ofInstant(getDate2999().toInstant(), KDDateUtils.getSysTimeZone().toZoneId()).toLocalDate();
    }

    public static DynamicObject copy(DynamicObject from) {
        // Builds an empty object of the source's type, then fills its fields with
        // HRDynamicObjectUtils.copy.
        DynamicObject toDy = new DynamicObject(from.getDynamicObjectType());
        HRDynamicObjectUtils.copy(from, toDy);
        return toDy;
    }

    /**
     * 获取字段id
     */
    public static long smartGetId(DynamicObject dynamicObject, String key) {
        return smartGetId(dynamicObject.get(key));
    }

    /**
     * 从DynamicObject、String或Long取id，其他情况返回0
     */
    public static long smartGetId(Object obj) {
        // Examples: a DynamicObject gives its "id", "42" gives 42, 42L gives 42, and null or an
        // Integer gives 0; a non-numeric String throws NumberFormatException.
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof String) {
            return Long.parseLong((String) obj);
        } else if (obj instanceof Long) {
            return (Long) obj;
        }
        return 0L;
    }

    public static <T> Function<T, List<T>> listMapper() {
        // Each element starts in a new mutable ArrayList, which listAddAllMerger can then extend;
        // together they group values with Collectors.toMap.
        return obj -> {
            List<T> objects = new ArrayList<>();
            objects.add(obj);
            return objects;
        };
    }

    /**
     * 通用列表合并，把第二个列表加入第一个列表
     */
    public static <T> BinaryOperator<List<T>> listAddAllMerger() {
        // Mutates and returns the first list: merging [a] with [b] gives [a, b] in the first
        // list's object.
        return (list, list2) -> {
            list.addAll(list2);
            return list;
        };
    }

    /**
     * 键冲突时保留先出现的值
     */
    public static <T> BinaryOperator<T> overlapMerger() {
        // With toMap, values x then y for the same key keep x.
        return (obj, obj2) -> obj;
    }

    public static List<ProjectTeamOrgChangeModel> convert2ChgPjtOrgModel(
            Map<Long, List<Long>> sceneMap, List<DynamicObject> entryEntityList) {
        // sceneMap maps a bill entry id to its sub-scene ids; only entries whose list has
        // SCENE_SUB_ORG go on.
        Set<Long> billEntryIdSet = filterSceneSub(sceneMap,
                ChangeTransactionConstants.SCENE_SUB_ORG);//找到是组织机构变动场景的所有单据分录
        // Entries whose id is not in the set are dropped, and the survivors keep their original
        // order.
        return entryEntityList.stream().filter(entryEntity -> {
            return billEntryIdSet.contains(entryEntity.getLong("id")); //找到是组织机构变动场景的实体
        }).map(entryEntity -> {//将实体转化成projectTeamOrgChangeModel实体列表
            ProjectTeamOrgChangeModel projectTeamOrgChangeModel = new ProjectTeamOrgChangeModel();
            projectTeamOrgChangeModel.setAdminOrgBo(entryEntity.getLong("adminorg.boid"));
            projectTeamOrgChangeModel.setEffectDate(entryEntity.getDate("bsed"));
            projectTeamOrgChangeModel.setBuId(entryEntity.getLong("org.id"));
            // The effect range is derived from the entry by LocalDateRangeUtils.getEffectRange,
            // apart from the raw bsed set above.
            projectTeamOrgChangeModel.setEffectRange(LocalDateRangeUtils.getEffectRange(entryEntity));
            return projectTeamOrgChangeModel;
        }).collect(Collectors.toList());
    }

    private static Set<Long> filterSceneSub(Map<Long, List<Long>> sceneSubMap, long subSceneId) {
        // For example, {10:[3, S], 11:[3]} with subSceneId S gives {10}; the long argument is
        // boxed, so contains compares by value.
        return sceneSubMap.entrySet().stream()
                .filter(entry -> entry.getValue().contains(subSceneId)) // 找到包含指定子场景ID的条目
                .map(Map.Entry::getKey) // 提取编号
                .collect(Collectors.toSet()); // 去重
    }

}
