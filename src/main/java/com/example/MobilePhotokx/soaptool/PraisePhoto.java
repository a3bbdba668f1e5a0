/*
 * A thread that sends a praise for one flow picture through the drift service. The picture ID and
 * user number are packed as a "json" string, and the outcome goes to the handler through
 * SendRequest.reportSuccess.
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
 * Praises one flow picture. Only the reply "1" counts as success ("0" = already praised).
 */
public class PraisePhoto extends Thread {

	private static final String METHOD_NAME = "SavePraise";
	private String picId;
	private String userNumber;
	private Handler myHandler;

	public PraisePhoto(String picId, String myNumber, Handler handler) {
		this.picId = picId;
		userNumber = myNumber;
		myHandler = handler;
	}

	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		try {
			JSONObject json = new JSONObject();
			json.put("ID", picId);
			json.put("UserNumber", userNumber);
			// The server reads ID and UserNumber from this JSON text, not from separate
			// parameters.
			params.put("json", json.toString());
		} catch (JSONException e) {
			// On failure the map has no "json" entry, and the request is still sent.
			Logger.e(METHOD_NAME, "" + e);
		}
		SendRequest.reportSuccess(params, WebOperationAddress.rootUrl + WebOperationAddress.driftService, METHOD_NAME, myHandler);
	}
}
