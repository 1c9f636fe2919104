// Stand-in for the host platform: the rows one history-version param wrote (new versions and refreshed current rows).
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionChangeRespData {

    private final String entityNumber;
    private final DynamicObject[] newDynamicObjects;

    public VersionChangeRespData(String entityNumber, DynamicObject[] newDynamicObjects) {
        this.entityNumber = entityNumber;
        this.newDynamicObjects = newDynamicObjects;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }
}
