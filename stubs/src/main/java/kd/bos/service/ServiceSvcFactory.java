// Stand-in: the platform's internal service factory: a service by its interface's simple name (standin.Services).
package kd.bos.service;

import standin.Services;

public final class ServiceSvcFactory {
	private ServiceSvcFactory() {
	}

	public static Object getService(Class<?> type) {
		return Services.get(type.getSimpleName());
	}
}
