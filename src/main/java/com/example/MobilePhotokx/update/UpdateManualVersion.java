/*
 * On a worker thread, fetches the version XML, using the system property photokx.versionUrl when
 * it is set. It parses the file, compares its versionCode with the installed one from
 * UpdateVersion, and posts the fields to the handler. The message is always sent; after any
 * failure Update is false and the four server fields are empty, while nowVersion is still filled
 * in.
 */
package com.example.MobilePhotokx.update;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.tools.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 手动检查更新（设置页的按钮）：服务器版本号比本机新就报告有更新，不看 important。
 * 与 UpdateVersion 发送同样的 Bundle。
 */
public class UpdateManualVersion extends Thread {

	private Activity activity;
	private Handler handler;

	public UpdateManualVersion(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		UpdateVersion local = new UpdateVersion(activity);
		HashMap<String, String> updateInfo = new HashMap<String, String>();
		boolean update = false;
		try {
			String xml_url = System.getProperty("photokx.versionUrl",
					"http://www.photo-updates.example/XM/MPKversion.xml");
			HttpURLConnection conn = (HttpURLConnection) new URL(xml_url).openConnection();
			InputStream xmlInStream = conn.getInputStream();
			updateInfo = ParseUpdateXmlUtils.parseXml(xmlInStream);
			xmlInStream.close();
			// A missing or non-numeric versionCode makes parseInt throw here, which sends the
			// check down the failure path.
			update = Integer.parseInt(updateInfo.get("versionCode")) > local.getVersionCode();
		} catch (Exception e) {
			Logger.e("UpdateManualVersion", "" + e);
			// Clearing the map drops any fields parsed before the error, so a failed check never
			// reports half an answer.
			updateInfo.clear();
		}
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("Update", update);
		b.putString("nowVersion", local.getVersionName());
		b.putString("VersionCode", text(updateInfo, "versionCode"));
		b.putString("VersionName", text(updateInfo, "versionName"));
		b.putString("description", text(updateInfo, "description"));
		b.putString("downUrl", text(updateInfo, "Url"));
		msg.setData(b);
		handler.sendMessage(msg);
	}

	private static String text(HashMap<String, String> info, String key) {
		String value = info.get(key);
		return value == null ? "" : value;
	}
}
