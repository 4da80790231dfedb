// Stand-in: the platform's form view, as the plug-ins use it; standin.form.FormView implements it.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	String getPageId();

	IDataModel getModel();

	<T extends Control> T getControl(String key);

	IPageCache getPageCache();

	IFormView getParentView();

	IFormView getViewNoPlugin(String pageId);

	FormShowParameter getFormShowParameter();

	<T> T getService(Class<T> type);

	void showForm(FormShowParameter parameter);

	void close();

	void returnDataToParent(Object data);

	OperationResult invokeOperation(String operateKey);

	void addClientCallBack(String name);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showMessage(String message, String detail, MessageTypes type);

	void showLoading(LocaleString text);

	void hideLoading();

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void updateView();

	void updateView(String key);

	void openUrl(String url);

	void sendFormAction(IFormView view);

	java.util.List<Object> getActionResult();
}
