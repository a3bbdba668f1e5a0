/*
 * A background thread that compares the installed versionCode with the versionCode in an XML file
 * fetched over HTTP, then reports the outcome to the caller's Handler as a Bundle. run reads the
 * local code, downloads and parses the XML through ParseUpdateXmlUtils, and sends exactly one
 * message on every path, including failure. run always posts to handler, so only the two-argument
 * constructor suits starting this thread.
 */
package com.example.MobilePhotokx.update;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateVersion extends Thread {
    private Activity activity;
    /**
     * Replaced wholesale by the parser's result; run reads the keys versionCode, important,
     * versionName, description and Url from it.
     */
    private HashMap<String, String> updateInfo = new HashMap<String, String>();
    private Handler handler;
    public UpdateVersion(Activity activity){
        this.activity=activity;
    }
    public UpdateVersion(Activity activity, Handler handler){
        this. activity=activity;
        this.handler=handler;
    }

    @Override
    public void run() {
        int versionCode = getVersionCode();
        Log.e("version","local"+versionCode);
        // A JVM system property can point the check at another XML source; otherwise the built-in
        // address is used.
        String xml_url = System.getProperty("photokx.versionUrl", "http://www.photo-updates.example/XM/MPKversion.xml");
        try {
            URL url = new URL(xml_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream xmlInStream = conn.getInputStream();
            if (xmlInStream == null) {
                Log.e("version", "文件数据流错误");
            }
            updateInfo = ParseUpdateXmlUtils.parseXml(xmlInStream);
            xmlInStream.close();
            // A missing or non-numeric versionCode throws NumberFormatException here, which lands
            // in the catch block and is reported as no update.
            int serverVersion = Integer.parseInt(updateInfo.get("versionCode"));
            // An update is flagged only when important is "true" and the server code is strictly
            // greater: local 5, server 6, important true gives Update true, while server 6 with
            // important false gives Update false. A missing important key throws and goes to the
            // catch block.
            if(updateInfo.get("important").equals("true")&&serverVersion>versionCode) {
                //通过传递信息的通知更新
                    Message msg=handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putBoolean("Update",true);
                    b.putString("nowVersion",getVersionName());
                    b.putString("VersionName",updateInfo.get("versionName"));
                    b.putString("VersionCode",updateInfo.get("versionCode"));
                    b.putString("description",updateInfo.get("description"));
                    b.putString("downUrl", updateInfo.get("Url"));
                    Log.e("update",updateInfo.get("description"));
                    msg.setData(b);
				/* 向Handler发送信息 */
                    handler.sendMessage(msg);
            } else {
                // Carries the same keys as the update branch, so the receiver can read one Bundle
                // shape whatever the outcome.
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putBoolean("Update", false);
                b.putString("nowVersion",getVersionName());
                b.putString("VersionCode",updateInfo.get("versionCode"));
                b.putString("VersionName",updateInfo.get("versionName"));
                b.putString("description",updateInfo.get("description"));
                b.putString("downUrl", updateInfo.get("Url"));
                Log.e("update",updateInfo.get("description"));
                msg.setData(b);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //当存在错误的时候也要将信息全部传递回去
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("Update", false);
            b.putString("nowVersion",getVersionName());
            b.putString("VersionCode","");
            b.putString("VersionName","");
            b.putString("description","");
            b.putString("downUrl", "");
            Log.e("update","");
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * Looks up a fixed package name rather than the activity's own package; if it is not found the
     * result is 0, so any server code above 0 counts as newer.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = activity.getPackageManager().getPackageInfo(
                    "com.example.MobilePhotokx", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * Uses the activity's own package name and returns "" when the lookup fails.
     */
    public String getVersionName() {
        String versionName = "";
        try {
            // 获取软件版本名，对应AndroidManifest.xml下android:versionName
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
