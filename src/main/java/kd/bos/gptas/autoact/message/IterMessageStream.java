/*
 * Turns a LineReader into a MessageStream. hasNext reads ahead until a mapped piece is buffered or
 * the reader returns null, next hands over the buffered piece and clears the buffer, and close
 * runs the closer at most once.
 */
package kd.bos.gptas.autoact.message;

import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.message.read.LineReader;

/** Reads pieces from a LineReader until null, maps each (a null mapping is skipped), and closes the closer at the end or on failure. */
public class IterMessageStream implements MessageStream, Logable {
	private final LineReader reader;
	private final AutoCloseable closer;
	private final Function<String, String> mapper;
	/**
	 * Piece read ahead by hasNext; null means none is waiting.
	 */
	private String nextPiece;
	/**
	 * Set once the reader has ended or failed; after that hasNext reads nothing more.
	 */
	private boolean ended;

	public IterMessageStream(LineReader reader, AutoCloseable closer, Function<String, String> mapper) {
		this.reader = reader;
		this.closer = closer;
		this.mapper = mapper;
	}

	@Override
	public boolean hasNext() {
		// Loops because a line the mapper turns into null is skipped and the next line is read.
		while (nextPiece == null && !ended) {
			try {
				String line = reader.read();
				if (line == null) {
					close();
				} else {
					nextPiece = mapper == null ? line : mapper.apply(line);
				}
			} catch (RuntimeException e) {
				close();
				throw ChatException.asChatException(e);
			}
		}
		return nextPiece != null;
	}

	@Override
	public Object next() {
		// Calling hasNext here lets next work without a prior hasNext call.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		String piece = nextPiece;
		nextPiece = null;
		return piece;
	}

	private void close() {
		if (ended) {
			return;
		}
		ended = true;
		if (closer != null) {
			try {
				closer.close();
			} catch (Exception e) {
				logger.warn("closing the message stream failed: {}", e.toString());
			}
		}
	}
}
