/*
 * Small file helpers: taking the name part of a path or URL, streaming a URL's content into a
 * file, and deleting a file by path.
 */
package com.example.MobilePhotokx.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileManager {

	/** Last path segment of a URL or a local path ("http://h/a/b.jpg" and "/sdcard/x/b.jpg" give "b.jpg"); null for null. */
	public static String getFileName(String path) {
		// With no slash, lastIndexOf gives -1 and the whole text comes back; a trailing slash
		// gives an empty name.
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	/** Copies what url serves into file. */
	public static void download(String url, File file) throws IOException {
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		}
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}
}
