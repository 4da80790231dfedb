package kd.bos.gptas.autoact.message;

/** One message sent to a model: a role (system, user, ai, tool) and its text. */
public class ChatMessage {
	public static final String SYSTEM = "system";
	public static final String USER = "user";
	public static final String AI = "ai";
	public static final String TOOL = "tool";

	private final String role;
	/**
	 * Protected and mutable so AIMessage can fill it in after reading its stream.
	 */
	protected String message;

	public ChatMessage(String role, String message) {
		this.role = role;
		this.message = message;
	}

	public String getRole() {
		return role;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Calls getMessage(), so printing a streamed AIMessage reads the whole stream.
		return role + ": " + getMessage();
	}
}
