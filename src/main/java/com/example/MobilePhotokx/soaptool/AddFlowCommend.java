/*
 * A thread that posts a comment on a flow picture through the drift service. The fields are packed
 * into one JSON string and sent as the single "json" parameter. SendRequest.reportSuccess makes
 * the call and reports the result to the handler.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Handler;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a comment to one flow picture. Only the reply "1" counts as success.
 */
public class AddFlowCommend extends Thread {

	private static final String METHOD_NAME = "SaveMessage";
	private String userNumber;
	private String picId;
	private String message;
	private Handler myHandler;

	public AddFlowCommend(String myNumber, String picId, String message, Handler handler) {
		userNumber = myNumber;
		this.picId = picId;
		this.message = message;
		myHandler = handler;
	}

	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		try {
			// The server reads these three fields from the JSON text, not from separate SOAP
			// parameters.
			JSONObject json = new JSONObject();
			json.put("UserNumber", userNumber);
			json.put("ID", picId);
			json.put("Contents", message);
			params.put("json", json.toString());
		} catch (JSONException e) {
			// If building the JSON fails, the map has no "json" entry, and the request below is
			// still sent with it.
			Logger.e(METHOD_NAME, "" + e);
		}
		// Runs on this thread, so start() must be used, not run(), to keep the network call off
		// the UI thread.
		SendRequest.reportSuccess(params, WebOperationAddress.rootUrl + WebOperationAddress.driftService, METHOD_NAME, myHandler);
	}
}
