// Stand-in: an entity rule action (the fields cleared, comma-separated).
package kd.bos.metadata.entity.rule;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class ClearValueAction extends BizRuleAction {
	private String fields;

	@SimplePropertyAttribute(name = "Fields")
	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}
}
