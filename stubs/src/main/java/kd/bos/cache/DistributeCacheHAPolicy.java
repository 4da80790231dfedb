// Stand-in: the platform's cache high-availability policy; the in-memory cache ignores it.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
	public DistributeCacheHAPolicy(boolean ha, boolean sync) {
	}
}
