package com.example.MobilePhotokx;

/**
 * Broadcast actions of the app.
 */
public class ACTION {
	/** Announcement (subtitle and banner) sent by GetBannerService as a sticky broadcast. */
	public static final String boardcast_subtitle = "com.example.MobilePhotokx.boardcast_subtitle";
}
