// Stand-in: an entity rule action (fields filled from basedata properties, "basedata.property=field,...").
package kd.bos.metadata.entity.rule;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class TakeBasePropertyAction extends BizRuleAction {
	private String source;

	@SimplePropertyAttribute(name = "Source")
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
