/*
 * Checks the two forms that save control-type embed settings into bos_emedctlconfig, read back for
 * one process group through rows. The single form saves one type and looks up the group's name;
 * the batch form saves every checked type for a group and drops an earlier equal row.
 */
package kd.bos.gptas.embed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Console;
import standin.Seed;

/** Embed settings: one type on the embed form, several on the batch form. */
class EmbedConfigTest {

	static String rows(long group) {
		DynamicObject[] rows = BusinessDataServiceHelper.load("bos_emedctlconfig", "type,isentry", new QFilter("groupid", "=", group).toArray());
		// Each row becomes "id type/isentry;", sorted and joined, for example 12 LabelAp/false;,
		// so tests match by suffix or substring whatever the ids are.
		return Arrays.stream(rows).map(r -> r.getPkValue() + " " + r.getString("type") + "/" + r.getBoolean("isentry")).sorted().reduce("", (a, b) -> a + b + ";");
	}

	@Test
	void theEmbedFormSavesATypeWithItsProcessGroup() {
		String out = Console.run("open bos_emedctlconfig");
		assertTrue(out.contains("type.items: TextField=文本(TextField), IntegerField=整数(IntegerField), ButtonAp=按钮(ButtonAp), LabelAp=标签(LabelAp)"), out);
		// The group is chosen through a lookup that returns group 2002, then the record is saved.
		out = Console.run("set type LabelAp", "click groupname", "select 2002", "op returndata", "op save", "close");
		assertTrue(out.contains("save done"), out);
		assertTrue(rows(2002).endsWith(" LabelAp/false;"));
		// The saved group name is expected to be that of group 2002, 业务助手.
		assertEquals("业务助手", BusinessDataServiceHelper.load("bos_emedctlconfig", "groupname", new QFilter("groupid", "=", 2002L).toArray())[0].getString("groupname"));
	}

	@Test
	void theBatchFormSavesCheckedTypesAndReplacesEqualRows() {
		// Group 2001 starts with a LabelAp non-entry row that the batch should replace and a
		// TextField entry row that should survive.
		long old = Seed.id("bos_emedctlconfig", "{\"type\":\"LabelAp\",\"groupid\":2001,\"isentry\":false}");
		long entry = Seed.id("bos_emedctlconfig", "{\"type\":\"TextField\",\"groupid\":2001,\"isentry\":true}");
		assertTrue(Console.run("open bos_emedctlconfig_batch", "click btnok").contains("tip: 请选择控件。"));
		// Searching Ap shows LabelAp and hides TextField in the tree; an empty search shows every
		// node again so TextField can then be checked.
		String out = Console.run("search search Ap", "show");
		assertTrue(out.contains("node LabelAp") && !out.contains("node TextField"), out);
		Console.run("tree treeviewap check LabelAp", "tree treeviewap check ButtonAp", "search search", "tree treeviewap check TextField");
		// Removing ButtonAp from the selected list also unchecks it in the tree.
		out = Console.run("remove f7selectedlistap ButtonAp");
		assertTrue(out.contains("f7selectedlistap.items: [LabelAp=标签(LabelAp), TextField=文本(TextField)]")
				&& out.contains("treeviewap.checked: [LabelAp, TextField]"), out);
		assertTrue(Console.run("click groupname", "select 2001", "op returndata", "click btnok").contains("[bos_emedctlconfig_batch] closed"));
		String rows = rows(2001);
		// The old LabelAp id is gone, the TextField entry row stays, and new non-entry rows exist
		// for LabelAp and TextField but none for ButtonAp.
		assertTrue(!rows.contains(old + " ") && rows.contains(entry + " TextField/true;") && !rows.contains("ButtonAp"), rows);
		assertTrue(rows.contains(" LabelAp/false;") && rows.contains(" TextField/false;"), rows);
		assertFalse(rows.contains("null"));
	}
}
