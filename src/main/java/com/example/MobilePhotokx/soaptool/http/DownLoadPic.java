/*
 * Downloads each URL in the list into localDir on a worker thread, naming each file after the
 * URL's last path segment. When the loop ends it sends message 0 to the handler once, whether the
 * downloads worked or not.
 */
package com.example.MobilePhotokx.soaptool.http;

import com.example.MobilePhotokx.activityThread.ActivityThread;
import com.example.MobilePhotokx.activityThread.ThreadHandler;
import com.example.MobilePhotokx.tools.FileManager;
import com.example.MobilePhotokx.tools.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Saves each picture into the folder under its own file name, then posts one message.
 */
public class DownLoadPic extends ActivityThread {

	private ArrayList<String> urlList;
	private String localDir;

	public DownLoadPic(ArrayList<String> urlList, String localDir, ThreadHandler handler) {
		super(handler);
		this.urlList = urlList;
		this.localDir = localDir;
	}

	@Override
	public void run() {
		if (localDir != null) {
			for (String url : urlList) {
				File file = new File(localDir, FileManager.getFileName(url));
				try {
					FileManager.download(url, file);
				} catch (Exception e) {
					Logger.e("DownLoadPic", url + " " + e);
					// A failed download can leave a partial file, so that file is removed and the
					// loop goes on to the next URL.
					file.delete();
				}
			}
		}
		mHandler.sendEmptyMessage(0);
	}
}
