// Stand-in: a form rule action (show field).
package kd.bos.metadata.form.rule;

public class ShowFieldAction extends FormRuleAction {
}
