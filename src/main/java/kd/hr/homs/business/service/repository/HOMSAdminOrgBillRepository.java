/*
 * Looks up batch organisation-change bills for the org-change services and the scheduled effect
 * task. A single shared instance is created lazily through the holder class and handed out by
 * getInstance. Two lookups check whether an organisation, given by its business-object id, is
 * already named on a bill whose auditstatus is B or D. A third returns approved bills a page at a
 * time, and the caller drives the paging by passing back the last id it received.
 */
package kd.hr.homs.business.service.repository;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.haos.business.util.HAOSDynamicObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class HOMSAdminOrgBillRepository {
    /**
     * Backs getOrgWillEnableBill; getOrgEnableBill builds its own helper for the same entity
     * instead of using this one.
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgfastchgdisable");
    private HRBaseServiceHelper billServiceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");

    private HOMSAdminOrgBillRepository() {

    }

    /**
     * Holder class for the singleton: the JVM creates INSTANCE on the first getInstance call, and
     * class initialisation makes that creation happen exactly once across threads.
     */
    private static class AdminOrgBillInstance {
        private static final HOMSAdminOrgBillRepository INSTANCE = new HOMSAdminOrgBillRepository();
    }

    public static HOMSAdminOrgBillRepository getInstance() {
        return AdminOrgBillInstance.INSTANCE;
    }

    /**
     * 获取启用的单据
     * @param orgBoId
     * @return
     */
    public DynamicObject getOrgEnableBill(Long orgBoId) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgfastchgdisable");
        String[] auditStausArr = {"B", "D"};
        QFilter billQf = new QFilter("auditstatus", "in", auditStausArr);
        billQf = billQf.and(new QFilter("entryentity.adminorg.boid", "=", orgBoId));
        billQf = billQf.and(new QFilter("entryentity.changetype", "in", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE));
        return billHelper.queryOne("id,billno", billQf.toArray());
    }

    /**
     * 获取待停用的单据
     * @param orgBoId
     * @return
     */
    public DynamicObject getOrgWillEnableBill(Long orgBoId) {

        Long[] chgTypeArr = new Long[]{OrgBatchChgBillConstants.CHANGE_SCENE_PARENT, OrgBatchChgBillConstants.CHANGE_SCENE_INFO};//修改上级、信息修改,这两中都可以设置待停用
        String[] auditStausArr = {"B", "D"};
        //获取申请中、变更中的单据
        QFilter tobeDisableFlagQf = new QFilter("auditstatus", "in", auditStausArr);
        tobeDisableFlagQf = tobeDisableFlagQf.and(new QFilter("entryentity.adminorg.boid", "=", orgBoId));
        tobeDisableFlagQf = tobeDisableFlagQf.and(new QFilter("entryentity.changetype", "in", chgTypeArr));
        // An entry already carrying tobedisableflag "1" is returned here, so callers can see the
        // org has been flagged before and skip flagging it again.
        tobeDisableFlagQf = tobeDisableFlagQf.and(new QFilter("entryentity.tobedisableflag", "=", "1"));//待停用标识二级控制，如果已经点击，不用再重复操作。
        return serviceHelper.queryOne("id,billno", tobeDisableFlagQf.toArray());
    }

    /**
     * Keyset paging: only bills with id above preLastId are read, in ascending id order and at
     * most pageSize rows. A caller whose last page ended at id 5000 passes 5000 to get the next
     * page.
     */
    public DynamicObject[] queryTodayAndPassBill(Long preLastId, int pageSize) {
        QFilter qf = new QFilter("billstatus", "=", "C");//审核通过单据
        Date today = KDDateUtils.today();
        QFilter offset = new QFilter("id", ">", preLastId);

        // 新增 成立日期
        QFilter addOrgFilter = new QFilter("entryentity_all.changescene.orgchangetype.id", "=", OrgBatchChgBillConstants.CHANGE_TYPE_ADD)
                .and(new QFilter("entryentity_all.establishmentdate", "<=", today));
        // 其他场景 生效日期
        QFilter otherSceneFilter = new QFilter("entryentity_all.changescene.orgchangetype.id", "!=", OrgBatchChgBillConstants.CHANGE_TYPE_ADD)
                .and(new QFilter("effdt", "<=", today));
        // The bill must match the status and offset filters and either date branch. Entry-level
        // fields are tested per entry, so one qualifying entry is enough to return the bill.
        return billServiceHelper.query(HAOSDynamicObjectUtil.getDynamicPropString("homs_orgbatchchgbill", null), new QFilter[]{qf, offset,
                addOrgFilter.or(otherSceneFilter)}, "id asc", pageSize);
    }
}
