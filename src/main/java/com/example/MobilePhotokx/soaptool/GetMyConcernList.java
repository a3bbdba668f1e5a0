/*
 * Loads one page of photos from GetMyFriendList for a user on a worker thread and stores them,
 * with their VIP comments, in FlowPhotobase and FlowMessagebase. It then reports the server's
 * total through the Handler. connectWebServiceGetss builds the request from the user number,
 * PAGE_SIZE and a 1-based page number. run() splits the reply into the photo array and a trailing
 * count object, inserts each photo with its position in the page and replaces that photo's stored
 * comments. On success it posts MSG_ID_GET_FLOW_LIST_SUCCESS with the total; on any exception it
 * posts MSG_ID_GET_FLOW_LIST_ERROR with a total of 0.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

public class GetMyConcernList extends Thread {

	private static final String METHOD_NAME = "GetMyFriendList";
	private static String URL;

	public static final int PAGE_SIZE = 20;
	public static final int MSG_ID_GET_FLOW_LIST_SUCCESS = 0;
	public static final int MSG_ID_GET_FLOW_LIST_ERROR = 1;

	private FlowPhotobase flowPhotobase;
	private FlowMessagebase flowMessagebase;

	private int pageIndex = 0;
	private String userNumber = "";

	private Handler myHandler;

	public GetMyConcernList(Context context, String userNum, int pageIndex, Handler handler) {
		userNumber = userNum;
		this.pageIndex = pageIndex;
		myHandler = handler;
		flowPhotobase = new FlowPhotobase(context);
		flowMessagebase = new FlowMessagebase(context);
		URL=WebOperationAddress.rootUrl+WebOperationAddress.driftService;
	}

	@Override
	public void run() {
		try {
			SoapObject obj = connectWebServiceGetss();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();
			// The response holds the picture list followed by a count object: [...],[{...}]
			String picListStr = result.substring(0, result.indexOf("],[") + 1);
			String countStr=result.substring(result.indexOf("],[") + 3,result.length()-1);
			JSONObject countJson=new JSONObject(countStr);
			// getInt throws when count is absent, which sends the error message before any photo
			// has been stored.
			int total_len=countJson.getInt("count");
			
			String tmp = "{\"list\":" + picListStr + "}";
			JSONObject demoJson = new JSONObject(tmp);
			JSONArray jsonList = demoJson.getJSONArray("list");
			int count = jsonList.length();

			for (int j = 0; j < count; j++) {
				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				String pic_url = jsonObject.getString("PicUrl");
				String date = jsonObject.getString("SendDate");
				// Takes the digits between "(" and the first "-". A date without "-" throws and
				// ends the whole run as an error, with the page's earlier photos already inserted.
				String take_time = date.substring(date.indexOf("(") + 1,
						date.indexOf("-"));
				String pic_id = jsonObject.getString("ID");
				String z_num = jsonObject.getString("Praise");
				Log.i("cc", "pic:" + pic_id + "\r\n" + pic_url);
				String praised = "0";
				if (jsonObject.has("PraiseState"))
					praised = jsonObject.getString("PraiseState");
				String followed = "0";
				if (jsonObject.has("Attention"))
					followed = jsonObject.getString("Attention");
				String message = jsonObject.getString("Messages");
				// Unlike PraiseState and Attention, UserName and the other keys read with
				// getString are required here.
				String sender = jsonObject.getString("UserName");
				String sender_number = jsonObject.getString("UserNumber");
				HashMap<String, Object> htmp;
				htmp = new HashMap<String, Object>();
				htmp.put("pic_id", pic_id);
				htmp.put("pic_url", pic_url);
				htmp.put("take_time", take_time);
				htmp.put("z_num", z_num);
				htmp.put("praised", praised);
				htmp.put("followed", followed);
				htmp.put("message", message);
				htmp.put("sender", sender);
				htmp.put("sender_number", sender_number);
				htmp.put("Moneys", jsonObject.optInt("Moneys"));
				htmp.put("location", jsonObject.optString("Location"));
				htmp.put("total_pic", jsonObject.optInt("PictureCount"));

				// Passes j + 1, the photo's 1-based position within this page.
				flowPhotobase.InsertFlowItem(htmp, j + 1);
				
				try {
					JSONArray messObj = jsonObject.getJSONArray("MessageList");
					// A photo's old comments are cleared only when its MessageList is present, so
					// a photo without one keeps what was stored. After clearing, a bad comment
					// stops the rest of that photo's comments.
					flowMessagebase.ClearTable(pic_id);
					int mess_len = messObj.length();
					for (int i = 0; i < mess_len; i++) {
						HashMap<String, Object> mtmp;
						JSONObject messItem = (JSONObject) messObj.get(i);
						String content = messItem.getString("Contents");
						String user_num = messItem.getString("UserNumber");
						String user_name = messItem.getString("UserName");
						String c_time = messItem.getString("MesgTime");
						String commend_date = c_time.substring(
								c_time.indexOf("(") + 1, c_time.indexOf("-"));
						String is_vip =messItem.getString("IsVip");
						// MesgTime holds milliseconds, like SendDate; falls back to the current
						// time when they don't parse.
						long com_time = System.currentTimeMillis();
						try {
							com_time = Long.parseLong(commend_date);
							Logger.e("commend_time",com_time+"");
						} catch (Exception e) {
							
						}
						// Only comments with IsVip "1" are stored, named by the user name, or by
						// the user number when the name is empty.
						if (is_vip.equals("1")) {
							mtmp = new HashMap<String, Object>();
							mtmp.put("message", content);
							mtmp.put("create_time", com_time + "");
							if (user_name != null && user_name.length() > 0)
								mtmp.put("sender", user_name);
							else
								mtmp.put("sender", user_num);
							flowMessagebase.InsertItem(mtmp, pic_id);
						}
					}

				} catch (Exception e) {
				}
			}

			Message msg = myHandler.obtainMessage();
			msg.what = MSG_ID_GET_FLOW_LIST_SUCCESS;
			Bundle b = new Bundle();
			b.putInt("total", total_len);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = myHandler.obtainMessage();
			msg.what = MSG_ID_GET_FLOW_LIST_ERROR;
			Bundle b = new Bundle();
			b.putInt("total", 0);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	private SoapObject connectWebServiceGetss() {
		String jsonStr;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("pageSize", PAGE_SIZE);
			// Callers pass a 0-based pageIndex, and the service receives it plus one.
			jsonObject.put("pageIndex", pageIndex + 1);
			jsonStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Hand-built fallback used when JSONObject.put throws. Here pageSize and pageIndex are
			// quoted strings rather than numbers.
			jsonStr = "{\"UserNumber\":\"" + userNumber + "\",\"pageSize\":\""
					+ PAGE_SIZE + "\",\"pageIndex\":\"" + (pageIndex + 1)
					+ "\"}";
		}
		Log.i("cc", "jsonStr:" + jsonStr);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", jsonStr);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
