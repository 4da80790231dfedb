// Stand-in: an entity rule action (a field set by a formula, "target = expression").
package kd.bos.metadata.entity.rule;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class FormulaAction extends BizRuleAction {
	private String expression;

	@SimplePropertyAttribute(name = "Expression")
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
