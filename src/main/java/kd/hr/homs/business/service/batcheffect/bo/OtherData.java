/*
 * Carries an organization's business file record together with its cooperation relation records.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织的业务档案及可用的合作关系（无可用合作关系时为null）
 */
public class OtherData {

    public DynamicObject businessFileDy;

    public List<DynamicObject> coopRelList;
}
