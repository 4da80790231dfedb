// Stand-in: the platform's thread pools. executeOnce runs a task once on a pool thread (the key
// names it in the log).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {
	private static final Log log = LogFactory.getLog(ThreadPools.class);
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-pool");
		t.setDaemon(true);
		return t;
	});
	private static final AtomicInteger RUNNING = new AtomicInteger();

	private ThreadPools() {
	}

	/** Waits until no task runs (the console waits so that what a command started has happened). */
	public static void awaitIdle(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (RUNNING.get() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	public static void executeOnce(String key, Runnable task) {
		RUNNING.incrementAndGet();
		POOL.execute(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				log.error("task " + key + " failed", t);
			} finally {
				RUNNING.decrementAndGet();
			}
		});
	}
}
