/*
 * Holds a form rule as text: a description, a condition and action lists for the true and false
 * branches, and converts it into a FormRule. toFormRule puts the current control's Name into the
 * description and readable condition, and its Key into the executable condition and each action
 * string. Each FormRuleActionModel then resolves its targets against formmeta. The substitution is
 * written back into the action models, so a second call works on the already replaced text.
 */
package kd.bos.gptas.embedaction.formrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.rule.FormRule;

public class FormRuleModel {
    // 描述
    private String desc;

    // 规则关联的控件
    private String fields;

    // 条件
    private String condition;

    // 当满足条件时的动作列表
    private List<FormRuleActionModel> trueAction = new ArrayList<>(16);

    // 不满足条件时的动作列表
    private List<FormRuleActionModel> falseAction = new ArrayList<>(16);

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<FormRuleActionModel> getTrueAction() {
        return trueAction;
    }

    public void setTrueAction(List<FormRuleActionModel> trueAction) {
        this.trueAction = trueAction;
    }

    public List<FormRuleActionModel> getFalseAction() {
        return falseAction;
    }

    public void setFalseAction(List<FormRuleActionModel> falseAction) {
        this.falseAction = falseAction;
    }

    public FormRule toFormRule(Map<String, Object> formmeta, Map<String, Object> currentControl) {
        FormRule formRule = new FormRule();
        formRule.setDescription(new LocaleString(
                // 规则添加时都会附带当前字段
                currentControlToName(getDesc(), (String) currentControl.get("Name"))));
        // The precondition gets the Key and the pre-description gets the Name. For example, the
        // condition "currentfield > 0" on a control with Key qty and Name Quantity gives the
        // precondition "qty > 0" and the pre-description "Quantity > 0".
        formRule.setPreCondition(currentControlToName(getCondition(), (String) currentControl.get("Key")));
        formRule.setPreDescription(currentControlToName(getCondition(), (String) currentControl.get("Name")));
        formRule.setEnabled(true);
        formRule.setRuleType("FormRule");

        for (FormRuleActionModel formRuleActionModel : getTrueAction()) {
            // 规则添加时都会附带当前字段
            formRuleActionModel.setAction(
                    currentControlToName(formRuleActionModel.getAction(), (String) currentControl.get("Key")));
            // Each model adds zero to two actions to the branch, depending on how many fields and
            // controls its names resolve to.
            formRule.getTrueActions().addAll(formRuleActionModel.toFormRuleAction(formmeta));
        }
        for (FormRuleActionModel formRuleActionModel : getFalseAction()) {
            // 规则添加时都会附带当前字段
            formRuleActionModel.setAction(
                    currentControlToName(formRuleActionModel.getAction(), (String) currentControl.get("Key")));
            formRule.getFalseActions().addAll(formRuleActionModel.toFormRuleAction(formmeta));
        }

        return formRule;
    }

    /**
     * 将文本中的“当前字段”或 currentfield 替换为指定的名称
     */
    private String currentControlToName(String text, String name) {
        // Both the localized marker and the literal currentfield are replaced with the same name.
        // A null text or a null name throws NullPointerException, so the description, the
        // condition and every action must be set before toFormRule.
        return text.replace(ResManager.loadKDString("当前字段", "FormRuleModel_0", "bos-devportal-gptas", new Object[0]), name)
                .replace("currentfield", name);
    }
}
