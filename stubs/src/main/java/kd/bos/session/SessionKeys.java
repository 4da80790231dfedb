// Stand-in: the platform's session keys; the console's session is not an account session unless the setting says so.
package kd.bos.session;

import standin.Settings;

public final class SessionKeys {
	private SessionKeys() {
	}

	public static boolean isAccountSession(String tenantId) {
		return Boolean.parseBoolean(Settings.get("account.session", "false"));
	}
}
