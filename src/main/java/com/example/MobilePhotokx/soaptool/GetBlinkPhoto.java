/*
 * A thread that refreshes the local blink table from the drift service. It sends the user number
 * as JSON, parses the JSON array in the first SOAP property, clears the table, and inserts one row
 * per item. A GetResponse is always posted to the handler. Its success is set only when every step
 * completes.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.BlinkPhotobase;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces the blink (flash photo) table with the list from GetBlinkList, then reports through
 * SOAP_RESPONSE; the caller reloads the table on success.
 */
public class GetBlinkPhoto extends Thread {

	private static final String METHOD_NAME = "GetBlinkList";
	private BlinkPhotobase blinkPhotobase;
	private String userNumber;
	private Handler myHandler;

	public GetBlinkPhoto(Context context, String myNumber, Handler handler) {
		// Creates its own BlinkPhotobase with the given context, before the thread starts.
		blinkPhotobase = new BlinkPhotobase(context);
		userNumber = myNumber;
		myHandler = handler;
	}

	public void run() {
		GetResponse response = new GetResponse();
		try {
			JSONObject json = new JSONObject();
			json.put("UserNumber", userNumber);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("json", json.toString());
			// getProperty(0) is the first property of the SOAP reply, which is expected to be JSON
			// array text.
			String tmp = SendRequest.connectWebService(params,
					WebOperationAddress.rootUrl + WebOperationAddress.driftService,
					METHOD_NAME).getProperty(0).toString();
			JSONArray list = new JSONArray(tmp);
			// Cleared only once the reply parses, so a failed request keeps the old rows.
			blinkPhotobase.ClearTable();
			// If one item fails partway, the table keeps the rows inserted so far, and success
			// stays unset.
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				// getString throws when a required field is missing, which ends the loop and the
				// refresh.
				String date = item.getString("SendDate");
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("pic_url", item.getString("PicUrl"));
				// "/Date(1700000000000-0000)/" gives "1700000000000" (ms)
				row.put("take_time", date.substring(date.indexOf("(") + 1, date.indexOf("-")));
				row.put("sender_number", item.getString("UserNumber"));
				// optString gives "" rather than throwing when UserName is missing, so the name is
				// the only optional field.
				row.put("sender_name", item.optString("UserName"));
				blinkPhotobase.InsertBlinkItem(row);
			}
			response.success = true;
		} catch (Exception e) {
			Logger.e("result_blink", "" + e);
		}
		// Always sent, whether or not the request succeeded, so the caller can stop waiting.
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(AppConstants.SOAP_RESPONSE, response);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
