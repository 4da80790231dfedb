/*
 * Runs the custom-CSS actions on a form-designer page whose metadata is META. designer() opens the
 * page and puts META in the page cache, the Console runs actions by class name with key=value
 * arguments, and decoded reads a control property from the show output. The embed-action tests
 * also use META and designer(), so a change to META changes what they expect.
 */
package kd.bos.gptas.customcss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Console;

/** Styling designer controls: GETDOM/SETCSS, the agent and the action test form. */
public class DesignerStyleTest {
	/**
	 * Form metadata with four items: text field f1 (name) and integer field f2 (qty) backed by
	 * entity items e1 and e2, button b1 (btnok) and label l1 (tip); the tests address them by key
	 * or by id.
	 */
	public static final String META = "{\"formmeta\":{\"ModelType\":\"BillFormModel\",\"Items\":["
			+ "{\"Id\":\"f1\",\"Key\":\"name\",\"Name\":\"名称\",\"_Type_\":\"FieldAp\",\"FieldId\":\"e1\",\"FieldType\":\"TextField\"},"
			+ "{\"Id\":\"f2\",\"Key\":\"qty\",\"Name\":\"数量\",\"_Type_\":\"FieldAp\",\"FieldId\":\"e2\",\"FieldType\":\"IntegerField\"},"
			+ "{\"Id\":\"b1\",\"Key\":\"btnok\",\"Name\":\"确定\",\"_Type_\":\"ButtonAp\"},{\"Id\":\"l1\",\"Key\":\"tip\",\"Name\":\"提示\",\"_Type_\":\"LabelAp\"}]},"
			+ "\"entitymeta\":{\"Items\":[{\"Id\":\"e1\",\"_Type_\":\"TextField\"},{\"Id\":\"e2\",\"_Type_\":\"IntegerField\"}]}}";
	/**
	 * Prefix of an action command; the method name and its arguments follow.
	 */
	static final String CSS = "action kd.bos.gptas.customcss.CustomCSSAction ";

	/** A designer page with META under both cache keys, current in the console. */
	public static String designer() {
		// META goes under both current_metadata and designer_content, and the page id is returned
		// for forms that target this designer.
		Console.run("open bos_formdesigner", "pagecache current_metadata " + META, "pagecache designer_content " + META);
		return Console.page().getPageId();
	}

