/*
 * Holds the outcome for one organization version: its id, its effect range and the models that
 * cascading changed, all set through setters after construction.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.List;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * 一个组织版本的联动结果
 */
public class CascadeResult {

    private long id;

    private LocalDateRange effectRange;

    /**
     * null until setChangedCascadeModelList is called; there is no empty default list.
     */
    private List<CascadeModel> changedCascadeModelList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }

    public List<CascadeModel> getChangedCascadeModelList() {
        return changedCascadeModelList;
    }

    public void setChangedCascadeModelList(List<CascadeModel> changedCascadeModelList) {
        this.changedCascadeModelList = changedCascadeModelList;
    }
}
