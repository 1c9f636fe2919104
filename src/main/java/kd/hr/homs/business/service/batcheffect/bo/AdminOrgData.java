/*
 * Groups the records of one organization version so that later steps can recover the org bo from
 * whichever record is present.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个组织一个版本的主档、架构、管理域数据（任一可为空）
 */
public class AdminOrgData {

    public DynamicObject orgDy;

    public DynamicObject structDy;

    public DynamicObject sortCodeDy;

    public AdminOrgData() {
    }

    public AdminOrgData(DynamicObject orgDy, DynamicObject structDy, DynamicObject sortCodeDy) {
        this.orgDy = orgDy;
        this.structDy = structDy;
        this.sortCodeDy = sortCodeDy;
    }

    /**
     * 依次取主档boid、架构或管理域的行政组织id
     */
    public long getOrgBoId() {
        // Master data holds the bo directly under boid, while structure and sort code reach it
        // through adminorg.id; with all three null the call throws IllegalStateException.
        if (orgDy != null) {
            return orgDy.getLong("boid");
        } else if (structDy != null) {
            return structDy.getLong("adminorg.id");
        } else if (sortCodeDy != null) {
            return sortCodeDy.getLong("adminorg.id");
        }
        throw new IllegalStateException("can not get bo id from no data");
    }
}
