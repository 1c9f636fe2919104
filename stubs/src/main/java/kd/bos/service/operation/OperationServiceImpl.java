// Stand-in for the host platform: runs an operation on data entities; "save" writes them to the store (no operation plug-ins are registered here).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operateKey, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operateKey)) {
            return new OperationResult(false, "operation not available: " + operateKey);
        }
        try {
            DataStore.get().save(dataEntities);
            return new OperationResult(true, null);
        } catch (RuntimeException e) {
            return new OperationResult(false, e.getMessage());
        }
    }
}
