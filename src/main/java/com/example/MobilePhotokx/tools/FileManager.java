package com.example.MobilePhotokx.tools;

import java.io.File;

public class FileManager {

	/** Last path segment of a URL or a local path ("http://h/a/b.jpg" and "/sdcard/x/b.jpg" give "b.jpg"). */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		int end = path.indexOf('?');
		if (end < 0)
			end = path.length();
		return path.substring(path.lastIndexOf('/', end - 1) + 1, end);
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}
}
