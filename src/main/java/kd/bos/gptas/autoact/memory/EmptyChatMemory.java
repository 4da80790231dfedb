/*
 * A chat memory that drops every message it is given and reports an empty history, shared through
 * one singleton instance.
 */
package kd.bos.gptas.autoact.memory;

import java.util.Collections;
import java.util.List;

import kd.bos.gptas.autoact.message.ChatMessage;

/** A memory that keeps nothing. */
public class EmptyChatMemory implements ChatMemory {
	public static final EmptyChatMemory INSTANCE = new EmptyChatMemory();

	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private EmptyChatMemory() {
	}

	@Override
	public void add(ChatMessage message) {
	}

	@Override
	public List<ChatMessage> messages() {
		// The returned list is immutable, so callers must not add to it.
		return Collections.emptyList();
	}
}
