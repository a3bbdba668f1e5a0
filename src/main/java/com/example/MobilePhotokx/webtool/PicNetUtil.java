/*
 * Loads a picture file at reduced size, rotates it upright, and returns it as Base64 JPEG text for
 * sending.
 */
package com.example.MobilePhotokx.webtool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class PicNetUtil {

	/** longest side of the picture sent; larger pictures are scaled down by powers of two */
	private static final int MAX_SIDE = 1600;

	/**
	 * The picture at path, turned upright by orientation (quarter turns "0".."3", as GetEXIF
	 * gives it), as JPEG bytes in Base64 text.
	 */
	public static String bitmapToString(String path, String orientation) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// The first decode reads only the bounds; the sample then doubles until the longest side
		// fits. For example, a 4000-pixel side is 2000 at sample 2 and 1000 at sample 4, so the
		// sample is 4.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

		// orientation must be digit text: "1" gives a 90-degree clockwise turn, while "0" or "4"
		// skip the extra bitmap copy.
		int angle = Integer.parseInt(orientation) * 90;
		if (angle % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
					matrix, true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
}
