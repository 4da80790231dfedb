// Stand-in: a form rule action (show control).
package kd.bos.metadata.form.rule;

public class ShowControlAction extends FormRuleAction {
}
