/*
 * Polls a SOAP service for whether a user has new pictures or new messages and reports both flags
 * to a handler. run calls connectWebServiceGet, which packs the machine ID and user number into
 * one JSON parameter. It reads NewPicture and NewMessage from the reply and sends
 * GET_NEW_PHOTO_FLAG_SUCCESS with two booleans in the Bundle, keyed by MSG_HAS_NEW_PHOTO and
 * MSG_HAS_NEW_MESSAGE. A null SOAP result or any exception sends GET_NEW_PHOTO_FLAG_FAILED. With a
 * null handler nothing is sent.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetNewPhotoSignal extends Thread {

	/**
	 * 有新消息
	 */
	public static final String MSG_HAS_NEW_MESSAGE = "HAS_NEW_MESSAGE";

	/**
	 * 有新照片
	 */
	public static final String MSG_HAS_NEW_PHOTO = "HAS_NEW_PHOTO";

	/**
	 * 查询失败
	 */
	public static final int GET_NEW_PHOTO_FLAG_FAILED = 0;

	/**
	 * 查询成功
	 */
	public static final int GET_NEW_PHOTO_FLAG_SUCCESS = GET_NEW_PHOTO_FLAG_FAILED + 1;

	private final static String URL = WebOperationAddress.rootUrl
			+ WebOperationAddress.PhotoMessageFlag;
	private static final String METHOD_NAME = "GetNewPhoto";

	private String mMachineId;
	private String mMyNumber;
	private Handler mHandler;

	/**
	 * 构造函数
	 * 
	 * @param machineID
	 *            机器编码
	 * @param myNumber
	 *            用户编码
	 * @param handler
	 *            消息
	 */
	public GetNewPhotoSignal(String machineID, String myNumber, Handler handler) {
		super();
		mMachineId = machineID;
		mMyNumber = myNumber;
		mHandler = handler;
	}

	@Override
	public void run() {
		boolean getNewPhoto = false;
		boolean getNewMessage = false;

		try {
			SoapObject obj = connectWebServiceGet();
			// A null SOAP object counts as failure and returns before getProperty is reached.
			if (obj == null) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(GET_NEW_PHOTO_FLAG_FAILED);
				}
				return;
			}
			Object soapChild = obj.getProperty(0);
			String result = soapChild.toString();
			Log.i("msg", "getFlag:" + result);
			// An empty reply sends no message at all, neither success nor failure.
			if (result != null && result.length() > 0) {

				JSONObject jsonObject = new JSONObject(result);
				String hasNewPicture = jsonObject.getString("NewPicture");
				// Both keys must be present, or getString throws and the failure message is sent.
				// Only the exact string "1" sets a flag; any other value, such as "0" or "true",
				// leaves it false.
				String hasNewMessage = jsonObject.getString("NewMessage");

				// check status of new photo
				if ("1".equals(hasNewPicture)) {
					getNewPhoto = true;
				} else {
					getNewPhoto = false;
				}

				// check status of new message
				if ("1".equals(hasNewMessage)) {
					getNewMessage = true;
				} else {
					getNewMessage = false;
				}

				Bundle bundle = new Bundle();
				bundle.putBoolean(MSG_HAS_NEW_PHOTO, getNewPhoto);
				bundle.putBoolean(MSG_HAS_NEW_MESSAGE, getNewMessage);

				if (mHandler != null) {
					Message message = mHandler.obtainMessage();
					message.what = GET_NEW_PHOTO_FLAG_SUCCESS;
					message.setData(bundle);
					mHandler.sendMessage(message);
				}
			}

		} catch (Exception e) {
			e.getStackTrace();
			if (mHandler != null) {
				mHandler.sendEmptyMessage(GET_NEW_PHOTO_FLAG_FAILED);
			}
		}
	}

	/**
	 * String.valueOf turns a null machine ID or user number into the text "null" before quoting,
	 * so the body is always well-formed.
	 */
	private SoapObject connectWebServiceGet() throws IOException {

		// values are quoted and escaped so they cannot break the JSON structure
		String jsonStr = "{\"MachineID\":" + JSONObject.quote(String.valueOf(mMachineId))
				+ ",\"UserNumber\":" + JSONObject.quote(String.valueOf(mMyNumber)) + "}";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", jsonStr);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}

}
