// Stand-in: the platform's string helpers (kd.bos.dataentity.utils).
package kd.bos.dataentity.utils;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
