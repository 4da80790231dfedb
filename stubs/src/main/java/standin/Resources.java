// Stand-in helper: reads a classpath resource of the project or the stand-ins, or a stream, as UTF-8 text.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class Resources {
	private Resources() {
	}

	/** The resource's text, or null when there is none. */
	public static String text(String path) {
		try (InputStream in = Resources.class.getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			return read(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The text (UTF-8) of the stream up to its end; the stream is left open. */
	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
