// Stand-in for the host platform: records the change transactions of a bill's entries.
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOpService {

    void changeTransactionSave(Long type, Long billId, DynamicObject[] entries, Map<Long, List<Long>> sceneSubMap);
}