	static String decoded(String itemId, String prop) {
		// Takes the text after, for example, b1.CustomeStyles: up to the end of that line and
		// Base64-decodes it as UTF-8.
		String line = Console.run("show").split(itemId + "." + prop + ": ")[1].split("\n")[0];
		return new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8);
	}

	@Test
	void getDomFindsTemplatesAndSetCssStylesTheControl() {
		designer();
		// number may be a key or a JSON object holding a number; with controlIds b1,f1 the result
		// holds the button template even though number is name.
		assertTrue(Console.run(CSS + "GETDOM number=name").contains("class=\"kd-onlytext\""));
		assertTrue(Console.run(CSS + "GETDOM number={\"number\":\"btnok\"}").contains("class=\"kd-btn\""));
		assertTrue(Console.run(CSS + "GETDOM number=name controlIds=b1,f1").contains("class=\"kd-btn\""));
		// IntegerField uses the Field template.
		assertTrue(Console.run(CSS + "GETDOM number=qty").contains("class=\"kd-field-input\""), "IntegerField falls back to Field");
		// A label gives a map whose result is null, while an unknown key gives null itself.
		assertTrue(Console.run(CSS + "GETDOM number=tip").contains("result: {result=null}"));
		assertTrue(Console.run(CSS + "GETDOM number=nope").contains("result: null"));

		// The result may sit inside a json code fence; the CSS lands in b1's CustomeStyles as type
		// 0 content, and a setProperty call is pushed to the designer.
		String out = Console.run(CSS + "SETCSS result=```json {\"number\":\"btnok\",\"css\":\".kd-btn{color:red}\"} ```");
		assertTrue(out.contains("已完成设置") && out.contains("push: [{\"key\":\"formdesigner\",\"method\":\"setProperty\""), out);
		assertEquals("{\"type\":0,\"content\":\".kd-btn{color:red}\"}", decoded("b1", "CustomeStyles"));
		// An unknown number is reported as not existing.
		assertTrue(Console.run(CSS + "SETCSS result={\"number\":\"nope\",\"css\":\"x\"}").contains("number not exists"));
	}

	@Test
	void theAgentStylesAControlThroughGetDomAndSetCss() {
		designer();
		// Three rules chain the agent: 按钮(btnok) in the input asks getDom for btnok, a getDom
		// result with kd-btn asks setCss for a blue rule, and the setCss result gives the final
		// text, so one input drives two tool calls.
		Console.run("llm clear", "llm Tool setCss returned:\\s*(\\S+) => 样式已设置：$1",
				"llm Tool getDom returned:.*class=\"kd-btn\" => {\"tool\": \"setCss\", \"arguments\": {\"json\": "
						+ "\"{\\\"number\\\":\\\"btnok\\\",\\\"css\\\":\\\".kd-btn{color:blue}\\\"}\"}}",
				"llm 按钮\\((\\w+)\\) => {\"tool\": \"getDom\", \"arguments\": {\"msg\": \"$1\"}}");
		// The rules are cleared right after the action so they cannot reach later tests.
		String out = Console.run("action kd.bos.gptas.customcss.CustomCSSAgentAction style input=把确定按钮(btnok)改成蓝色", "llm clear");
		assertTrue(out.contains("result: {result=样式已设置：已完成设置。请点保存，预览查看效果。}"), out);
		assertEquals("{\"type\":0,\"content\":\".kd-btn{color:blue}\"}", decoded("b1", "CustomeStyles"));
	}

	@Test
	void theTestFormListsThePageItemsAndRunsItsButtons() {
		// The QA library is created through its own form only when missing, since ChatSidebarTest
		// may already have seeded it.
		if (BusinessDataServiceHelper.loadSingle("corpus_libs", "id", new QFilter("number", "=", "cosmic_qa").toArray()) == null) {
			Console.run("list corpus_libs", "op new", "set number cosmic_qa", "set name cosmic_qa", "set type knowledge_qa",
					"set indexmethod KINGDEE_EMBEDDING", "click btnnextstep", "click btnnextstep", "row strategyentry 0", "click btnok");
		}
		String page = designer();
		Console.run("open bos_gptas_actiontest");
		// Setting the page id fills the item list with the designer's items by key.
		assertTrue(Console.run("set txtpageid " + page).contains("txtitemlist.items: name=name, qty=qty, btnok=btnok, tip=tip"));
		Console.run("set txtitemlist qty", "click doaction");
		assertTrue(Console.model().getValue("txtresult").toString().contains("kd-field-input"));
		Console.run("set txtitemlist name", "set css .kd-onlytext{width:50%}", "click docss");
		assertTrue(Console.model().getValue("txtresult").toString().contains("已完成设置"));
		// Each button writes into txtresult; dostartfaq's result is expected to contain byPageId=,
		// and btnqa is expected to open a url.
		Console.run("set txtitemlist btnok", "click btnproperty", "click dostartfaq");
		assertTrue(Console.model().getValue("txtresult").toString().contains("byPageId="));
		assertTrue(Console.run("set txtanswer 如何新建单据", "click btnqa").contains("open url: http://127.0.0.1"));
		// Back on the designer, b1.Grow 3 follows the btnproperty click on btnok, and f1's style
		// follows the docss click on name.
		String out = Console.run("back", "show");
		assertTrue(out.contains("formdesigner b1.Grow: 3") && out.contains("formdesigner f1.CustomeStyles"), out);
	}
}
