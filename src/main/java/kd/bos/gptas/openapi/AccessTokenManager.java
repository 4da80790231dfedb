/*
 * Caches access tokens in a process-wide concurrent map keyed by the text form of the request
 * data, each with an expiry time in epoch milliseconds. Lookups return a token only while it is
 * unexpired; setting replaces any entry for the same key, and clearing removes it.
 */
package kd.bos.gptas.openapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccessTokenManager {

	private static class TokenInfo {
		String accessToken;
		long expiredTime;
	}

	private static Map<String, TokenInfo> tokenInfoMap = new ConcurrentHashMap<>();

	/**
	 * Relies on Map.toString, so two maps with equal entries but different iteration order give
	 * different keys.
	 */
	private static String genMapKey(Map<String, Object> data) {
		return data.toString();
	}

	static String getAccessToken(Map<String, Object> data) {
		String key = genMapKey(data);
		TokenInfo tokenInfo = tokenInfoMap.get(key);
		// An expired entry is not removed here; it stays until overwritten or cleared, and null is
		// returned.
		if (tokenInfo != null && tokenInfo.expiredTime > System.currentTimeMillis()) {
			return tokenInfo.accessToken;
		}
		return null;
	}

	static void setAccessToken(Map<String, Object> data, String accessToken, long expiredTime) {
		String key = genMapKey(data);
		TokenInfo tokenInfo = new TokenInfo();
		tokenInfo.accessToken = accessToken;
		tokenInfo.expiredTime = expiredTime;
		tokenInfoMap.put(key, tokenInfo);
	}

	static void clearAccessToken(Map<String, Object> data) {
		String key = genMapKey(data);
		tokenInfoMap.remove(key);
	}

}
