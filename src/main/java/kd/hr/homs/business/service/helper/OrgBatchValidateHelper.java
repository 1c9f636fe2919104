package kd.hr.homs.business.service.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织批量调整单校验数据访问
 */
public class OrgBatchValidateHelper {

    /**
     * 批量调整单分录
     */
    public static final HRBaseServiceHelper BATCHORGENTITY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");
}
