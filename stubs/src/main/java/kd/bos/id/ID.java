// Stand-in: the platform's id generator; unique, increasing ids well above the preset data's.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

	private ID() {
	}

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}

	public static String genStringId() {
		return Long.toString(genLongId(), 36).toUpperCase();
	}
}
