// Stand-in: the platform's collection helpers (kd.bos.util).
package kd.bos.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}
}
