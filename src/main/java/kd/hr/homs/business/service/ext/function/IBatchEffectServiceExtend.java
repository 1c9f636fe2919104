package kd.hr.homs.business.service.ext.function;

import kd.hr.homs.common.model.batcheffect.BatchEffectBeforeArgs;

/**
 * 批量生效保存行政组织前扩展
 * 扩展点：kd.hr.homs.business.service.batcheffect.BatchEffectService.saveAdminOrg.beforeSave
 */
public interface IBatchEffectServiceExtend {

    /**
     * 可直接修改args.getAdminOrgList()，并可设置需同步为组织团队的行政组织
     */
    void beforeSaveAdminOrg(BatchEffectBeforeArgs args);
}
