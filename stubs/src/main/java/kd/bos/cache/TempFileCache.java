// Stand-in: the platform's temporary file cache: files kept under the folder of the setting
// file.folder, found by their url (the console's `upload` puts a local file here).
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;

import standin.Settings;

public class TempFileCache {
	/**
	 * Timeout ignored; platform temp files expire after it.
	 */
	public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
		String url = "tempfile/" + UUID.randomUUID() + "/" + name;
		File f = Settings.file(url);
		f.getParentFile().mkdirs();
		Files.copy(in, f.toPath());
		return url;
	}

	public InputStream getInputStream(String url) {
		try {
			return new FileInputStream(Settings.file(url));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
