/*
 * Drives the skill form and the skill list through console commands, then checks both the printed
 * output and the values left in the current form's model. The first test picks an API in the
 * picker, runs save, refresh and save, and then submits. The second checks that a fenced markdown
 * text survives the same save cycle. The third seeds an enabled and a disabled skill and compares
 * the lookup list with the plain list.
 */
package kd.bos.gptas.km.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Console;
import standin.Seed;

/** The skill form with its API picker, and the skill list as a picker shows it. */
class SkillScreensTest {

	@Test
	void aSkillGetsItsApiFromThePickerAndKeepsItsTextOverSaves() {
		Console.run("open bos_skillcorpus", "set number ss_css", "set name 样式", "set markdownap {\"tools\": []}");
		String out = Console.run("click api");
		assertTrue(out.contains("name=Assistant, ") && out.contains("entryentity.selected: [0]"), out);
		assertTrue(out.contains("name=CustomCSSAgent, ") && out.contains("api=kd.bos.gptas.customcss.CustomCSSAgentAction$Agent"), out);
		// The picker row is found by scanning the name column from row 0. The loop has no bound,
		// so it relies on the assertion above having shown CustomCSSAgent in the list.
		int css = 0;
		while (!"CustomCSSAgent".equals(Console.model().getValue("name", css))) {
			css++;
		}
		// Save, refresh and save again checks that reloading the record does not alter the stored
		// text: inputcontent_tag must still equal what was typed into markdownap.
		Console.run("row entryentity " + css, "click btnok", "op save", "op refresh", "op save");
		assertEquals("CustomCSSAgent", Console.model().getValue("api"));
		assertEquals("{\"tools\": []}", Console.model().getValue("inputcontent_tag"));
		// Reopening the picker must preselect the same row index that the scan found.
		assertTrue(Console.run("click api").contains("entryentity.selected: [" + css + "]"));
		out = Console.run("close", "op submit");
		assertTrue(out.contains("status: B") && out.contains("markdownap.mode: preview") && out.contains("api: CustomCSSAgent"), out);
		Console.run("close");
	}

	@Test
	void aSkillTextStartingWithItsOwnFenceKeepsIt() {
		// The command holds an escaped \n, while the assertion below expects real newlines in the
		// stored text, fences included.
		Console.run("open bos_skillcorpus", "set number ss_fence", "set name 围栏", "set markdownap ```json\\n{}\\n```",
				"op save", "op refresh", "op save");
		assertEquals("```json\n{}\n```", Console.model().getValue("inputcontent_tag"));
		Console.run("close");
	}

	@Test
	void theLookupListShowsEnabledSkillsOnly() {
		Seed.save("bos_skillcorpus", "{number:'ss_on', status:'B', enable:'1'}");
		Seed.save("bos_skillcorpus", "{number:'ss_off', status:'B', enable:'0'}");
		String out = Console.run("list bos_skillcorpus lookup");
		assertTrue(out.contains("number=ss_on,") && !out.contains("number=ss_off,"), out);
		// The plain list also shows the disabled skill, so only the lookup mode filters on enable.
		assertTrue(Console.run("close", "list bos_skillcorpus").contains("number=ss_off,"));
		Console.run("close");
	}
}
