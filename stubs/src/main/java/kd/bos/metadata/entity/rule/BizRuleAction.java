// Stand-in: an action of an entity rule.
package kd.bos.metadata.entity.rule;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class BizRuleAction {
	private String description;

	@SimplePropertyAttribute(name = "Description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
