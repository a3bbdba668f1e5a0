/*
 * Process-wide build flags that other code reads, kept as mutable statics.
 */
package com.example.MobilePhotokx.contants;

public class Global {

	/** true on a developer build: the crash handler is then not installed. */
	public static boolean isDev = false;

	/** true on a debug build: the settings page shows "debug" before the version. */
	public static boolean isDebug = false;
}
