/*
 * Splash screen that loads the stored identity, creates and saves a device id on first run, and
 * checks connectivity before opening ActivityMainEntry. When online, the chain is GetBsqNumber,
 * which saves the number, nickname and VIP flag and starts GetMyFriend, then GetDownLoadHistory
 * with a 5-second timeout, then UpdateVersion, then a 1-second delay before leaving. Having no
 * connection or no returned number jumps to the main page directly. The is_loading flag decides
 * whether the history result or the timeout moves on, so only one of them continues.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.GetDownLoadHistory;
import com.example.MobilePhotokx.soaptool.GetMyFriend;
import com.example.MobilePhotokx.tools.GetAndroidId;
import com.example.MobilePhotokx.update.UpdateVersion;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadingActivity extends Activity {

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String SETTING_PREF = "Setting_Pref";
	private String set_my_number = "my_number";
	private String set_my_nickname = "my_nickname";
	private String set_my_money = "my_money";
	private String set_my_androidId = "my_androidId";
	private String set_device = "type";
	private String set_my_vip = "my_vip";

	private String number = "";
	private String nickname = "";
	private boolean myVip = false;
	private String money = "";
	private String androidId;
	private int device = -1;
	private boolean enable_3g;
	private boolean is_conn = false;
	private Context mcontext;
	private ArrayList<HashMap<String, String>> notice_list = new ArrayList<HashMap<String, String>>();
	private boolean is_update, is_loading = true;
	private String s_ver, des;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_layout);

		mcontext = getApplicationContext();	
		ImportListbase importListbase = new ImportListbase(mcontext);
		importListbase.getCount();

		readPreference();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void readPreference() {
		sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		number = sharedPreferences.getString(set_my_number, "");
		nickname = sharedPreferences.getString(set_my_nickname, "");
		myVip = sharedPreferences.getBoolean(set_my_vip, false);
		money = sharedPreferences.getString(set_my_money, "");
		androidId = sharedPreferences.getString(set_my_androidId, "");

		// Forced on, so connectivity counts either Wi-Fi or mobile data.
		enable_3g = true;
		device = sharedPreferences.getInt(set_device, -1);
		// The id is generated only when none is stored, so later launches reuse the saved value.
		if ("".equals(androidId)) {
			androidId = new GetAndroidId(LoadingActivity.this).getDeviceId();
			editor = sharedPreferences.edit();
			editor.putString(set_my_androidId, androidId);
			editor.commit();
		}

		// Runs last because the network calls need the androidId settled just above.
		InitalizeInformation();
	}

	private void InitalizeInformation() {
		if (enable_3g) {
			is_conn = (GetWifiState.isWifiConnected(mcontext))
					|| (Get3GState.checkNetworkInfo(mcontext));
		} else {
			is_conn = GetWifiState.isWifiConnected(mcontext);
		}

		if (is_conn) {
			Log.e("state", "normal");
			// Handlers here are created on the main thread, so their messages and the delayed
			// runnables all run on it. This is why is_loading needs no locking.
			android.os.Handler mHandler = new android.os.Handler() {
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					String vip;
					if (b != null) {
						String getNumber = (String) b.get("Number");
						if (getNumber != null && getNumber.length() > 0) {
							number = getNumber;
							nickname = (String) b.get("NickName");

							vip = (String) b.get("IsVip");
							if ("1".equals(vip)) {
								myVip = true;
							} else {
								myVip = false;
							}

							editor = sharedPreferences.edit();
							editor.putString(set_my_number, number);
							editor.putString(set_my_nickname, nickname);
							editor.putBoolean(set_my_vip, myVip);
							editor.commit();
							new GetMyFriend(mcontext, androidId).start();
							UpdateNoticeList();
							// Returning skips the fallback below; only a non-empty "Number" leads
							// on to the notice list.
							return;
						}
					}

					// no number received: go straight to the main page
					gotoMainPage(false, "", "", "", "");
				}
			};

			GetBsqNumber getBsqNumber = new GetBsqNumber(
					androidId, mHandler);
			getBsqNumber.start();
		} else {
			new InfoToast(mcontext);
			InfoToast.makeText(mcontext, "网络不给力！", Gravity.CENTER, Toast.LENGTH_SHORT).show();
			
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						gotoMainPage(false, "", "", "", "");
					} catch (Exception e) {

					}
				}
			};
			Handler h = new android.os.Handler();
			h.postDelayed(r, 1000);
		}

	}

	/**
	 * Kept as fields so the history handler can cancel the pending timeout.
	 */
	private Handler handler_open;
	private Runnable runnable_open;

	private void UpdateNoticeList() {
		android.os.Handler mHandler = new android.os.Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				if (b != null) {
					notice_list = (ArrayList<HashMap<String, String>>) b
							.get("dlist");
				}

				// If the history arrives first, the timeout is cancelled and the update check
				// starts. If the timeout fires first, it clears is_loading and this later message
				// does nothing.
				if (is_loading) {
					is_loading = false;
					handler_open.removeCallbacks(runnable_open);
					isUpdate();
				}
			}
		};

		GetDownLoadHistory getDownloadHistory = new GetDownLoadHistory(
				mHandler, number, androidId);
		getDownloadHistory.start();

		final GetDownLoadHistory h_thread = getDownloadHistory;
		// jump to the main page if the history does not arrive within 5 seconds
		runnable_open = new Runnable() {
			@Override
			public void run() {
				if (is_loading) {
					Log.e("open", "force to jump");
					is_loading = false;
					h_thread.interrupt();
					gotoMainPage(false, "", "", "", "");
				}
			}
		};
		handler_open = new android.os.Handler();
		handler_open.postDelayed(runnable_open, 5000);

	}

	private void isUpdate() {

		// Any exception while reading the update bundle falls back to reporting no update. Both
		// paths wait 1000 ms before leaving the splash.
		Handler myHandler = new Handler() {

			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				try {
					is_update = b.getBoolean("Update");
					final String s_ver = b.getString("VersionName");
					final String i_ver = b.getString("VersionCode");
					final String des = b.getString("description");
					final String url = b.getString("downUrl");

					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								gotoMainPage(is_update, i_ver, s_ver, des, url);
							} catch (Exception e) {

							}
						}
					};
					Handler h = new android.os.Handler();
					h.postDelayed(r, 1000);

				} catch (Exception e) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								gotoMainPage(false, "", "", "", "");
							} catch (Exception e) {

							}
						}
					};

					Handler h = new android.os.Handler();
					h.postDelayed(r, 1000);
				}
			}
		};
		UpdateVersion beforeUpdate = new UpdateVersion(
				LoadingActivity.this, myHandler);
		beforeUpdate.start();
	}

	/**
	 * The notice_list field is sent as well as the parameters, so it carries whatever the history
	 * step stored. Finishing removes the splash from the back stack.
	 */
	private void gotoMainPage(boolean is_update, String code, String name,
			String desc, String url) {
	
		Intent intent = new Intent(LoadingActivity.this,
				ActivityMainEntry.class);

		intent.putExtra("notice_list", notice_list);

		intent.putExtra("is_update", is_update);
		intent.putExtra("VersionCode", code);
		intent.putExtra("VersionName", name);
		intent.putExtra("description", desc);
		intent.putExtra("downUrl", url);
		intent.putExtra("subtitle", "");
		startActivity(intent);
		
		
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		finish();

	}

}
