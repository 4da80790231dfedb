package kd.bos.gptas.autoact.message.read;

/** A source of text pieces; null means the end. */
public interface LineReader {
	/**
	 * Null only at the end; IterMessageStream stops reading there.
	 */
	String read();
}
