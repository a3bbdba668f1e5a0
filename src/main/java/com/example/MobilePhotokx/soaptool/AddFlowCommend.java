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
		GetResponse response = new GetResponse();
		try {
			JSONObject json = new JSONObject();
			json.put("UserNumber", userNumber);
			json.put("ID", picId);
			json.put("Contents", message);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("json", json.toString());
			String tmp = SendRequest.connectWebService(params,
					WebOperationAddress.rootUrl + WebOperationAddress.driftService,
					METHOD_NAME).getProperty(0).toString();
			Logger.e("result_commend", tmp);
			response.success = tmp.equals("1");
		} catch (Exception e) {
			Logger.e("result_commend", "" + e);
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(AppConstants.SOAP_RESPONSE, response);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
