/*
 * Fetches one page of pictures for a user number from a SOAP service on a background thread and
 * stores them locally. run calls connectWebServiceGetss and splits the returned text into a
 * picture array and a count object. Each picture goes into FlowPhotobase, and its messages marked
 * IsVip "1" go into FlowMessagebase. One Message is then posted to the handler given to the
 * constructor. The caller starts the thread and learns the outcome only from that Message: its
 * what field is 0 for success or 1 for error, and its Bundle holds a "total" int.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.database.FlowMessagebase;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetMyFlowList extends Thread {

	/**
	 * URL is static, so every instance shares it; each constructor reassigns it to the same
	 * rootUrl plus driftService concatenation before run reads it.
	 */
	private static String URL;
	private static final String METHOD_NAME = "GetMyPictureList";
	private String userNumber = "";
	/**
	 * Zero-based page from the caller; connectWebServiceGetss sends it plus one.
	 */
	private int pageIndex = 0;
	public static final int PAGE_SIZE = 20;
	public static final int MSG_ID_GET_FLOW_LIST_SUCCESS = 0;
	public static final int MSG_ID_GET_FLOW_LIST_ERROR = 1;

	private FlowPhotobase flowPhotobase;
	private FlowMessagebase flowMessagebase;
	private Handler myHandler;

	public GetMyFlowList(Context context, String userNum, int pageIndex,
			Handler handler) {
		userNumber = userNum;
		this.pageIndex = pageIndex;
		myHandler = handler;
		flowPhotobase = new FlowPhotobase(context);
		flowMessagebase = new FlowMessagebase(context);
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
	}

	@Override
	public void run() {
		try {

			SoapObject obj = connectWebServiceGetss();
			Object result = obj.getProperty(0);
			String demo = result.toString();
			// the response is the picture list followed by an object holding the total count
			String picList = demo.substring(0, demo.indexOf("],[") + 1);
			// Worked example: for [A],[{"count":35}] the marker index points at the first "]", so
			// picList is [A], and countStr skips the three marker characters and drops the final
			// one, giving {"count":35}. Without the marker, indexOf returns -1 and one of the
			// parses below throws into the error branch.
			String countStr = demo.substring(demo.indexOf("],[") + 3,
					demo.length() - 1);
			JSONObject countJson = new JSONObject(countStr);
			int total_len = countJson.getInt("count");
			// Wrapping the bare array under a key lets JSONObject parse it and getJSONArray pull
			// it back out.
			demo = "{\"list\":" + picList + "}";
			JSONObject demoJson = new JSONObject(demo);
			JSONArray jsonList = demoJson.getJSONArray("list");

			int count = jsonList.length();
			for (int j = 0; j < count; j++) {

				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				String pic_url = jsonObject.getString("PicUrl");
				String date = jsonObject.getString("SendDate");
				// take_time is the text between the first "(" and the first "-" of SendDate, so
				// "(123-0)" gives "123". If the "-" is missing, substring throws, and the whole
				// page ends in the error message.
				String take_time = date.substring(date.indexOf("(") + 1,
						date.indexOf("-"));
				String pic_id = jsonObject.getString("ID");
				String z_num = jsonObject.getString("Praise");
				// PraiseState and Attention may be absent and default to "0"; the other getString
				// calls throw when their key is missing.
				String praised = "0";
				if (jsonObject.has("PraiseState")) {
					praised = jsonObject.getString("PraiseState");
				}
				String followed = "0";
				if (jsonObject.has("Attention")) {
					followed = jsonObject.getString("Attention");
				}
				String message = jsonObject.getString("Messages");
				String sender = jsonObject.getString("UserName");
				String sender_number = jsonObject.getString("UserNumber");
				HashMap<String, Object> htmp = new HashMap<String, Object>();
				htmp.put("pic_id", pic_id);
				htmp.put("pic_url", pic_url);
				htmp.put("take_time", take_time);
				htmp.put("z_num", z_num);
				htmp.put("praised", praised);
				htmp.put("followed", followed);
				htmp.put("message", message);
				htmp.put("sender", sender);
				htmp.put("sender_number", sender_number);
				
				// The opt calls yield 0 or "" for absent keys instead of throwing.
				htmp.put("Moneys", jsonObject.optInt("Moneys"));
				htmp.put("location", jsonObject.optString("Location"));
				htmp.put("total_pic", jsonObject.optInt("PictureCount"));
				
				// j + 1 passes the picture's one-based position within this page.
				flowPhotobase.InsertFlowItem(htmp, j + 1);
				// Messages are parsed in their own try, so a missing MessageList or a malformed
				// message skips only this picture's remaining messages; the picture row above is
				// already written.
				try {
					JSONArray messObj = jsonObject.getJSONArray("MessageList");

					// This picture's stored messages are cleared first, so the table mirrors the
					// latest reply.
					flowMessagebase.ClearTable(pic_id);
					int mess_len = messObj.length();
					for (int i = 0; i < mess_len; i++) {
						JSONObject messItem = (JSONObject) messObj.get(i);
						String content = messItem.getString("Contents");
						String user_num = messItem.getString("UserNumber");
						String user_name = messItem.getString("UserName");
						String c_time = messItem.getString("MesgTime");
						String commend_date = c_time.substring(
								c_time.indexOf("(") + 1, c_time.indexOf("-"));
						String is_vip = messItem.getString("IsVip");
						// MesgTime holds milliseconds, like SendDate; if they don't parse, the
						// current time is used instead.
						long com_time = System.currentTimeMillis();
						try {
							com_time = Long.parseLong(commend_date);
							Logger.e("commend_time", com_time + "");
						} catch (Exception e) {
						}

						// Only messages with IsVip "1" are stored; the others are parsed and then
						// dropped.
						if (is_vip.equals("1")) {
							HashMap<String, Object> mtmp = new HashMap<String, Object>();
							mtmp.put("message", content);
							mtmp.put("create_time", com_time + "");
							// Falls back to the sender's number when the name is null or empty.
							if (user_name != null && user_name.length() > 0) {

								mtmp.put("sender", user_name);
							} else {
								mtmp.put("sender", user_num);
							}
							flowMessagebase.InsertItem(mtmp, pic_id);
						}
					}
				} catch (Exception e) {
				}
			}
			// The count from the server's count object is reported, however many pictures this
			// page held.
			Message msg = myHandler.obtainMessage();
			msg.what = MSG_ID_GET_FLOW_LIST_SUCCESS;
			Bundle b = new Bundle();
			b.putInt("total", total_len);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			// Any failure outside the message loop ends here with total 0: network, parsing or a
			// missing key. Pictures inserted before the failure stay stored.
			Message msg = myHandler.obtainMessage();
			msg.what = MSG_ID_GET_FLOW_LIST_ERROR;
			Bundle b = new Bundle();
			b.putInt("total", 0);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}

	}

	/**
	 * Builds a JSON body with UserNumber, pageSize and the one-based pageIndex and sends it as the
	 * single SOAP parameter "json".
	 */
	private SoapObject connectWebServiceGetss() {
		String jsonStr = "";
		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("pageSize", PAGE_SIZE);
			jsonObject.put("pageIndex", pageIndex + 1);
			jsonStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// If JSONObject.put fails, this builds the same three fields by string concatenation.
			jsonStr = "{\"UserNumber\":\"" + userNumber + "\",\"pageSize\":\""
					+ PAGE_SIZE + "\",\"pageIndex\":\"" + (pageIndex + 1)
					+ "\"}";
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", jsonStr);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}

}
