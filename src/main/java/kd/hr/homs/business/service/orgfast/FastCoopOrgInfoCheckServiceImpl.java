/*
 * Checks that a new parent organisation in a fast adjustment does not close a cycle in the
 * affiliation relations. queryAdminCoopOrgColl loads the effective affiliations for a date and
 * tags them as type 1010; affiliationCheck then runs the cycle search against those and,
 * separately, against relations from bills in progress, writing up to two messages into a result
 * list that the caller reuses.
 */
package kd.hr.homs.business.service.orgfast;

import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 快速调整协作关系校验：隶属关系（上级行政组织）不能成环
 */
public class FastCoopOrgInfoCheckServiceImpl {

    /**
     * 协作类型：隶属关系
     */
    private static final Long AFFILIATION_COOP_TYPE = 1010L;

    /**
     * 查询指定日期生效的行政组织隶属关系（协作类型1010），其他协作类型不参与成环校验
     *
     * @param bsed 日期
     * @return 隶属关系（组织 -> 上级组织，含协作类型）
     */
    public static List<CycleOrgBean> queryAdminCoopOrgColl(Date bsed) {
        // Tags each bean the helper returns as type 1010 in place, so the returned list is the
        // helper's own list.
        List<CycleOrgBean> affiliations = OrgBatchBillCheckHelper.queryAdminOrgColl(bsed);
        affiliations.forEach(cycleOrg -> cycleOrg.setCoopTypeId(AFFILIATION_COOP_TYPE));
        return affiliations;
    }

    /**
     * 校验调整后的上级行政组织是否与生效数据或在途单据中的隶属关系成环
     *
     * @param targetObject 调整数据（adminorg、parentorg、effdt）
     * @param adminAffiliationList 生效数据中的隶属关系（按日期）
     * @param billAffiliationList 在途单据中的隶属关系（不按日期）
     * @param result 校验结果：调用方逐行复用，先清空再放入本行的提示
     */
    public static void affiliationCheck(DynamicObject targetObject, List<CycleOrgBean> adminAffiliationList,
                                        List<CycleOrgBean> billAffiliationList, List<CalibratorBean> result) {
        // Cleared first, so a row without a parent leaves the list empty and no message from an
        // earlier row remains.
        result.clear();
        // 没有上级行政组织的行不构成隶属关系
        if (OrgBatchBillCheckHelper.isInvalidOrgId(targetObject.getLong("parentorg.boid"))) {
            // Without a parent the row adds no edge, so no cycle check is needed.
            return;
        }
        // Builds the edge organisation → new parent, dated with the row's effective date.
        CycleOrgBean cycleOrg = OrgBatchBillCheckHelper.assembleCycleOrg(targetObject.getLong("adminorg.boid"),
            targetObject.getLong("parentorg.boid"), targetObject.getDate("effdt"));
        // Effective relations are searched with the flag true and bill relations with false; a
        // non-empty result means the search found a cycle.
        Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, groupByOrg(adminAffiliationList), true);
        if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
            result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_1",
                ResManager.loadKDString("不能选择自己或自己的下级行政组织为上级行政组织，请修改。", "FastCoopOrgInfoCheckServiceImpl_1",
                    "odc-homs-business", new Object[0]), new Object[0]));
        }
        // Runs even when the first check failed, so one row can get both messages.
        Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, groupByOrg(billAffiliationList), false);
        // The bill message is added only when the first element carries a bill number, since the
        // number fills the %s in the text.
        if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
            result.add(new CalibratorBean("FastCoopOrgInfoCheckServiceImpl_2",
                ResManager.loadKDString("不能选择在途单据“%s”中自己的下级行政组织为上级行政组织，请修改。", "FastCoopOrgInfoCheckServiceImpl_2",
                    "odc-homs-business", new Object[0]), new Object[] {billCycleOrgs.getFirst().getBillNo()}));
        }
    }

    /**
     * 按组织分组；新增组织等没有组织的关系不参与
     */
    private static Map<Long, List<CycleOrgBean>> groupByOrg(List<CycleOrgBean> cycleOrgs) {
        // Relations with an invalid org id, such as those of organisations not yet created, are
        // dropped before grouping by org id.
        return cycleOrgs.stream().filter(bean -> !OrgBatchBillCheckHelper.isInvalidOrgId(bean.getOrgId()))
            .collect(Collectors.groupingBy(CycleOrgBean::getOrgId));
    }
}
