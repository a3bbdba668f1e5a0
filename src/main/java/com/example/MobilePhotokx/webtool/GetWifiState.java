/*
 * Reports whether Wi-Fi is connected, using ConnectivityManager's TYPE_WIFI entry; a device with
 * no such entry gives false.
 */
package com.example.MobilePhotokx.webtool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GetWifiState {

	/** true when the Wi-Fi network is connected */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
