// Stand-in: the platform's page cache: strings kept for a page between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	Map<String, String> getAll();
}
