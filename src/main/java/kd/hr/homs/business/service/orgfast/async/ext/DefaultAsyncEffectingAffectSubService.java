package kd.hr.homs.business.service.orgfast.async.ext;

import kd.sdk.odc.homs.service.IAsyncEffectingAffectSubService;

/**
 * 异步生效影响下级扩展的默认实现：不改动集合
 */
public class DefaultAsyncEffectingAffectSubService implements IAsyncEffectingAffectSubService {
}
