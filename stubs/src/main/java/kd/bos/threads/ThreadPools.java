// Stand-in: the platform's thread pools. executeOnce runs a task on a pool thread, one task per
// key at a time: a task whose key is running waits for it and then runs.
package kd.bos.threads;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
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
	/** the tasks waiting per running key */
	private static final Map<String, Deque<Runnable>> QUEUES = new HashMap<>();

	private ThreadPools() {
	}

	/** Waits until no task runs or waits (the console waits so that what a command started has happened). */
	public static void awaitIdle(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			synchronized (QUEUES) {
				if (QUEUES.isEmpty()) {
					return;
				}
			}
			Thread.sleep(20);
		}
	}

	public static void executeOnce(String key, Runnable task) {
		synchronized (QUEUES) {
			Deque<Runnable> queue = QUEUES.get(key);
			if (queue != null) {
				queue.add(task);
				return;
			}
			QUEUES.put(key, new ArrayDeque<>());
		}
		POOL.execute(() -> {
			Runnable next = task;
			while (next != null) {
				try {
					next.run();
				} catch (Throwable t) {
					log.error("task " + key + " failed", t);
				}
				synchronized (QUEUES) {
					next = QUEUES.get(key).poll();
					if (next == null) {
						QUEUES.remove(key);
					}
				}
			}
		});
	}
}
