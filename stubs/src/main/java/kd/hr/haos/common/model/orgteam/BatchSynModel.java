// Stand-in for the host platform: what one org-team sync run must write.
package kd.hr.haos.common.model.orgteam;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.ChangeRootData;

public class BatchSynModel {

    /** 组织团队版本 */
    private List<DynamicObject> saveList = Collections.emptyList();
    /** 新增、信息变更、上级调整、启停用的团队（haos_orgteamquery） */
    private List<DynamicObject> newList = Collections.emptyList();
    private List<DynamicObject> chgInfoList = Collections.emptyList();
    private List<DynamicObject> chgParentList = Collections.emptyList();
    private List<DynamicObject> statusChgList = Collections.emptyList();
    private Long strucrProjectId;
    private long eventId;
    private Map<Long, Long> firstVersionMap = Collections.emptyMap();
    private ChangeRootData changeRootData;
    private Map<Long, Long> newOtBoVsStructBo = Collections.emptyMap();
    private Map<String, List<Long>> toBeEffectEntityNameVsBoIdList = Collections.emptyMap();

    public List<DynamicObject> getSaveList() {
        return saveList;
    }

    public void setSaveList(List<DynamicObject> saveList) {
        this.saveList = saveList;
    }

    public List<DynamicObject> getNewList() {
        return newList;
    }

    public void setNewList(List<DynamicObject> newList) {
        this.newList = newList;
    }

    public List<DynamicObject> getChgInfoList() {
        return chgInfoList;
    }

    public void setChgInfoList(List<DynamicObject> chgInfoList) {
        this.chgInfoList = chgInfoList;
    }

    public List<DynamicObject> getChgParentList() {
        return chgParentList;
    }

    public void setChgParentList(List<DynamicObject> chgParentList) {
        this.chgParentList = chgParentList;
    }

    public List<DynamicObject> getStatusChgList() {
        return statusChgList;
    }

    public void setStatusChgList(List<DynamicObject> statusChgList) {
        this.statusChgList = statusChgList;
    }

    public Long getStrucrProjectId() {
        return strucrProjectId;
    }

    public void setStrucrProjectId(Long strucrProjectId) {
        this.strucrProjectId = strucrProjectId;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public Map<Long, Long> getFirstVersionMap() {
        return firstVersionMap;
    }

    public void setFirstVersionMap(Map<Long, Long> firstVersionMap) {
        this.firstVersionMap = firstVersionMap == null ? Collections.emptyMap() : firstVersionMap;
    }

    public ChangeRootData getChangeRootData() {
        return changeRootData;
    }

    public void setChangeRootData(ChangeRootData changeRootData) {
        this.changeRootData = changeRootData;
    }

    public Map<Long, Long> getNewOtBoVsStructBo() {
        return newOtBoVsStructBo;
    }

    public void setNewOtBoVsStructBo(Map<Long, Long> newOtBoVsStructBo) {
        this.newOtBoVsStructBo = newOtBoVsStructBo;
    }

    public Map<String, List<Long>> getToBeEffectEntityNameVsBoIdList() {
        return toBeEffectEntityNameVsBoIdList;
    }

    public void setToBeEffectEntityNameVsBoIdList(Map<String, List<Long>> toBeEffectEntityNameVsBoIdList) {
        this.toBeEffectEntityNameVsBoIdList = toBeEffectEntityNameVsBoIdList == null
                ? Collections.emptyMap() : toBeEffectEntityNameVsBoIdList;
    }
}
