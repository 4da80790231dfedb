/*
 * Calls the remote GaiPromptService synchronously with a prompt id and the chat messages joined
 * into one string, returning the model's text or throwing ChatException carrying the error and
 * task id. Subclasses reuse the service constants, promptId and toRequestString. ChatBuilder
 * creates an instance of a given subclass by reflection and copies the prompt id onto it.
 */
package kd.bos.gptas.agent.llm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.gptas.agent.llm.model.GPTResult;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.output.Response;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class AiChatModel implements ChatModel {
	
	protected static final String AI_PARAM_CLOUDID = "ai";
	protected static final String AI_PARAM_APPID = "gai";
	protected static final String AI_PARAM_SERVICENAME = "GaiPromptService";
	private static final String AI_PARAM_METHODNAME = "syncCall";
	
	/**
	 * Filled by ChatBuilder or a subclass constructor; stays 0 if neither sets it.
	 */
	protected long promptId;

	public static ChatBuilder builder() {
		return new ChatBuilder<>(AiChatModel.class);
	}

	@Override
	public String name() {
		return "ai";
	}

	@Override
	public Response<AIMessage> generate(List<ChatMessage> messages) {
		Map<String, Object> gptResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
				AI_PARAM_CLOUDID, AI_PARAM_APPID, AI_PARAM_SERVICENAME, AI_PARAM_METHODNAME, new Object[] { promptId,
						toRequestString(messages), new HashMap<>(0) });
		GPTResult result = GPTResult.convertFromResult(gptResult);
		// On failure the message joins error and task id, e.g. errMsg "timeout" and task id "t1"
		// give "timeout(task_id=t1)".
		if (!result.isStatus()) {
			throw new ChatException(result.getErrMsg() + "(task_id=" + result.getTaskId() + ")");
		}
		return new Response<>(new AIMessage(result.getLlmValue()));
	}
	
	/**
	 * A null or empty list gives ""; otherwise messages are joined by a blank line, e.g. ["a",
	 * "b"] becomes "a\n\nb".
	 */
	protected String toRequestString(List<ChatMessage> messages) {
		if (CollectionUtils.isEmpty(messages)) {
			return "";
		}
		return messages.stream().map(ChatMessage::getMessage).collect(Collectors.joining("\n\n"));
	}

	public static class ChatBuilder<T extends AiChatModel> {

		private long promptId;
		private Class<T> clazz;

		public ChatBuilder(Class<T> clazz) {
			this.clazz = clazz;
		}

		/**
		 * clazz must have an accessible no-argument constructor; otherwise the reflective
		 * exception is wrapped in a RuntimeException.
		 */
		public AiChatModel build() {
			AiChatModel chat;
			try {
				chat = clazz.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			chat.promptId = promptId;
			return chat;
		}

		public ChatBuilder promptId(long promptId) {
			this.promptId = promptId;
			return this;
		}
	}
	
}
