/*
 * Validates the parent and child administrative-organization types of one batch-change bill entry
 * against fixed level rules, and returns every violation as a message bean. check loads the shared
 * lookups (type display names, in-flight bill organizations, type-to-standard-type map) into
 * fields, picks the effect date, and then runs the upward check and the downward check in that
 * order. Each check compares standard-type ids in three places: the entry's own bill or registered
 * organization history, future-pending organization records, and other in-flight bills. Violations
 * are added to one list, so nothing stops at the first failure.
 */
package kd.hr.homs.business.service.orgbatch;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * Holds per-call lookup state in instance fields, so check must run before either private check
 * method reads them.
 */
public class OrgLevel4ModelCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * Display names of the allowed-type groups, keyed by rule keys such as "level4_above_group",
     * used only as message arguments.
     */
    private Map<String, String> adminOrgTypeNameMap;
    /**
     * Organizations carried by in-flight bills; each entry supplies org id, parent org id, org
     * type id and bill number for the in-flight comparisons.
     */
    private List<OrgBatchCheckDto> checkDtoList;
    /**
     * Maps an administrative org type id to its standard-type id, so in-flight entries can be
     * checked by standard type like registered data.
     */
    private Map<Long, Long> orgTypeStdIdMap;

    /**
     * Rebuilds all three lookup fields on every call, then runs the upward check before the
     * downward one so messages about the parent come first in the returned list.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(targetObject.getLong("org.id"));
        Date effectDate = null;
        // New-organization bills carry their own establishment date, which is used as the date the
        // rules apply from; every other bill type uses the shared effect date from the cache
        // model.
        if ("homs_batchorgentityadd".equals(targetObject.getDataEntityType().toString())) {
            effectDate = targetObject.getDate("establishmentdate");
        } else {
            effectDate = cacheModel.getEffectDate();
        }
        checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList();
        orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();

        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        // Both checks append to the same list; an empty list means the entry passed every rule.
        aboveLevel4ModelCheck(targetObject, cacheModel, effectDate, result);
        lowerLevel4ModelCheck(changeType, targetObject, effectDate, result);

        return result;
    }

    // 上级行政组织类型校验
    private void aboveLevel4ModelCheck(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel, Date effectDate, List<CalibratorBean> result) {
        // The business-object id is compared with the platform root id, so the top node never
        // needs a parent type.
        Long currentOrgBoId = targetObject.getLong("adminorg.boid");
        // 最高管理节点不校验上级组织类型
        if (PlatformRootUtils.getLongRootIdOfPlatform() == currentOrgBoId) {
            return;
        }
        // 获取行政组织类型标准表类型的值
        DynamicObject orgType =  targetObject.getDynamicObject("adminorgtype");
        // Rules are expressed over standard-type ids, not the org type id itself, so both sides of
        // every comparison are reduced to the standard id first.
        Long orgTypeStdId = orgType.getLong("adminorgtypestd.id");
        // 校验上级组织的组织类型
        // 获取当前单据的上级组织
        OrgAboveLevel4ModelParam parentTypeParam = getParentAdminOrgType(targetObject, cacheModel, effectDate);
        // On null, the registered-data comparison is skipped, but the in-flight bill comparison
        // below still runs.
        if (parentTypeParam != null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
            QFilter idFilter = new QFilter("id","=",parentTypeParam.getType());
            // The parent type's record is loaded by id only to read its standard-type id.
            DynamicObject parentAdminorgtypeDy = serviceHelper.loadDynamicObject(idFilter);
            // 获取上级组织类型标准表的值
            Long parentOrgtypeStdId = parentAdminorgtypeDy.getLong("adminorgtypestd.id");
            // 校验是否满足规则
            if (AdminOrgType.GROUP.getId() == orgTypeStdId) {
                // Only group and company standard types carry an upward rule; any other current
                // type produces no upward message.
                if (!OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgtypeStdId)) {
                    // The message variant follows the parent's source: a parent changed in this
                    // bill gets a plain message, registered history adds the violating period, and
                    // a future-pending parent adds that record's number.
                    if (parentTypeParam.isInOwnBill() && !parentTypeParam.isFuture) {
                        result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_1",
                            ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，请修改。", "OrgLevel4ModelCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                            new Object[]{orgType.getString("name"), adminOrgTypeNameMap.get("level4_above_group")}));
                    } else if(!parentTypeParam.isInOwnBill() && !parentTypeParam.isFuture){
                        result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_2",
                                ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。", "OrgLevel4ModelCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                                new Object[]{orgType.getString("name"), adminOrgTypeNameMap.get("level4_above_group"), OrgBatchBillCheckHelper.getTimeSpan(parentTypeParam.getStartTime(), parentTypeParam.getEndTime())}));
                    } else if (parentTypeParam.isFuture){
                        result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_5",
                                ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有未来生效的数据“%3$s”不满足，请修改。", "OrgLevel4ModelCheckServiceImpl_5", "odc-homs-business", new Object[0]),
                                new Object[]{orgType.getString("name"), adminOrgTypeNameMap.get("level4_above_group"), parentTypeParam.number}));
                    }
                }
            } else if (AdminOrgType.COMPANY.getId() == orgTypeStdId){
                if (!OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgtypeStdId)) {
                    if (parentTypeParam.isInOwnBill() && !parentTypeParam.isFuture) {
                        result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_1",
                            ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，请修改。", "OrgLevel4ModelCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                            new Object[]{orgType.getString("name"), adminOrgTypeNameMap.get("level4_above_company")}));
                    } else if(!parentTypeParam.isInOwnBill() && !parentTypeParam.isFuture){
                        result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_2",
                                ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。", "OrgLevel4ModelCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                                new Object[]{orgType.getString("name"), adminOrgTypeNameMap.get("level4_above_company"), OrgBatchBillCheckHelper.getTimeSpan(parentTypeParam.getStartTime(), parentTypeParam.getEndTime())}));
                    } else if (parentTypeParam.isFuture){
                        result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_5",
                                ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有未来生效的数据“%3$s”不满足，请修改。", "OrgLevel4ModelCheckServiceImpl_5", "odc-homs-business", new Object[0]),
                                new Object[]{orgType.getString("name"), adminOrgTypeNameMap.get("level4_above_company"), parentTypeParam.number}));
                    }
                }
            }
        }
        // 在途单据中校验上级组织的组织类型
        Long parentId = targetObject.getLong("parentorg.id");
        // Checks other in-flight bills that change this entry's parent organization, so a
        // conflicting pending parent type is reported with its bill number.
        checkDtoList.forEach(dto -> {
            if (parentId.equals(dto.getOrgId())) {
                // Entries whose org type has no standard-type mapping are skipped silently.
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (!Objects.isNull(parentStdId)) {
                    if (AdminOrgType.GROUP.getId() == orgTypeStdId) {
                        if (!OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                            result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                                    ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "FastOrgLevel4ModelCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                                    new Object[]{orgType.getString("name"), adminOrgTypeNameMap.get("level4_above_group"), dto.getBillNo()}));
                        }
                    } else if (AdminOrgType.COMPANY.getId() == orgTypeStdId){
                        if (!OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                            result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                                    ResManager.loadKDString("行政组织类型“%1$s”的上级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "FastOrgLevel4ModelCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                                    new Object[]{orgType.getString("name"), adminOrgTypeNameMap.get("level4_above_company"), dto.getBillNo()}));
                        }
                    }
                }
            }
        });
    }

    // 下级组织类型校验
    private void lowerLevel4ModelCheck(String changeType, DynamicObject targetObject, Date effectDate, List<CalibratorBean> result) {
        // A newly added node without an org reference has no children yet, so the downward check
        // is skipped.
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())) {
            // 新增节点不校验下级组织
            if (Objects.isNull(targetObject.getDynamicObject("adminorg"))) {
                return;
            }
        }
        // 获取行政组织类型标准表类型的值
        DynamicObject orgtype =  targetObject.getDynamicObject("adminorgtype");
        // Only company and department standard types carry a downward rule.
        long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        // 校验自己下级组织的组织类型
        Long boId = targetObject.getLong("adminorg.boid");
        // Child types valid at the effect date come with their period, and future-pending child
        // types come with an org number; both maps are keyed by standard-type id.
        Map<Long, Pair<Date, Date>> lowerOrgTypeIds = getLowerOrgtypeId(boId, effectDate);
        Map<Long, String> futureLowerOrgtypeId = getFutureLowerOrgtypeId(boId, effectDate);
        // 校验是否满足规则
        if (lowerOrgTypeIds != null) {
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                // containsAll on an empty key set is true, so an organization with no children
                // always passes.
                if (!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(lowerOrgTypeIds.keySet())) {
                    // The reported period is the one stored under the group type key; when that key is
                    // absent it falls back to the effect date through
                    // OrgBatchBillCheckHelper.lastDate.
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_3",
                            ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。", "OrgLevel4ModelCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                            new Object[]{orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company"),
                                    OrgBatchBillCheckHelper.getTimeSpan(lowerOrgTypeIds.get(AdminOrgType.GROUP.getId())==null?effectDate:
                                            lowerOrgTypeIds.get(AdminOrgType.GROUP.getId()).getKey(),
                                            lowerOrgTypeIds.get(AdminOrgType.GROUP.getId())==null?OrgBatchBillCheckHelper.lastDate:
                                                    lowerOrgTypeIds.get(AdminOrgType.GROUP.getId()).getValue())}));
                }
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId){
                // Same rule for departments, with the period taken from the company type key or the same
                // fallback.
                if (!OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(lowerOrgTypeIds.keySet())) {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_3",
                            ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，在“%3$s”期间不满足规则，请修改。", "OrgLevel4ModelCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                            new Object[]{orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept"),
                                    OrgBatchBillCheckHelper.getTimeSpan(lowerOrgTypeIds.get(AdminOrgType.COMPANY.getId())==null?effectDate:
                                            lowerOrgTypeIds.get(AdminOrgType.COMPANY.getId()).getKey(),
                                            lowerOrgTypeIds.get(AdminOrgType.COMPANY.getId())==null?OrgBatchBillCheckHelper.lastDate:
                                                    lowerOrgTypeIds.get(AdminOrgType.COMPANY.getId()).getValue())}));
                }
            }

        }
        // Future-pending children are judged by type only, so this message carries no period or
        // number.
        if (futureLowerOrgtypeId != null) {
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                if (!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(futureLowerOrgtypeId.keySet())) {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_6",
                            ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有未来待生效行政组织数据不满足，请修改。", "OrgLevel4ModelCheckServiceImpl_6", "odc-homs-business", new Object[0]),
                            new Object[]{orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company")}));
                }
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId){
                if (!OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(futureLowerOrgtypeId.keySet())) {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_6",
                            ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有未来待生效行政组织数据不满足，请修改。", "OrgLevel4ModelCheckServiceImpl_6", "odc-homs-business", new Object[0]),
                            new Object[]{orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept")}));
                }
            }

        }
        // 在途单据中校验自己下级组织的组织类型
        Long orgId = targetObject.getDynamicObject("adminorg").getLong("id");
        // Checks other in-flight bills that place an organization under this entry's organization,
        // reporting each offending bill number separately.
        checkDtoList.forEach(dto -> {
            // Matches on the adminorg id read just above, while the registered-data queries use
            // the boid.
            if (dto.getParentOrgId().equals(orgId)) {
                Long childOrgStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                if (!Objects.isNull(childOrgStdId)) {
                    if (AdminOrgType.COMPANY.getId() == orgtypeStdId) {
                        if (!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgStdId)) {
                            result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                                    ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "FastOrgLevel4ModelCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                                    new Object[]{orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company"), dto.getBillNo()}));
                        }
                    } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId){
                        if (!OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgStdId)) {
                            result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                                    ResManager.loadKDString("行政组织类型“%1$s”的下级行政组织类型只能为“%2$s”，目前有在途单“%3$s”数据不满足，请修改。", "FastOrgLevel4ModelCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                                    new Object[]{orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept"), dto.getBillNo()}));
                        }
                    }
                }
            }
        });
    }

    // 获取上级组织id和该时间段
    private OrgAboveLevel4ModelParam getParentAdminOrgType(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel, Date effectDate) {
        // The parent is looked up first among this bill's own entries, because a change in the
        // same bill overrides registered data.
        long parentOrgId = targetObject.getLong("parentorg.id");
        DynamicObjectCollection dyCollection = cacheModel.getCurrentOrgColl();
        // Entries whose change type is add are excluded, so only existing organizations changed in
        // this bill count as the parent.
        Optional<DynamicObject> dyOptional = dyCollection.stream().filter(dy -> dy.getLong("adminorg.id") ==
                parentOrgId && (!OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(dy.getDynamicObject("changetype").getLong("id")))).findFirst();
        // A parent found in the bill is returned with no period, and the caller then uses the
        // message variant without a time span.
        if (dyOptional.isPresent()) {
            return new OrgAboveLevel4ModelParam(true,
                    dyOptional.get().getLong("adminorgtype.id"),
                    null,
                    null);
        }
        // Otherwise the parent's registered history is read by boid, restricted to enabled,
        // initialized records whose data status is in the future-and-effective set.
        long parentOrgBoid = targetObject.getLong("parentorg.boid");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "=", parentOrgBoid);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_FUTURE_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        boolean existIn = false;
        Date earliestBsed = null;
        Date latestBsled = null;
        DynamicObject matchedDy = null;
        DynamicObject futureDyn = null;
        for (DynamicObject dy : dynamicObjects) {
            // Only records whose history interval covers the effect date, as judged by
            // OrgBatchBillCheckHelper.isExistsHisInterval, take part.
            if (OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dy)) {
                // Status "0" is the same value getFutureLowerOrgtypeId filters on for
                // future-pending data; when several records match, the last such one is kept.
                if (dy.get("datastatus").equals("0")) {
                    futureDyn = dy;
                }
                matchedDy = dy;
                existIn = true;
                // Tracks the earliest bsed and the latest bsled across matching records; on equal
                // dates the later record replaces the earlier one.
                if (earliestBsed == null) {
                    earliestBsed = dy.getDate("bsed");
                } else if (!earliestBsed.before(dy.getDate("bsed"))) {
                    earliestBsed = dy.getDate("bsed");
                }
                if (latestBsled == null) {
                    latestBsled = dy.getDate("bsled");
                } else if (!latestBsled.after(dy.getDate("bsled"))) {
                    latestBsled = dy.getDate("bsled");
                }
            }
        }
        if (existIn){
            Date returnDate = null;
            // Clamps the start to the later of the earliest bsed and the effect date; for example,
            // a bsed ten days before the effect date yields the effect date, and a bsed ten days
            // after it yields that bsed.
            if (earliestBsed != null && earliestBsed.before(effectDate)) {
                returnDate = effectDate;
            } else {
                returnDate = earliestBsed;
            }
            // A future-pending match takes precedence over the last matching record, so the caller
            // reports it with its org number.
            if (futureDyn != null && futureDyn.getDynamicObject("adminorgtype") != null) {
                return new OrgAboveLevel4ModelParam(false, true, futureDyn.getDynamicObject("adminorgtype").getLong("id"), returnDate, latestBsled, futureDyn.getString("number"));
            }
            if (matchedDy != null && matchedDy.getDynamicObject("adminorgtype") != null) {
                return new OrgAboveLevel4ModelParam(false, matchedDy.getDynamicObject("adminorgtype").getLong("id"), returnDate, latestBsled);
            }
        }
        // Reached when no record covers the effect date or no matching record has an org type.
        return null;
    }
    // 下级组织类型
    private Map<Long, Pair<Date, Date>> getLowerOrgtypeId(Long boId, Date effectDate) {
        // Loads the children of boId that are enabled, initialized, in the effective status set
        // and valid on the effect date, using bsed <= effectDate <= bsled.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("parentorg.id", "=", boId);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("bsed", "<=", effectDate));
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // 采集所有要校验的组织类型和组织类型的最早生效日期，最晚失效日期
        Map<Long, Pair<Date, Date>> orgTypeToTimeSpan = new HashMap<>();
        // Period seeds: a far-future start and the epoch end make the first real record always
        // replace both values.
        Date bsed;
        Date bsled;
        try {
            for (DynamicObject dy : dynamicObjects) {
                long adminOrgType = dy.getDynamicObject("adminorgtype").getLong("adminorgtypestd.id");
                // The pair stored for a type is reused and mutated for later children of the same
                // type, so each type keeps one span.
                Pair<Date, Date> typeTimeSpan = orgTypeToTimeSpan.getOrDefault(adminOrgType,
                        new Pair<>(HRDateTimeUtils.parseDate("2999-12-31","yyyy-MM-dd"), new Date(0)));
                //开始时间
                bsed = dy.getDate("bsed");
                // Keeps the earliest start and the latest end seen for this standard type.
                if (bsed.before(typeTimeSpan.getKey())) {
                    typeTimeSpan.setKey(bsed);
                }
                //结束时间
                bsled = dy.getDate("bsled");
                if (bsled.after(typeTimeSpan.getValue())) {
                    typeTimeSpan.setValue(bsled);
                }
                // The start is then replaced by effectDate, so every stored span runs from the
                // effect date to the latest bsled of that type.
                typeTimeSpan.setKey(effectDate);
                orgTypeToTimeSpan.put(adminOrgType, typeTimeSpan);
            }
            return orgTypeToTimeSpan;
        } catch (ParseException e) {
            // A failure parsing the seed date returns null, which the caller treats as no child
            // data to check.
            return null;
        }
    }

    // 未来待生效的下级组织类型及其编码
    private Map<Long, String> getFutureLowerOrgtypeId(Long boId, Date effectDate) {
        // Loads enabled, initialized children of boId with status "0" whose bsled is not before
        // the effect date; there is no lower bound on bsed.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("parentorg.id", "=", boId);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "=", "0"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // 采集所有要校验的组织类型及对应的组织编码
        Map<Long, String> orgTypeToNumber = new HashMap<>(16);
        for (DynamicObject dy : dynamicObjects) {
            long adminOrgType = dy.getDynamicObject("adminorgtype").getLong("adminorgtypestd.id");
            // Keeps one org number per standard type; with duplicates, the last loaded record
            // wins.
            orgTypeToNumber.put(adminOrgType, dy.getString("number"));
        }
        // Never null; an empty map makes the caller's containsAll test pass.
        return orgTypeToNumber;
    }


    /**
     * Result of the parent lookup, carrying the parent's org type id, whether it came from this
     * bill, the period to report and, for future-pending data, the org number.
     */
    static public class OrgAboveLevel4ModelParam {
        private boolean inOwnBill;
        private Long type;
        private Date startTime;
        private Date endTime;
        private String name;
        private boolean isFuture;
        private String number;

        /**
         * Used for parents from this bill (no period) and for registered history (clamped start
         * and latest end); isFuture stays false.
         */
        public OrgAboveLevel4ModelParam(boolean inOwnBill, Long type, Date startTime, Date endTime) {
            this.inOwnBill = inOwnBill;
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public OrgAboveLevel4ModelParam(boolean inOwnBill, Long type, Date startTime, Date endTime, String name) {
            this.inOwnBill = inOwnBill;
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
            this.name = name;
        }

        /**
         * Always marks the result as future-pending regardless of the isFuture argument, and
         * stores the org number that the future message displays.
         */
        public OrgAboveLevel4ModelParam(boolean inOwnBill, boolean isFuture, Long type, Date startTime, Date endTime, String number) {
            this.inOwnBill = inOwnBill;
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
            this.isFuture = true;
            this.number = number;
        }

        /**
         * True only when the parent was found among this bill's entries, which selects the message
         * without a period.
         */
        public boolean isInOwnBill() {
            return inOwnBill;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public Long getType() {
            return type;
        }
        public void setType(Long type) {
            this.type = type;
        }
        public Date getStartTime() {
            return startTime;
        }
        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }
        public Date getEndTime() {
            return endTime;
        }
    }
}
