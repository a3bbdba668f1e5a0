/*
 * Sends the machine ID, the friend's number (as ToUserNumber) and the new remark to the friend
 * service's SetRemark method on a separate thread. SendRequest.reportSuccess makes the call and
 * posts a GetResponse to the handler whether the call worked or failed, so the receiver always
 * gets an answer.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Handler;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.util.HashMap;

/**
 * Sets the remark of a friend of this frame on the server. Only the reply "1" counts as success.
 */
public class SetRemark extends Thread {

	private static final String METHOD_NAME = "SetRemark";
	private String machineId;
	private String number;
	private String remark;
	private Handler myHandler;

	public SetRemark(String machineId, String number, String remark, Handler handler) {
		this.machineId = machineId;
		this.number = number;
		this.remark = remark;
		myHandler = handler;
	}

	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineId);
		params.put("ToUserNumber", number);
		params.put("Remark", remark);
		SendRequest.reportSuccess(params, WebOperationAddress.rootUrl + WebOperationAddress.friendService, METHOD_NAME, myHandler);
	}
}
