/*
 * On a worker thread, asks the upload service's GetMainThumb method for a user number's pictures.
 * It reads property 0 of the reply as a JSON array of strings and posts the strings to the
 * handler. The message is always sent, so a receiver recognises a failure by the missing "url"
 * array in its data.
 */
package com.example.MobilePhotokx.soaptool.http;

import android.os.Bundle;
import android.os.Message;

import com.example.MobilePhotokx.activityThread.ActivityThread;
import com.example.MobilePhotokx.activityThread.ThreadHandler;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.ksoap2.serialization.SoapObject;

/**
 * Fetches the addresses of the pictures for the home slideshow and posts them as the String[]
 * "url"; on a failure the message carries no list.
 */
public class GetMainThumb extends ActivityThread {

	private static final String METHOD_NAME = "GetMainThumb";
	private String bsqNum;

	public GetMainThumb(String bsqNum, ThreadHandler handler) {
		super(handler);
		this.bsqNum = bsqNum;
	}

	@Override
	public void run() {
		Message msg = mHandler.obtainMessage();
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("UserNumber", bsqNum);
			SoapObject obj = SendRequest.connectWebService(params, WebOperationAddress.rootUrl + WebOperationAddress.uploadService, METHOD_NAME);
			// Any network, cast or JSON error jumps to the catch before setData runs, which is why
			// a failed call leaves the message's data without the array.
			JSONArray array = new JSONArray(obj.getProperty(0).toString());
			String[] url = new String[array.length()];
			for (int i = 0; i < url.length; i++) {
				url[i] = array.getString(i);
			}
			Bundle b = new Bundle();
			b.putStringArray("url", url);
			msg.setData(b);
		} catch (Exception e) {
			Logger.e("GetMainThumb", e.toString());
		}
		mHandler.sendMessage(msg);
	}
}
