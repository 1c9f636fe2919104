/*
 * Checks, when an administrative organization is added or given a new parent, that the chosen
 * parent does not create a loop in the hierarchy. The proposed org-to-parent link is built as a
 * bean dated from the effective date onward. That bean is passed to
 * OrgBatchBillCheckHelper.containsCycle against four relationship maps in turn: effective
 * organizations by boid, the rows of this bill by id, other pending bills by id, and organizations
 * changing after the effective date by boid. A non-empty result from any check adds one message,
 * so a single call can return up to four.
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
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 行政组织保存校验：校验行政组织的隶属关系(查询环路)
 */
public class OrgAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {
    private static final Log LOGGER = LogFactory.getLog(OrgAffiliationCheckServiceImpl.class);

    /**
     * Every other change type gets an empty list, so only add and parent-change rows are validated
     * here; the four checks never short-circuit one another.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        //1.组装当前操作的上下级关系
        Long orgBoId = targetObject.getLong("adminorg.boid");
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType()) || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            // 顶层组织不需要校验，orgBoId=0 也不处理
            if(PlatformRootUtils.getLongRootIdOfPlatform() == orgBoId.longValue() || 0L == orgBoId.longValue()){
                return result;
            }
            Date effectDate = cacheModel.getEffectDate();
            Long parentOrgBoId = targetObject.getLong("parentorg.boid");
            // This bean uses business object ids (boid) and is reused by the first and last
            // checks, whose maps are keyed the same way.
            CycleOrgBean cycleOrg = assembleCurrentCycleOrg(orgBoId, parentOrgBoId, effectDate);

            List<CycleOrgBean> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgColl(cacheModel.getEffectDate());
            // Groups the relationships by child org id, so records (A→P), (A→Q) and (B→P) become
            // A→[two beans] and B→[one bean] for the lookup.
            Map<Long, List<CycleOrgBean>> adminCyCleMap = adminOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, adminCyCleMap,true);
            // Any returned path counts as a loop; its contents are not inspected for this message.
            if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_1",
                        ResManager.loadKDString("不能选择自己或自己的下级行政组织为上级行政组织，请修改。", "OrgAffiliationCheckServiceImpl_1", "odc-homs-business", new Object[0]),
                        new Object[0]));
            }
            // 2.判断当前上下级关系是否与单据里的关系所有冲突
            Long orgId = targetObject.getLong("adminorg.id");
			// The in-bill and cross-bill checks use version ids rather than boids, because the
			// bill rows and pending bill data are keyed by id.
			Long parentOrgId = targetObject.getLong("parentorg.id");
            CycleOrgBean currentCycleOrg = assembleCurrentCycleOrg(orgId, parentOrgId,effectDate);
            DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();
            //组装数据
            List<CycleOrgBean> ownOrgList = Lists.newArrayListWithCapacity(currentOrgColl.size());
            // Each row of the current bill contributes one child-parent pair taken from its
            // adminorg and parentorg references.
            currentOrgColl.forEach(dy -> ownOrgList.add(new CycleOrgBean(HRDyObjectPropUtil.getId(dy.getDynamicObject("adminorg")), HRDyObjectPropUtil.getId(dy.getDynamicObject("parentorg")))));
            Map<Long, List<CycleOrgBean>> ownCyCleMap = ownOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            Deque<CycleOrgBean> ownCycleOrgs = OrgBatchBillCheckHelper.containsCycle(currentCycleOrg, ownCyCleMap, false);
            if (!CollectionUtils.isEmpty(ownCycleOrgs)) {
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_2",
                        ResManager.loadKDString("不能选择本单中自己的下级行政组织为上级行政组织，请修改。", "OrgAffiliationCheckServiceImpl_2", "odc-homs-business", new Object[0]),
                        new Object[0]));
                LOGGER.info("OrgAffiliationCheckServiceImpl own bill org contain cycle:{}", JSONObject.toJSON(ownCycleOrgs));
            }

            // 3.判断单据之间的行政组织关系
            //组装数据
            List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
            List<CycleOrgBean> billCycleOrgList = Lists.newArrayListWithCapacity(billOrgList.size());
            // Pending bills keep their bill number on the bean, so the message can name the bill
            // that closes the loop.
            billOrgList.forEach(dto -> billCycleOrgList.add(new CycleOrgBean(dto.getOrgId(), dto.getBillNo(), dto.getParentOrgId())));
            Map<Long, List<CycleOrgBean>> billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(currentCycleOrg, billCyCleMap, false);
            // A loop is reported only when its first element carries a bill number; a path whose
            // head has none adds no message.
            if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_3",
                        ResManager.loadKDString("不能选择在途单据“%s”中自己的下级行政组织为上级行政组织，请修改。", "OrgAffiliationCheckServiceImpl_3", "odc-homs-business", new Object[0]),
                        new Object[]{billCycleOrgs.getFirst().getBillNo()}));
                LOGGER.info("OrgAffiliationCheckServiceImpl on bill org contain cycle:{}", JSONObject.toJSON(billCycleOrgs));
            }

            // 校验当前组织 与 生效日期之后调整或启用的组织是否冲突
            List<CycleOrgBean> futureOrgList = OrgBatchBillCheckHelper.queryFutureAdminOrgColl(effectDate);
            // Grouped the same way as the effective organizations, but built from relationships
            // that start after the effective date.
            Map<Long, List<CycleOrgBean>> futureAdminCyCleMap = futureOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            Deque<CycleOrgBean> futureAdminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, futureAdminCyCleMap, true);
            if (!CollectionUtils.isEmpty(futureAdminCycleOrgs)) {
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_4",
                        ResManager.loadKDString("不能选择未来调整为自己下级的行政组织为上级行政组织，请修改。", "OrgAffiliationCheckServiceImpl_4", "odc-homs-business", new Object[0]),
                        new Object[0]));
            }
        }
        return result;
    }

    /**
     * Builds the proposed relationship valid from effectDate up to a fixed far-future end date,
     * giving it no practical end within the checks.
     */
    private CycleOrgBean assembleCurrentCycleOrg(Long orgId, Long parentOrgId,Date effectDate) {
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(parentOrgId);
        cycleOrg.setBsed(effectDate);
        // If parsing the end date fails, the error is logged and the end date stays at the current
        // time instead of the far-future value.
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        return cycleOrg;
    }
}
