/*
 * Tests the dev-assistant service end to end: a one-time setup seeds a skill and three assistants
 * over the QA library, a helper drains the service's message stream into one string, and the tests
 * compare that text with the expected answer or check the error each bad assistant raises. The
 * side-bar test calls the same setup, so it has to work when run a second time.
 */
package kd.bos.gptas.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.agent.llm.model.AiResponse;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.qa.QAServiceTest;
import kd.bos.service.ServiceFactory;
import standin.Seed;

/** An assistant answers through its skill agent from its libraries' knowledge. */
public class DevAssistantServiceTest {

	@BeforeAll
	public static void assistant() throws InterruptedException {
		// Seeds the QA knowledge first, because the qa_lib library loaded below must already
		// exist.
		QAServiceTest.knowledge();
		// An existing as_ok means an earlier call already seeded everything, so the setup returns
		// instead of saving duplicates.
		if (!kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache("bos_corpus_assistant",
				new kd.bos.orm.query.QFilter("number", "=", "as_ok").toArray()).isEmpty()) {
			return;
		}
		// The skill runs the CustomCSSAgent API with a prompt that asks for an answer to the last
		// line's question from the knowledge, and with no tools.
		long skill = Seed.id("bos_skillcorpus", "{number:'as_skill', api:'CustomCSSAgent', enable:'1', inputcontent_tag:"
				+ "'{\"prompt\":\"请根据知识回答最后一行的问题。\",\"tools\":[]}'}");
		long lib = (Long) kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("corpus_libs", "id",
				new kd.bos.orm.query.QFilter("number", "=", "qa_lib").toArray()).getPkValue();
		String skills = ", skillconfentry:[{skill_id:" + skill + ", skillenable:true}]}";
		// as_ok and as_badprompt differ only in their prompt value, so a failure of as_badprompt
		// points at prompt lookup; as_none has neither libraries nor skills.
		Seed.save("bos_corpus_assistant", "{number:'as_ok', name:'助手', prompt:'100001', libs:[" + lib + "]" + skills);
		Seed.save("bos_corpus_assistant", "{number:'as_badprompt', name:'坏助手', prompt:'999', libs:[" + lib + "]" + skills);
		Seed.save("bos_corpus_assistant", "{number:'as_none', name:'没有技能', prompt:'100001'}");
	}

	private static String ask(String assistant) {
		// The service returns a stream, and reading it to the end gives the whole answer, so the
		// tests compare full text rather than pieces.
		MessageStream stream = (MessageStream) ServiceFactory.getService(DevAssistantService.class).process(assistant, "怎么填写报销单");
		StringBuilder text = new StringBuilder();
		while (stream.hasNext()) {
			text.append(stream.next());
		}
		return text.toString();
	}

	@Test
	void theAssistantStreamsAnAnswerFromItsLibrary() {
		assertEquals(QAServiceTest.PAY, ask("as_ok"));
	}

	@Test
	void unknownAssistantsMissingSkillsAndFailingModelsAreErrors() {
		// as_nobody is never seeded, so the service must report it as missing.
		assertTrue(assertThrows(RuntimeException.class, () -> ask("as_nobody")).getMessage().contains("Assistant not found"));
		assertTrue(assertThrows(RuntimeException.class, () -> ask("as_none")).getMessage().contains("No enabled skills"));
		assertTrue(assertThrows(ChatException.class, () -> ask("as_badprompt")).getMessage().contains("prompt not found"));
		// A failed model reply with status false and errCode 500 converts to a ChatException whose
		// message is the reply's message followed by the code in parentheses.
		ChatException e = assertThrows(ChatException.class, () -> AiResponse.convert(
				JsonParser.parseString("{\"errCode\":500,\"status\":false,\"message\":\"模型不可用\"}").getAsJsonObject()));
		assertEquals("模型不可用(error_code=500)", e.getMessage());
	}
}
