/*
 * Covers the designer's embed actions on the META page from DesignerStyleTest. StartQAAction
 * starts a process with a question about the chosen control, FormRuleModel turns a model reply
 * read by GPTActionUtil.parseObject into a FormRule, and GPTRule converts to and from maps. rule
 * flattens an action into type, description, RET and field ids so lists compare as strings.
 */
package kd.bos.gptas.embedaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.gptas.customcss.DesignerStyleTest;
import kd.bos.gptas.embedaction.formrule.FormRuleActionModel;
import kd.bos.gptas.embedaction.formrule.FormRuleModel;
import kd.bos.gptas.embedaction.formrule.GPTRule;
import kd.bos.gptas.utils.GPTActionUtil;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.entity.rule.ClearValueAction;
import kd.bos.metadata.entity.rule.FormulaAction;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.form.rule.FormRuleAction;
import standin.Console;

/** The designer's embed actions: asking about a control, form rules and entity rules from model output. */
class EmbedActionTest {

	@Test
	void startQaAsksAboutTheSelectedElement() {
		DesignerStyleTest.designer();
		String qa = "action kd.bos.gptas.embedaction.StartQAAction startQA ";
		// The first argument is the process number; f2, the IntegerField 数量, gives the input
		// 请介绍一下整数字段(IntegerField).
		assertTrue(Console.run(qa + "bos_qa controlIds=f2").contains("process started: bos_qa {input=请介绍一下整数字段(IntegerField)}"));
		assertTrue(Console.run(qa + "bos_qa controlIds=b1").contains("请介绍一下按钮控件(ButtonAp)"));
		// An unknown process number gives no result and starts no process.
		String out = Console.run(qa + "no_such controlIds=b1");
		assertTrue(out.contains("result: null") && !out.contains("process started"), out);
	}

	static String rule(FormRuleAction a) {
		StringBuilder s = new StringBuilder(a.getActionType() + "/" + a.getDescription() + "/" + a.getRET());
		a.getFields().forEach(f -> s.append(' ').append(f.getId()));
		return s.toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	void aModelReplyBecomesAFormRule() {
		Map<String, Object> formmeta = (Map<String, Object>) JSON.parseObject(DesignerStyleTest.META).get("formmeta");
		// Text and a json code fence surround the object, so this reply only parses through
		// parseObject's brace span.
		String reply = "规则如下：\n```json\n{\"desc\":\"当前字段为空时隐藏按钮\",\"fields\":\"name\",\"condition\":\"当前字段 == ''\","
				+ "\"trueAction\":[{\"actionType\":\"hidecontrol\",\"action\":\"确定,提示\"},{\"actionType\":\"lockfield\",\"action\":\"数量\"}],"
				+ "\"falseAction\":[{\"actionType\":\"showfield\",\"action\":\"currentfield,btnok\"},{\"actionType\":\"blink\",\"action\":\"qty\"}]}\n```";
		// The last argument is the current field, item f1 (name), which 当前字段 and currentfield
		// refer to.
		FormRule r = GPTActionUtil.parseObject(reply).toJavaObject(FormRuleModel.class)
				.toFormRule(formmeta, ((List<Map<String, Object>>) formmeta.get("Items")).get(0));
		// 当前字段 is replaced by the field's name in the description and pre-description, and by its
		// key in the condition.
		assertEquals("名称为空时隐藏按钮", r.getDescription().toString());
		assertEquals("name == ''", r.getPreCondition());
		assertEquals("名称 == ''", r.getPreDescription());
		assertTrue(r.isEnabled() && "FormRule".equals(r.getRuleType()));
		// Targets may be names, keys or currentfield and resolve to item ids; fields get field
		// actions and other controls get control actions, so showfield on btnok becomes
		// ShowControlAction for b1, and lockfield on 数量 becomes LockFieldAction for f2.
		assertEquals("[HideControlAction/HideControlAction/251 b1 l1, LockFieldAction/LockFieldAction/251 f2]",
				r.getTrueActions().stream().map(EmbedActionTest::rule).collect(java.util.stream.Collectors.toList()).toString());
		assertEquals("[ShowFieldAction/ShowFieldAction/251 f1, ShowControlAction/ShowControlAction/251 b1]",
				r.getFalseActions().stream().map(EmbedActionTest::rule).collect(java.util.stream.Collectors.toList()).toString());
		FormRuleActionModel none = new FormRuleActionModel();
		none.setActionType("lockfield");
		none.setAction("nothing");
		// An action that names nothing existing gives an empty list.
		assertTrue(none.toFormRuleAction(formmeta).isEmpty());
		none.setAction("数量, qty , btnok");
		// Entries are split on commas and trimmed, and 数量 and qty both resolve to f2, which
		// appears only once.
		assertEquals("[LockFieldAction/LockFieldAction/251 f2, LockControlAction/LockControlAction/251 b1]",
				none.toFormRuleAction(formmeta).stream().map(EmbedActionTest::rule).collect(java.util.stream.Collectors.toList()).toString());
	}

	@Test
	void gptRuleRoundTripsThroughMaps() {
		GPTRule rule = new GPTRule();
		rule.setId("r1");
		rule.setRuleType("BizRule");
		BizRule biz = new BizRule();
		biz.setPreCondition("qty > 10");
		FormulaAction formula = new FormulaAction();
		formula.setExpression("amount = price * qty");
		ClearValueAction clear = new ClearValueAction();
		clear.setFields("discount");
		biz.getTrueActions().add(formula);
		biz.getTrueActions().add(clear);
		rule.getRules().add(biz);
		// The rule goes through toMap, JSON text and fromMap, and both actions keep their types
		// and values.
		String json = JSON.toJSONString(rule.toMap());
		GPTRule back = GPTRule.fromMap(JSON.parseObject(json));
		assertEquals("r1", back.getId());
		assertEquals("BizRule", back.getRuleType());
		BizRule b = back.getRules().get(0);
		assertEquals("qty > 10", b.getPreCondition());
		assertEquals("amount = price * qty", ((FormulaAction) b.getTrueActions().get(0)).getExpression());
		assertEquals("discount", ((ClearValueAction) b.getTrueActions().get(1)).getFields());
		// Once the action type in the JSON reads SetValueAction, fromMap is expected to throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> GPTRule.fromMap(JSON.parseObject(json.replace("ClearValueAction", "SetValueAction"))));
	}
}
