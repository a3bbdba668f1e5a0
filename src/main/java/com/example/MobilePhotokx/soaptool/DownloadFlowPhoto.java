/*
 * A thread that saves one flow picture to the gallery, using saveToGallery, which DownloadImages
 * also calls. The result is sent back as a Bundle int.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.example.MobilePhotokx.tools.FileManager;
import com.example.MobilePhotokx.tools.Logger;

import java.io.File;

/**
 * Saves one flow picture into the gallery and answers Bundle int "success": 1 saved now, 0 was
 * already saved, -1 failed.
 */
public class DownloadFlowPhoto extends Thread {

	private String sender;
	private String picUrl;
	private ContentResolver resolver;
	private Handler myHandler;

	public DownloadFlowPhoto(String sender, String picUrl, ContentResolver resolver, Handler handler) {
		this.sender = sender;
		this.picUrl = picUrl;
		this.resolver = resolver;
		myHandler = handler;
	}

	public void run() {
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		// The message is always sent, whatever saveToGallery returns.
		b.putInt("success", saveToGallery(picUrl, sender, resolver));
		msg.setData(b);
		myHandler.sendMessage(msg);
	}

	/**
	 * Downloads url into Pictures/MobilePhotokx/<last path segment> and adds it to the gallery
	 * (MediaStore.Images). Returns 1 saved, 0 the file is already there, -1 failed.
	 */
	static int saveToGallery(String url, String from, ContentResolver resolver) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "MobilePhotokx");
		File file = new File(dir, FileManager.getFileName(url));
		// A missing file has length 0, so only a non-empty file on disk counts as already saved.
		// The gallery is not checked.
		if (file.length() > 0) {
			return 0;
		}
		try {
			dir.mkdirs();
			FileManager.download(url, file);
			// The image is decoded from the downloaded file and inserted under its file name, with
			// the sender as the description.
			MediaStore.Images.Media.insertImage(resolver, BitmapFactory.decodeFile(file.getAbsolutePath()),
					file.getName(), from);
			return 1;
		} catch (Exception e) {
			Logger.e("download_photo", url + " " + e);
			// Removes the partial file so the length check does not report a failed download as
			// already saved next time.
			file.delete();
			return -1;
		}
	}
}
