// Stand-in for the host platform: writes one company-change message (haos_orgchangemsg, type "company") per org whose belonging company changed.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CompanychangeMsgService implements ChangeMsgService {

    private final HRBaseServiceHelper msgHelper = new HRBaseServiceHelper("haos_orgchangemsg");

    @Override
    public void handleChangeMsg(List<DynamicObject> changeOrgList, Object ext, String status) {
        DynamicObject[] msgs = changeOrgList.stream().map(org -> {
            DynamicObject msg = msgHelper.generateEmptyDynamicObject();
            msg.set("msgtype", "company");
            msg.set("adminorg", org.getLong("adminorg.boid"));
            msg.set("company", org.getLong("aftercompanyid"));
            msg.set("companychangetype", org.getString("companychangetype"));
            msg.set("status", status);
            return msg;
        }).toArray(DynamicObject[]::new);
        msgHelper.save(msgs);
    }
}
