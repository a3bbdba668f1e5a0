/*
 * Fetches a ranked user list with GetAwardTenList on a worker thread, replaces the
 * FlowHottestUserbase table with it and reports back through the Handler. run() wraps the array
 * reply in a list object and clears the table once the reply parses. It then inserts one map per
 * element with the keys ranking, UserName and UserNumber. The message's what is
 * GET_HOTTEST_USER_SUCCESS or GET_HOTTEST_USER_FAILED, with a GetResponse carrying the matching
 * flag under AppConstants.SOAP_RESPONSE.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.FlowHottestUserbase;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetHottestUser extends Thread {

	private static final String METHOD_NAME = "GetAwardTenList";
	private static String URL;

	public static final int GET_HOTTEST_USER_SUCCESS = 0;
	public static final int GET_HOTTEST_USER_FAILED = 1;

	private FlowHottestUserbase flowHottestUserbase;

	private String userNumber = "";

	private Handler myHandler;

	public GetHottestUser(Context context, String userNum, Handler handler) {
		userNumber = userNum;
		myHandler = handler;
		flowHottestUserbase = new FlowHottestUserbase(context);
		URL = WebOperationAddress.rootUrl+WebOperationAddress.driftService;
	}

	@Override
	public void run() {
		try {
			SoapObject obj = connectWebServiceGetss();

			Object soapChilds = obj.getProperty(0);
			String tmp = soapChilds.toString();

			// The reply is a bare JSON array; wrapping gives {"list":[...]} so getJSONArray can
			// read it.
			tmp = "{\"list\":" + tmp + "}";

			HashMap<String, Object> htmp;

			JSONObject demoJson = new JSONObject(tmp);
			JSONArray jsonList = demoJson.getJSONArray("list");
			int count = jsonList.length();
			// The table is cleared only after parsing, so a failed request or malformed reply
			// leaves the old rows in place. An element missing one of the three keys, however,
			// aborts partway, leaving only the earlier rows inserted and sending the failure
			// message.
			flowHottestUserbase.ClearTable();

			// Each key is used both to read the JSON field and as the map key passed to
			// InsertItem, so the stored names match the service's field names.
			String columeName = "";
			String columeValue = "";
			Log.i("msg", "GetAwardTenListcount:" + count);
			for (int j = 0; j < count; j++) {
				JSONObject jsonObject = (JSONObject) jsonList.get(j);

				htmp = new HashMap<String, Object>();
				columeName = "ranking";
				columeValue = jsonObject.getString(columeName);
				htmp.put(columeName, columeValue);

				columeName = "UserName";
				columeValue = jsonObject.getString(columeName);
				htmp.put(columeName, columeValue);

				columeName = "UserNumber";
				columeValue = jsonObject.getString(columeName);
				htmp.put(columeName, columeValue);

				flowHottestUserbase.InsertItem(htmp);
			}
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			msg.what = GET_HOTTEST_USER_SUCCESS;
			myHandler.sendMessage(msg);

		} catch (Exception e) {
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(false, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			msg.what = GET_HOTTEST_USER_FAILED;
			myHandler.sendMessage(msg);
		}
	}

	private SoapObject connectWebServiceGetss() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", "{\"UserNumber\":\"" + userNumber + "\"}");
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
