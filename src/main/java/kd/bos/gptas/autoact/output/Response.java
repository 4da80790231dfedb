/*
 * Holds one model result of type T, read back through content().
 */
package kd.bos.gptas.autoact.output;

/** What a model returns. */
public class Response<T> {
	private final T content;

	public Response(T content) {
		this.content = content;
	}

	public T content() {
		return content;
	}
}
