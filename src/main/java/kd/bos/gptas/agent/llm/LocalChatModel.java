/*
 * Calls the prompt OpenAPI endpoint synchronously through OpenApiClient, sending a JSON body with
 * the prompt number, a non-stream flag, empty variables and the joined messages, and returns the
 * model's text. Every failure is wrapped as a ChatException. ChatBuilder defaults the prompt
 * number to AiChatModelFactory.LOCAL_PROMPTNUMBER and creates the requested subclass by
 * reflection, which LocalAsyncChatModel also uses.
 */
package kd.bos.gptas.agent.llm;

import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.gptas.agent.AiChatModelFactory;
import kd.bos.gptas.agent.llm.model.AiResponse;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.monitor.Cost;
import kd.bos.gptas.autoact.output.Response;
import kd.bos.gptas.autoact.util.JsonUtil;
import kd.bos.gptas.openapi.OpenApiClient;

import org.apache.commons.collections4.CollectionUtils;

public class LocalChatModel implements ChatModel {

	private static OpenApiClient openApiClient = OpenApiClient.builder().build();

	/**
	 * Set only through ChatBuilder.build.
	 */
	protected String promptNumber;

	public static ChatBuilder builder() {
		return new ChatBuilder<>(LocalChatModel.class);
	}

	@Override
	public String name() {
		return "local";
	}

	@Override
	public Response<AIMessage> generate(List<ChatMessage> messages) {
		// The timing trace is named after the runtime class, so a subclass reports under its own
		// name.
		try (Cost ignored = Cost.trace(this.getClass().getSimpleName() + ".generate")) {
			JsonObject jsonObject = openApiClient.requestPost("/kapi/v2/gai/prompt/syncCall", toRequestJsonString(messages));
			AiResponse aiResponse = AiResponse.convert(jsonObject);
			return new Response<>(new AIMessage(aiResponse.getData().getLlmValue()));
		} catch (Exception e) {
			throw ChatException.asChatException(e);
		}
	}
	
	/**
	 * Produces, for example, {"stream":false,"promptNumber":"p","varParams":{},"input":"a\n\nb"};
	 * key order follows the HashMap, and an empty or null message list sends "" as input.
	 */
	protected String toRequestJsonString(List<ChatMessage> messages) {
		Map<String, Object> ret = new HashMap<>();
		ret.put("stream", Boolean.FALSE);
		ret.put("promptNumber", promptNumber);

		Map<String, String> varParams = new HashMap<>(1);
		ret.put("varParams", varParams);

		String input = "";
		if (CollectionUtils.isNotEmpty(messages)) {
			input = messages.stream().map(ChatMessage::getMessage).collect(Collectors.joining("\n\n"));
		}
		ret.put("input", input);
		return JsonUtil.toJSONString(ret, new SerializerFeature[0]);
	}

	public static class ChatBuilder<T extends LocalChatModel> {

		/**
		 * Used whenever promptNumber is never called on the builder.
		 */
		private String promptNumber = AiChatModelFactory.LOCAL_PROMPTNUMBER;
		private Class<T> clazz;

		public ChatBuilder(Class<T> clazz) {
			this.clazz = clazz;
		}

		/**
		 * clazz must have an accessible no-argument constructor; otherwise the reflective
		 * exception is wrapped in a RuntimeException.
		 */
		public LocalChatModel build() {
			LocalChatModel chat;
			try {
				chat = clazz.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			chat.promptNumber = promptNumber;
			return chat;
		}

		public ChatBuilder promptNumber(String promptNumber) {
			this.promptNumber = promptNumber;
			return this;
		}
	}

}
