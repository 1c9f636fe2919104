/*
 * Defines how a cascade model is read from and written to a version record, compared for merging,
 * and recomputed from its parent model; the default computation reports no change.
 */
package kd.hr.homs.business.service.batcheffect.cascade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;

/**
 * 联动模型的读写与联动计算
 */
public interface CascadeFunction {

    /**
     * 把模型（生效区间与联动字段）写到历史版本数据上
     */
    void dynamicObjectSetter(DynamicObject dynamicObject);

    /**
     * 从历史版本数据读取模型
     */
    void dynamicObjectGetter(DynamicObject dynamicObject);

    /**
     * 判断是否能与另一模型合并
     */
    boolean canCombine(CascadeModel cascadeModel);

    /**
     * 根据上级模型计算本模型的联动结果；无变化时返回 CascadeModel.EMPTY
     *
     * @param parentCascadeModel 上级同类模型
     */
    default CascadeModel getCascadeModel(CascadeModel parentCascadeModel) {
        return CascadeModel.EMPTY;
    }
}
