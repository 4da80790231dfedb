// Stand-in: the platform's thread pools. executeOnce runs a task on a pool thread; while a task
// with the same key is running, another with that key is dropped.
package kd.bos.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {
	private static final Log log = LogFactory.getLog(ThreadPools.class);
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-pool");
		t.setDaemon(true);
		return t;
	});
	private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

	private ThreadPools() {
	}

	/** Waits until no task runs (the console waits so that what a command started has happened). */
	public static void awaitIdle(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!RUNNING.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	public static void executeOnce(String key, Runnable task) {
		if (!RUNNING.add(key)) {
			log.info("task {} is running, the new one is dropped", key);
			return;
		}
		POOL.execute(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				log.error("task " + key + " failed", t);
			} finally {
				RUNNING.remove(key);
			}
		});
	}
}
