/*
 * Runs on a schedule and brings approved batch-change bills into effect once their dates have
 * arrived. It stops at once unless the orgFutureEffectEnable config value is set to something
 * other than "0". Otherwise it reads approved bills in pages of 1000 through
 * HOMSAdminOrgBillRepository and loads their entries. It keeps only entries whose post-change org
 * version is still TO_BE_EFFECT and whose date has been reached, then hands each bill with its
 * kept entries to AdminOrgChgBillSaveService.
 */
package kd.hr.homs.business.service.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.repository.HOMSAdminOrgBillRepository;
import kd.hr.homs.business.service.repository.HOMSAdminOrgRepository;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;

public class EffectAdminOrgTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(EffectAdminOrgTask.class);
    private static final HRBaseServiceHelper orgChgBill = new HRBaseServiceHelper("homs_orgbatchchgbill");
    private static final HRBaseServiceHelper adminOrgDetail = new HRBaseServiceHelper("haos_adminorgdetail");
    /**
     * Page size for the bill query; a page shorter than this ends the loop.
     */
    private static final int pageSize = 1000;


    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 判断参数 是否开启 组织生效定时任务
        if (!orgFutureEffectEnable()) {
            return;
        }
        // Starting at 0 makes the first page begin at the lowest id above 0.
        long preLastId = 0;
        int size = 0;

        do {
            DynamicObject[] bills = HOMSAdminOrgBillRepository.getInstance().queryTodayAndPassBill(preLastId, pageSize);
            size = bills.length;
            // An empty page ends the run, which covers both no pending bills and a previous page
            // that happened to hold exactly pageSize bills.
            if (size == 0) {
                return;
            }
            // Bills come sorted by id ascending, so the last id is the paging cursor for the next
            // query.
            preLastId = bills[size - 1].getLong("id");

            // Duplicate ids keep the first bill; the map is used both as the id set for loading
            // entries and to look up each entry's bill.
            Map<Long, DynamicObject> idToBillMap = Arrays.stream(bills).collect(Collectors.toMap(bill -> bill.getLong("id"),
                    bill -> bill, (oldValue, newValue) -> oldValue));
            DynamicObject[] datas = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("billid", "in", idToBillMap.keySet())});

            // Gathers the post-change version ids of all entries on this page so their datastatus
            // can be fetched in one query.
            Set<Long> afterBaseInfoIds = Arrays.stream(datas).map(dy -> dy.getLong("afterbaseinfoid")).collect(Collectors.toSet());
            DynamicObject[] afterAdminOrg = HOMSAdminOrgRepository.getInstance().getOrgDyByIds(afterBaseInfoIds, "id,enable,datastatus,name");
            Map<Long, String> afterAdminOrgDataStatus = Arrays.stream(afterAdminOrg).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("datastatus")));

            Date today = KDDateUtils.today();
            // 只保留待生效且已到成立日期（新增）或生效日期（其他场景）的分录
            Map<Long, List<DynamicObject>> billEntryMap = Arrays.stream(datas).filter(dy -> {
                Long afterId = dy.getLong("afterbaseinfoid");
                if (afterAdminOrgDataStatus.containsKey(afterId) &&
                        EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(afterAdminOrgDataStatus.get(afterId))) {
                    Long billId = dy.getLong("billid");
                    DynamicObject bill = idToBillMap.get(billId);
                    Long changeTypeId = dy.getLong("changescene.orgchangetype.id");
                    Date establishmentDate = dy.getDate("establishmentdate");
                    Date effdt = bill.getDate("effdt");
                    // Entries whose change type equals ChangeTypeEnum.ADD are timed by their own
                    // establishmentdate, and all others by the bill's effdt. For example, an ADD
                    // entry with establishmentdate tomorrow is dropped today even if the bill's
                    // effdt has passed.
                    return (ChangeTypeEnum.ADD.getId().equals(changeTypeId) && today.compareTo(establishmentDate) >= 0) ||
                            (!ChangeTypeEnum.ADD.getId().equals(changeTypeId) && today.compareTo(effdt) >= 0);
                }
                return false;
            }).collect(Collectors.groupingBy(entry -> entry.getLong("billid")));

            // Every bill on the page is passed on, including one whose entries were all filtered
            // out; for such a bill the map lookup gives null.
            for (int i = 0; i < bills.length; ++i) {
                DynamicObject bill = bills[i];
                try {
                    AdminOrgChgBillSaveService.getInstance().effectAdminOrgByBill(bill, billEntryMap.get(bill.getLong("id")));
                } catch (Exception e) {
                    LOG.error("error bill info:{},{}", bill.getLong("id"),bill.get("billno"));
                    LOG.error("EffectAdminOrgTask error:", e);
                }
            }
        } while(size == pageSize);

    }

    /**
     * Builds a fresh check context per admin record, setting operate type 2, check type
     * "billBatch", the record's id and effdt, and runs it. Nothing is ever added to successBoIds,
     * so the list comes back empty.
     */
    private List<Long> validateToBeEffectAdminOrg(DynamicObject[] admins, DynamicObject bill) {
        List<Long> successBoIds = Lists.newArrayListWithExpectedSize(admins.length);
        for(int i = 0; i < admins.length; ++i) {
            DynamicObject checkObject = admins[i];
            DynamicObject[] dyns = orgChgBill.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", bill.getLong("id"))});
            OrgBatchBillCheckHelper.constructEntryEntityInfo(dyns, bill);
            OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
            cacheModel.setOperateType(2);
            cacheModel.setCheckType("billBatch");
            cacheModel.setCurrentBillId(checkObject.getLong("id"));
            cacheModel.setEffectDate(checkObject.getDate("effdt"));
            OrgBatchBillCheckContext context = new OrgBatchBillCheckContext(checkObject, cacheModel);
            context.handle();
        }
        return successBoIds;
    }

    /**
     * Returns true only when a haos_odcconfigparam row numbered orgFutureEffectEnable exists and
     * its value is not "0"; a missing row turns the task off.
     */
    private boolean orgFutureEffectEnable() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");
        QFilter filter = new QFilter("number", "=", "orgFutureEffectEnable");
        DynamicObject config = serviceHelper.queryOne("value", filter.toArray());
        if (!HRObjectUtils.isEmpty(config)) {
            if (!HRStringUtils.equals(config.getString("value"), "0")) {
                return true;
            }
        }
        return false;
    }
}
