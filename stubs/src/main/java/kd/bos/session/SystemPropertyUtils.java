// Stand-in: the platform's tenant properties, read from the stand-in settings.
package kd.bos.session;

import standin.Settings;

public final class SystemPropertyUtils {
	private SystemPropertyUtils() {
	}

	public static String getProptyByTenant(String key, String def) {
		return Settings.get(key, def);
	}

	public static int getInteger(String tenantId, String key, int def) {
		return Settings.getInt(key, def);
	}
}
