package kd.hr.homs.business.service.validcommon;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 行政组织调整校验服务：每个实现校验一类规则，返回所有不满足的提示，空集合表示校验通过。
 * 实现类在字段中保存单次校验的中间数据，同一实例不可并发使用。
 */
public interface IOrgBatchBillCheckService {

    /**
     * 校验
     *
     * @param targetObject 校验对象（批量调整单、单据分录或快速调整数据）
     * @param cacheModel 校验共享数据
     * @return 校验提示
     */
    List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel);
}
