/*
 * Sends a machine ID and a nickname to the common service's SetNickName method on a separate
 * thread, and the reply reaches the handler as a GetResponse through SendRequest.reportSuccess.
 * Start it with start() rather than run(), so that the network call does not block the caller's
 * thread.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Handler;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.util.HashMap;

/**
 * Sets the nickname of this frame's number. Only the reply "1" counts as success.
 */
public class SendNickName extends Thread {

	private static final String METHOD_NAME = "SetNickName";
	private String machineId;
	private String nickname;
	private Handler myHandler;

	public SendNickName(String machineId, String nickname, Handler handler) {
		this.machineId = machineId;
		this.nickname = nickname;
		myHandler = handler;
	}

	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineId);
		params.put("NickName", nickname);
		SendRequest.reportSuccess(params, WebOperationAddress.rootUrl + WebOperationAddress.commonService, METHOD_NAME, myHandler);
	}
}
