// Stand-in: a form rule action (unlock control).
package kd.bos.metadata.form.rule;

public class UnlockControlAction extends FormRuleAction {
}
