/*
 * Drives the retrieval test form over the qa_lib library that QAServiceTest.knowledge seeds once.
 * The first test searches, answers synchronously from the listed rows, answers again in async
 * mode, and then reads the sumamry output with chkremovewhy set. The second test runs two
 * questions in one session and reads the history back for that session user and for another user.
 */
package kd.bos.gptas.milvus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.qa.QAServiceTest;
import standin.Console;

/** The retrieval test form: a search over a library, answers from the found chunks, a session and its history. */
class MilvusTestPluginTest {
	static final String PAY = QAServiceTest.PAY;

	@BeforeAll
	static void library() throws InterruptedException {
		// This reuses the other class's setup, so both classes share the qa_lib data; the setup
		// returns early when the library already exists.
		QAServiceTest.knowledge();
	}

	@Test
	void aSearchListsScoredChunksWithArticlesAndAnswersFromThem() {
		String out = Console.run("open gptas_milvustest", "set repo qa_lib", "set content 怎么填写报销单", "set top 1", "click btnok");
		assertTrue(out.contains("chunk=" + PAY) && out.contains("article=qa_pay") && out.contains("groupnumber=qa_g,"), out);
		// With top set to 1, the search lists a single chunk row.
		assertEquals(1, Console.model().getEntryRowCount("entryentity"));
		out = Console.run("click btnanswer");
		assertTrue(out.contains("markdownap.text: " + PAY + "\n") && out.contains("entryentity[0].color: lightgreen"), out);
		assertFalse(out.contains("tip:"), out);
		// answering again answers from the rows shown: no new search for the unedited question
		Console.run("set top 2", "click btnanswer");
		assertEquals(1, Console.model().getEntryRowCount("entryentity"));
		out = Console.run("set enableasync true", "click btnanswer", "show");
		// In async mode the answer arrives as a pushed setText call on markdownap, and show
		// reports the answer button enabled again afterwards.
		assertTrue(out.contains("push: [{\"key\":\"markdownap\",\"method\":\"setText\"") && out.contains("btnanswer.enabled: true"), out);
		assertTrue(out.contains("markdownap.text: " + PAY + "\n"), out);
		out = Console.run("set chkremovewhy true", "set content How do I apply for leave?", "click btnok");
		assertTrue(out.contains("sumamry: apply leave\n"), out);
		Console.run("close");
	}

	@Test
	void aFollowUpInASessionIsAnsweredAndShownInTheHistory() {
		Console.run("open gptas_milvustest", "set repo qa_lib", "set enablemulti true", "set sessionid mt_s1", "set sessionuser administrator",
				"set content 怎么填写报销单", "click btnok", "click btnanswer");
		String out = Console.run("set content 那请假呢", "click btnanswer", "click btnhis", "show");
		assertTrue(out.contains("markdownap.text: 请假要在系统里提交请假申请"), out);
		assertEquals(2, Console.model().getEntryRowCount("entryh"));
		// The stored history answer is the answer text followed by the ######## marker.
		assertTrue(((String) Console.model().getValue("hanswer", 1)).startsWith("请假要在系统里提交请假申请########"));
		assertTrue(out.contains("lastreffile: [{") && out.contains("\"name\":\"请假流程\""), out);
		// another session user: the history is that user's too (none)
		Console.run("set sessionuser zhangsan", "click btnhis");
		assertEquals(0, Console.model().getEntryRowCount("entryh"));
		Console.run("close");
	}
}
