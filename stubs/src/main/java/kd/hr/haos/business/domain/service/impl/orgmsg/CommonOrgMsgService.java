// Stand-in for the host platform: writes one org-change notice (haos_orgchangemsg, type "org") per bill entry and sub-scene.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CommonOrgMsgService {

    public static void handleBatchOrgMsg(DynamicObject[] entries, Map<Long, List<Long>> sceneSubMap, String status) {
        HRBaseServiceHelper msgHelper = new HRBaseServiceHelper("haos_orgchangemsg");
        List<DynamicObject> msgs = new ArrayList<>(entries.length);
        for (DynamicObject entry : entries) {
            for (Long sceneSubId : sceneSubMap.getOrDefault(entry.getLong("id"), Collections.emptyList())) {
                DynamicObject msg = msgHelper.generateEmptyDynamicObject();
                msg.set("msgtype", "org");
                msg.set("adminorg", entry.getLong("adminorg.boid"));
                msg.set("billentryid", entry.getLong("id"));
                msg.set("scenesub", sceneSubId);
                msg.set("status", status);
                msgs.add(msg);
            }
        }
        msgHelper.save(msgs.toArray(new DynamicObject[0]));
    }
}
