/*
 * Keeps an org version's belong company consistent with its parent: getCascadeModel derives the
 * expected company from the parent model and returns a clone carrying the new value for the
 * overlap of both effect ranges, or the empty model when nothing changes. Only belongcompany is
 * written back; the bo id and the type standard are read just for the calculation.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;

/**
 * 行政组织主档联动模型：所属公司随上级联动
 */
public class MasterCascadeModel extends CascadeModel {

    private long boId;

    private long belongCompanyId;

    private long orgTypeStdId;

    @Override
    public void dynamicObjectGetter(DynamicObject dynamicObject) {
        super.dynamicObjectGetter(dynamicObject);
        boId = dynamicObject.getLong("boid");
        belongCompanyId = dynamicObject.getLong("belongcompany.id");
        orgTypeStdId = dynamicObject.getLong("adminorgtype.adminorgtypestd.id");
    }

    @Override
    public void dynamicObjectSetter(DynamicObject dynamicObject) {
        super.dynamicObjectSetter(dynamicObject);
        dynamicObject.set("belongcompany", belongCompanyId);
    }

    /**
     * 集团、公司的所属公司是自己；其他组织取上级：上级是集团、公司时取上级本身，否则取上级的所属公司
     */
    @Override
    public CascadeModel getCascadeModel(CascadeModel parentCascadeModel) {
        // The parent must be a MasterCascadeModel, otherwise the cast throws ClassCastException.
        MasterCascadeModel parent = (MasterCascadeModel) parentCascadeModel;
        long expectedBelongCompanyId;
        // Example: a department whose parent is a company with bo 200 expects 200; under a
        // department whose belong company is 300 it expects 300; a company with bo 500 expects 500
        // whatever its parent.
        if (isCompany(orgTypeStdId)) {
            expectedBelongCompanyId = boId;
        } else {
            expectedBelongCompanyId = isCompany(parent.orgTypeStdId) ? parent.boId : parent.belongCompanyId;
        }
        if (expectedBelongCompanyId == belongCompanyId) {
            return getEmptyCascadeModel();
        }
        MasterCascadeModel changed = clone();
        changed.belongCompanyId = expectedBelongCompanyId;
        // The new value applies only where this version and the parent version are both in effect.
        changed.setEffectRange(getEffectRange().intersection(parent.getEffectRange()));
        return changed;
    }

    private static boolean isCompany(long orgTypeStdId) {
        return orgTypeStdId == AdminOrgType.GROUP.getId() || orgTypeStdId == AdminOrgType.COMPANY.getId();
    }

    @Override
    public boolean canCombine(CascadeModel cascadeModel) {
        // Besides the base check, two models combine only when their belong company ids are equal.
        return super.canCombine(cascadeModel) && belongCompanyId == ((MasterCascadeModel) cascadeModel).belongCompanyId;
    }

    @Override
    public MasterCascadeModel clone() {
        MasterCascadeModel cascadeModel = new MasterCascadeModel();
        cloneFields(cascadeModel);
        cascadeModel.boId = boId;
        cascadeModel.belongCompanyId = belongCompanyId;
        cascadeModel.orgTypeStdId = orgTypeStdId;
        return cascadeModel;
    }
}
