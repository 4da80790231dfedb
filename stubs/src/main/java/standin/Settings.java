// Stand-in: the platform's configuration centre. Settings come from Java system properties,
// else from standin.properties on the classpath (stubs/src/main/resources).
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class Settings {
	private static final Properties FILE = new Properties();

	static {
		try (InputStream in = Settings.class.getResourceAsStream("/standin.properties")) {
			if (in != null) {
				FILE.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new IllegalStateException("standin.properties unreadable", e);
		}
	}

	private Settings() {
	}

	public static String get(String key, String def) {
		String v = System.getProperty(key);
		if (v == null) {
			v = FILE.getProperty(key);
		}
		return v == null ? def : v;
	}

	public static int getInt(String key, int def) {
		String v = get(key, null);
		return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
	}

	/** The file at this path under the folder of the setting file.folder (the temp file cache and the file service). */
	public static File file(String path) {
		return new File(get("file.folder", System.getProperty("java.io.tmpdir") + "/standin-files"), path);
	}
}
