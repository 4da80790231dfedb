/*
 * Contract for a named chat model whose generate call takes the whole message list and returns the
 * reply wrapped in a Response.
 */
package kd.bos.gptas.autoact.llm;

import java.util.List;

import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.output.Response;

public interface ChatModel {
	String name();

	Response<AIMessage> generate(List<ChatMessage> messages);
}
