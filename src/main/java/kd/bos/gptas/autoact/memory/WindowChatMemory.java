/*
 * Keeps a sliding window of the newest messages: add appends and then evicts from the front, and
 * messages returns a snapshot; both are synchronized on the instance.
 */
package kd.bos.gptas.autoact.memory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.gptas.autoact.message.ChatMessage;

/** Keeps the last maxMessages messages. */
public class WindowChatMemory implements ChatMemory {
	private final int maxMessages;
	private final LinkedList<ChatMessage> window = new LinkedList<>();

	public WindowChatMemory(int maxMessages) {
		this.maxMessages = maxMessages;
	}

	@Override
	public synchronized void add(ChatMessage message) {
		window.add(message);
		// With maxMessages 3, a fourth add removes the oldest message and leaves three.
		while (window.size() > maxMessages) {
			window.removeFirst();
		}
	}

	@Override
	public synchronized List<ChatMessage> messages() {
		// A copy, so a caller iterating it is not affected by later adds.
		return new ArrayList<>(window);
	}
}
