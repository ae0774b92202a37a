/* Stand-in for the platform's form view: what the user sees and can do on a form. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showTipNotification(String message, int milliseconds);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int milliseconds);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                     Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showLoading(LocaleString text);

    void hideLoading();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();
}
