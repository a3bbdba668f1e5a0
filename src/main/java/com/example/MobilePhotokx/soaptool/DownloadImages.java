/*
 * Saves a shared picture on whatever thread calls CollectImage, through
 * DownloadFlowPhoto.saveToGallery.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Saves a shared picture (a Share_List row) into the gallery. CollectImage runs on the calling
 * thread and answers Bundle int "success": 1 saved now, 0 already saved, -1 failed.
 */
public class DownloadImages {

	private Handler myHandler;

	/**
	 * Both arguments are ignored, and myHandler stays unset.
	 */
	public DownloadImages(String userNumber, Context context) {
	}

	public DownloadImages(String userNumber, Context context, Handler handler) {
		myHandler = handler;
	}

	/**
	 * The row must hold "pic_url" and "fromUser". The download runs on the caller's thread and
	 * blocks until it finishes.
	 */
	public void CollectImage(ContentResolver resolver, HashMap<String, Object> row) {
		int res = DownloadFlowPhoto.saveToGallery((String) row.get("pic_url"),
				(String) row.get("fromUser"), resolver);
		// Uses the handler from the three-argument constructor. The message has what 0 and only
		// the "success" int.
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("success", res);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
