// Stand-in: the platform's page cache by page id, kept in memory for the process.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
	private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
	private final Map<String, String> values;

	public PageCache(String pageId) {
		values = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new ConcurrentHashMap<>());
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public Map<String, String> getAll() {
		return new LinkedHashMap<>(values);
	}
}
