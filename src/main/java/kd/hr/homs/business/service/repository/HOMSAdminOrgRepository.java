/*
 * Reads organisation unit versions from haos_adminorgdetail and, in one case, the batch-change
 * bills that name an organisation. Versions are found by primary id, by business-object id (boid),
 * or by boid together with a date range. The version lookups filter on iscurrentversion,
 * initstatus and datastatus. All methods share one query helper held by a lazily created
 * singleton. Results go back to the caller as they come, with no caching and no changes to stored
 * data.
 */
package kd.hr.homs.business.service.repository;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HOMSAdminOrgRepository {

    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");

    private HOMSAdminOrgRepository() {

    }

    /**
     * Holder idiom: INSTANCE is built on first access, and the JVM's class-initialisation
     * guarantee makes it a single instance without explicit locking.
     */
    private static class AdminOrgReviseInstance {
        private static final HOMSAdminOrgRepository INSTANCE = new HOMSAdminOrgRepository();
    }

    public static HOMSAdminOrgRepository getInstance() {
        return AdminOrgReviseInstance.INSTANCE;
    }

    /**
     * 根据bo获取组织单元信息
     *
     * @param orgBoId
     * @return
     */
    public DynamicObject getOrgDyByBoId(Long orgBoId) {
        QFilter boidQf = new QFilter("boid", "=", orgBoId);
        QFilter iscurrentversionQf = new QFilter("iscurrentversion", "=", '1');
        return serviceHelper.queryOne("id,enable,sourcevid", new QFilter[]{boidQf, iscurrentversionQf});
    }

    /**
     * 根据id获取组织单元信息
     *
     * @param orgId
     * @return
     */
    public DynamicObject getOrgDyById(Long orgId) {
        QFilter idQf = new QFilter("id", "=", orgId);
        return serviceHelper.queryOne("id,enable,datastatus,name", new QFilter[]{idQf});
    }

    /**
     * 根据主键id批量获取DynamicObject[]
     *
     * @param orgIds 主键ids
     * @return
     */
    public DynamicObject[] getOrgDyByIds(Collection<Long> orgIds, String selectFields) {
        QFilter idQf = new QFilter("id", "in", orgIds);
        return serviceHelper.query(selectFields, new QFilter[]{idQf});
    }

    /**
     * 根据orgBoId查询 组织单元
     *
     * @param orgBoId
     */
    public DynamicObject[] getDynamicObjectArrOrderDesc(Long orgBoId, String extParamsStr) {
        QFilter idFilter = new QFilter("boid", "=", orgBoId);
        QFilter statusFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        String baseInfoStr = "id,boid,name,bsed,bsled,iscurrentversion,modifier,parentorg,adminorglayer,creator,adminorgtype";
        if (HRStringUtils.isNotEmpty(extParamsStr)) {
            baseInfoStr += "," + extParamsStr;
        }
        return serviceHelper.query(baseInfoStr, new QFilter[]{idFilter, statusFilter, initFilter, dataStatusFilter},
                "bsed desc");
    }

    /***
     * 根据bo批量查询
     * @param orgBoIds
     * @return
     */
    public DynamicObject[] getDynamicObjectArrByBoIds(List<Long> orgBoIds) {
        QFilter idFilter = new QFilter("boid", "in", orgBoIds);
        QFilter statusFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        String baseInfoStr = "id,boid,name,bsed,bsled,iscurrentversion";
        return serviceHelper.query(baseInfoStr, new QFilter[]{idFilter, statusFilter, initFilter, dataStatusFilter});
    }

    /**
     * 根据组织boid 获取批量变更单信息
     *
     * @param orgBoId
     * @return
     */
    public Map<String, String> queryBillByOrgBoId(Long orgBoId) {
        Map<String, String> billMap = Maps.newHashMap();
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        DynamicObject[] entryDyArr = entryHelper.query("id,billid,changetype,adminorg", new QFilter[]{new QFilter("adminorg.boid", "=", orgBoId)});
        if (entryDyArr.length > 0) {
            List<Long> billIdList = Arrays.asList(entryDyArr).stream().map(entryDy -> entryDy.getLong("billid")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(billIdList)) {
                HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
                QFilter qFilter = new QFilter("id", "in", billIdList);
                qFilter.and(new QFilter("billstatus", "in", new String[]{"B", "D"}));
                DynamicObject[] billDyArr = billHelper.query("id,billno", new QFilter[]{qFilter});
                if (billDyArr.length > 0) {
                    // Only the first matching bill is reported. If that bill has several entries
                    // for the org, each pass overwrites changetype and adminorg, so the last entry
                    // read wins.
                    DynamicObject billDy = billDyArr[0];
                    Long billId = billDy.getLong("id");
                    String billNo = billDy.getString("billno");
                    billMap.put("billno", billNo);
                    for (DynamicObject entryDy : entryDyArr) {
                        if (billId.equals(entryDy.getLong("billid"))) {
                            String changeType = entryDy.getDynamicObject("changetype").getString("name");
                            billMap.put("changetype", changeType);
                            billMap.put("adminorg", entryDy.getDynamicObject("adminorg").getString("name"));
                        }
                    }
                }
            }
        }
        return billMap;
    }

    /**
     * 根据boid和生效失效时间获取组织单元
     *
     * @param orgBoId
     * @param bsed
     * @param bsled
     * @return
     */
    public DynamicObject getDynamicObjecByBoIdAndBsed(Long orgBoId, Date bsed, Date bsled) {
        QFilter idFilter = new QFilter("boid", "=", orgBoId);
        QFilter statusFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        QFilter besdFilter = new QFilter("bsed", "<=", bsed);
        QFilter bsledFilter = new QFilter("bsled", ">=", bsled);
        String baseInfoStr = "id,boid,name,bsed,bsled,iscurrentversion";
        return serviceHelper.queryOne(baseInfoStr, new QFilter[]{idFilter, statusFilter, initFilter, dataStatusFilter, besdFilter, bsledFilter});
    }
}
