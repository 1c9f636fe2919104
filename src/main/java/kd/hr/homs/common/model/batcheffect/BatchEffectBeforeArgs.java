/*
 * Bundles the bill, its entry rows and two org lists for extension code that runs before batch
 * effect saves the admin orgs. Each getter returns the stored list itself, so any change made to
 * it is seen by every holder of that list. That is how a plugin edits adminOrgList in place. It is
 * Serializable with a fixed version id.
 */
package kd.hr.homs.common.model.batcheffect;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量生效保存行政组织前扩展参数
 */
public class BatchEffectBeforeArgs implements Serializable {

    /**
     * Fixed, so a serialized instance can still be read back after recompiling, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private DynamicObject bill;
    private List<DynamicObject> entryEntity;
    /**
     * 生效与失效版本中的行政组织主版本数据，插件可直接修改
     */
    private List<DynamicObject> adminOrgList;
    /**
     * 插件指定需同步为组织团队的行政组织
     */
    private List<DynamicObject> adminOrgList2OtList;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public List<DynamicObject> getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(List<DynamicObject> entryEntity) {
        this.entryEntity = entryEntity;
    }

    public List<DynamicObject> getAdminOrgList() {
        return adminOrgList;
    }

    public void setAdminOrgList(List<DynamicObject> adminOrgList) {
        this.adminOrgList = adminOrgList;
    }

    public List<DynamicObject> getAdminOrgList2OtList() {
        return adminOrgList2OtList;
    }

    public void setAdminOrgList2OtList(List<DynamicObject> adminOrgList2OtList) {
        this.adminOrgList2OtList = adminOrgList2OtList;
    }
}
