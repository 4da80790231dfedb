/*
 * Shows the selected assistant as a one-row card in the assistantentry entry, rebuilding the card
 * after data binding and again after a save.
 */
package kd.bos.gptas.qa;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.km.IFrameUtil;
import kd.bos.gptas.km.assistant.AssistantPreset;

public class QAResultFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject assistant = (DynamicObject) getModel().getValue("assistant");
		if (assistant != null) {
			// The assistant's number is kept in the page cache under the key type.
			getView().getPageCache().put("type", assistant.getString("number"));
		}
		loadDemoAssistantCard();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if ("save".equals(operateKey)) {
			loadDemoAssistantCard();
		}
	}

	private void loadDemoAssistantCard() {
		Object assistant = this.getModel().getValue("assistant");
		// With no assistant, the entry is hidden and its rows are left unchanged.
		if (null == assistant) {
			getView().setVisible(false, "assistantentry");
			return;
		}
		String assistantName = ((DynamicObject) assistant).getString("name");
		// Clearing the entry first keeps the card at exactly one row across repeated calls.
		getModel().deleteEntryData("assistantentry");
		int index = getModel().createNewEntryRow("assistantentry");
		Long assistantId = (Long) ((DynamicObject) assistant).getPkValue();
		String assistantImg = ((DynamicObject) assistant).getString("icon");
		// A preset assistant with no icon of its own gets its preset icon URL. Any other assistant
		// uses its stored icon, even if that is blank.
		if (AssistantPreset.isPresetAssistant(assistantId) && StringUtils.isBlank(assistantImg)) {
			String presetIconUrl = AssistantPreset.getIconUrl(assistantId);
			getModel().setValue("assistanticon", IFrameUtil.buildImageUrl(presetIconUrl, false), index);
		} else {
			getModel().setValue("assistanticon", assistantImg, index);
		}
		getModel().setValue("assistantname", assistantName, index);
		// Filling the card is for display only, so the model is marked unchanged and the form does
		// not show unsaved changes.
		this.getModel().setDataChanged(false);
	}
}
