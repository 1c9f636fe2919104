// Stand-in for the host platform: writes one change-transaction record (haos_orgchgtransaction) per bill entry and sub-scene.
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TransactionModelService implements IOpService {

    private final HRBaseServiceHelper transactionHelper = new HRBaseServiceHelper("haos_orgchgtransaction");

    @Override
    public void changeTransactionSave(Long type, Long billId, DynamicObject[] entries, Map<Long, List<Long>> sceneSubMap) {
        List<DynamicObject> records = new ArrayList<>(entries.length);
        for (DynamicObject entry : entries) {
            List<Long> sceneSubIds = sceneSubMap.getOrDefault(entry.getLong("id"), Collections.emptyList());
            for (Long sceneSubId : sceneSubIds) {
                DynamicObject record = transactionHelper.generateEmptyDynamicObject();
                record.set("transactiontype", type);
                record.set("billid", billId);
                record.set("billentryid", entry.getLong("id"));
                record.set("adminorg", entry.getLong("adminorg.boid"));
                record.set("scenesub", sceneSubId);
                record.set("effdt", entry.getDate("bsed"));
                record.set("creator", entry.get("creator"));
                records.add(record);
            }
        }
        transactionHelper.save(records.toArray(new DynamicObject[0]));
    }
}
