/*
 * Validates the effective dates on an organization batch-adjustment bill and returns every
 * violation as a CalibratorBean instead of throwing. check first calls initOrgInfo, which fills
 * two instance fields: the latest effective date for each organization's boid, and the cooperating
 * organizations whose earliest effective date falls after the bill's date. The per-row checks read
 * those fields, so the instance holds state from one check call to the next, and initOrgInfo must
 * run before any row is checked. check also gathers the struct project ids and their effective
 * dates, then walks each entry tab except disable, merge and split, and runs six checks on every
 * row, all appending to one shared list.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.common.constants.TeamCoopRelConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织批量调整-生效日期校验
 */
public class OrgBatchEffectDateCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * 行政组织当前最新生效日期
     */
    private Map<Long, Date> orgInfoLatestBsedMap;

    /**
     * 最早生效日期晚于调整生效日期的协作组织信息
     */
    private List<OrgBatchCheckDto> coopOrgInfo;

    /**
     * Returns an empty list when every row passes; each failed rule adds one message, so a single
     * row can contribute several entries.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        Date effdt = targetObject.getDate("effdt");
        // DateUtils.formatDate is turned back into a LocalDate with the ISO parser, which drops
        // the time of day so the LocalDate checks compare calendar days only; this needs effdt to
        // be set and formatted as yyyy-MM-dd.
        LocalDate localEffdt = LocalDate.parse(DateUtils.formatDate(effdt));
        // Must come before the row loop because checkOrgInfoLatestBsed and
        // checkCoopOrgEstablishmentdate read the fields it sets.
        initOrgInfo(cacheModel.getOwnEnableOrgList(), effdt, cacheModel.getCurrentOrgColl());

        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();
        // 组织结构id
        Set<Long> structIds = Sets.newHashSet();
        // 分录id+组织结构id
        Map<Long, List<Long>> entryStructMap = Maps.newHashMap();
        // Every struct project id goes into structIds for the query, but an id is recorded against
        // its entry only when that struct row has a struct_parent_org, so struct rows without a
        // parent org are loaded but never checked.
        for (DynamicObject chgOrgDy : currentOrgColl) {
            DynamicObjectCollection structEntryCollection = chgOrgDy.getDynamicObjectCollection("struct_project_entry");
            long entryId = chgOrgDy.getLong("id");
            if (!CollectionUtils.isEmpty(structEntryCollection)) {
                structEntryCollection.forEach(structEntry -> {
                    structIds.add(structEntry.getDynamicObject("struct_project").getLong("id"));
                    if (structEntry.getDynamicObject("struct_parent_org") != null) {
                        if (entryStructMap.containsKey(entryId)) {
                            entryStructMap.get(entryId).add(structEntry.getDynamicObject("struct_project").getLong("id"));
                        } else {
                            List<Long> structIdList = Lists.newArrayList();
                            structIdList.add(structEntry.getDynamicObject("struct_project").getLong("id"));
                            entryStructMap.put(entryId, structIdList);
                        }
                    }
                });
            }
        }
        Map<Long, DynamicObject> structDateMap = Maps.newHashMap();
        // With no struct ids the query is skipped and structDateMap stays empty, so
        // checkEstablishmentStructdate finds nothing to compare.
        if (structIds.size() > 0) {
            DynamicObject[] structDyArr = StructProjectRepository.getInstance().queryByStructProjectIds(
                    "id,name,effdt", structIds);
            // Keyed by struct project id; Collectors.toMap throws IllegalStateException if the
            // same id comes back twice.
            structDateMap =
                    Arrays.asList(structDyArr)
                    .stream()
                    .collect(Collectors.toMap(structDy -> structDy.getLong("id"), structDy -> structDy));
        }
        // Disable, merge and split tabs get none of the date checks below.
        for (String entryKey : entryKeys) {
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                continue;
            }
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            // All six checks run on every row in this order, and each decides for itself from
            // entryKey or entryName whether it applies; messages for a row therefore appear in
            // this order.
            for (DynamicObject dynamicObject : orgColl) {
                checkEstablishmentdate(entryName, localEffdt, dynamicObject, result);
                checkParentOrgEstablishmentdate(entryName, entryKey, localEffdt, dynamicObject, result);
                checkOrgInfoLatestBsed(entryName, entryKey, localEffdt, dynamicObject, result);
                checkCoopOrgEstablishmentdate(entryName, entryKey, dynamicObject, result);
                checkEstablishmentStructdate(entryName, effdt, dynamicObject, entryStructMap, structDateMap, result);
                checkFutureDate(entryName, dynamicObject, result, cacheModel);
            }
        }
        return result;
    }

    /**
     * Applies only to rows whose tab name matches the add-organization or change-parent label,
     * comparing against the parent's establishment date. A row without a parentorg (the top org) is
     * skipped; otherwise its boid is looked up among organizations that take effect after the bill's effect date.
     */
    private void checkFutureDate(String entryName, DynamicObject targetObject, List<CalibratorBean> result,
                                 OrgBatchCheckCacheModel cacheModel) {
        DynamicObject parentOrg = targetObject.getDynamicObject("parentorg");
        if (parentOrg == null) {
            return;
        }
        Long parentBoId = parentOrg.getLong("boid");
        Map<Long, DynamicObject> futureOrgId2OrgMap =
                OrgBatchBillCheckHelper.queryFutureOrgId2Org(Sets.newHashSet(parentBoId), cacheModel.getEffectDate());
        // The kind of tab is recognised by comparing the localized entryName passed in with these
        // strings, not by entryKey.
        String addEntry = ResManager.loadKDString("新增组织", "AdminOrgBatchChgHelper_8", "odc-homs-business");
        String parentEntry = ResManager.loadKDString("调整上级", "AdminOrgBatchChgHelper_2", "odc-homs-business");
        if (futureOrgId2OrgMap.containsKey(parentBoId) && HRStringUtils.equals(addEntry, entryName)) {
            DynamicObject futureParentOrg = futureOrgId2OrgMap.get(parentOrg.getLong("boid"));
            //行政组织 名称+成立日期
            // 上级行政组织 名称+成立日期
            String orgName = targetObject.getString("name");
            String futureParentName = futureParentOrg.getString("name");
            Date batchDate = targetObject.getDate("establishmentdate");
            Date futureDate = futureParentOrg.getDate("establishmentdate");
            // Add tab: the new organization's own establishment date is checked against the future
            // parent's. For example, a child set up on day 5 under a parent set up on day 10 is
            // reported with code _6.
            if (HRDateTimeUtils.dayBefore(batchDate, futureDate)) {
                result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_6",
                        ResManager.loadKDString(
                                "新增组织：“新增组织”页签下，上级行政组织“%1$s”为未来生效的新设行政组织，"
                                        + "新增行政组织“%2$s”成立日期需大于或等于“%3$s”成立日期%4$s。",
                                "OrgBatchEffectDateCheckServiceImpl_6", "odc-homs-business"),
                        new Object[]{futureParentName, orgName, futureParentName, HRDateTimeUtils.format(futureDate, "yyyy-MM-dd")}
                ));
            }
        } else if (futureOrgId2OrgMap.containsKey(parentBoId) && HRStringUtils.equals(parentEntry, entryName)) {
            DynamicObject futureParentOrg = futureOrgId2OrgMap.get(parentOrg.getLong("boid"));
            // 上级行政组织 名称+成立日期
            String futureParentName = futureParentOrg.getString("name");
            // Change-parent tab uses the bill-level effect date from the cache model, not a date
            // on the row.
            Date batchDate = cacheModel.getEffectDate();
            Date futureDate = futureParentOrg.getDate("establishmentdate");
            // Raises _7 when the effect date is a day before the parent's establishment date.
            if (HRDateTimeUtils.dayBefore(batchDate, futureDate)) {
                result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_7",
                        ResManager.loadKDString(
                                "调整上级：“调整上级”页签下，上级行政组织“%1$s”为未来生效的新设行政组织，"
                                        + "组织调整申请单生效日期需大于或等于“%2$s”成立日期%3$s。",
                                "OrgBatchEffectDateCheckServiceImpl_7", "odc-homs-business"),
                        new Object[]{futureParentName, futureParentName, HRDateTimeUtils.format(futureDate, "yyyy-MM-dd")}
                ));
            }
            // When the future parent's enable flag is "0" and the effect date is a day before its
            // establishment date, _8 is also raised, and the same establishment date is shown as
            // the disable date.
            if (futureParentOrg.get("enable").equals("0") && HRDateTimeUtils.dayBefore(batchDate, futureDate)) {
                result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_8",
                        ResManager.loadKDString(
                                "调整上级：“调整上级”页签下，上级行政组织将在%1$s停用，"
                                        + "组织调整申请单生效日期需小于或等于“%2$s”未来停用日期。",
                                "OrgBatchEffectDateCheckServiceImpl_8", "odc-homs-business"),
                        new Object[]{HRDateTimeUtils.format(futureDate, "yyyy-MM-dd"), futureParentName}
                ));
            }
        }
        // 校验新增组织的成立日期不早于上级行政组织的成立日期
        Date batchDate = targetObject.getDate("establishmentdate");
        // Reads the row's own parentorg, whether or not it was found among the future
        // organizations.
        DynamicObject rowParentOrg = targetObject.getDynamicObject("parentorg");
        // 上级行政组织 名称+成立日期
        // 行政组织 名称
        Date parentEstablishmentdate = rowParentOrg.getDate("establishmentdate");
        String adminOrgName = targetObject.getString("name");
        String parentName = rowParentOrg.getString("name");
        // For add-tab rows whose parent is not a future organization, this makes the _6
        // comparison against the row's parentorg establishment date, with the same message code
        // and wording.
        if (HRDateTimeUtils.dayBefore(batchDate, parentEstablishmentdate) && HRStringUtils.equals(addEntry, entryName)
                && !futureOrgId2OrgMap.containsKey(parentBoId)) {
            result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_6",
                    ResManager.loadKDString(
                            "新增组织：“新增组织”页签下，上级行政组织“%1$s”为未来生效的新设行政组织，"
                                    + "新增行政组织“%2$s”成立日期需大于或等于“%3$s”成立日期%4$s。",
                            "OrgBatchEffectDateCheckServiceImpl_6", "odc-homs-business"),
                    new Object[]{parentName, adminOrgName, parentName, HRDateTimeUtils.format(parentEstablishmentdate, "yyyy-MM-dd")}
            ));
        }
    }

    /**
     * 校验成立日期
     *
     * @param localEffdt       生效日期
     * @param dynamicObject    当前处理数据
     */
    private void checkEstablishmentdate(String entryName, LocalDate localEffdt, DynamicObject dynamicObject,
                                        List<CalibratorBean> result) {
        // establishmentdate must be present on every checked row; the formatted string is both
        // parsed for comparison and shown in the message.
        String establishmentdateStr = DateUtils.formatDate(dynamicObject.getDate("establishmentdate"));
        String originalName = null;
        // adminorg is a DynamicObject only on rows that point at an existing organization;
        // otherwise the message falls back to the row's own name field.
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        // Strictly before, so an effect date on the same day as establishment passes.
        if (localEffdt.isBefore(LocalDate.parse(establishmentdateStr))) {
            result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_1",
                    ResManager.loadKDString("“%1$s”页签下“%2$s”：组织调整生效日期应晚于或等于本行政组织的成立日期“%3$s”，请修改。",
                            "OrgBatchEffectDateCheckServiceImpl_1", "odc-homs-business"),
                    new Object[]{
                            entryName,
                            (originalName != null ? originalName : dynamicObject.get("name")),
                            establishmentdateStr
                    }
            ));
        }
    }

    /**
     * Compares full Date values with after, so unlike the LocalDate checks the time of day can
     * matter. Only struct projects that entryStructMap lists for this row's id are examined.
     */
    private void checkEstablishmentStructdate(String entryName, Date
            effdt, DynamicObject dynamicObject, Map<Long, List<Long>> entryStructMap, Map<Long, DynamicObject> structDateMap,
                                              List<CalibratorBean> result) {
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        long entryId = dynamicObject.getLong("id");
        // Rows whose struct entries had no struct_parent_org were never added to entryStructMap
        // and are skipped.
        if (entryStructMap.containsKey(entryId)) {
            List<Long> structList = entryStructMap.get(entryId);
            for (Long structId : structList) {
                DynamicObject structDy = structDateMap.get(structId);
                // Struct ids that the repository query did not return are ignored instead of
                // failing.
                if (structDy != null) {
                    Date structEffdt = structDateMap.get(structId).getDate("effdt");
                    if (structEffdt.after(effdt)) {
                        String structEffdtStr = DateUtils.formatDate(structEffdt);
                        result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_5",
                                ResManager.loadKDString("“%1$s”页签下“%2$s”：组织调整生效日期应晚于或等于“%3$s”的生效日期“%4$s”，请修改。",
                                        "OrgBatchEffectDateCheckServiceImpl_5", "odc-homs-business"),
                                new Object[]{
                                        entryName,
                                        (originalName != null ? originalName : dynamicObject.get("name")),
                                        structDy.getString("name"),
                                        structEffdtStr
                                }
                        ));
                    }
                }
            }
        }
    }

    /**
     * 校验上级成立日期
     */
    private void checkParentOrgEstablishmentdate(String entryName, String entryKey, LocalDate localEffdt, DynamicObject dynamicObject,
                                                 List<CalibratorBean> result) {
        // The info tab is exempt from the parent establishment-date rule.
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())) {
            return;
        }
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        // Reads through the parentorg reference path; the date is formatted once and used both for
        // comparison and in the message.
        final String parentEstablishmentdateStr = DateUtils.formatDate(dynamicObject.getDate("parentorg.establishmentdate"));
        // A null formatted date skips the check; otherwise a parent set up on day 10 rejects a
        // bill effective on day 9 but accepts day 10.
        if (parentEstablishmentdateStr != null
                && localEffdt.isBefore(LocalDate.parse(parentEstablishmentdateStr))) {
            result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_2",
                    ResManager.loadKDString("“%1$s”页签下“%2$s”：组织调整生效日期应晚于或等于上级行政组织的成立日期“%3$s”，请修改。",
                            "OrgBatchEffectDateCheckServiceImpl_2", "odc-homs-business"),
                    new Object[]{
                            entryName,
                            (originalName != null ? originalName : dynamicObject.get("name")),
                            parentEstablishmentdateStr
                    }
            ));
        }
    }

    /**
     * 校验组织当前最新生效日期
     */
    private void checkOrgInfoLatestBsed(String entryName, String entryKey, LocalDate localEffdt, DynamicObject dynamicObject,
                                        List<CalibratorBean> result) {
        // Add-tab rows are skipped; the rest look up the latest effective date loaded by
        // initOrgInfo.
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey())) {
            return;
        }
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        Long orgBoId = dynamicObject.getLong("adminorg.boid");
        // Organizations missing from orgInfoLatestBsedMap give a null date here, and the emptiness
        // test below then skips them.
        final String lastEffectStr = DateUtils.formatDate(this.orgInfoLatestBsedMap.get(orgBoId));
        // isNotEmpty covers both null and empty, so parse is reached only with a formatted date.
        if (HRStringUtils.isNotEmpty(lastEffectStr)) {
            LocalDate lastEffect = LocalDate.parse(lastEffectStr);
            if (localEffdt != null && localEffdt.isBefore(lastEffect)) {
                result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_3",
                        ResManager.loadKDString("“%1$s”页签下“%2$s”：组织调整生效日期应晚于或等于所调整内容当前生效日期“%3$s”，请修改。",
                                "OrgBatchEffectDateCheckServiceImpl_3", "odc-homs-business"),
                        new Object[]{
                                entryName,
                                (originalName != null ? originalName : dynamicObject.get("name")),
                                lastEffectStr}
                ));
            }
        }
    }

    /**
     * 校验协作组织的最早生效日期
     */
    private void checkCoopOrgEstablishmentdate(String entryName, String entryKey, DynamicObject
            dynamicObject, List<CalibratorBean> result) {
        // Add-tab rows are skipped here too.
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey())) {
            return;
        }
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        Long entryId = dynamicObject.getLong("id");
        // coopOrgInfo holds only cooperating organizations already found to start after the bill
        // date, so a matching entry id is enough to report; one message is added for each such
        // organization.
        for (OrgBatchCheckDto dto : coopOrgInfo) {
            if (entryId.equals(dto.getEntryId())) {
                final String coopBsedStr = DateUtils.formatDate(dto.getOrgBsed());
                result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_4",
                        ResManager.loadKDString("“%1$s”页签下“%2$s”：组织调整生效日期应晚于或等于协作类型为“%3$s”的协作组织“%4$s”的最早生效日期“%5$s”，请修改。",
                                "OrgBatchEffectDateCheckServiceImpl_4", "odc-homs-business"),
                        new Object[]{
                                entryName,
                                (originalName != null ? originalName : dynamicObject.get("name")),
                                dto.getOrgCoopTypeName(),
                                dto.getOrgNameObj(),
                                coopBsedStr
                        }
                ));
            }
        }
    }

    /**
     * 初始化信息
     */
    private void initOrgInfo(List<OrgBatchCheckDto> ownEnableOrgList, Date effdt, DynamicObjectCollection entryCollection) {
        // Every owned enabled organization boid is mapped to the same bill effective date before
        // being handed to OrgBatchBillCheckHelper.getOrgInfoLatestBsed.
        final Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> entryIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgList.size());
        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            final Long orgBoId = dto.getOrgBoId();
            // A null or zero boid is left out of the map, but its entry id is still collected for
            // the cooperation query.
            if (!Objects.isNull(orgBoId) && orgBoId != 0L) {
                orgIdBsedMap.put(orgBoId, effdt);
            }
            entryIdSet.add(dto.getEntryId());
        }

        // When no row has a real boid, both fields are replaced with empty collections and the
        // cooperation query is not run even if entry ids were collected; replacing them also drops
        // values left from an earlier call.
        if (CollectionUtils.isEmpty(orgIdBsedMap)) {
            this.orgInfoLatestBsedMap = Maps.newHashMapWithExpectedSize(1);
            this.coopOrgInfo = Lists.newArrayListWithCapacity(1);
        } else {
            this.orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);
            this.coopOrgInfo = getCoopOrgInfo(entryIdSet, effdt);
        }
    }

    /**
     * 获取最早生效日期晚于调整生效日期的协作组织
     */
    public static List<OrgBatchCheckDto> getCoopOrgInfo(Set<Long> entryIdSet, Date effdt) {
        // Static and independent of instance state; returns an entry-ordered list of cooperating
        // organizations that start strictly after effdt.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithCapacity(10);
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchentrycoop");
        QFilter entryFilter = new QFilter("entryid", "in", entryIdSet);
        // Affiliation-type relations are excluded, so they never produce a cooperation date
        // message.
        entryFilter.and(new QFilter("coopreltyp", "<>", TeamCoopRelConstants.AFFILIATION_ID));
        DynamicObjectCollection coopOrgColl = entryHelper.queryOriginalCollection(
                "entryid,cooporgteam.firstbsed,cooporgteam.name,coopreltyp.name", new QFilter[]{entryFilter});

        // Outer loop over entry ids, inner loop over all query rows: the cost is entries times
        // rows, and the results are grouped by entry id in the set's iteration order.
        for (Long entryId : entryIdSet) {
            for (DynamicObject dy : coopOrgColl) {
                Long coopEntryId = dy.getLong("entryid");
                Date coopBsed = dy.getDate("cooporgteam.firstbsed");
                Object coopOrgName = dy.get("cooporgteam.name");
                // 只取此次调整范围内的协作组织
                if (entryId.equals(coopEntryId) && coopBsed != null && effdt.before(coopBsed)) {
                    OrgBatchCheckDto dto = new OrgBatchCheckDto();
                    dto.setEntryId(coopEntryId);
                    dto.setOrgBsed(coopBsed);
                    dto.setOrgNameObj(coopOrgName);
                    dto.setOrgCoopTypeName(dy.getString("coopreltyp.name"));
                    result.add(dto);
                }
            }
        }
        return result;
    }


}
