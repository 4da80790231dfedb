package kd.bos.gptas.autoact.monitor;

import kd.bos.gptas.autoact.log.Logable;

/** Logs the time between trace(name) and close(): at info when it took 1 s or more, else at debug. */
public class Cost implements AutoCloseable, Logable {
	private final String name;
	/**
	 * Set when trace() creates the object, so timing starts at trace().
	 */
	private final long start = System.currentTimeMillis();

	private Cost(String name) {
		this.name = name;
	}

	public static Cost trace(String name) {
		return new Cost(name);
	}

	@Override
	public void close() {
		// Wall-clock time, so a change to the system clock skews the result.
		long ms = System.currentTimeMillis() - start;
		// For example, 1000 ms is logged at info and 999 ms at debug.
		if (ms >= 1000) {
			logger.info("{} took {} ms", name, ms);
		} else {
			logger.debug("{} took {} ms", name, ms);
		}
	}
}
