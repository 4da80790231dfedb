// Stand-in: the platform's share links: a link to open a form for an object for some seconds;
// the console opens it with `open <url>` (the form gets customParams shareId and pkId).
package kd.bos.share;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;
import kd.bos.url.UrlService;

public final class ShareUrlService {
	/** share id -> {formId, pkId, expiry ms} */
	private static final Map<String, Object[]> SHARES = new ConcurrentHashMap<>();

	private ShareUrlService() {
	}

	public static String createShareUrl(String formId, String pkId, int seconds, String userId, String lang, String accountId) {
		String shareId = ID.genStringId();
		SHARES.put(shareId, new Object[] { formId, pkId, System.currentTimeMillis() + seconds * 1000L });
		return UrlService.getDomainContextUrl() + "/share.html?shareId=" + shareId;
	}

	/** {formId, pkId} of a share that has not expired, or null. */
	public static String[] resolve(String shareId) {
		Object[] s = SHARES.get(shareId);
		return s == null || (Long) s[2] < System.currentTimeMillis() ? null : new String[] { (String) s[0], (String) s[1] };
	}
}
