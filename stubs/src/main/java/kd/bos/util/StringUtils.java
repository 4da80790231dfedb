// Stand-in: the platform's string helpers (kd.bos.util).
package kd.bos.util;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
