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
		GetResponse response = new GetResponse();
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("MachineID", machineId);
			params.put("NickName", nickname);
			String tmp = SendRequest.connectWebService(params,
					WebOperationAddress.rootUrl + WebOperationAddress.commonService,
					METHOD_NAME).getProperty(0).toString();
			Logger.e("result_nickname", tmp);
			response.success = tmp.equals("1");
		} catch (Exception e) {
			Logger.e("result_nickname", "" + e);
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(AppConstants.SOAP_RESPONSE, response);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
