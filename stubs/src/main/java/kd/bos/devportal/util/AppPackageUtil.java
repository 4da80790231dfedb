// Stand-in: the platform's app package helper: the text (UTF-8) of the stream up to its end,
// which is left open (a zip entry's stream).
package kd.bos.devportal.util;

import java.io.IOException;
import java.io.InputStream;

public final class AppPackageUtil {
	private AppPackageUtil() {
	}

	public static String readFileContent(InputStream in) throws IOException {
		return standin.Resources.read(in);
	}
}
