/*
 * Carries a rule id, a rule type and a list of BizRule objects, and converts itself to and from a
 * map with DcJsonSerializer. The annotated getters declare what the serializer reads and writes:
 * id and ruleType as simple values, and rules as a collection of BizRule.
 */
package kd.bos.gptas.embedaction.formrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.entity.rule.ClearValueAction;
import kd.bos.metadata.entity.rule.FormulaAction;
import kd.bos.metadata.entity.rule.TakeBasePropertyAction;

public class GPTRule {

        @SimplePropertyAttribute(name="id")
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        private String id;

        @SimplePropertyAttribute(name="ruleType")
        public String getRuleType() {
            return ruleType;
        }

        public void setRuleType(String ruleType) {
            this.ruleType = ruleType;
        }

        private String ruleType;

        @CollectionPropertyAttribute(name="rules", collectionItemPropertyType = BizRule.class)
        public List<BizRule> getRules() {
            return rules;
        }

        public void setRules(List<BizRule> rules) {
            this.rules = rules;
        }

        private List<BizRule> rules = new ArrayList<>(16);

        public Map<String,Object> toMap(){
            // Serialization starts from an empty type list, unlike fromMap, which registers every
            // type it must rebuild.
            List<IDataEntityType> dts = new ArrayList<>(16);

            ListDcxmlBinder listDcxmlBinder = new ListDcxmlBinder(false, dts);
            DcJsonSerializer ser = new DcJsonSerializer(listDcxmlBinder);
            return ser.serializeToMap(this, null);
        }

        public static GPTRule fromMap(Map<String,Object> map) {
            List<IDataEntityType> dts = new ArrayList<>(16);
            // Deserialization can only rebuild types in this list: the holder itself, BizRule, and
            // the TakeBasePropertyAction, FormulaAction and ClearValueAction actions. An action of
            // any other class in the map is not among the registered types.
            dts.add(OrmUtils.getDataEntityType(GPTRule.class));
            dts.add(OrmUtils.getDataEntityType(BizRule.class));
            dts.add(OrmUtils.getDataEntityType(TakeBasePropertyAction.class));
            dts.add(OrmUtils.getDataEntityType(FormulaAction.class));
            dts.add(OrmUtils.getDataEntityType(ClearValueAction.class));
            ListDcxmlBinder listDcxmlBinder = new ListDcxmlBinder(false, dts);
            DcJsonSerializer ser = new DcJsonSerializer(listDcxmlBinder);
            // The cast expects a GPTRule at the root of the map; any other root object throws
            // ClassCastException.
            return (GPTRule)ser.deserializeFromMap(map, null);
        }

}
