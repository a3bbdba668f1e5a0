/*
 * Downloads two ranked photo lists from the drift service, one from GetRankingList and one from
 * GetBonusList. Each list is stored with its comments in local tables before the result is
 * reported through the Handler. run() loops getType 0 then 1; each pass sends the user number,
 * parses the array reply, clears that pass's photo and message tables, then inserts every photo
 * and its comments from VIP senders. Pass 0 writes to the FlowHottest tables and pass 1 to the
 * DailyHottest tables. A single message follows, with what set to GET_FLOW_PHOTO_SUCCESS or
 * GET_FLOW_PHOTO_FAILED and a GetResponse under AppConstants.SOAP_RESPONSE.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.DailyHottestMessagebase;
import com.example.MobilePhotokx.database.DailyHottestPhotobase;
import com.example.MobilePhotokx.database.FlowHottestMessagebase;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetHottestFlowPhoto extends Thread {

	private static final String METHOD_NAME_GET_WEEKLY_TOP = "GetRankingList";
	private static final String METHOD_NAME_GET_DAILY_TOP = "GetBonusList";
	/**
	 * Static and reset by every constructor to the drift service address; both request methods use
	 * it.
	 */
	private static String URL;

	/**
	 * Placed in Message.what; the same true/false outcome also travels in the GetResponse.
	 */
	public static final int GET_FLOW_PHOTO_SUCCESS = 0;
	public static final int GET_FLOW_PHOTO_FAILED = 1;

	private FlowHottestPhotobase flowHottestPhotobase;
	private FlowHottestMessagebase flowHottestMessagebase;

	private DailyHottestPhotobase dailyHottestPhotobase;
	private DailyHottestMessagebase dailyHottestMessagebase;

	private String userNumber = "";

	private Handler myHandler;

	public GetHottestFlowPhoto(Context context, String userNum, Handler handler) {
		userNumber = userNum;
		myHandler = handler;
		flowHottestPhotobase = new FlowHottestPhotobase(context);
		flowHottestMessagebase = new FlowHottestMessagebase(context);
		dailyHottestPhotobase = new DailyHottestPhotobase(context);
		dailyHottestMessagebase = new DailyHottestMessagebase(context);
		URL = WebOperationAddress.rootUrl+WebOperationAddress.driftService;
	}

	@Override
	public void run() {
		try {
			for (int getType = 0; getType < 2; getType++) {
				SoapObject obj;
				if (getType == 0) {
					obj = connectWebServiceGetss_Weekly();
				} else {
					obj = connectWebServiceGetss_Dailyly();
				}
				Object soapChilds = obj.getProperty(0);
				String tmp = soapChilds.toString();

				// The reply is a bare JSON array, so it is wrapped as {"list":[...]} to be read
				// with getJSONArray.
				tmp = "{\"list\":" + tmp + "}";

				JSONObject demoJson = new JSONObject(tmp);
				JSONArray jsonList = demoJson.getJSONArray("list");
				int count = jsonList.length();
				// A pass's two tables are emptied only once its reply parses, so a failed request
				// keeps what they held.
				if (getType == 0) {
					flowHottestPhotobase.ClearTable();
					flowHottestMessagebase.ClearTable();
				} else {
					dailyHottestPhotobase.ClearTable();
					dailyHottestMessagebase.ClearTable();
				}

				for (int j = 0; j < count; j++) {
					JSONObject jsonObject = (JSONObject) jsonList.get(j);
					String pic_url = jsonObject.getString("PicUrl");
					String date = jsonObject.getString("SendDate");
					// Takes the text between the first "(" and the first "-": for
					// "/Date(1400000000000-0800)/" that is "1400000000000". If there is no "-",
					// substring throws and the outer catch turns the whole run into a failure,
					// even when pass 0 has already rewritten its tables.
					String take_time = date.substring(date.indexOf("(") + 1,
							date.indexOf("-"));
					String pic_id = jsonObject.getString("ID");
					String z_num = jsonObject.getString("Praise");
					// PraiseState, Attention and UserName are optional and default to "0", "0" and
					// "". Every key read with getString without a has() check must be present, or
					// the run fails.
					String praised = "0";
					if (jsonObject.has("PraiseState"))
						praised = jsonObject.getString("PraiseState");
					String followed = "0";
					if (jsonObject.has("Attention"))
						followed = jsonObject.getString("Attention");
					String message = jsonObject.getString("Messages");
					String sender = "";
					if (jsonObject.has("UserName"))
						sender = jsonObject.getString("UserName");
					String sender_number = jsonObject.getString("UserNumber");
					Logger.e("sender", sender_number);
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
					// optInt and optString yield 0 and "" when Moneys or Location is missing.
					htmp.put("Moneys", jsonObject.optInt("Moneys"));
					htmp.put("location", jsonObject.optString("Location"));
					if (getType == 0)
						flowHottestPhotobase.InsertFlowItem(htmp);
					else
						dailyHottestPhotobase.InsertFlowItem(htmp);
					Logger.e("insert flow", pic_id + "  " + z_num + " "
							+ sender);
					// 解析评论
					try {
						JSONArray messObj = jsonObject.getJSONArray("MessageList");
						int mess_len = messObj.length();
						for (int i = 0; i < mess_len; i++) {
							HashMap<String, Object> mtmp;
							JSONObject messItem = (JSONObject) messObj.get(i);
							String content = messItem.getString("Contents");
							String user_num = messItem
									.getString("UserNumber");
							String user_name = messItem.getString("UserName");
							String c_time = messItem.getString("MesgTime");
							String commend_date = c_time.substring(
									c_time.indexOf("(") + 1,
									c_time.indexOf("-"));
							String is_vip=messItem.getString("IsVip");
							// MesgTime holds milliseconds, like SendDate; if they don't parse,
							// create_time falls back to the current time.
							long com_time = System.currentTimeMillis();
							try {
								com_time = Long.parseLong(commend_date);
								Logger.e("commend_time",com_time+"");
							} catch (Exception e) {
								
							}
							// Only comments whose IsVip is "1" are stored. The sender is the user
							// name, or the user number when the name is empty.
							if(is_vip.equals("1")){
							mtmp = new HashMap<String, Object>();
							mtmp.put("message", content);
							mtmp.put("create_time", com_time + "");
							if (user_name != null && user_name.length() > 0)
							mtmp.put("sender", user_name);
							else
							mtmp.put("sender", user_num);
							if(getType==0)
							flowHottestMessagebase.InsertItem(mtmp, pic_id);
							else
							dailyHottestMessagebase.InsertItem(mtmp, pic_id);		
							}
						}
					} catch (Exception e) {
						
					}
				}
			}

			// Reached only after both passes finish, so a success message means both pairs of
			// tables were refilled.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			msg.what = GET_FLOW_PHOTO_SUCCESS;
			myHandler.sendMessage(msg);

		} catch (Exception e) {
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(false, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			msg.what = GET_FLOW_PHOTO_FAILED;
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * Both request methods send the same {"UserNumber":"..."} parameter, built by string
	 * concatenation; they differ only in the method name.
	 */
	private SoapObject connectWebServiceGetss_Weekly() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", "{\"UserNumber\":\"" + userNumber + "\"}");
		return SendRequest.connectWebService(params, URL,
				METHOD_NAME_GET_WEEKLY_TOP);
	}

	private SoapObject connectWebServiceGetss_Dailyly() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", "{\"UserNumber\":\"" + userNumber + "\"}");
		return SendRequest.connectWebService(params, URL,
				METHOD_NAME_GET_DAILY_TOP);
	}
}
