/*
 * Drives the FAQ side form from end to end. FAQAction answers START_bos_qa with a URL, and opening
 * that URL shows bos_aisider_faq with four question labels. The nextlist operation swaps in four
 * different questions, and clicking a label starts the bos_qa process with the label's text as
 * input. Any other action key gives a null result.
 */
package kd.bos.gptas.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import standin.Console;

/** The FAQ side form: opened from the action's URL, four questions, the next four, one starts the process. */
class FAQTest {

	/**
	 * Reads label1 to label4 of the current page in order, so index 2 is label3.
	 */
	static List<String> labels() {
		List<String> list = new ArrayList<>();
		for (int i = 1; i <= 4; i++) {
			list.add(((Label) Console.page().getControl("label" + i)).getText());
		}
		return list;
	}

	@Test
	void theFaqFormShowsQuestionsAndStartsTheProcessWithOne() {
		Console.run("open bos_formdesigner");
		String out = Console.run("action kd.bos.gptas.homepage.FAQAction START_bos_qa");
		// Cuts the URL out of the printed "{result=...}" map: 8 skips "{result=" and the last
		// brace ends it.
		String url = out.substring(out.indexOf("{result=") + 8, out.lastIndexOf('}'));
		assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+/ierp/\\?byPageId=\\w+&isCosmicUI=true&gaiIframeSize=%7B.*%7D"), url);
		assertTrue(Console.run("open " + url).contains("form: bos_aisider_faq"));
		List<String> first = labels();
		Console.run("op nextlist");
		List<String> next = labels();
		Set<String> all = new HashSet<>(first);
		all.addAll(next);
		// Eight distinct texts prove the second set repeats none of the first.
		assertEquals(8, all.size(), first + " " + next);
		assertTrue(first.get(0).endsWith("？"));
		assertTrue(Console.run("click label3").contains("process started: bos_qa {input=" + next.get(2) + "}"));
		assertTrue(Console.run("action kd.bos.gptas.homepage.FAQAction OTHER").contains("result: null"));
	}
}
