// Stand-in: a form rule action (unlock field).
package kd.bos.metadata.form.rule;

public class UnlockFieldAction extends FormRuleAction {
}
