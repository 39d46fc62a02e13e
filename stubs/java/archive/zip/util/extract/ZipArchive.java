package archive.zip.util.extract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replacement for the zip extraction library the app links, which can't be had here:
 * java.util.zip does the work.
 */
public class ZipArchive {
	private final String path;

	public ZipArchive(String path) {
		this.path = path;
	}

	/** Writes the named entry into destDir under its own name. */
	public void extractFile(String entryName, String destDir) throws IOException {
		try (ZipFile zip = new ZipFile(path)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null)
				throw new IOException(entryName + " not found in " + path);
			File dir = new File(destDir);
			dir.mkdirs();
			try (InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(new File(dir, entryName))) {
				in.transferTo(out);
			}
		}
	}
}
