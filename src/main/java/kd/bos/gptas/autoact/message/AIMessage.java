package kd.bos.gptas.autoact.message;

/** A model's reply: plain text or a stream; getMessage() reads a stream to its end and keeps the text. */
public class AIMessage extends ChatMessage {
	private MessageStream stream;

	public AIMessage(String text) {
		super(AI, text);
	}

	public AIMessage(MessageStream stream) {
		super(AI, null);
		this.stream = stream;
	}

	public boolean isStream() {
		return stream != null;
	}

	public MessageStream getStream() {
		return stream;
	}

	@Override
	public String getMessage() {
		if (stream != null) {
			StringBuilder sb = new StringBuilder();
			while (stream.hasNext()) {
				Object piece = stream.next();
				// Null pieces are skipped rather than appended as the text "null".
				if (piece != null) {
					sb.append(piece);
				}
			}
			// A stream can be read only once, so drop it and keep the text; later calls return
			// that text.
			stream = null;
			message = sb.toString();
		}
		return message;
	}
}
