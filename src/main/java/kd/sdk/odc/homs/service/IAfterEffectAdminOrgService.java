package kd.sdk.odc.homs.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生效后扩展：插件可向adminOrgList追加需额外生效的行政组织
 * （haos_adminorgdetail，须已有id为其boid的组织团队）
 */
public interface IAfterEffectAdminOrgService {

    /**
     * @param bill         单据
     * @param entries      单据全部分录
     * @param adminOrgList 需额外生效的行政组织，插件直接追加
     */
    default void afterEffectAdminOrg(DynamicObject bill, List<DynamicObject> entries, List<DynamicObject> adminOrgList) {
    }
}
