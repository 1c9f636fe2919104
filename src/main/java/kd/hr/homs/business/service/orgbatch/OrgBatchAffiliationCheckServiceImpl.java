/*
 * Validates a whole batch bill on save, walking each entry tab that changes the hierarchy and
 * rejecting the first row whose new parent would form a loop. check stores the cache model and
 * calls initParam, which rebuilds three relationship maps into instance fields: effective
 * organizations plus those this bill enables, other pending bills, and future-dated changes.
 * checkOrgAffiliation then tests each row against those maps via
 * OrgBatchBillCheckHelper.containsCycle, so initParam must run before any row is checked. The time
 * spent building and checking is logged.
 */
package kd.hr.homs.business.service.orgbatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 单据保存校验：校验行政组织的隶属关系(查询环路)
 */
public class OrgBatchAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {
    private static final Log LOGGER = LogFactory.getLog(OrgBatchAffiliationCheckServiceImpl.class);

    /**
     * Set on every check call and read by initParam and assembleCycleOrg, both of which need its
     * effective date.
     */
    private OrgBatchCheckCacheModel cacheModel;
    private Map<String, String> multiEntryNameMap;
    /**
     * 当前生效和已启用组织的隶属关系
     */
    private Map<Long, List<CycleOrgBean>> adminCyCleMap;
    /**
     * 未来生效时间点组织的隶属关系
     */
    private Map<Long, List<CycleOrgBean>> futureAdminCyCleMap;
    /**
     * Pending bill relationships keyed by child version id, each tagged "bill" and carrying its
     * bill number.
     */
    private Map<Long, List<CycleOrgBean>> billCyCleMap;

