package kd.hr.homs.business.service.orgfast.async.ext;

import kd.sdk.odc.homs.service.IAfterEffectAdminOrgService;

/**
 * 生效后扩展的默认实现：不追加组织
 */
public class DefaultAfterEffectAdminOrgService implements IAfterEffectAdminOrgService {
}
