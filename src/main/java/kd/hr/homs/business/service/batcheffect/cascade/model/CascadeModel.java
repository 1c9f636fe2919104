/*
 * Holds one cascade version: an id (vid) and an effective date range, read from a history row and
 * written back as its "bsed" and "bsled" dates. Models are compared by vid and range, ordered by
 * range start, and merged when the same class and vid have abutting ranges. The shared EMPTY
 * instance stands for "no change".
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.Comparator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.homs.business.service.batcheffect.MethodHelper;
import kd.hr.homs.business.service.batcheffect.cascade.CascadeFunction;

/**
 * 联动修改数据模型
 */
public class CascadeModel implements CascadeFunction {
    /**
     * Sentinel for "no change". isChanged tests identity against it, so a no-change result must be
     * this very instance and not a fresh empty model.
     */
    public static CascadeModel EMPTY = new CascadeModel();

    private long vid;

    private LocalDateRange effectRange;// 生效日期区间

    public long getVid() {
        return vid;
    }

    public void setVid(long vid) {
        this.vid = vid;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }

    public CascadeModel getEmptyCascadeModel() {
        return EMPTY;
    }

    /**
     * @return 是否改变
     */
    public boolean isChanged() {
        return this != EMPTY;
    }

    @Override
    public void dynamicObjectSetter(DynamicObject dynamicObject) {
        // Each bound is built by MethodHelper.toDate from the day plus its time part, so
        // effectRange must be set before this is called.
        dynamicObject.set("bsed", MethodHelper.toDate(effectRange.getStart(), effectRange.getStartTime()));
        dynamicObject.set("bsled", MethodHelper.toDate(effectRange.getEndInclusive(), effectRange.getEndTime()));
    }

    @Override
    public void dynamicObjectGetter(DynamicObject dynamicObject) {
        this.effectRange = MethodHelper.getEffectDateRangeFromHisDy(dynamicObject);
        this.vid = dynamicObject.getLong("id");
    }

    /**
     * 判断是否能合并
     *
     * @param cascadeModel 比较的模型
     * @return true能合并 false不能合并
     */
    @Override
    public boolean canCombine(CascadeModel cascadeModel) {
        // Models of different runtime subclasses never merge, even when their vid and ranges would
        // match. Otherwise the vid must be equal and the other range must abut this one.
        if (!this.getClass().equals(cascadeModel.getClass())) {
            return false;
        }
        return cascadeModel.getVid() == this.vid && cascadeModel.effectRange.abuts(this.effectRange);
    }

    /**
     * 获取日期范围比较器
     */
    public static Comparator<CascadeModel> getDateRangeComparator() {
        // Orders by range start only; the end and vid are not compared.
        return Comparator.comparing(cascadeModel -> cascadeModel.getEffectRange().getStart());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CascadeModel that = (CascadeModel) o;
        return vid == that.vid && Objects.equals(effectRange, that.effectRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vid, effectRange);
    }


    @Override
    public CascadeModel clone() {
        CascadeModel cascadeModel = new CascadeModel();
        // The copy holds the same LocalDateRange reference. setEffectRange on either model
        // replaces only that model's reference.
        cascadeModel.effectRange = this.effectRange;
        cascadeModel.vid = this.vid;
        return cascadeModel;
    }

    protected void cloneFields(CascadeModel cascadeModel) {
        cascadeModel.setVid(this.vid);
        cascadeModel.setEffectRange(this.effectRange);
    }

    @Override
    public String toString() {
        return "CascadeModel{" +
                "vid=" + vid +
                ", effectRange=" + effectRange +
                '}';
    }
}