	@Override
	public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        long startTime = System.currentTimeMillis();
        this.cacheModel = cacheModel;
        initParam();
        long initTime = System.currentTimeMillis();
        LOGGER.info(String.format("OrgBatchAffiliationCheckServiceImpl init time:%s", initTime - startTime));
		List<CalibratorBean> result = new ArrayList<>();
        for(String entryKey : EntryEntityEnum.getEntryKeys()){
            // Info, disable, merge and split tabs are skipped; every other entry key is scanned
            // row by row.
            if(HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey()) ||
                    HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey()) ||
                    HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey()) ||
                    HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())){
                continue;
            }
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            for(DynamicObject dynamicObject : orgColl){
                checkOrgAffiliation(entryName, dynamicObject, result);
                // result collects messages across rows, so being non-empty means the current row
                // failed, and the remaining rows and tabs are not checked.
                if(!CollectionUtils.isEmpty(result)){
                    return result;
                }
            }
        }
        LOGGER.info(String.format("OrgBatchAffiliationCheckServiceImpl check time:%s", System.currentTimeMillis() - initTime));
        return result;
	}

    /**
     * 判断隶属关系
     */
    private void checkOrgAffiliation(String entryName, DynamicObject dynamicObject, List<CalibratorBean> result){
        String orgName = dynamicObject.getString("name");
        Long orgId = dynamicObject.getLong("adminorg.id");
        Long boid = dynamicObject.getLong("adminorg.boid");
        // 变更类型为 1010 且操作类型为 2 时，直接以 adminorg 作为组织 id 和 boid
        long changeTypeId = dynamicObject.getLong("changescene.orgchangetype.id");
        // For this change type and operate type pair, the value of the adminorg field itself is
        // used as both id and boid, instead of the nested adminorg.id and adminorg.boid.
        if(changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue() && cacheModel.getOperateType() == 2){
            orgId = dynamicObject.getLong("adminorg");
            boid = orgId;
        }
        Long parentOrgBoId = dynamicObject.getLong("parentorg.boid");
        // Keyed by boid and tagged "own"; reused for both the effective and the future checks.
        CycleOrgBean cycleOrg = assembleCycleOrg(boid, parentOrgBoId);
        //当前生效和已启用组织的隶属关系
        Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, adminCyCleMap,true);
        if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
            LOGGER.info("OrgBatchAffiliationCheckServiceImpl org contain cycle:{}", JSONObject.toJSON(adminCycleOrgs));
            // The first bean in the loop tagged "admin" or "own" picks the message and ends the
            // row; if no bean has either tag, nothing is added and the later checks still run.
            for (CycleOrgBean bean : adminCycleOrgs) {
                if (HRStringUtils.equals("admin", bean.getDataSource())) {
                    result.add(new CalibratorBean("OrgBatchAffiliationCheckServiceImpl_1",
                            ResManager.loadKDString("“%1$s”页签下“%2$s”：不能选择自己的下级行政组织为上级行政组织，请修改。",
                                    "OrgBatchAffiliationCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                            new Object[]{entryName, orgName}));
                    return;
                }
                if (HRStringUtils.equals("own", bean.getDataSource())) {
                    result.add(new CalibratorBean("OrgBatchAffiliationCheckServiceImpl_3",
                            ResManager.loadKDString("“%1$s”页签下“%2$s”：不能选择本单中自己的下级行政组织为上级行政组织，请修改。", "OrgBatchAffiliationCheckServiceImpl_3",
                                    "odc-homs-business", new Object[0]),
                            new Object[]{entryName, orgName}));
                    return;
                }
            }
        }
        Long parentOrgId = dynamicObject.getLong("parentorg.id");
        // Pending bills are keyed by version id, so this check uses adminorg.id and parentorg.id
        // rather than boids.
        CycleOrgBean currentCycleOrg = assembleCycleOrg(orgId, parentOrgId);
        //单据中的行政组织关系
        Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(currentCycleOrg, billCyCleMap, false);
        // As in the single-org check, a loop is reported only when its first element carries a
        // bill number.
        if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
            result.add(new CalibratorBean("OrgBatchAffiliationCheckServiceImpl_2",
                    ResManager.loadKDString("“%1$s”页签下“%2$s”：不能选择在途单据“%3$s”中自己的下级行政组织为上级行政组织，请修改。", "OrgBatchAffiliationCheckServiceImpl_2",
                            "odc-homs-business", new Object[0]),
                    new Object[]{entryName, orgName, billCycleOrgs.getFirst().getBillNo()}));
            LOGGER.info("OrgBatchAffiliationCheckServiceImpl own bill org contain cycle:{}", JSONObject.toJSON(billCycleOrgs));
        }
        // Runs even when the bill check already added a message, so one row can yield two
        // messages; this one names the chosen parent rather than the row's org.
        Deque<CycleOrgBean> futureAdminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, futureAdminCyCleMap, true);
        if (!CollectionUtils.isEmpty(futureAdminCycleOrgs)) {
            result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_5",
                    ResManager.loadKDString("“调整上级”页签下，不能选择未来调整为自己下级的行政组织“%s”为上级行政组织，请修改。","OrgAffiliationCheckServiceImpl_5",
                            "odc-homs-business", new Object[0]),
                    new Object[]{dynamicObject.getString("parentorg.name")}));
        }
    }

    /**
     * Order matters here: own enabled orgs are appended to the queried effective list before
     * grouping, so a relationship this bill enables counts as already effective. For example, if
     * the bill enables C under A, a row making A a child of C can be caught by the effective
     * check.
     */
    private void initParam(){
        multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        List<CycleOrgBean> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgColl(cacheModel.getEffectDate());
        List<CycleOrgBean> futureOrgList = OrgBatchBillCheckHelper.queryFutureAdminOrgColl(cacheModel.getEffectDate());
        futureAdminCyCleMap = futureOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
        // 加入当前单据中已启用的行政组织
        cacheModel.getOwnEnableOrgList().forEach(dto -> adminOrgList.add(assembleCycleOrg(dto.getOrgBoId(), dto.getParentOrgBoId())));
        adminCyCleMap = adminOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));

        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        List<CycleOrgBean> billCycleOrgList = Lists.newArrayListWithCapacity(billOrgList.size());
        billOrgList.forEach(dto -> billCycleOrgList.add(new CycleOrgBean(dto.getOrgId(), dto.getParentOrgId(), "bill", dto.getBillNo())));
        billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
    }

    /**
     * Uses the same open-ended dating as the single-org check: valid from the bill's effective
     * date to a fixed far-future end, falling back to the current time if parsing fails. The "own"
     * tag lets checkOrgAffiliation tell these beans from ones tagged "admin".
     */
    private CycleOrgBean assembleCycleOrg(Long orgId, Long parentOrgId) {
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(parentOrgId);
        cycleOrg.setBsed(cacheModel.getEffectDate());
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        cycleOrg.setDataSource("own");
        return cycleOrg;
    }
}
