/*
 * Default before-save extension: beforeSaveAdminOrg leaves the arguments as they are.
 */
package kd.hr.homs.business.service.ext.function;

import kd.hr.homs.common.model.batcheffect.BatchEffectBeforeArgs;

/**
 * 保存行政组织前扩展的默认实现：不做处理
 */
public class DefaultBatchEffectServiceExtend implements IBatchEffectServiceExtend {

    @Override
    public void beforeSaveAdminOrg(BatchEffectBeforeArgs args) {
    }
}
