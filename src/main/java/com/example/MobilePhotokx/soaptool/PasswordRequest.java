/*
 * A thread that makes one password-related commonService call, whose method name is chosen by the
 * caller. The reply text is returned to the handler.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

/**
 * One commonService password call (SetPassword, CheckPassword or ChangeNumber) with MachineID,
 * UserNumber and Password. Sends the reply text under "result", or "-1" when the call fails.
 */
public class PasswordRequest extends Thread {
	/**
	 * The SOAP method name, used both for the call and as the log tag.
	 */
	private String method;
	private String machineId;
	private String number;
	private String password;
	private Handler myHandler;

	public PasswordRequest(String method, String machineId, String number,
			String password, Handler handler) {
		this.method = method;
		this.machineId = machineId;
		this.number = number;
		this.password = password;
		this.myHandler = handler;
	}

	@Override
	public void run() {
		String result;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("MachineID", machineId);
			params.put("UserNumber", number);
			// All three go as plain SOAP parameters, not wrapped in JSON.
			params.put("Password", password);
			// The first property of the reply is passed on as text, with no check of its content.
			result = SendRequest.connectWebService(params,
					WebOperationAddress.rootUrl + WebOperationAddress.commonService,
					method).getProperty(0).toString();
		} catch (Exception e) {
			Logger.e(method, e.toString());
			// Any exception, including a reply with no properties, gives "-1".
			result = "-1";
		}
		// Always sent, under the "result" key with what 0.
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("result", result);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
