package com.example.MobilePhotokx.soaptool.http;

import com.example.MobilePhotokx.activityThread.ActivityThread;
import com.example.MobilePhotokx.activityThread.ThreadHandler;
import com.example.MobilePhotokx.tools.FileManager;
import com.example.MobilePhotokx.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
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
					InputStream in = new URL(url).openStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
				} catch (Exception e) {
					Logger.e("DownLoadPic", url + " " + e);
					file.delete();
				}
			}
		}
		mHandler.sendEmptyMessage(0);
	}
}
