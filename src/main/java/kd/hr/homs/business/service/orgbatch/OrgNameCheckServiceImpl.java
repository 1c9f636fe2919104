/*
 * Validates the multilingual names of one batch-bill entry for an administrative organization and
 * returns one CalibratorBean per problem found. check first runs three lookups and turns each
 * result into combo keys of parent, language and name. The lookups are effective organization
 * versions under the same parent whose history interval covers the check date, other entries of
 * the current bill under the same parent, and entries of bills with status B or D. check then
 * tests every filled-in language name against those keys and against the configured separator
 * pattern. The cache model and the bill-number map are instance state rewritten on every call, and
 * the bill-number map must be filled before queryOrgNameMap reads it.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.util.HaosDateUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织名称校验
 */
public class OrgNameCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * Replaced on every check call; the query helpers read the effect date, change type and
     * current bill id from it.
     */
    private OrgBatchCheckCacheModel cacheModel;
    /**
     * 在途组织的单据id+单据编码
     */
    private Map<Long, String> billIdToBillNo;

    private PatternUtil patternUtil;
    private NameSeparatorTipsUtil nameSeparatorTipsUtil;

    /**
     * Each service instance creates its own pattern and separator helpers, which only the
     * separator check in check uses.
     */
    public OrgNameCheckServiceImpl(){
        patternUtil = new PatternUtil();
        nameSeparatorTipsUtil = new NameSeparatorTipsUtil();
    }

    /**
     * 行政组织名称校验
     * @param targetObject
     * @return
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Must be assigned before any query helper runs, because they read the effect date, change
        // type and current bill id from this field.
        this.cacheModel = cacheModel;
        List<CalibratorBean> result = new ArrayList<>();
        Long orgId = targetObject.getLong("adminorg.id");
        Long parentOrgId = targetObject.getLong("parentorg.id");
        Long parentBoId = targetObject.getLong("parentorg.boid");
        String parentOrgName = targetObject.getString("parentorg.name");
        Long entryId = targetObject.getLong("id");
        // Only languages present in this map are checked; its values are the labels placed in the
        // language slot of each message.
        Map<String, String> multiNameMap = OrgBatchBillCheckHelper.assembleMultiName();
        Map<String, OrgNameKeyAndTimeSpan> adminOrgNameKeySet = this.queryAdminOrgNameKeySet(parentBoId, targetObject);
        Set<String> currentOrgNameKeySet = this.queryCurrentOrgNameKeySet(parentOrgId, entryId, orgId);
        Map<String, String> billOrgNameKeySet = this.queryBillOrgNameKeySet(parentOrgId, entryId, orgId);
        OrmLocaleValue nameOrm = (OrmLocaleValue) targetObject.get("name");
        for (Map.Entry<String, String> entry : nameOrm.entrySet()) {
            String ormKey = entry.getKey();
            String orgName = entry.getValue();
            // A language outside multiNameMap, or an empty name, skips all four checks. A single
            // name can yield up to four results because the checks are independent.
            if(multiNameMap.containsKey(ormKey) && !HRStringUtils.isEmpty(orgName)){
                // 行政组织名称
                String adminMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentBoId, ormKey, orgName);
                // 1、在“xxxx年xx月xx日起,”下已存在“行政组织层级X”名称“XXXX”的行政组织，请修改
                String entryMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, ormKey, orgName);
                // 系统中生效组织判断
                if (adminOrgNameKeySet.containsKey(adminMultiNameKey)) {
                    // The history lookup is keyed with parentBoId, while the entry and in-transit
                    // lookups use parentOrgId. When isFeature returns true for the stored start
                    // time, the message shows that date as yyyy-MM-dd. Otherwise it shows the span
                    // from the start time to the matched version's bsled.
                    if(HaosDateUtil.isFeature(adminOrgNameKeySet.get(adminMultiNameKey).getStartTime())) {
                        result.add(new CalibratorBean("OrgNameCheckServiceImpl_5",
                                ResManager.loadKDString("%1$s起,“%2$s”下已存在“%3$s”名称“%4$s”的行政组织，请修改。",
                                        "OrgNameCheckServiceImpl_5", "odc-homs-business", new Object[0]),
                                new Object[]{HRDateTimeUtils.format(adminOrgNameKeySet.get(adminMultiNameKey)
                                        .getStartTime(), "yyyy-MM-dd"), parentOrgName, multiNameMap.get(ormKey), orgName}));
                    }else {
                        result.add(new CalibratorBean("OrgNameCheckServiceImpl_4",
                                ResManager.loadKDString("在“%1$s”期间,“%2$s”下已存在“%3$s”名称“%4$s”的行政组织，请修改。",
                                        "OrgNameCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                                new Object[]{OrgBatchBillCheckHelper.getTimeSpan(adminOrgNameKeySet.get(adminMultiNameKey)
                                        .getStartTime(), adminOrgNameKeySet.get(adminMultiNameKey).getEndTime()), parentOrgName, multiNameMap.get(ormKey), orgName}));
                    }
                }

                // 2、“xxxx”下已存在“行政组织层级X”名称“XXXX”的行政组织，请修改。
                // 在分录中判断
                if (currentOrgNameKeySet.contains(entryMultiNameKey)) {
                    // Hits here come from other entries of the same bill under the same parent,
                    // after the merge/split status rules in queryOrgNameKeySet have been applied.
                    result.add(new CalibratorBean("OrgNameCheckServiceImpl_1",
                            ResManager.loadKDString("“%1$s”下已存在“%2$s”名称“%3$s”的行政组织，请修改。",
                                    "OrgNameCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                            new Object[]{parentOrgName, multiNameMap.get(ormKey), orgName}));
                }

                // 3、在途组织判断 单据Id
                if (billOrgNameKeySet.containsKey(entryMultiNameKey) && !HRStringUtils.isEmpty(billOrgNameKeySet.get(entryMultiNameKey))) {
                    // A key whose bill number is null or empty is skipped. This happens when
                    // queryOrgNameMap found no entry for the row's billid in billIdToBillNo.
                    result.add(new CalibratorBean("OrgNameCheckServiceImpl_2",
                            ResManager.loadKDString("在途单据（编号：%1$s）中“%2$s”下已存在“%3$s”名称“%4$s”的行政组织，请修改。",
                                    "OrgNameCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                            new Object[]{billOrgNameKeySet.get(entryMultiNameKey), parentOrgName, multiNameMap.get(ormKey), orgName}));
                }

                // 4、判断本次行政组织名称是否允许特殊分隔符
                if(patternUtil.validName4Config(orgName)) {
                    // Added when validName4Config returns true for the name. The message lists
                    // every configured separator, not only the one in the name.
                    result.add(new CalibratorBean("OrgNameCheckServiceImpl_3",
                            ResManager.loadKDString("行政组织“%1$s”名称不允许有特殊的分隔符（%2$s），请修改。",
                                    "OrgNameCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                            new Object[]{multiNameMap.get(ormKey), nameSeparatorTipsUtil.getAllSeparator()}));
                }
            }
        }

        return result;
    }

    /**
     * 查询同一上级下行政组织历史版本中的名称
     * @param parentBoId
     * @param targetObject
     * @return
     */
    private Map<String, OrgNameKeyAndTimeSpan> queryAdminOrgNameKeySet(Long parentBoId, DynamicObject targetObject) {
        // Versions that produce the same key overwrite each other, so each key keeps the span of
        // the last matching row in orgArr.
        Map<String, OrgNameKeyAndTimeSpan> map = new HashMap<>();
        DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
        QFilter parentFilter = new QFilter("parentorg", "=", parentBoId);
        // When an existing org is edited, every version of it (same boid) is excluded, so it is
        // never reported as clashing with itself.
        if(adminorg != null){
            // 新增的时候，不会有adminorg， 修改的时候才会有
            parentFilter.and(new QFilter("boid", "<>", adminorg.getLong("boid")));
        }
        // 启用
        parentFilter.and(new QFilter("enable", "=", "1"));
        parentFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_FUTURE_EFFECT_SET));
        // 初始化数据为 2
        parentFilter.and(new QFilter("initstatus", "=", "2"));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] orgArr = adminHelper.loadDynamicObjectArray(new QFilter[] {parentFilter});
        // 生效日期
        Date checkDate = cacheModel.getEffectDate();
        // 新增类取成立日期，修改类取生效日期
        if (HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(), cacheModel.getChangeType())){
            // For the add change type the entry's establishmentdate replaces the cache model's
            // effect date; every other change type uses the effect date.
            checkDate = targetObject.getDate("establishmentdate");
        }
        // 判断生效日期是否在区间内
        for(DynamicObject dy : orgArr){
            // 生效日期是否在某一条数据的区间内
            boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            // Only versions whose history interval contains checkDate add keys, so a version that
            // ended before checkDate is ignored.
            if(isExists){
                Date bsled = dy.getDate("bsled");
                Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dy);
                // Copied into a final local because checkDate may be reassigned above and the
                // lambda cannot capture it. The stored span starts at checkDate, not at the
                // version's own start date.
                Date finalCheckDate = checkDate;
                comboKeys.forEach(key -> map.put(key, new OrgNameKeyAndTimeSpan(finalCheckDate, bsled)));
            }
        }
        return map;
    }

    /**
     * 查询当前分录中的名称
     * @param parentOrgId
     * @param entryId
     * @param orgId
     * @return
     */
    private Set<String> queryCurrentOrgNameKeySet(Long parentOrgId, Long entryId, Long orgId) {
        // Reads only the current bill's entries under the same parent. It excludes this entry by
        // id and, for an org that has an id, the org's other entries by adminorg id.
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter billIdFilter = new QFilter("billid", "=", cacheModel.getCurrentBillId());
        QFilter parentFilter = new QFilter("parentorg", "=", parentOrgId);
        QFilter idFilter = new QFilter("id", "<>", entryId);
        QFilter orgIdFilter = new QFilter("adminorg.id", "<>", orgId);
        // As in queryBillOrgNameKeySet, an org without an id adds no adminorg filter.
        if (!OrgBatchBillCheckHelper.isInvalidOrgId(orgId)) {
            idFilter.and(orgIdFilter);
        }
        QFilter[] qFilters = {billIdFilter, parentFilter, idFilter};
        return this.queryOrgNameKeySet(entryHelper, qFilters);
    }

    /**
     * 查询在途单据分录中的名称，值为单据编号
     */
    private Map<String, String> queryBillOrgNameKeySet(Long parentOrgId, Long entryId, Long orgId) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Bills in status B or D count as in transit. Their ids feed the entry query, and their
        // numbers fill billIdToBillNo for the messages.
        QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList("B", "D"));
        DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id,billno", new QFilter[] {auditFilter});
        List<Long> billIdList = billColl.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        // Must be assigned before queryOrgNameMap runs, since that method reads it;
        // Collectors.toMap throws IllegalStateException if two rows share an id.
        billIdToBillNo = billColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billno")));
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("billid", "in", billIdList);
        entryFilter.and(new QFilter("parentorg", "=", parentOrgId));
        entryFilter.and(new QFilter("id", "<>", entryId));
        // The adminorg filter is added only when isInvalidOrgId returns false for orgId;
        // otherwise entries are excluded by entry id alone.
        if (!OrgBatchBillCheckHelper.isInvalidOrgId(orgId)) {
            entryFilter.and(new QFilter("adminorg.id", "<>", orgId));
        }
        return this.queryOrgNameMap(entryHelper, new QFilter[] {entryFilter});
    }

    private Set<String> queryOrgNameKeySet(HRBaseServiceHelper helper, QFilter[] qFilters) {
        Set<String> orgNameKeySet = new HashSet<>(10);
        // Rows with mergesplitstatus 0 or 1 are indexed by adminorg id; Collectors.toMap throws
        // IllegalStateException if two such rows share an adminorg id.
        DynamicObject[] orgArr = helper.loadDynamicObjectArray(qFilters);
        // 此处处理数据合并拆分
        Map<Long, DynamicObject> unSafeAndDeleteDataMap = Arrays.stream(orgArr)
                .filter(org -> HRStringUtils.equals(org.getString("mergesplitstatus"), "0") || HRStringUtils.equals(org.getString("mergesplitstatus"), "1"))
                .collect(Collectors.toMap(org -> org.getLong("adminorg.id"), org -> org));
        // For an org that has a row with status 0 or 1, that indexed row decides for every row of
        // the org: status 0 adds its names, and status 1 adds none, which drops the org's other
        // rows too. Orgs without such a row add each row's own names. Example: rows A with status
        // 1 and A with another status add nothing, while row B with another status adds B's keys.
        for (DynamicObject dynamicObject : orgArr) {
            long orgId = dynamicObject.getLong("adminorg.id");
            // 删除数据或者非安全边界内的数据
            if (unSafeAndDeleteDataMap.containsKey(orgId)) {
                DynamicObject data = unSafeAndDeleteDataMap.get(orgId);
                String status = data.getString("mergesplitstatus");
                if (HRStringUtils.equals("0", status)) {
                    orgNameKeySet.addAll(OrgBatchBillCheckHelper.assembleMultiNameComboKey(data));
                }
            } else {
                orgNameKeySet.addAll(OrgBatchBillCheckHelper.assembleMultiNameComboKey(dynamicObject));
            }
        }
        return orgNameKeySet;
    }

    /**
     * Maps each combo key to its entry's bill number. When several entries share a key the last
     * one loaded wins, and an entry whose billid is missing from billIdToBillNo stores null.
     */
    private Map<String, String> queryOrgNameMap(HRBaseServiceHelper helper, QFilter[] qFilters) {
        Map<String, String> orgNameKeySet = new HashMap<>(10);
        DynamicObject[] orgArr = helper.loadDynamicObjectArray(qFilters);
        for (DynamicObject dynamicObject : orgArr) {
            Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dynamicObject);
            comboKeys.forEach(key -> {
                orgNameKeySet.put(key, billIdToBillNo.get(dynamicObject.getLong("billid")));
            });
        }
        return orgNameKeySet;
    }

    /**
     * Holds the span reported for a history clash: startTime is the check date and endTime the
     * version's bsled. check uses both to choose and fill the message.
     */
    private static class OrgNameKeyAndTimeSpan{
        private Date startTime;
        private Date endTime;
        public OrgNameKeyAndTimeSpan(Date startTime, Date endTime){
            this.startTime = startTime;
            this.endTime = endTime;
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

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }
}
