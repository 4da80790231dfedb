// Stand-in: the platform's privacy agreement form: `click btnagree` stores the current user's
// consent to the agreement type the opener names and closes; `click btncancel` just closes.
package standin.ai;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PrivacyAgreementPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnagree", "btncancel");
	}

	@Override
	public void click(EventObject evt) {
		if ("btnagree".equals(((Control) evt.getSource()).getKey())) {
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject("gai_privacy_record");
			record.set("user", RequestContext.get().getCurrUserId());
			record.set("type", getView().getFormShowParameter().getCustomParam("agreementType"));
			SaveServiceHelper.save(new DynamicObject[] { record });
		}
		getView().close();
	}
}
