/*
 * Stores photo and message send times and totals in the LOCAL_SETTING SharedPreferences file,
 * opened in multi-process mode. One editor, created in the constructor, is reused by every setter,
 * and each write commits synchronously before returning. The getters fall back to 0 when a key is
 * unset.
 */
package com.example.MobilePhotokx.database;

import android.content.Context;
import android.content.SharedPreferences;

public final class LocalSettings {

    private static final String SETTING_PREF = "LOCAL_SETTING";

    private static final String KEY_NAME_PHOTO_SEND_TIME = "photo_send_time";
    private static final String KEY_NAME_PHOTO_SEND_TOTAL = "photo_send_total";
    private static final String KEY_NAME_MSG_SEND_TIME = "msg_send_time";
    private static final String KEY_NAME_MSG_SEND_TOTAL = "msg_send_total";

    private Context mContext;
    private SharedPreferences mDataProvider;
    private SharedPreferences.Editor mEditor;

    public LocalSettings(Context context) {
        mContext = context;
        mDataProvider = context.getSharedPreferences(SETTING_PREF, Context.MODE_MULTI_PROCESS);
        // This single editor is shared by all setters. Each put is committed straight away, so no
        // edits stay pending between calls.
        mEditor = mDataProvider.edit();
    }

    private int getInt(String keyName, int defaultValue) {
        return mDataProvider.getInt(keyName, defaultValue);
    }

    private void setInt(String keyName, int keyValue) {
        mEditor.putInt(keyName, keyValue);
        // commit writes synchronously. Its boolean result is ignored.
        mEditor.commit();
    }

    private long getLong(String keyName, long defaultValue) {
        return mDataProvider.getLong(keyName, defaultValue);
    }

    private void setLong(String keyName, long keyValue) {
        mEditor.putLong(keyName, keyValue);
        mEditor.commit();
    }

    private String getString(String keyName, String defaultValue) {
        return mDataProvider.getString(keyName, defaultValue);
    }

    private void setString(String keyName, String keyValue) {
        mEditor.putString(keyName, keyValue);
        mEditor.commit();
    }

    private boolean getBoolean(String keyName, boolean defaultValue) {
        return mDataProvider.getBoolean(keyName, defaultValue);
    }

    private void setBoolean(String keyName, boolean keyValue) {
        mEditor.putBoolean(keyName, keyValue);
        mEditor.commit();
    }

    public long getPhotoSendTime() {
        return getLong(KEY_NAME_PHOTO_SEND_TIME, 0);
    }

    public void setPhotoSendTime(long sendTime) {
        setLong(KEY_NAME_PHOTO_SEND_TIME, sendTime);
    }

    public int getPhotoSendTotal() {
        return getInt(KEY_NAME_PHOTO_SEND_TOTAL, 0);
    }

    public void setPhotoSendTotal(int newPhotoNum) {
        setInt(KEY_NAME_PHOTO_SEND_TOTAL, newPhotoNum);
    }

    public long getMsgSendTime() {
        return getLong(KEY_NAME_MSG_SEND_TIME, 0);
    }

    public void setMsgSendTime(long sendTime) {
        setLong(KEY_NAME_MSG_SEND_TIME, sendTime);
    }

    public int getMsgSendTotal() {
        // Returns 1 and does not read the msg_send_total key.
        return 1;
    }

    /**
     * Reads the stored total, which is 0 when unset, adds one and writes it back. The first call
     * stores 1.
     */
    public void setMsgSendTotal() {
        int total = getInt(KEY_NAME_MSG_SEND_TOTAL, 0);
        total++;
        setInt(KEY_NAME_MSG_SEND_TOTAL, total);
    }
}
