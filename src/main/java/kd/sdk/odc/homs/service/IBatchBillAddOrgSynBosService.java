/*
 * Extension hook whose default synUpdate does nothing, so an implementation overrides it only when
 * it needs to.
 */
package kd.sdk.odc.homs.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量单新增组织同步扩展：接收已启用且非预生效的新增组织
 */
public interface IBatchBillAddOrgSynBosService {

    default void synUpdate(List<DynamicObject> enabledAddedOrgs) {
    }
}
