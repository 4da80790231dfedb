// Stand-in: the platform's form rule: a condition and the actions taken when it holds or not.
package kd.bos.metadata.form.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FormRule {
	private LocaleString description;
	private String preCondition;
	private String preDescription;
	private boolean enabled;
	private String ruleType;
	private final List<FormRuleAction> trueActions = new ArrayList<>();
	private final List<FormRuleAction> falseActions = new ArrayList<>();

	public LocaleString getDescription() {
		return description;
	}

	public void setDescription(LocaleString description) {
		this.description = description;
	}

	public String getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(String preCondition) {
		this.preCondition = preCondition;
	}

	public String getPreDescription() {
		return preDescription;
	}

	public void setPreDescription(String preDescription) {
		this.preDescription = preDescription;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public List<FormRuleAction> getTrueActions() {
		return trueActions;
	}

	public List<FormRuleAction> getFalseActions() {
		return falseActions;
	}
}
