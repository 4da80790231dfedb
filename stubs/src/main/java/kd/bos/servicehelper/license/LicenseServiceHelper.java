// Stand-in: the platform's licence service. No licence can be had here: every check is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
	private LicenseServiceHelper() {
	}

	public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
		return new LicenseCheckResult(false);
	}
}
