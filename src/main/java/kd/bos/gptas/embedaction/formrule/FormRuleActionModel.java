/*
 * Turns one rule action, given as an action type and a comma-separated list of names or keys, into
 * form rule actions on a form's metadata. toFormRuleAction picks a matching field action and
 * control action from the type and stamps both. toClientSetPropAction then resolves each listed
 * name or key against the formmeta items and sorts every hit into one of the two actions, by
 * whether the item has FieldType. Empty actions are dropped, so the result has zero, one or two
 * entries.
 */
package kd.bos.gptas.embedaction.formrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.gptas.embedaction.MetadataUtil;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.form.rule.FormRuleAction;
import kd.bos.metadata.form.rule.HideControlAction;
import kd.bos.metadata.form.rule.HideFieldAction;
import kd.bos.metadata.form.rule.LockControlAction;
import kd.bos.metadata.form.rule.LockFieldAction;
import kd.bos.metadata.form.rule.ShowControlAction;
import kd.bos.metadata.form.rule.ShowFieldAction;
import kd.bos.metadata.form.rule.UnlockControlAction;
import kd.bos.metadata.form.rule.UnlockFieldAction;

public class FormRuleActionModel {

    // 动作类型，隐藏字段、锁定字段等
    private String actionType;

    // 动作作用的控件，使用名称或标识表示，逗号分隔
    private String action;

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<FormRuleAction> toFormRuleAction(Map<String, Object> formmeta) {
        // 这里需要页面上所有字段要的id。
        // 查询当前字段的id

        List<FormRuleAction> list = new ArrayList<>(16);
        FormRuleAction fieldAction;
        FormRuleAction controlAction;
        // The field and control spellings of a type map to the same pair; for example, hidefield
        // and hidecontrol both build HideFieldAction plus HideControlAction, and each item's
        // FieldType later decides which one it joins. An unknown type returns an empty list, and a
        // null type throws NullPointerException from the string switch.
        switch (getActionType()) {
            case "hidefield":
            case "hidecontrol":
                fieldAction = new HideFieldAction();
                controlAction = new HideControlAction();
                break;
            case "lockfield":
            case "lockcontrol":
                fieldAction = new LockFieldAction();
                controlAction = new LockControlAction();
                break;
            case "showfield":
            case "showcontrol":
                fieldAction = new ShowFieldAction();
                controlAction = new ShowControlAction();
                break;
            case "unlockfield":
            case "unlockcontrol":
                fieldAction = new UnlockFieldAction();
                controlAction = new UnlockControlAction();
                break;
            default:
                return Collections.emptyList();
        }

        // Description and action type are both set to the simple class name, e.g. LockFieldAction.
        fieldAction.setDescription(fieldAction.getClass().getSimpleName());
        fieldAction.setActionType(fieldAction.getClass().getSimpleName());
        fieldAction.setRET(251);
        controlAction.setDescription(controlAction.getClass().getSimpleName());
        controlAction.setActionType(controlAction.getClass().getSimpleName());
        controlAction.setRET(251);

        list.addAll(toClientSetPropAction(formmeta, fieldAction, controlAction));
        return list;
    }

    private List<FormRuleAction> toClientSetPropAction(Map<String, Object> formmeta
            , FormRuleAction fieldAction
            , FormRuleAction controlAction) {

        String action = getAction();
        // Parts are trimmed, so "a, b" looks for "a" and "b". A null action throws
        // NullPointerException.
        Set<String> actionsSet = new HashSet<>(Arrays.asList(action.trim().split("\\s*,\\s*")));
        // An item matches when its Name or its Key is in the set, so an entry may be written as a
        // display name or as an identifier. A name shared by several items adds every one of them.
        List<Map<String,Object>> list = MetadataUtil.getItemListByFilter(formmeta,
                itemMap-> actionsSet.contains((String)itemMap.get("Name")) || actionsSet.contains((String)itemMap.get("Key")));
        for (Map<String, Object> item : list) {
            // Items that carry FieldType join the field action and all others join the control
            // action, each referenced by its Id.
            if (item.containsKey("FieldType")) {
                fieldAction.getFields().add(new FieldId((String) item.get("Id")));
            } else {
                controlAction.getFields().add(new FieldId((String) item.get("Id")));
            }
        }

        // An action whose field list stayed empty is left out, so a list that names nothing on the
        // form returns an empty list.
        List<FormRuleAction> result = new ArrayList<>(2);
        if (!fieldAction.getFields().isEmpty()) {
            result.add(fieldAction);
        }

        if (!controlAction.getFields().isEmpty()) {
            result.add(controlAction);
        }

        return result;
    }
}
