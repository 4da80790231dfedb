// Stand-in: the platform's entity (business) rule: a condition and the actions taken when it holds.
package kd.bos.metadata.entity.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class BizRule {
	private String description;
	private String preCondition;
	private final List<BizRuleAction> trueActions = new ArrayList<>();

	@SimplePropertyAttribute(name = "Description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@SimplePropertyAttribute(name = "PreCondition")
	public String getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(String preCondition) {
		this.preCondition = preCondition;
	}

	@CollectionPropertyAttribute(name = "TrueActions", collectionItemPropertyType = BizRuleAction.class)
	public List<BizRuleAction> getTrueActions() {
		return trueActions;
	}
}
