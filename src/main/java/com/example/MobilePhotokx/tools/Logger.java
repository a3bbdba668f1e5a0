/*
 * Writes an error-level log line under a tag.
 */
package com.example.MobilePhotokx.tools;

import android.util.Log;

public class Logger {

	public static void e(String tag, String msg) {
		// Log.e refuses a null message, which callers sometimes pass
		Log.e(tag, String.valueOf(msg));
	}
}
