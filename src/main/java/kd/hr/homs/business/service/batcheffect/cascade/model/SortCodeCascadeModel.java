/*
 * Recomputes an org version's sort code from the parent's sort code and its own index, returning a
 * changed clone limited to the overlap of both effect ranges, or the empty model when the code
 * already matches. index is not read from the record, so it must be set through setIndex before
 * cascading; it is 0 otherwise.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;

/**
 * 管理域（排序码）联动模型：排序码 = 上级排序码 + 本组织排序号（定长补零）
 */
public class SortCodeCascadeModel extends CascadeModel {

    private String sortCode;

    /**
     * 本组织的排序号（取自主档）
     */
    private int index;

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void dynamicObjectGetter(DynamicObject dynamicObject) {
        super.dynamicObjectGetter(dynamicObject);
        sortCode = dynamicObject.getString("sortcode");
    }

    @Override
    public void dynamicObjectSetter(DynamicObject dynamicObject) {
        super.dynamicObjectSetter(dynamicObject);
        dynamicObject.set("sortcode", sortCode);
    }

    @Override
    public CascadeModel getCascadeModel(CascadeModel parentCascadeModel) {
        SortCodeCascadeModel parent = (SortCodeCascadeModel) parentCascadeModel;
        // With a segment length of 3, parent code 001 and index 5 give 001005; an index with more
        // digits than the length is not cut.
        String expectedSortCode = parent.sortCode
                + String.format("%0" + EffectBillConstant.SORT_CODE_SEGMENT_LENGTH + "d", index);
        if (expectedSortCode.equals(sortCode)) {
            return getEmptyCascadeModel();
        }
        SortCodeCascadeModel changed = clone();
        changed.sortCode = expectedSortCode;
        // The new code holds only where both versions are in effect.
        changed.setEffectRange(getEffectRange().intersection(parent.getEffectRange()));
        return changed;
    }

    @Override
    public boolean canCombine(CascadeModel cascadeModel) {
        // Objects.equals lets two null sort codes combine.
        return super.canCombine(cascadeModel) && Objects.equals(sortCode, ((SortCodeCascadeModel) cascadeModel).sortCode);
    }

    @Override
    public SortCodeCascadeModel clone() {
        SortCodeCascadeModel cascadeModel = new SortCodeCascadeModel();
        cloneFields(cascadeModel);
        cascadeModel.sortCode = sortCode;
        cascadeModel.index = index;
        return cascadeModel;
    }
}
