// Stand-in: the platform's cache key helper.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {
	private CacheKeyUtil() {
	}

	public static String getAcctId() {
		return RequestContext.get().getAccountId();
	}
}
