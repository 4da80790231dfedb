// Stand-in: the platform's collection helpers (kd.bos.util).
package kd.bos.util;

import java.util.Collection;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}
}
