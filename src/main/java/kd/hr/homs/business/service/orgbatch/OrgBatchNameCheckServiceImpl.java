/*
 * Validates the organization names on the rows of a batch organization change bill and returns one
 * CalibratorBean tip for each problem found, checking each language of each name separately. check
 * first calls initParam, which loads the enabled languages and builds lookup data in the instance
 * fields. That data covers duplicate name keys within this bill, existing admin org records under
 * the same parents, and name keys from other in-progress bills. checkOrgName then tests every row
 * name against those lookups and also checks for forbidden separators. Because the lookups live in
 * instance fields that initParam fills and checkOrgName reads, initParam must run before any row
 * is checked.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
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
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgBatchNameCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Assigned on every check call; initParam reads its row list and current bill id, and
     * isExistsAdminName reads its effect date.
     */
    private OrgBatchCheckCacheModel cacheModel;

    /**
     * Holds combo keys (parent org id, language, name) that occur on more than one row of this
     * bill; checkOrgName only tests membership.
     */
    private List<String> ownRepeatComboKeySet = Lists.newArrayListWithCapacity(10);

    /**
     * Maps each combo key found on another in-progress bill to that bill's number for the tip
     * text; put overwrites, so when several bills share a key the last one processed is shown.
     */
    private Map<String, String> billComboKeyMap = Maps.newHashMapWithExpectedSize(10);

    /**
     * Maps a language key to its display name; name values in languages absent from this map are
     * skipped.
     */
    private Map<String, String> multiNameMap;

    /**
     * Groups existing admin org records by combo key, built by queryAdminOrgMap.
     */
    private Map<String, List<DynamicObject>> adminOrgMap;

    private Map<Long, String> billIdToBillNo; // 单据id，单据号映射

    private PatternUtil patternUtil = new PatternUtil();

    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Stored before initParam because initParam reads the row list and bill id from it.
        this.cacheModel = cacheModel;
        // 初始化参数
        initParam();
        // 多语言名称
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        // 存放结果集
        List<CalibratorBean> result = new ArrayList<>();
        // 分录标识
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Rows on the disable, merge and split tabs are not name-checked; every other entry key
        // is.
        for (String entryKey : entryKeys) {
            // 过滤停用 、合并、拆分页签
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                continue;
            }
            String entryName = multiEntryNameMap.get(entryKey);
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);

            // A single row can add several beans: one per language and per failed check.
            for (DynamicObject dynamicObject : orgColl) {
                // 检查名称是否存在，生成提示
                checkOrgName(entryKey, entryName, dynamicObject, result);
            }
        }
        return result;
    }

    private void checkOrgName(String entryKey, String entryName, DynamicObject dynamicObject, List<CalibratorBean> result) {
        Long parentBoId = dynamicObject.getLong("parentorg.boid");
        Long parentOrgId = dynamicObject.getLong("parentorg.id");
        String parentOrgName = dynamicObject.getString("parentorg.name");
        // The name is a map from language key to text, and each language is checked on its own, so
        // a row named in two languages can get two tips for the same problem.
        OrmLocaleValue nameOrm = (OrmLocaleValue) dynamicObject.get("name");
        for (Map.Entry<String, String> entry : nameOrm.entrySet()) {
            String key = entry.getKey();
            String orgName = entry.getValue();
            // 多语种设置页面未维护语种在校验时不处理
            if (!multiNameMap.containsKey(key)) {
                continue;
            }
            // 名称为空时不处理
            if (HRStringUtils.isEmpty(orgName)) {
                continue;
            }
            // The tip names the row by its existing adminorg name when the row references one,
            // otherwise by the new name being entered.
            String originalName = null;
            if (dynamicObject.get("adminorg") != null) {
                originalName = dynamicObject.getString("adminorg.name");
            }
            String displayLanguage = multiNameMap.get(key);
            // 管理组织中存在名称校验
            String adminMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentBoId, key, orgName);
            String ownMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, key, orgName);

            // 当前单据行名称重复校验
            CalibratorBean bean = new CalibratorBean("OrgBatchNameCheckServiceImpl_1",
                    ResManager.loadKDString("“%1$s”页签下“%2$s”：“%3$s”下已存在“%4$s”名称“%5$s”的"
                            + "行政组织，请修改。", "OrgBatchNameCheckServiceImpl_1", "odc-homs-business",
                            new Object[]{}),
                    new Object[]{entryName, originalName != null ? originalName : orgName, parentOrgName, displayLanguage, orgName});

            //检查管理组织名称是否存在
            List<DynamicObject> nameDys = adminOrgMap.getOrDefault(adminMultiNameKey, new ArrayList<>());
            // 是否有时间交叉
            AdminNameCheckParam adminNameCheckParam = isExistsAdminName(dynamicObject, nameDys);
            // When an overlap is found, the start date picks the message: if
            // HaosDateUtil.isFeature returns true, tip 5 says "from yyyy-MM-dd"; otherwise tip 4
            // shows the span from start to end via getTimeSpan.
            if (adminNameCheckParam.isExists()) {
                // 检查日期是否在未来
                if (HaosDateUtil.isFeature(adminNameCheckParam.getStartTime())) {
                    result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_5",
                            ResManager.loadKDString("“%1$s”页签下“%2$s”：%3$s起,"
                                            + "“%4$s”下已存在“%5$s”名称“%6$s”的"
                                            + "行政组织，请修改。", "OrgBatchNameCheckServiceImpl_5", "odc-homs-business",
                                    new Object[]{}),
                            new Object[]{entryName, originalName != null ? originalName : orgName,
                                    HRDateTimeUtils.format(adminNameCheckParam.getStartTime(), "yyyy-MM-dd"), parentOrgName,
                                    displayLanguage, orgName}));
                } else {
                    result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_4",
                            ResManager.loadKDString("“%1$s”页签下“%2$s”：在“%3$s”期间,“%4$s”下已存在“%5$s”名称“%6$s”的"
                                            + "行政组织，请修改。", "OrgBatchNameCheckServiceImpl_4", "odc-homs-business",
                                    new Object[]{}),
                            new Object[]{entryName, originalName != null ? originalName : orgName,
                                    OrgBatchBillCheckHelper.getTimeSpan(adminNameCheckParam.getStartTime(), adminNameCheckParam.getEndTime()),
                                    parentOrgName, displayLanguage, orgName}));
                }
            }

            //校验单据行上名称重复情况
            if (ownRepeatComboKeySet.contains(ownMultiNameKey)) {
                // Every row sharing the key gets the tip, so two duplicate rows produce two tips,
                // one on each row.
                result.add(bean);
            }
            // 校验在途单据是否存在名称
            String billMultiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, key, orgName);
            // Built the same way as ownMultiNameKey (parent org id, language, name) so it matches
            // the keys that assembleMultiNameComboKey produced from other bills' entries.
            if (billComboKeyMap.containsKey(billMultiNameKey)) {
                result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_2",
                        ResManager.loadKDString("“%1$s”页签下“%2$s”：在途单据“%3$s”中“%4$s”下已存在“%5$s”名称“%6$s”的"
                                        + "行政组织，请修改。", "OrgBatchNameCheckServiceImpl_2", "odc-homs-business",
                                new Object[]{}),
                        new Object[]{entryName, originalName != null ? originalName : orgName,
                                billComboKeyMap.get(billMultiNameKey), parentOrgName, displayLanguage, orgName}));
            }
            //校验特殊分隔符
            if (patternUtil.validName4Config(orgName)) {
                // A true result from validName4Config adds tip 3, which lists every separator
                // reported by nameSeparatorTipsUtil.
                result.add(new CalibratorBean("OrgBatchNameCheckServiceImpl_3",
                        ResManager.loadKDString("“%1$s”页签下“%2$s”：行政组织“%3$s”名称不允许有特殊的分隔符（%4$s），请修改。",
                                "OrgBatchNameCheckServiceImpl_3", "odc-homs-business", new Object[]{}),
                        new Object[]{entryName, originalName != null ? originalName : orgName,
                                displayLanguage, nameSeparatorTipsUtil.getAllSeparator()}));
            }
        }
    }

    /**
     * 查询系统管理组织
     *
     * @return 按上级组织、语种、名称组合键分组
     */
    private Map<String, List<DynamicObject>> queryAdminOrgMap(Set<Long> parentBoIdSet, Set<Long> boIdSet) {
        // Only enabled records under this bill's parents whose data status is in
        // DATASTATUS_FUTURE_EFFECT_SET are loaded. Excluding the boids changed by this bill keeps
        // an org from clashing with its own current name.
        QFilter parentFilter = new QFilter("parentorg", "in", parentBoIdSet);
        // 排除本次变更的组织
        parentFilter.and(new QFilter("boid", "not in", boIdSet));
        parentFilter.and(new QFilter("enable", "=", "1"));
        parentFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_FUTURE_EFFECT_SET));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] adminOrgArr = adminHelper.query("id,name,parentorg,bsed,bsled", new QFilter[]{parentFilter});
        Map<String, List<DynamicObject>> keyDysMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : adminOrgArr) {
            long parentOrgId = dy.getLong("parentorg.id");
            OrmLocaleValue nameOrm = (OrmLocaleValue) dy.get("name");
            // A record is registered under one key for each language of its name, so the same
            // record can appear in several lists.
            for (String ormKey : nameOrm.keySet()) {
                String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(parentOrgId, ormKey, nameOrm.get(ormKey));
                // getOrDefault followed by put creates the list the first time a key is seen and
                // appends to it afterwards.
                List<DynamicObject> dyList = keyDysMap.getOrDefault(multiNameKey, new ArrayList<>());
                dyList.add(dy);
                keyDysMap.put(multiNameKey, dyList);
            }
        }
        return keyDysMap;
    }

    /**
     * 查询在途单据管理组织
     *
     * @return 在途单据中上级组织在指定集合内的分录
     */
    public DynamicObject[] queryBillOrgArr(Set<Long> parentOrgIdSet) {

        // Loads bills in status B or D as in-progress bills. As a side effect it fills
        // billIdToBillNo, which initParam later uses to turn an entry's bill id into a bill
        // number. It must therefore run before billComboKeyMap is filled.
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // 查询在途单据
        QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList(new String[]{"B", "D"}));

        DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id,billno", new QFilter[]{auditFilter});
        List<Long> billIdList = billColl.stream().map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
        billIdToBillNo = billColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billno")));

        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");

        // Limits entries to those in-progress bills and to parents that also appear on this bill,
        // since only siblings under the same parent can clash.
        QFilter entryFilter = new QFilter("billid", "in", billIdList);
        entryFilter.and(new QFilter("parentorg", "in", parentOrgIdSet));
        return entryHelper.query("id,billid,adminorg,parentorg,name", new QFilter[]{entryFilter});
    }

    /**
     * 行政组织名称是否存在
     *
     * @param dynamicObject 批量行政组织本次变更信息
     * @param nameDys       管理组织有效数据集合
     */
    private AdminNameCheckParam isExistsAdminName(DynamicObject dynamicObject, List<DynamicObject> nameDys) {
        // 判断选定变更时间区间与该上级下指定下级的行政组织区间是否存在交叉
        Date checkDate = cacheModel.getEffectDate();
        // The check date defaults to the bill's effect date. For rows whose change type is add,
        // the establishment date is used instead, because that is when the new org begins to
        // exist.
        long changeType = dynamicObject.getLong("changetype.id");
        if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
            //新增初始日期为成立日期
            checkDate = dynamicObject.getDate("establishmentdate");
        }
        // Returns on the first record whose interval overlaps the check date, so later matches are
        // not reported.
        for (DynamicObject dy : nameDys) {
            // 存在日期交集
            if (OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy)) {
                // The start reported is the row's check date, not the existing record's start, and
                // the end is that record's bsled.
                return new AdminNameCheckParam(checkDate, dy.getDate("bsled"), true);
            }
        }
        // Dates are null when nothing matched; checkOrgName reads them only when isExists is true.
        return new AdminNameCheckParam(null, null, false);
    }

    /**
     * Rebuilds multiNameMap and adminOrgMap and reassigns billIdToBillNo on each call, while
     * ownRepeatComboKeySet and billComboKeyMap are only added to.
     */
    private void initParam() {
        this.multiNameMap = OrgBatchBillCheckHelper.assembleMultiName();
        // 查询数据库中父组织下同名组织排除当前单据无效组织

        // 待变更组织
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        int ownEnableSize = ownEnableOrgList.size();
        // 父组织Id
        Set<Long> parentBoIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        Set<Long> parentOrgIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        //下级组织boId
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(ownEnableSize);
        List<String> ownComboKeyList = Lists.newArrayListWithCapacity(ownEnableSize);
        // Collects both boids and ids for parents and orgs; the admin query filters by boid, and
        // the in-progress bill query filters by id.
        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            parentBoIdSet.add(dto.getParentOrgBoId());
            parentOrgIdSet.add(dto.getParentOrgId());
            boIdSet.add(dto.getOrgBoId());
            orgIdSet.add(dto.getOrgId());
            //单据行上名称
            Object orgNameObj = dto.getOrgNameObj();
            // The name may come as an OrmLocaleValue or as a Map cast to LinkedHashMap; any other
            // type adds no keys for that row.
            if (orgNameObj instanceof OrmLocaleValue) {
                OrmLocaleValue nameOrm = (OrmLocaleValue) orgNameObj;
                for (Map.Entry<String, String> entry : nameOrm.entrySet()) {
                    String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(dto.getParentOrgId(), entry.getKey(), entry.getValue());
                    ownComboKeyList.add(multiNameKey);
                }
            } else if (orgNameObj instanceof Map) {
                LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) orgNameObj;
                for (Map.Entry<String, String> entry : nameMap.entrySet()) {
                    String multiNameKey = OrgBatchBillCheckHelper.generateMultiNameComboKey(dto.getParentOrgId(), entry.getKey(), entry.getValue());
                    ownComboKeyList.add(multiNameKey);
                }
            }
        }
        // Needs parentBoIdSet and boIdSet, so it runs after the loop has collected them.
        adminOrgMap = this.queryAdminOrgMap(parentBoIdSet, boIdSet);
        // 分组统计本次重名行政组织
        ownComboKeyList.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).forEach((k, v) -> {
            if (v > 1) {
                this.ownRepeatComboKeySet.add(k);
            }
        });
        // 待比较组织
        DynamicObject[] billOrgArr = queryBillOrgArr(parentOrgIdSet);
        // Skips entries on the current bill and entries for orgs this bill is already changing, so
        // only other bills' names are recorded.
        Arrays.stream(billOrgArr)
                .filter(dy -> !cacheModel.getCurrentBillId().equals(dy.getLong("billId")))
                .filter(dy -> !orgIdSet.contains(dy.getLong("adminorg.id")))
                .forEach(dy -> {
                    // 记录在途单据中的名称组合键及单据号
                    Set<String> comboKeys = OrgBatchBillCheckHelper.assembleMultiNameComboKey(dy);
                    // The bill number comes from the billIdToBillNo map that queryBillOrgArr just
                    // filled.
                    comboKeys.forEach(key -> billComboKeyMap.put(key, billIdToBillNo.get(dy.getLong("billid"))));
                });
    }

    /**
     * 用于行政修改时间参考
     */
    private static class AdminNameCheckParam {
        // 开始时间
        private Date startTime;
        // 截止时间
        private Date endTime;
        // 是否存在同名
        private boolean isExists;

        /**
         * Carries the result of isExistsAdminName: the start and end dates used in the tip text,
         * and whether a clashing name was found.
         */
        public AdminNameCheckParam(Date startTime, Date endTime, boolean isExists) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.isExists = isExists;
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

        public boolean isExists() {
            return isExists;
        }

        public void setExists(boolean exists) {
            isExists = exists;
        }
    }
}
