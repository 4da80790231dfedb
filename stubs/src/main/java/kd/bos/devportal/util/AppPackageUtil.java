// Stand-in: the platform's app package helper: the text (UTF-8) of the stream up to its end,
// which is left open (a zip entry's stream).
package kd.bos.devportal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AppPackageUtil {
	private AppPackageUtil() {
	}

	public static String readFileContent(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
