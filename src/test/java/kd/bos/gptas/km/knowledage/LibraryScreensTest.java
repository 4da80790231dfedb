/*
 * Drives the library wizard (corpus_libs), the library list, the knowledge list and the knowledge
 * form through Console commands. newLibrary, saveLibrary, knowledgeList and rowOf are also called
 * by the other test classes in this package, so changing their commands changes those tests. The
 * tests here cover the wizard's chunk settings and validation, and which libraries open the
 * knowledge list with which buttons. They also cover how code, text and video knowledge is
 * segmented, and how a library locks its number and index method once it holds knowledge.
 */
package kd.bos.gptas.km.knowledage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.IListView;
import standin.Console;

/** The library wizard, the library and knowledge lists, groups, knowledge and segments. */
class LibraryScreensTest {

	/** A new library in the wizard; then the commands given, whose output is returned. */
	static String newLibrary(String number, String type, String... more) {
		// Starts from the library list, so a later close returns to it.
		Console.run("list corpus_libs", "op new", "set number " + number, "set name " + number, "set type " + type,
				"set indexmethod KINGDEE_EMBEDDING");
		return Console.run(more);
	}

	/** A new library saved with custom chunks on the separators. */
	static void saveLibrary(String number, String type, String separators) {
		// Two next steps reach the chunk step, where the separators given apply before OK saves.
		newLibrary(number, type, "set separators " + separators, "click btnnextstep", "click btnnextstep", "click btnok");
	}

	/** From the library list: the library's knowledge list with a new group. */
	static void knowledgeList(String library, String group) {
		// Closes the wizard and refreshes the list so the new library appears in it.
		Console.run("close", "op refresh");
		// Rows are selected by index; the group is saved from the knowledge list that knl_mgmt
		// opened.
		Console.run("select " + rowOf(library), "click knl_mgmt", "open knl_group",
				"set number " + group, "set name " + group, "op save", "close");
	}

	static int rowOf(String number) {
		for (String line : Console.run("show").split("\n")) {
			// Reads the index from a line such as rows[3]...number=x, and the comma after the
			// number keeps lw_auto from matching lw_auto0.
			if (line.startsWith("rows[") && line.contains("number=" + number + ",")) {
				return Integer.parseInt(line.substring(5, line.indexOf(']')));
			}
		}
		// No match fails the test instead of returning an index.
		throw new AssertionError(number + " is not listed");
	}

	@Test
	void theWizardSavesAutoChunkSettingsAndRefusesCustomWithoutSeparators() {
		// OK is not available on the first step of the wizard.
		assertTrue(newLibrary("lw_auto", "knowledge_qa", "click btnok").contains("btnok is hidden or disabled"));
		String out = Console.run("click btnnextstep", "click btnnextstep", "click btnok");
		assertTrue(out.contains("tip: 请选择分隔符。") && out.contains("operation save cancelled"), out);
		// The last-step button returns to the data source tab.
		assertTrue(Console.run("click btnlaststep").contains("steptab.current: tabdatasource"));
		// Row 0 of strategyentry chooses auto chunks, which need no separators.
		out = Console.run("click btnnextstep", "row strategyentry 0", "click btnok");
		assertTrue(out.contains("save done") && out.contains("bill EDIT"), out);
		// Auto chunks save the default size 650 and separators ",.,。,".
		assertEquals(650, Console.model().getValue("chunksize"));
		assertEquals(",.,。,", Console.model().getValue("separators"));
		// auto chunks after the index method was cleared: saved with chunk size 0
		newLibrary("lw_auto0", "knowledge_qa", "set indexmethod", "click btnnextstep", "click btnnextstep", "row strategyentry 0");
		assertTrue(Console.run("click btnok").contains("save done"));
		assertEquals(0, Console.model().getValue("chunksize"));

		// The source list offers video but not developer_community.
		assertTrue(Console.run("list knl_source").contains("number=video") && !Console.run("show").contains("developer_community"));
		newLibrary("lw_code", "code_gen_java");
		// A code library gets datasource local and cannot change it.
		assertEquals("local", Console.model().getValue("datasource"));
		assertTrue(Console.run("set datasource community").contains("datasource is locked"));
	}

