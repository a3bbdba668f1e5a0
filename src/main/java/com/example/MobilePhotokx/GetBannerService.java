/*
 * Each start request gets one background fetch, and that thread stops the service by its own
 * startId. stopSelf(int) stops only when that id is the latest, so a newer start keeps the service
 * alive until its own fetch ends.
 */
package com.example.MobilePhotokx;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * On each start, fetches the announcement (commonService GetBanner) on a thread and sends it as a
 * sticky ACTION.boardcast_subtitle broadcast, so a screen that registers its receiver later (the
 * home screen, on resume) still gets it. An empty reply (no announcement) removes the sticky one.
 */
public class GetBannerService extends Service {

	private static final String TAG = "GetBannerService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			public void run() {
				try {
					// The first property of the SOAP reply holds either a JSON object or an empty
					// string.
					String tmp = SendRequest.connectWebService(new HashMap<String, Object>(),
							WebOperationAddress.rootUrl + WebOperationAddress.commonService,
							"GetBanner").getProperty(0).toString();
					Logger.e(TAG, tmp);
					if (tmp.length() == 0) {
						removeStickyBroadcast(new Intent(ACTION.boardcast_subtitle));
					} else {
						JSONObject json = new JSONObject(tmp);
						Intent intent = new Intent(ACTION.boardcast_subtitle);
						intent.putExtra("subtitle", json.optString("Subtitle"));
						intent.putExtra("publishDate", json.optString("PublishDate"));
						// ShowImgBanner arrives as text, and only "1" turns the image banner on.
						// optString yields an empty string for any missing key.
						intent.putExtra("showImgBanner", "1".equals(json.optString("ShowImgBanner")));
						intent.putExtra("bannerUrl", json.optString("BannerUrl"));
						intent.putExtra("bannerImage", json.optString("BannerImage"));
						sendStickyBroadcast(intent);
					}
				} catch (Exception e) {
					// Network errors, a missing property or bad JSON are only logged, and whatever
					// sticky broadcast was there before stays.
					Logger.e(TAG, "" + e);
				}
				// Reached after success and after failure alike.
				stopSelf(startId);
			}
		}.start();
		// If the process is killed, the service is not restarted; the next start fetches again.
		return START_NOT_STICKY;
	}
}
