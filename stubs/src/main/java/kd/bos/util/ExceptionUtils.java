// Stand-in: the platform's exception helper.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
	private ExceptionUtils() {
	}

	public static String getExceptionStackTraceMessage(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
