/*
 * Recomputes an org version's structure long number and level from its parent model, returning a
 * changed clone for the overlap of both effect ranges, or the empty model when both values already
 * match. structNumber is not read from the record, so setStructNumber must be called before
 * cascading; long number and level are read from and written back to the record.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;

/**
 * 行政组织架构联动模型：长编码与层级随上级联动
 */
public class StructCascadeModel extends CascadeModel {

    private String structLongNumber;

    private int level;

    /**
     * 本组织的结构编码（取自主档），长编码 = 上级长编码 + 分隔符 + 结构编码
     */
    private String structNumber;

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    @Override
    public void dynamicObjectGetter(DynamicObject dynamicObject) {
        super.dynamicObjectGetter(dynamicObject);
        structLongNumber = dynamicObject.getString("structlongnumber");
        level = dynamicObject.getInt("level");
    }

    @Override
    public void dynamicObjectSetter(DynamicObject dynamicObject) {
        super.dynamicObjectSetter(dynamicObject);
        dynamicObject.set("structlongnumber", structLongNumber);
        dynamicObject.set("level", level);
    }

    @Override
    public CascadeModel getCascadeModel(CascadeModel parentCascadeModel) {
        StructCascadeModel parent = (StructCascadeModel) parentCascadeModel;
        // Example: parent long number P at level 2 and struct number C give P, the separator, then
        // C, at level 3; a change is produced if either value differs from this model's.
        String expectedLongNumber = parent.structLongNumber + EffectBillConstant.STRUCT_LONG_NUMBER_SEPARATOR + structNumber;
        int expectedLevel = parent.level + 1;
        if (expectedLongNumber.equals(structLongNumber) && expectedLevel == level) {
            return getEmptyCascadeModel();
        }
        StructCascadeModel changed = clone();
        changed.structLongNumber = expectedLongNumber;
        changed.level = expectedLevel;
        changed.setEffectRange(getEffectRange().intersection(parent.getEffectRange()));
        return changed;
    }

    @Override
    public boolean canCombine(CascadeModel cascadeModel) {
        if (!super.canCombine(cascadeModel)) {
            return false;
        }
        StructCascadeModel other = (StructCascadeModel) cascadeModel;
        // Besides the base check, long number and level must both match; structNumber is not
        // compared.
        return Objects.equals(structLongNumber, other.structLongNumber) && level == other.level;
    }

    @Override
    public StructCascadeModel clone() {
        StructCascadeModel cascadeModel = new StructCascadeModel();
        cloneFields(cascadeModel);
        cascadeModel.structLongNumber = structLongNumber;
        cascadeModel.level = level;
        // structNumber is copied as well, so a clone can be cascaded again.
        cascadeModel.structNumber = structNumber;
        return cascadeModel;
    }
}
