// Stand-in: the platform's collection helpers (kd.bos.orm.util).
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}
}
