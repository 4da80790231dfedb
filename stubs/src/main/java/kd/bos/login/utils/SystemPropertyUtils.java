// Stand-in: the platform's tenant properties (login package), read from the stand-in settings.
package kd.bos.login.utils;

import standin.Settings;

public final class SystemPropertyUtils {
	private SystemPropertyUtils() {
	}

	public static String getProptyByTenant(String key, String def) {
		return Settings.get(key, def);
	}
}
