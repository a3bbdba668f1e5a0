/*
 * A thread that downloads a banner image to local storage and passes the saved path back to a
 * handler.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.tools.FileManager;
import com.example.MobilePhotokx.tools.Logger;

import java.io.File;

/**
 * Downloads the banner picture into a "banner" folder of the app's temporary (cache) directory,
 * away from the slideshow's .jpg files, and sends what=1 with Bundle "path". Nothing is sent on a
 * failure.
 */
public class DownloadBannerImage extends Thread {

	private String imageUrl;
	private Handler myHandler;

	public DownloadBannerImage(String imageUrl, Handler handler) {
		this.imageUrl = imageUrl;
		myHandler = handler;
	}

	public void run() {
		try {
			// A missing folder is created. mkdirs returning false because the folder already
			// exists is not a problem.
			File dir = new File(System.getProperty("java.io.tmpdir"), "banner");
			dir.mkdirs();
			// The name comes from the URL, so downloading the same URL again writes over the same
			// file.
			File file = new File(dir, FileManager.getFileName(imageUrl));
			FileManager.download(imageUrl, file);
			// The message is only built after the download returns without an exception. On any
			// failure only a log line is written.
			Message msg = myHandler.obtainMessage(1);
			Bundle b = new Bundle();
			b.putString("path", file.getAbsolutePath());
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			Logger.e("download_banner", imageUrl + " " + e);
		}
	}
}
