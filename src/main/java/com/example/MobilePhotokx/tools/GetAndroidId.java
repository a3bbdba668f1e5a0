/*
 * Reads the device's ANDROID_ID from secure settings through the context's content resolver;
 * AppTestBase sets this to a known value before the tests use it.
 */
package com.example.MobilePhotokx.tools;

import android.content.Context;
import android.provider.Settings;

/**
 * 手机识别号：Settings.Secure.ANDROID_ID，与 SetNickNameDialog 发送昵称时用的是同一个号。
 */
public class GetAndroidId {

	private Context context;

	public GetAndroidId(Context context) {
		this.context = context;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
