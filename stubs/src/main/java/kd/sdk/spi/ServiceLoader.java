// Stand-in: the platform SDK's service loader: the implementations registered in META-INF/services.
package kd.sdk.spi;

import java.util.ArrayList;
import java.util.List;

public final class ServiceLoader {
	private ServiceLoader() {
	}

	public static <T> List<T> load(Class<T> type) {
		List<T> list = new ArrayList<>();
		for (T service : java.util.ServiceLoader.load(type, ServiceLoader.class.getClassLoader())) {
			list.add(service);
		}
		return list;
	}
}
