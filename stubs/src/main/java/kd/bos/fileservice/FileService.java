// Stand-in: the platform's file service: each file kept at its path under the folder of the
// setting file.folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.Settings;

public class FileService {
	public void upload(FileItem[] items) {
		for (FileItem item : items) {
			File f = Settings.file(item.getPath());
			f.getParentFile().mkdirs();
			try {
				Files.copy(item.getInputStream(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
