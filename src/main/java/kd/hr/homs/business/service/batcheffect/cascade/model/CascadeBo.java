/*
 * Node of the cascade calculation for one organization version, holding scalar keys, its effect
 * date range, the master, structure and sort code models, and the models changed during cascading.
 * The lists start empty rather than null, and the model list setters replace the whole list
 * reference.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * 组织一个版本的联动基础数据：主档、架构、管理域模型及联动产生的修改
 */
public class CascadeBo {

    private long id;

    private long pid;

    private String structNumber;

    private int index;

    private LocalDateRange effectRange;

    private List<MasterCascadeModel> masterList = new ArrayList<>();

    private List<StructCascadeModel> structList = new ArrayList<>();

    private List<SortCodeCascadeModel> sortCodeList = new ArrayList<>();

    /**
     * Has no setter; callers add changed models to the list returned by getChangedList.
     */
    private List<CascadeModel> changedList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }

    public List<MasterCascadeModel> getMasterList() {
        return masterList;
    }

    public void setMasterList(List<MasterCascadeModel> masterList) {
        this.masterList = masterList;
    }

    public List<StructCascadeModel> getStructList() {
        return structList;
    }

    public void setStructList(List<StructCascadeModel> structList) {
        this.structList = structList;
    }

    public List<SortCodeCascadeModel> getSortCodeList() {
        return sortCodeList;
    }

    public void setSortCodeList(List<SortCodeCascadeModel> sortCodeList) {
        this.sortCodeList = sortCodeList;
    }

    public List<CascadeModel> getChangedList() {
        return changedList;
    }

    /**
     * 深拷贝：模型逐个克隆，克隆体的区间收窄不影响原节点；修改列表重新置空
     */
    @Override
    public CascadeBo clone() {
        CascadeBo cascadeBo = new CascadeBo();
        cascadeBo.id = id;
        cascadeBo.pid = pid;
        cascadeBo.structNumber = structNumber;
        cascadeBo.index = index;
        // The range object is assigned, not copied, so both nodes refer to the same
        // LocalDateRange.
        cascadeBo.effectRange = effectRange;
        // Each model goes through its subclass clone, which also copies values such as index and
        // structNumber that are not read from records.
        cascadeBo.masterList = masterList.stream().map(MasterCascadeModel::clone).collect(Collectors.toList());
        cascadeBo.structList = structList.stream().map(StructCascadeModel::clone).collect(Collectors.toList());
        cascadeBo.sortCodeList = sortCodeList.stream().map(SortCodeCascadeModel::clone).collect(Collectors.toList());
        return cascadeBo;
    }
}
