// Stand-in: the platform's service factory: a service by its interface's simple name (standin.Services).
package kd.bos.service;

import standin.Services;

public final class ServiceFactory {
	private ServiceFactory() {
	}

	public static <T> T getService(Class<T> type) {
		return type.cast(Services.get(type.getSimpleName()));
	}
}
