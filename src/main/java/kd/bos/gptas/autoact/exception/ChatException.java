package kd.bos.gptas.autoact.exception;

/** A failure while talking to a model or running an agent. */
public class ChatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ChatException(String message) {
		super(message);
	}

	public ChatException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A ChatException is returned unchanged; anything else is wrapped, using toString() when the
	 * message is null.
	 */
	public static ChatException asChatException(Throwable e) {
		return e instanceof ChatException ? (ChatException) e : new ChatException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}
}
