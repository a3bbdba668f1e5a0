/*
 * Background service that, from one minute after creation, checks connectivity every minute and,
 * when connected, starts a GetNewPhoto thread for this device's id. The id is read from the
 * "Setting_Pref" preferences, or fetched through GetAndroidId and stored there the first time.
 * Polling is a self-reposting Runnable on a Handler, stopped in onDestroy.
 */
package com.example.MobilePhotokx;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.GetNewPhoto;
import com.example.MobilePhotokx.tools.GetAndroidId;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

public class MyService extends Service{
	
	private String SETTING_PREF = "Setting_Pref";
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String numberKey = "my_number";
	private String androidIdKey = "my_androidId";
	private String androidId;
	private String bsqNumber;
	private Runnable mTasks;
	
	/**
	 * Poll interval in milliseconds: 60000, one minute.
	 */
	private int delay = 1000*60;
	private Handler objHandler = new Handler();
	private int intCounter = 0;
	private GetNewPhoto getNewPhoto;
	private boolean is_conn;
	private boolean enable_3g;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	
	@Override
	public void onCreate() {
		sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		androidId = sharedPreferences.getString(androidIdKey, "");
		bsqNumber = sharedPreferences.getString(numberKey, "");
		enable_3g = true;
		is_conn = network_is_on();
		// An empty stored id means none was saved yet, so it is fetched and committed for later
		// runs.
		if ("".equals(androidId)) {
			androidId = new GetAndroidId(this).getDeviceId();
			editor = sharedPreferences.edit();
			editor.putString(androidIdKey,androidId);
			editor.commit();
		}
		// Polls for new photos every delay ms while a connection is available
		mTasks = new Runnable() {
			@Override
			public void run() {
				intCounter ++;
				Log.e("android", androidId);
				is_conn = network_is_on();
				if (is_conn) {
					new GetNewPhoto(androidId,MyService.this).start();
				}
				// Reposting itself keeps the loop going until onDestroy removes the callback.
				objHandler.postDelayed(mTasks, delay);
			}
		};
		// The first check runs one full delay after creation, not at once.
		objHandler.postDelayed(mTasks, delay);
		super.onCreate();
	}
	
	/**
	 * With enable_3g, which onCreate sets true, either Wi-Fi or mobile data counts; otherwise only
	 * Wi-Fi does. The result is also stored in is_conn.
	 */
	private boolean network_is_on(){
		if (enable_3g) {
			if (GetWifiState.isWifiConnected(this) || Get3GState.checkNetworkInfo(this)) {
				is_conn = true;
			}else{
				is_conn = false;
			}
		}else{
			if (GetWifiState.isWifiConnected(this)) {
				is_conn = true;
			}else{
				is_conn = false;
			}
		}
		
		return is_conn;
	}
	
	@Override
	public void onDestroy() {
		// Without this the posted runnable would keep running after the service is destroyed.
		objHandler.removeCallbacks(mTasks);
		super.onDestroy();
	}
	

}
