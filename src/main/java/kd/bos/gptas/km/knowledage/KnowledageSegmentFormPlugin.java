/*
 * Edits one knowledge segment in a dialog. Before binding, the "segment" and "seq" custom
 * parameters fill the segment_tag and row fields. OK returns a map holding row and segment_tag to
 * the parent and closes the dialog, so the parent can tell which row the edited text belongs to.
 */
package kd.bos.gptas.km.knowledage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 修改知识分段表单插件
 */
public class KnowledageSegmentFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	public void beforeBindData(EventObject e) {
		FormShowParameter showParameter = getView().getFormShowParameter();
		
		String segment = (String) showParameter.getCustomParam("segment");
		getModel().setValue("segment_tag", segment);

		// seq is unboxed, so a missing parameter throws NullPointerException and a non-Integer
		// value throws ClassCastException.
		int seq = (Integer) showParameter.getCustomParam("seq");
		getModel().setValue("row", seq);
	}

	@Override
	public void click(EventObject evt) {
		Button button = (Button) evt.getSource();
		String btnKey = button.getKey();

		switch (btnKey) {
		/** 确定 */
		case "btnok":
			this.closeAndReturnData();
			break;
		default:
			break;
		}
	}

	private void closeAndReturnData() {
		Object segment = getModel().getValue("segment_tag");
		Object row = getModel().getValue("row");
		
		Map<String, Object> returnData = new HashMap<String, Object>();
		returnData.put("row", row);
		returnData.put("segment_tag", segment);
		getView().returnDataToParent(returnData);
		getView().close();
	}
}
