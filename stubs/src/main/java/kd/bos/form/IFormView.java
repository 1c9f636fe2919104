// Stand-in for the host platform: an open form, handed in by the host.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    IDataModel getModel();

    String getEntityId();

    IFormView getParentView();

    IPageCache getPageCache();

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showSuccessNotification(String msg);

    void showOperationResult(OperationResult result);

    void showForm(FormShowParameter parameter);

    /**
     * This returns Object here, whereas the host platform's form view returns an OperationResult.
     */
    Object invokeOperation(String operateKey);

    void sendFormAction(IFormView view);

    void close();
}
