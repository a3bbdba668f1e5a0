/*
 * Asks a SOAP service whether new pictures exist for a machine ID. If the reply is "True" or
 * "true", posts a status-bar notification that opens MainActivity. run is the only entry point and
 * needs the Context given to the constructor, both for the notification service and for the
 * pending intent. Failures are only logged and produce no notification.
 */
package com.example.MobilePhotokx.soaptool;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.MobilePhotokx.MainActivity;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class GetNewPhoto extends Thread {

	/**
	 * Static, and reassigned by each constructor to the same rootUrl plus commonService value.
	 */
	private static String URL;
	private static final String METHOD_NAME = "GetNewPicture";

	private String machineId = "";
	/**
	 * Holds the raw reply from the last run; starts as "False".
	 */
	private String result = "False";
	private Context mContext;

	public GetNewPhoto(String m_id, Context context) {
		machineId = m_id;
		mContext = context;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.commonService;

	}

	@Override
	public void run() {
		try {
			SoapObject obj = connectWebServiceGetss();
			Object soapChild = obj.getProperty(0);
			result = soapChild.toString();
			Log.e("getNew", result);
			if (result.equals("True") || result.equals("true")) {
				Log.e("getNew", "updateMessage");
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) mContext
						.getSystemService(ns);
				int icon = R.drawable.app_kx;
				CharSequence tickerText = "您有新的照片";
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText,
						when);
				// Auto-cancel removes the notification when it is tapped; sound and vibration come
				// from the device defaults.
				notification.flags = Notification.FLAG_AUTO_CANCEL;

				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;

				CharSequence contentTitle = "您有新的照片";
				CharSequence contentText = "点击查看";
				Intent notificationIntent = new Intent(mContext,
						MainActivity.class);

				ArrayList<HashMap<String, String>> notice_list = new ArrayList<HashMap<String, String>>();
				// An empty list is attached, so MainActivity receives the "notice_list" key with
				// no entries.
				notificationIntent.putExtra("notice_list", notice_list);

				PendingIntent contentIntent = PendingIntent.getActivity(
						mContext, 0, notificationIntent, 0);

				notification.setLatestEventInfo(mContext, contentTitle,
						contentText, contentIntent);

				// The fixed id 1000 makes a later notification replace an earlier one instead of
				// stacking.
				mNotificationManager.notify(1000, notification);

			}

		} catch (Exception e) {
			e.getStackTrace();
			Log.e("demo", "" + e.getMessage());
		}
	}

	private SoapObject connectWebServiceGetss() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineId);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
