// Stand-in: the platform's cache factory; one in-memory cache per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
	private final TempFileCache tempFiles = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return regions.computeIfAbsent(region == null ? "" : region, r -> new DistributeSessionlessCache());
	}

	public TempFileCache getTempFileCache() {
		return tempFiles;
	}
}
