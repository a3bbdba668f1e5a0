package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
			File dir = new File(System.getProperty("java.io.tmpdir"), "banner");
			dir.mkdirs();
			File file = new File(dir, imageUrl.substring(imageUrl.lastIndexOf('/') + 1));
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			conn.disconnect();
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
