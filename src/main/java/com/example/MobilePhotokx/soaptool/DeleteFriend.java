/*
 * A thread that asks the friend service to remove one number from a frame's friend list. The
 * result is reported to the handler by SendRequest.reportSuccess.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Handler;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.util.HashMap;

/**
 * Removes a friend of this frame on the server. Only the reply "1" counts as success.
 */
public class DeleteFriend extends Thread {

	private static final String METHOD_NAME = "DeleteFriend";
	private String machineId;
	private String number;
	private Handler myHandler;

	public DeleteFriend(String machineId, String number, Handler handler) {
		this.machineId = machineId;
		this.number = number;
		myHandler = handler;
	}

	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// These are sent as separate SOAP parameters, unlike the drift-service calls that wrap
		// their fields in one "json" string.
		params.put("MachineID", machineId);
		params.put("ToUserNumber", number);
		// The handler is told the result through SendRequest.reportSuccess.
		SendRequest.reportSuccess(params, WebOperationAddress.rootUrl + WebOperationAddress.friendService, METHOD_NAME, myHandler);
	}
}
