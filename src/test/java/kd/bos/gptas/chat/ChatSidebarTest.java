/*
 * Drives the chat side-bar form through Console commands as different users. A one-time setup
 * seeds a cosmic_qa library with one submitted knowledge item, ask sends a getChatAnswer event,
 * and the tests read the console output for pushed messages and form data. The assistant test
 * reuses the setup of DevAssistantServiceTest. Each test switches back to administrator at its
 * end, so later tests start as that user.
 */
package kd.bos.gptas.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import standin.Console;
import standin.Seed;

/** The chat side bar: the agreement gate, streamed answers from QA and from an assistant, stop and feedback. */
class ChatSidebarTest {

	/** The side bar's QA library is "cosmic_qa". */
	@BeforeAll
	static void library() throws InterruptedException {
		// Starts with no LLM rules left over from other tests.
		Console.run("llm clear");
		// Seeds only when cq_k is missing, and checks the library separately because another test
		// may already have created cosmic_qa.
		if (BusinessDataServiceHelper.loadFromCache("knl_corpus", new QFilter("number", "=", "cq_k").toArray()).isEmpty()) {
			if (BusinessDataServiceHelper.loadFromCache("corpus_libs", new QFilter("number", "=", "cosmic_qa").toArray()).isEmpty()) {
				Seed.save("corpus_libs", "{number:'cosmic_qa', indexmethod:'KINGDEE_EMBEDDING', type_id:1001}");
			}
			long group = Seed.id("knl_group", "{number:'cq_g', type:'cosmic_qa'}");
			DynamicObject k = Seed.save("knl_corpus", "{number:'cq_k', name:'出差申请', datasource_id:1002, group_id:" + group
					+ ", segmententity:[{segment_tag:'出差要先在系统提交出差申请'}]}");
			OperateOption option = OperateOption.create();
			option.setVariableValue("type", "cosmic_qa");
			// Submits the item with type cosmic_qa, then waits up to 30000 ms for the thread pools
			// to go idle, so work started by the submit is finished before any question is asked.
			OperationServiceHelper.executeOperate("submit", "knl_corpus", new DynamicObject[] { k }, option);
			ThreadPools.awaitIdle(30000);
		}
	}

	private static String ask(String requestId, String assistant, String question) {
		// The session id is the request id plus s, so cr1 gives cr1s; assistant -1 is used for the
		// library answers and a number such as as_ok for an assistant.
		return Console.run("event getChatAnswer {\"msg\":\"" + question + "\",\"chatSessionId\":\"" + requestId + "s\",\"requestId\":\""
				+ requestId + "\",\"assistant\":\"" + assistant + "\"}");
	}

	@Test
	void answersStreamOnlyAfterTheUserAgreesAndFeedbackIsStored() {
		String out = Console.run("user lisi", "open bos_chat_ai_customcontrol");
		// A fresh open for lisi shows userAgree false together with the privacy data.
		assertTrue(out.contains("\"userAgree\":false") && out.contains("privacyData"), out);
		out = ask("cr0", "-1", "出差怎么申请");
		// Before the user agrees the question is dropped, so the output ends with the echoed
		// command and holds no push lines.
		assertTrue(out.endsWith("\"assistant\":\"-1\"}\n") && !out.contains("push:"), out); // dropped: nothing follows the command
		out = Console.run("event showAgreeForm", "click btnagree");
		assertTrue(out.contains("\"userAgree\":true") && out.contains("questions"), out);

		out = ask("cr1", "-1", "出差怎么申请");
		// The pushed answer holds the knowledge text and a reference entry named 出差申请 with a
		// linkId, and the form data ends with end true.
		assertTrue(out.contains("push:") && out.contains("出差要先") && out.contains("\"content\":\"出差申请\",\"linkId\""), out);
		assertTrue(out.contains("customcontrolap.data: {\"messages\"") && out.contains("\"end\":true"), out);

		// Feedback of type C sent with assistantId -1 is expected to be saved as a bos_qaresult
		// row with billno FB_SIDE.
		Console.run("event fbSubmit {\"id\":\"FB_SIDE\",\"linkIds\":[],\"types\":[\"不准确\"],\"assistantId\":\"-1\","
				+ "\"question\":\"出差怎么申请\",\"answer\":\"出差要先申请\",\"type\":\"C\",\"description\":\"少了审批\"}");
		DynamicObject fb = BusinessDataServiceHelper.loadSingle("bos_qaresult", "id", new QFilter("billno", "=", "FB_SIDE").toArray());
		assertEquals("C", fb.getString("type"));
		// For the -1 sent in the event, the stored assistant_id is expected to be 100000.
		assertEquals(100000L, fb.getLong("assistant_id"));

		// Marks cr2 as chatting directly, so answerStop can be checked without an answer actually
		// running.
		ChatAiUtils.beginChat("cr2");
		Console.run("event answerStop {\"requestId\":\"cr2\"}");
		assertFalse(ChatAiUtils.isChatting("cr2"));
		Console.run("close", "user administrator");
	}

	@Test
	void anAssistantAnswersInTheSideBarAndTheHomePageListsTheAssistants() throws InterruptedException {
		// Runs the assistant setup, which returns early when its data already exists.
		kd.bos.gptas.agent.DevAssistantServiceTest.assistant();
		Console.run("user zhangsan", "open bos_chat_ai_customcontrol", "event showAgreeForm", "click btnagree");
		String out = ask("cr3", "as_ok", "怎么填写报销单");
		assertTrue(out.contains("\"end\":true") && out.contains("报销需要"), out);
		out = Console.run("close", "open gptas_apphome");
		assertTrue(out.contains("\"openFrom\":\"APP_HOME\""), out);
		// The first home-page card is expected to be the QA assistant with the qa icon.
		java.util.Map<String, Object> card = kd.bos.gptas.km.assistant.AssistantCorpusUtils.assistantForHomePage().get(0);
		assertEquals("知识问答助手", card.get("name"));
		assertTrue(card.get("icon").toString().endsWith("gptas_assistant_qa.png"));
		Console.run("close", "user administrator");
	}
}
