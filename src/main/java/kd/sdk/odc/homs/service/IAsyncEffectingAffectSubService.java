package kd.sdk.odc.homs.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 异步生效影响下级扩展：插件可增删受影响下级组织boid集合
 */
public interface IAsyncEffectingAffectSubService {

    /**
     * @param entity             变更单据
     * @param masterAdmin        变更前行政组织
     * @param effectedSubBoIdSet 受影响下级组织boid，插件直接修改
     */
    default void calculateAffectSub(DynamicObject entity, DynamicObject masterAdmin, Set<Long> effectedSubBoIdSet) {
    }
}
