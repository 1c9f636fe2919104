/*
 * Creates the effect context for a bill: builds BillData from the given entries or from all stored
 * entries of the bill, and leaves adminOrgDataEntryBO for the effect service to fill.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 生效单据：单据数据及分录组织的生效数据
 */
public class EffectBillBo {

    public BillData billData;

    /**
     * 生效服务构建完成后赋值
     */
    public AdminOrgDataEntryBO adminOrgDataEntryBO;

    /**
     * @param entryOrg 要生效的分录；为null时按单据id读取单据的全部分录（按分录序号排序）
     */
    public static EffectBillBo createEffectBillBo(DynamicObject bill, DynamicObject[] entryOrg) {
        DynamicObject[] entries = entryOrg;
        if (entries == null) {
            // Entries are loaded from homs_batchorgentity by billid and sorted by sequence so that
            // BillData keeps each list in entry order.
            entries = new HRBaseServiceHelper("homs_batchorgentity")
                    .loadDynamicObjectArray(new QFilter[]{new QFilter("billid", "=", bill.getLong("id"))});
            Arrays.sort(entries, Comparator.comparingInt(dy -> dy.getInt("sequence")));
        }
        EffectBillBo effectBillBo = new EffectBillBo();
        effectBillBo.billData = new BillData(bill, entries);
        return effectBillBo;
    }

    /**
     * 单据分录组织生效后的数据
     */
    public List<AdminOrgData> getBillEntryEffectingHisData() {
        // Needs adminOrgDataEntryBO to be assigned first; getAll returns a fresh list on every
        // call.
        return adminOrgDataEntryBO.getAll();
    }
}
