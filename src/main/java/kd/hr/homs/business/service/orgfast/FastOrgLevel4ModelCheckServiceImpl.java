/*
 * Checks one administrative-organization row of a fast-adjustment bill against the level rule on
 * organization types, and returns CalibratorBean messages instead of throwing. check first reloads
 * the shared name map. It then tests the parent side, which applies only when the row's standard
 * type is group or company. Unless the change type is an insert, it also tests the child side,
 * which applies only when the row is a company or department. Each side runs three passes: records
 * effective on the row's effdt, future-dated records, and rows of pending bills held in the cache
 * model, so one row can yield several messages.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 快速调整行政组织 行政组织类型层级必须   上下级关系校验
 */
public class FastOrgLevel4ModelCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Display names of the allowed type sets, keyed by rule such as level4_above_group or
     * level4_lower_dept. It is reloaded at the start of every check call and read by both private
     * checks, so those checks depend on check having filled it first.
     */
    private Map<String, String> adminOrgTypeNameMap;

    /**
     * The order of steps matters because the name map must be loaded before either private check
     * formats a message. The cacheModel supplies both the pending-bill rows and the change type
     * that decides whether the child side runs.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Loaded for the row's org.id and kept in the field for the message builders below.
        adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(targetObject.getLong("org.id"));
        // Holds every violation found; the list stays empty when no rule is broken.
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
        // Maps an organization type id to its standard type id. It is used only to classify the
        // type ids carried by pending-bill rows.
        Map<Long, Long> orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        // 检验上级行政组织类型的合理性
        aboveLevel4ModelCheck(targetObject, cacheModel.getBillOrgList(), orgTypeStdIdMap, result);
        // 插入不需要检查下级
        if (!HRStringUtils.equals(cacheModel.getChangeType(), EntryEntityEnum.addEntry.getChangeType())) {
            // 检验下级行政组织类型的合理性
            lowerLevel4ModelCheck(targetObject, targetObject.getDate("effdt"), cacheModel.getBillOrgList(), orgTypeStdIdMap, result);
        }
        return result;
    }

    /**
     * 上级行政组织类型是否符合规则：
     * 本级为集团或公司时校验上级行政组织类型。
     */
    private void aboveLevel4ModelCheck(DynamicObject targetObject, List<OrgBatchCheckDto> billOrgList, Map<Long, Long> orgTypeStdIdMap, List<CalibratorBean> result) {
        // The standard type id picks the rule. A row whose standard type is neither group nor
        // company gets no parent-side message from any of the three passes below.
        DynamicObject orgtype = targetObject.getDynamicObject("adminorgtype");
        long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        String orgTypeName = orgtype.getString("name");

        // 变更前数据
        OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam parentTypeParam = queryAboveAdminType(targetObject);
        // Null means no parent detail record on effdt passed the interval test, so the
        // current-data pass is skipped.
        if (parentTypeParam != null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
            QFilter idFilter = new QFilter("id", "=", parentTypeParam.getType());
            DynamicObject parentAdminorgtypeDy = serviceHelper.loadDynamicObject(idFilter);
            // Returning here ends the whole method. The future-dated and pending-bill passes below
            // are then skipped as well, and the same holds at the second type lookup.
            if (parentAdminorgtypeDy == null) {
                return;
            }

            Long parentOrgtypeStdId = parentAdminorgtypeDy.getLong("adminorgtypestd.id");
            // A group target needs its parent's standard type in LEVEL4_ABOVE_GROUP; a company
            // target needs it in LEVEL4_ABOVE_COMPANY. The message names the allowed set and the
            // period built from the parent record's start and end.
            if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgtypeStdId)) {
                result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_1",
                        ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。",
                                "FastOrgLevel4ModelCheckServiceImpl_1", "odc-homs-business"),
                        new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_group"),
                                OrgBatchBillCheckHelper.getTimeSpan(parentTypeParam.getStartTime(), parentTypeParam.getEndTime())}));
            } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgtypeStdId)) {
                result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_1",
                        ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。",
                                "FastOrgLevel4ModelCheckServiceImpl_1", "odc-homs-business"),
                        new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_company"),
                                OrgBatchBillCheckHelper.getTimeSpan(parentTypeParam.getStartTime(), parentTypeParam.getEndTime())}));
            }
        }

        // 变更后数据
        OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam futureParentTypeParam = queryFutureAboveAdminType(targetObject);
        // Future-dated parent data is checked apart from the current pass. A parent that is valid
        // now but has a future version of another type still produces message _5, which names that
        // future record.
        if (futureParentTypeParam != null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
            QFilter idFilter = new QFilter("id", "=", futureParentTypeParam.getType());
            DynamicObject parentAdminorgtypeDy = serviceHelper.loadDynamicObject(idFilter);
            if (parentAdminorgtypeDy == null) {
                return;
            }
            Long parentOrgtypeStdId = parentAdminorgtypeDy.getLong("adminorgtypestd.id");
            if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgtypeStdId)) {
                result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_5",
                        ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有未来生效的数据“%3$s”不满足，请修改。",
                                "FastOrgLevel4ModelCheckServiceImpl_5", "odc-homs-business"),
                        new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_group"), futureParentTypeParam.getName()}));
            } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgtypeStdId)) {
                result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_5",
                        ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有未来生效的数据“%3$s”不满足，请修改。",
                                "FastOrgLevel4ModelCheckServiceImpl_5", "odc-homs-business"),
                        new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_company"), futureParentTypeParam.getName()}));
            }
        }

        // This pass looks for pending-bill rows that change the parent organization itself, by
        // matching the row's parentorg.id against each row's org id. Type ids with no standard
        // mapping are ignored.
        Long parentId = targetObject.getLong("parentorg.id");
        billOrgList.forEach(dto -> {
            if (parentId.equals(dto.getOrgId())) {
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (!Objects.isNull(parentStdId)) {
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                                ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。",
                                        "FastOrgLevel4ModelCheckServiceImpl_2", "odc-homs-business"),
                                new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_group"), dto.getBillNo()}));
                    } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                                ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。",
                                        "FastOrgLevel4ModelCheckServiceImpl_2", "odc-homs-business"),
                                new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_above_company"), dto.getBillNo()}));
                    }
                }
            }
        });
    }

    /**
     * 获取变更前的上级行政组织类型
     * 如果变更日期早于开始日期，那么则取开始日期
     */
    private OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam queryAboveAdminType(DynamicObject targetObject) {
        // The lookup uses the parent's boid rather than parentorg.id; the date filters below then
        // keep records whose bsed to bsled range contains effdt.
        Date effectDate = targetObject.getDate("effdt");
        long parentOrgBoid = targetObject.getLong("parentorg.boid");
        // haos_adminorgdetail 行政组织
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "=", parentOrgBoid);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("bsed", "<=", effectDate));

        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // The first record that OrgBatchBillCheckHelper.isExistsHisInterval accepts wins and later
        // matches are ignored; null is returned when none is accepted.
        for (DynamicObject dy : dynamicObjects) {
            // 看看这条记录的时间范围是否做了拆分
            boolean existsHisInterval = OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dy);
            if (existsHisInterval) {
                Date returnEffectDate = null;
                // The start is the later of effdt and the record's bsed. Because the query already
                // requires bsed <= effdt, rows from this query always give effdt here.
                if (effectDate.before(dy.getDate("bsed"))) {
                    returnEffectDate = dy.getDate("bsed");
                } else {
                    returnEffectDate = effectDate;
                }
                // The period carried back runs from the chosen start to the record's bsled, and
                // the type id comes from the record's adminorgtype.
                return new OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam(false, dy.getDynamicObject("adminorgtype").getLong("id"),
                        returnEffectDate, dy.getDate("bsled"));
            }
        }
        return null;
    }

    /**
     * 获取变更后的上级行政组织类型
     */
    private OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam queryFutureAboveAdminType(DynamicObject targetObject) {
        Date effectDate = targetObject.getDate("effdt");
        long parentOrgBoid = targetObject.getLong("parentorg.boid");
        // haos_adminorgdetail 行政组织
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Unlike the current lookup, no filter ties these records to effdt. Any enabled parent
        // version with these statuses and the platform's far end date counts, whatever its start.
        QFilter qFilter = new QFilter("boid", "=", parentOrgBoid);
        qFilter.and(new QFilter("datastatus", "=", "0"));
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("iscurrentversion", "=", "0"));
        qFilter.and(new QFilter("bsled", "=", HisEffDateCommonService.getInstance().getDate2999(null)));
        qFilter.and(new QFilter("enable", "=", "1"));

        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // Only the first returned record is examined. Its name is carried along so message _5 can
        // point at it.
        if (dynamicObjects.length != 0) {
            return new OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam(false, dynamicObjects[0].getDynamicObject("adminorgtype").getLong("id"),
                    dynamicObjects[0].getDate("bsed"), dynamicObjects[0].getDate("bsled"),
                    dynamicObjects[0].getString("name"));
        }

        return null;
    }

    /**
     * 下级行政组织类型是否符合规则：
     * 本级为公司或部门时校验下级行政组织类型；集团则不校验下级。
     */
    private void lowerLevel4ModelCheck(DynamicObject targetObject, Date effectDate,
                                       List<OrgBatchCheckDto> billOrgList, Map<Long, Long> orgTypeStdIdMap,
                                       List<CalibratorBean> result) {
        DynamicObject orgtype = targetObject.getDynamicObject("adminorgtype");
        long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        String orgTypeName = orgtype.getString("name");
        // Children are found by comparing their parentorg.id with this boid. The pending-bill pass
        // further down compares against the target's adminorg.id instead.
        Long boId = targetObject.getLong("adminorg.boid");
        // Keys are the children's standard type ids. The map is null only if the fixed 2999-12-31
        // literal fails to parse, and the current-data pass is then skipped.
        Map<Long, Pair<Date, Date>> lowerOrgtypeIds = getLowerOrgtypeId(boId, effectDate);

        String allowedTypeNames = null;
        if (lowerOrgtypeIds != null) {
            // containsAll requires every child standard type to be in the allowed set, so an empty
            // map always passes. Example: a company target with children of standard types X and
            // Y, where only X is allowed, fails and takes the company name set.
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(lowerOrgtypeIds.keySet())) {
                allowedTypeNames = adminOrgTypeNameMap.get("level4_lower_company");
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(lowerOrgtypeIds.keySet())) {
                allowedTypeNames = adminOrgTypeNameMap.get("level4_lower_dept");
            }

            // allowedTypeNames stays null, and no message is added, when the target is neither
            // company nor department, when all children are allowed, or when the name map has no
            // entry for that rule.
            if (HRStringUtils.isNotEmpty(allowedTypeNames)) {
                // The period shown is the span of group-type children for company targets and of
                // company-type children otherwise. If no child has that standard type, it falls
                // back to effdt through OrgBatchBillCheckHelper.lastDate.
                Long key = null;
                if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                    key = AdminOrgType.GROUP.getId();
                } else {
                    key = AdminOrgType.COMPANY.getId();
                }
                result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_3",
                        ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。",
                                "FastOrgLevel4ModelCheckServiceImpl_3", "odc-homs-business"),
                        new Object[]{orgTypeName, allowedTypeNames, OrgBatchBillCheckHelper.getTimeSpan(lowerOrgtypeIds.get(key) == null ? effectDate : lowerOrgtypeIds.get(key).getKey(),
                                lowerOrgtypeIds.get(key) == null ? OrgBatchBillCheckHelper.lastDate : lowerOrgtypeIds.get(key).getValue())}));
            }
        }

        Map<Long, Pair<Date, Date>> lowerFutureOrgtypeIds = getFutureLowerOrgtypeId(boId, effectDate);
        // Reset so that a name picked in the current-data pass cannot carry over into the
        // future-data message.
        allowedTypeNames = null;
        // Applies the same containsAll rule to future child versions. Message _6 carries neither a
        // period nor a bill number.
        if (lowerFutureOrgtypeIds != null) {
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(lowerFutureOrgtypeIds.keySet())) {
                allowedTypeNames = adminOrgTypeNameMap.get("level4_lower_company");
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(lowerFutureOrgtypeIds.keySet())) {
                allowedTypeNames = adminOrgTypeNameMap.get("level4_lower_dept");
            }

            if (HRStringUtils.isNotEmpty(allowedTypeNames)) {
                Long key = null;
                if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                    key = AdminOrgType.GROUP.getId();
                } else {
                    key = AdminOrgType.COMPANY.getId();
                }
                result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_6",
                        ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有未来生效的数据不满足，请修改。",
                                "FastOrgLevel4ModelCheckServiceImpl_6", "odc-homs-business"),
                        new Object[]{orgTypeName, allowedTypeNames}));
            }
        }

        // Pending-bill rows whose parent org id equals the target's adminorg.id are its would-be
        // children. Each one is tested on its own against the company or department set, giving
        // one message per offending row.
        Long orgId = targetObject.getDynamicObject("adminorg").getLong("id");
        billOrgList.forEach(dto -> {
            if (dto.getParentOrgId().equals(orgId)) {
                Long childOrgStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (!Objects.isNull(childOrgStdId)) {
                    if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                                ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。",
                                        "FastOrgLevel4ModelCheckServiceImpl_4", "odc-homs-business"),
                                new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_lower_company"), dto.getBillNo()}));
                    } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                                ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。",
                                        "FastOrgLevel4ModelCheckServiceImpl_4", "odc-homs-business"),
                                new Object[]{orgTypeName, adminOrgTypeNameMap.get("level4_lower_dept"), dto.getBillNo()}));
                    }
                }
            }
        });

    }

    /**
     * 获取当前行政组织下级行政组织类型
     */
    private Map<Long, Pair<Date, Date>> getLowerOrgtypeId(Long boId, Date effectDate) {
        // Loads the target's enabled, current-version children in an effective data status and
        // folds them into one date span per child standard type.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("parentorg.id", "=", boId);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // 不同类型组织的日期跨度
        Map<Long, Pair<Date, Date>> orgTypeToTimeSpan = new HashMap<>();
        try {
            for (DynamicObject dy : dynamicObjects) {
                long childStdId = dy.getLong("adminorgtype.adminorgtypestd.id");
                // getOrDefault seeds a new type with 2999-12-31 as start and the epoch as end, so
                // the first record's dates replace both. The pair is then changed in place and put
                // back.
                Pair<Date, Date> typeTimeSpan = orgTypeToTimeSpan.getOrDefault(childStdId,
                        new Pair<>(HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0)));

                Date bsed = dy.getDate("bsed");
                if (bsed.before(typeTimeSpan.getKey())) {
                    typeTimeSpan.setKey(bsed);
                }
                Date bsled = dy.getDate("bsled");
                if (bsled.after(typeTimeSpan.getValue())) {
                    typeTimeSpan.setValue(bsled);
                }
                // The start is then overwritten with effdt, so each span ends as effdt to the
                // latest bsled seen for that type. Example: two children of one standard type
                // ending at bsled A and at a later B give the span effdt to B.
                typeTimeSpan.setKey(effectDate);
                orgTypeToTimeSpan.put(childStdId, typeTimeSpan);
            }
            return orgTypeToTimeSpan;
        } catch (ParseException e) {
            // A parse failure of the fixed literal turns into null, which the caller treats as
            // nothing to check.
            return null;
        }

    }


    /**
     * 获取当前行政组织未来生效的下级行政组织类型
     */
    private Map<Long, Pair<Date, Date>> getFutureLowerOrgtypeId(Long boId, Date effectDate) {
        // Same aggregation as getLowerOrgtypeId, but over children in datastatus 0 that are not
        // the current version. The caller reports these as future data.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("parentorg.id", "=", boId);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "=", "0"));
        qFilter.and(new QFilter("iscurrentversion", "=", "0"));
        qFilter.and(new QFilter("enable", "=", "1"));

        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // 不同类型组织的日期跨度
        Map<Long, Pair<Date, Date>> orgTypeToTimeSpan = new HashMap<>();
        try {
            for (DynamicObject dy : dynamicObjects) {
                long childStdId = dy.getLong("adminorgtype.adminorgtypestd.id");
                Pair<Date, Date> typeTimeSpan = orgTypeToTimeSpan.getOrDefault(childStdId,
                        new Pair<>(HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0)));

                Date bsed = dy.getDate("bsed");
                if (bsed.before(typeTimeSpan.getKey())) {
                    typeTimeSpan.setKey(bsed);
                }
                Date bsled = dy.getDate("bsled");
                if (bsled.after(typeTimeSpan.getValue())) {
                    typeTimeSpan.setValue(bsled);
                }
                // As in getLowerOrgtypeId, the start is forced to effdt and only the latest bsled
                // per type survives.
                typeTimeSpan.setKey(effectDate);
                orgTypeToTimeSpan.put(childStdId, typeTimeSpan);
            }
            // When the target has no such children an empty map is returned, and the caller's
            // containsAll test then passes.
            return orgTypeToTimeSpan;
        } catch (ParseException e) {
            return null;
        }

    }


}
