package com.example.MobilePhotokx.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * 手机识别号：Settings.Secure.ANDROID_ID。没有时用一个随机号，第一次生成后保存，
 * 以后一直用它。
 */
public class GetAndroidId {

	private Context context;

	public GetAndroidId(Context context) {
		this.context = context;
	}

	public String getDeviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0)
			return id;
		SharedPreferences pref = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
		id = pref.getString("android_id", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			pref.edit().putString("android_id", id).commit();
		}
		return id;
	}
}
