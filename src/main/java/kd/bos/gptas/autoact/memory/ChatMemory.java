package kd.bos.gptas.autoact.memory;

import java.util.List;

import kd.bos.gptas.autoact.message.ChatMessage;

/** The earlier messages of an agent's conversation, sent before the new input. */
public interface ChatMemory {
	/**
	 * Called for each message to keep; an implementation may drop or ignore it.
	 */
	void add(ChatMessage message);

	List<ChatMessage> messages();
}
