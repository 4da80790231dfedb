// Stand-in: the platform's URL service; the domain is the stand-in web address from the settings.
package kd.bos.url;

import standin.Settings;

public final class UrlService {
	private UrlService() {
	}

	public static String getDomainContextUrl() {
		return Settings.get("domain.url", "http://127.0.0.1:8080/ierp");
	}
}
