// Stand-in: the platform's JSON serialisation of beans and maps (kd.bos.login.actions), the same as kd.bos.dataentity.serialization's.
package kd.bos.login.actions;

public final class SerializationUtils {
	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
	}

	public static <T> T fromJsonString(String json, Class<T> cls) {
		return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, cls);
	}
}
