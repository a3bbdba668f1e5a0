/*
 * Writes a bitmap to a file path as JPEG at full quality, returns whether the file was opened and
 * written, and logs the path when it fails.
 */
package com.example.MobilePhotokx.tools;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class SavePicture {

	/** Writes the bitmap as a JPEG to path; false if it could not be written. */
	public boolean saveBitmap(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return true;
		} catch (IOException e) {
			Logger.e("SavePicture", "save failed: " + path);
			return false;
		}
	}
}