	@Test
	void knowledgeManagementOpensALibraryWithoutTypeAndPassesNothingLeftFromTheRowBefore() {
		saveLibrary("lw_kjava", "code_gen_java", ",;,");
		newLibrary("lw_knotype", "knowledge_qa", "set type", "set separators 。", "click btnnextstep", "click btnnextstep", "click btnok");
		newLibrary("lw_knoindex", "knowledge_qa", "set indexmethod", "set separators 。", "click btnnextstep", "set datasource local",
				"click btnnextstep", "click btnok");
		Console.run("close", "op refresh");
		// A code library is opened and left first, so the next row shows whether any of its state
		// carries over.
		Console.run("select " + rowOf("lw_kjava"), "click knl_mgmt", "back");
		String out = Console.run("select " + rowOf("lw_knoindex"), "click knl_mgmt", "back");
		// A library without an index method hides importcode.
		assertTrue(out.contains("importcode.visible: false"), out);
		out = Console.run("select " + rowOf("lw_knotype"), "click knl_mgmt");
		// A library without a type still opens its knowledge list without error.
		assertTrue(out.contains("show form list knl_corpus") && !out.contains("error"), out);
	}

	@Test
	void codeKnowledgeGetsJavaSegmentsAndTheLibraryLocksOnceItHoldsKnowledge() {
		saveLibrary("lw_java", "code_gen_java", ",;,");
		knowledgeList("lw_java", "lwg");
		Console.run("op new", "set number A.java", "set name A", "set group lwg",
				"set markdownap /** 类A */\\npublic class A {\\n\\tpublic void a() {\\n\\t}\\n}", "op save");
		assertTrue(((String) Console.model().getValue("codedes")).contains("public class A"));
		DynamicObjectCollection segments = Console.model().getEntryEntity("segmententity");
		assertEquals(1, segments.size());
		// The segment opens with a line naming the class and the functions it holds.
		assertTrue(segments.get(0).getString("segment_tag").startsWith("//public class A 包含的函数"));
		DynamicObject group = (DynamicObject) Console.model().getValue("group");
		assertEquals("lw_java", group.getString("type"));
		assertEquals("lwg", group.getString("longnumber"));
		Console.run("row segmententity 0", "click edit", "set segment_tag 新分段", "click btnok");
		assertEquals("新分段", Console.model().getValue("segment_tag", 0));

		String out = Console.run("close", "back", "op refresh");
		// Leaving the form and refreshing shows the library now counts one knowledge row.
		assertTrue(out.contains("number=lw_java") && out.contains("knlcount=1"), out);
		Console.run("select " + rowOf("lw_java"));
		Console.run("open corpus_libs " + ((IListView) Console.page()).getFocusRowPkId());
		// Number and index method are both disabled once the library holds knowledge.
		assertFalse(Console.page().isEnabled("number") || Console.page().isEnabled("indexmethod"));
		out = Console.run("click btnnextstep", "click btnnextstep");
		// Only one strategy row is left to choose.
		assertTrue(out.contains("strategyentry[0]") && !out.contains("strategyentry[1]"), out);
	}

	@Test
	void textAndVideoKnowledgeAreSplitByTheirSplitters() {
		saveLibrary("lw_text", "knowledge_qa", ",。,");
		knowledgeList("lw_text", "lwt");
		Console.run("op new", "set number t1", "set name 文本", "set group lwt", "set markdownap 第一句。第二句。", "op save");
		// The two sentences stay in one segment, and only the final 。 is dropped.
		assertEquals("第一句。第二句", Console.model().getValue("segment_tag", 0));
		Console.run("op new", "set number v1", "set name 视频", "set group lwt", "set datasource video",
				"set markdownap 开场\\n第一节 00:05\\n打开设计器\\n第二节 01:00\\n保存", "op save");
		assertEquals(2, Console.model().getEntryRowCount("segmententity"));
		// Time 01:00 of the second section becomes 60, so times read as minutes and seconds; the
		// opening line makes no segment of its own.
		assertEquals(60, Console.model().getValue("segtime", 1));
		assertEquals("保存", Console.model().getValue("segment_tag", 1));
		// A video's file path is set to its number.
		assertEquals("v1", Console.model().getValue("filepath"));
		// opened with no library behind it: split with the splitter's defaults
		Console.run("list corpus_libs", "open knl_corpus", "set number t0", "set name 无库", "set markdownap 一句。", "op save");
		// Without a library the splitter's defaults keep the final 。.
		assertEquals("一句。", Console.model().getValue("segment_tag", 0));
	}
}
