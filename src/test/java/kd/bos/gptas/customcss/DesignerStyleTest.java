package kd.bos.gptas.customcss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import standin.Console;

/** Styling designer controls: GETDOM/SETCSS, the agent and the action test form. */
public class DesignerStyleTest {
	public static final String META = "{\"formmeta\":{\"ModelType\":\"BillFormModel\",\"Items\":["
			+ "{\"Id\":\"f1\",\"Key\":\"name\",\"Name\":\"名称\",\"_Type_\":\"FieldAp\",\"FieldId\":\"e1\",\"FieldType\":\"TextField\"},"
			+ "{\"Id\":\"f2\",\"Key\":\"qty\",\"Name\":\"数量\",\"_Type_\":\"FieldAp\",\"FieldId\":\"e2\",\"FieldType\":\"IntegerField\"},"
			+ "{\"Id\":\"b1\",\"Key\":\"btnok\",\"Name\":\"确定\",\"_Type_\":\"ButtonAp\"},{\"Id\":\"l1\",\"Key\":\"tip\",\"Name\":\"提示\",\"_Type_\":\"LabelAp\"}]},"
			+ "\"entitymeta\":{\"Items\":[{\"Id\":\"e1\",\"_Type_\":\"TextField\"},{\"Id\":\"e2\",\"_Type_\":\"IntegerField\"}]}}";
	static final String CSS = "action kd.bos.gptas.customcss.CustomCSSAction ";

	/** A designer page with META under both cache keys, current in the console. */
	public static String designer() {
		Console.run("open bos_formdesigner", "pagecache current_metadata " + META, "pagecache designer_content " + META);
		return Console.page().getPageId();
	}

	static String decoded(String itemId, String prop) {
		String line = Console.run("show").split(itemId + "." + prop + ": ")[1].split("\n")[0];
		return new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8);
	}

	@Test
	void getDomFindsTemplatesAndSetCssStylesTheControl() {
		designer();
		assertTrue(Console.run(CSS + "GETDOM number=name").contains("class=\"kd-onlytext\""));
		assertTrue(Console.run(CSS + "GETDOM number={\"number\":\"btnok\"}").contains("class=\"kd-btn\""));
		assertTrue(Console.run(CSS + "GETDOM number=name controlIds=b1,f1").contains("class=\"kd-btn\""));
		assertTrue(Console.run(CSS + "GETDOM number=qty").contains("class=\"kd-field-input\""), "IntegerField falls back to Field");
		assertTrue(Console.run(CSS + "GETDOM number=tip").contains("result: {result=null}"));
		assertTrue(Console.run(CSS + "GETDOM number=nope").contains("result: null"));

		String out = Console.run(CSS + "SETCSS result=```json {\"number\":\"btnok\",\"css\":\".kd-btn{color:red}\"} ```");
		assertTrue(out.contains("已完成设置") && out.contains("push: [{\"key\":\"formdesigner\",\"method\":\"setProperty\""), out);
		assertEquals("{\"type\":0,\"content\":\".kd-btn{color:red}\"}", decoded("b1", "CustomeStyles"));
		assertTrue(Console.run(CSS + "SETCSS result={\"number\":\"nope\",\"css\":\"x\"}").contains("number not exists"));
	}
}
