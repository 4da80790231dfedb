package kd.bos.gptas.embedaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Lookups in designer metadata ({"Items": [...]}).
 */
public class MetadataUtil {
	private MetadataUtil() {
	}

	/** Every item of meta's Items that the filter accepts, in their order. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getItemListByFilter(Map<String, Object> meta, Predicate<Map<String, Object>> filter) {
		// An empty list when nothing matches, never null.
		List<Map<String, Object>> list = new ArrayList<>();
		for (Object item : (List<Object>) meta.get("Items")) {
			if (filter.test((Map<String, Object>) item)) {
				// Adds the same map objects rather than copies, so changes to them reach the
				// metadata.
				list.add((Map<String, Object>) item);
			}
		}
		return list;
	}
}
