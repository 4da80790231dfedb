/*
 * Exercises the agent framework against LLM rules set through the Console. Each rule maps a regex
 * over the prompt to a reply, and the default rule echoes the whole prompt in angle brackets, so
 * an answer shows exactly which prompt the agent built. Echo and Chain are agent interfaces built
 * by Agents.builder, and Weather is a tool class the framework constructs with the agent context.
 * Rules are reset before each test, and a test that needs its own rules first clears them with llm
 * clear.
 */
package kd.bos.gptas.autoact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.def.P;
import kd.bos.gptas.autoact.def.Tool;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.memory.EmptyChatMemory;
import kd.bos.gptas.autoact.message.MessageStream;
import standin.Console;

/** The agent framework's rules, on the project's chat models and the language-model stand-in. */
public class AgentFrameworkTest {

	/**
	 * The definition is loaded from beside the interface, and the expected answers show that its
	 * prompt is 你是测试助手。
	 */
	@Agent("./Echo.json")
	public interface Echo {
		String ask(String input);

		/**
		 * Declaring MessageStream instead of String asks for the answer in pieces.
		 */
		MessageStream stream(String input);
	}

	/**
	 * defaultTool names the tool that runs on the input before the model is asked, as the chain
	 * test shows.
	 */
	@Agent(defaultTool = "lookup")
	public interface Chain {
		default Object call(String input) {
			return Agents.callAgent(this, input);
		}

		@Tool(name = "lookup")
		default String lookup(@P("key") String key, @P("__input__") String input) {
			return "{\"doc_id\":\"9\",\"content\":\"" + key + "：" + input + "\"}";
		}
	}

	/** A tool class of an agent's definition: made with the agent's context. */
	public static class Weather {
		private final AgentContext context;

		public Weather(AgentContext context) {
			this.context = context;
		}

		public String weather(String city) {
			// Reads unit from the variables passed to Agents.builder, so 北京 gives 北京晴，摄氏 in the
			// tool test.
			return city + "晴，" + context.getContextVarProvider().get("unit");
		}
	}

	private static String read(MessageStream stream) {
		StringBuilder text = new StringBuilder();
		while (stream.hasNext()) {
			text.append(stream.next());
		}
		return text.toString();
	}

	@BeforeEach
	void rules() {
		// (?s) lets .* cross newlines, so the echo rule wraps the full multi-line prompt, which is
		// the prompt, a blank line, then the input.
		Console.run("llm clear", "llm (?s)(.*) => <$1>");
	}

	@Test
	void theDefinitionIsLoadedBesideTheInterfaceAndRefinedAndTheInputGoesLast() {
		// The prompt and the input are joined by a blank line with the input last, and refine
		// replaces the definition's prompt.
		assertEquals("<你是测试助手。\n\n今天几号>", Agents.builder(Echo.class).build().ask("今天几号"));
		JSONObject refine = new JSONObject().fluentPut("prompt", "改过的提示。");
		assertEquals("<改过的提示。\n\n今天几号>", Agents.builder(Echo.class).refine(refine).build().ask("今天几号"));
	}

	@Test
	void memoryKeepsEarlierTurnsUnlessEmpty() {
		Echo echo = Agents.builder(Echo.class).build();
		echo.ask("第一问");
		// With default memory the first question appears in the second prompt, so only a contains
		// check fits; with EmptyChatMemory the second prompt is exactly the definition prompt plus
		// the new input.
		assertTrue(echo.ask("第二问").contains("第一问"));
		Echo forgetful = Agents.builder(Echo.class).build();
		Agents.getAgentContext(forgetful).setMemory(EmptyChatMemory.INSTANCE);
		forgetful.ask("第一问");
		assertEquals("<你是测试助手。\n\n第二问>", forgetful.ask("第二问"));
	}

	@Test
	void anAsyncModelAnswersAsAStreamInPieces() {
		MessageStream stream = Agents.builder(Echo.class).build().stream("请流式回答这个问题");
		String first = stream.hasNext() ? stream.next().toString() : "";
		String rest = read(stream);
		// Both parts being non-empty proves the answer came in at least two pieces, and joining
		// them gives the echoed prompt.
		assertTrue(!first.isEmpty() && !rest.isEmpty());
		assertEquals("<你是测试助手。\n\n请流式回答这个问题>", first + rest);
	}

	@Test
	void theDefaultToolRunsFirstWithItsPropertiesThenTheAfterActionAgentOnItsResult() {
		// Renaming the Echo agent to after lets the lookup tool list it as an after-action tool.
		Object echo = Agents.builder(Echo.class).refine(new JSONObject().fluentPut("name", "after")).build();
		Chain chain = Agents.builder(Chain.class).agentAsTool(echo).build();
		kd.bos.gptas.autoact.model.Tool lookup = Agents.getAgentContext(chain).getTool("lookup");
		// The key property fills lookup's key parameter, so with input 北京 the tool returns content
		// 天气：北京, and the after agent receives that result.
		lookup.getProperties().put("key", "天气");
		lookup.getAfterActionTools().add("after");
		String answer = read((MessageStream) chain.call("北京"));
		// The expected prompt is the definition prompt, the tool's JSON result, then the original
		// input, each part separated by a blank line.
		assertEquals("<你是测试助手。\n\n{\"doc_id\":\"9\",\"content\":\"天气：北京\"}\n\n北京>", answer);
	}

	@Test
	void theModelCallsToolsUntilItAnswersInText() {
		// The first rule answers in text once the prompt holds a weather result; until then the
		// second rule asks for a weather call with city 北京, so the model is asked again after one
		// tool run.
		Console.run("llm clear", "llm Tool weather returned:\\s*(\\S+) => 答：$1",
				"llm weather\\(city => {\"tool\": \"weather\", \"arguments\": {\"city\": \"北京\"}}");
		Map<String, Object> vars = new HashMap<>(Collections.singletonMap("unit", "摄氏"));
		JSONObject define = new JSONObject().fluentPut("tools", Weather.class.getName());
		assertEquals("答：北京晴，摄氏", Agents.builder(Echo.class, vars).refine(define).build().ask("北京天气"));

		// A call that names arg0 instead of city is expected to end in a ChatException.
		Console.run("llm clear", "llm .* => {\"tool\": \"weather\", \"arguments\": {\"arg0\": \"北京\"}}");
		assertThrows(ChatException.class, () -> Agents.builder(Echo.class, vars).refine(define).build().ask("北京天气"));
	}
}
