package kd.bos.gptas.autoact.message;

/** A reply that arrives in pieces; next() gives the next String piece. */
public interface MessageStream {
	boolean hasNext();

	/**
	 * Returns Object; callers such as AIMessage append it as text.
	 */
	Object next();
}
