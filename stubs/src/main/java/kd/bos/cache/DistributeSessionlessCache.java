// Stand-in: the platform's distributed cache (a Redis-like store), kept in this process's memory:
// strings, maps and lists under keys, with expiry in seconds; thread-safe.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
	private static final class Entry {
		Object value;
		long expireAt;
	}

	private final Map<String, Entry> store = new HashMap<>();

	private Entry live(String key) {
		Entry e = store.get(key);
		if (e != null && e.expireAt > 0 && e.expireAt <= System.currentTimeMillis()) {
			store.remove(key);
			return null;
		}
		return e;
	}

	private void store(String key, Object value, long ttlMillis) {
		Entry e = new Entry();
		e.value = value;
		e.expireAt = ttlMillis > 0 ? System.currentTimeMillis() + ttlMillis : 0;
		store.put(key, e);
	}

	@SuppressWarnings("unchecked")
	private List<String> list(String key, int ttlSeconds) {
		Entry e = live(key);
		if (e == null || !(e.value instanceof List)) {
			store(key, new ArrayList<String>(), ttlSeconds * 1000L);
			e = store.get(key);
		} else if (ttlSeconds > 0) {
			e.expireAt = System.currentTimeMillis() + ttlSeconds * 1000L;
		}
		return (List<String>) e.value;
	}

	public synchronized String get(String key) {
		Entry e = live(key);
		return e == null || !(e.value instanceof String) ? null : (String) e.value;
	}

	public synchronized void put(String key, String value) {
		store(key, value, 0);
	}

	public synchronized void put(String key, String value, int timeoutSeconds) {
		store(key, value, timeoutSeconds * 1000L);
	}

	public synchronized void put(String key, Object value, int timeout, TimeUnit unit) {
		store(key, String.valueOf(value), unit.toMillis(timeout));
	}

	public synchronized void put(String key, Map<String, String> values, int timeoutSeconds) {
		store(key, new LinkedHashMap<>(values), timeoutSeconds * 1000L);
	}

	@SuppressWarnings("unchecked")
	public synchronized Map<String, String> getAll(String key) {
		Entry e = live(key);
		return e == null || !(e.value instanceof Map) ? new LinkedHashMap<String, String>() : new LinkedHashMap<>((Map<String, String>) e.value);
	}

	public synchronized void remove(String key) {
		store.remove(key);
	}

	public synchronized long inc(String key, int timeoutSeconds) {
		Entry e = live(key);
		long v = e == null ? 1 : Long.parseLong(String.valueOf(e.value)) + 1;
		store(key, String.valueOf(v), timeoutSeconds * 1000L);
		return v;
	}

	public synchronized void addList(String key, String[] values) {
		list(key, 0).addAll(Arrays.asList(values));
	}

	public synchronized void addList(String key, String[] values, int timeoutSeconds) {
		list(key, timeoutSeconds).addAll(Arrays.asList(values));
	}

	public synchronized void resetList(String key, String[] values, int timeoutSeconds) {
		store.remove(key);
		addList(key, values, timeoutSeconds);
	}

	@SuppressWarnings("unchecked")
	public synchronized String[] getList(String key) {
		Entry e = live(key);
		return e == null || !(e.value instanceof List) ? null : ((List<String>) e.value).toArray(new String[0]);
	}

	@SuppressWarnings("unchecked")
	public synchronized String getListObject(String key, int index) {
		Entry e = live(key);
		if (e == null || !(e.value instanceof List)) {
			return null;
		}
		List<String> l = (List<String>) e.value;
		return index < l.size() ? l.get(index) : null;
	}

	@SuppressWarnings("unchecked")
	public synchronized void removeListObject(String key, int index) {
		Entry e = live(key);
		if (e != null && e.value instanceof List && index < ((List<String>) e.value).size()) {
			((List<String>) e.value).remove(index);
		}
	}

	/** Removes the items from start (inclusive) to end (exclusive). */
	@SuppressWarnings("unchecked")
	public synchronized void removeListObjects(String key, int start, int end) {
		Entry e = live(key);
		if (e != null && e.value instanceof List) {
			List<String> l = (List<String>) e.value;
			l.subList(Math.min(start, l.size()), Math.min(end, l.size())).clear();
		}
	}
}
