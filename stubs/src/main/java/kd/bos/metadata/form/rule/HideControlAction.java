// Stand-in: a form rule action (hide control).
package kd.bos.metadata.form.rule;

public class HideControlAction extends FormRuleAction {
}
