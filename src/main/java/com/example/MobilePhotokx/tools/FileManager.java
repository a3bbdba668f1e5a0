package com.example.MobilePhotokx.tools;

import java.io.File;

public class FileManager {

	/** Last path segment of a URL or a local path ("http://h/a/b.jpg" and "/sdcard/x/b.jpg" give "b.jpg"); null for null. */
	public static String getFileName(String path) {
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}
}
