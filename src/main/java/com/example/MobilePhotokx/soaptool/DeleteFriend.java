package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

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
		GetResponse response = new GetResponse();
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("MachineID", machineId);
			params.put("ToUserNumber", number);
			String tmp = SendRequest.connectWebService(params,
					WebOperationAddress.rootUrl + WebOperationAddress.friendService,
					METHOD_NAME).getProperty(0).toString();
			Logger.e("result_delfriend", tmp);
			response.success = tmp.equals("1");
		} catch (Exception e) {
			Logger.e("result_delfriend", "" + e);
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(AppConstants.SOAP_RESPONSE, response);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
