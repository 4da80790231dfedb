// Stand-in: an action of a form rule on fields or controls (by id).
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;

public class FormRuleAction {
	private String description;
	private String actionType;
	private int ret;
	private final List<FieldId> fields = new ArrayList<>();

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public int getRET() {
		return ret;
	}

	public void setRET(int ret) {
		this.ret = ret;
	}

	public List<FieldId> getFields() {
		return fields;
	}
}
