// Stand-in for the host platform: sends change messages for changed orgs.
package kd.hr.haos.business.domain.service.orgmsg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ChangeMsgService {

    /** ext: further message parameters (callers pass null) */
    void handleChangeMsg(List<DynamicObject> changeOrgList, Object ext, String status);
}
