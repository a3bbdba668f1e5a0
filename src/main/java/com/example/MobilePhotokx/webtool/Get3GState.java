/*
 * Reports whether the mobile-data network is connected, using ConnectivityManager's TYPE_MOBILE
 * entry; a device with no such entry gives false.
 */
package com.example.MobilePhotokx.webtool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Get3GState {

	/** true when mobile data is connected */
	public static boolean checkNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}
}
