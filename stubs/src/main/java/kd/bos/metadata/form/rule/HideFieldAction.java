// Stand-in: a form rule action (hide field).
package kd.bos.metadata.form.rule;

public class HideFieldAction extends FormRuleAction {
}
