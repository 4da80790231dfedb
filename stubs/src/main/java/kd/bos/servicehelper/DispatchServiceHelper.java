// Stand-in: the platform's remote service dispatch, to the services registered by name (standin.Services).
package kd.bos.servicehelper;

import standin.Services;

public final class DispatchServiceHelper {
	private DispatchServiceHelper() {
	}

	/**
	 * This stub ignores cloudId and appId; the platform routes the call by them.
	 */
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
		return Services.invoke(serviceName, methodName, args);
	}

	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
		return Services.invoke(serviceName, methodName, args);
	}
}
