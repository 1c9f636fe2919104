// Stand-in for the host platform: the sub-scenes of bill entries; an entry's sub-scene is its change type (1020, a parent change, is the org-structure sub-scene).
package kd.hr.haos.business.service.orgchangetransaction.service.change;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeSceneSubService {

    public Map<Long, List<Long>> getSceneSubId(List<DynamicObject> entries) {
        Map<Long, List<Long>> sceneSubMap = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            long changeType = entry.getLong("changetype.id");
            if (changeType == 0L) {
                changeType = entry.getLong("changescene.orgchangetype.id");
            }
            sceneSubMap.put(entry.getLong("id"), changeType == 0L ? Collections.emptyList() : Collections.singletonList(changeType));
        }
        return sceneSubMap;
    }
}
