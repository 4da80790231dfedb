// Stand-in: a form rule action (lock control).
package kd.bos.metadata.form.rule;

public class LockControlAction extends FormRuleAction {
}
