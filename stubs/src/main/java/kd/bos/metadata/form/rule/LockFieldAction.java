// Stand-in: a form rule action (lock field).
package kd.bos.metadata.form.rule;

public class LockFieldAction extends FormRuleAction {
}
