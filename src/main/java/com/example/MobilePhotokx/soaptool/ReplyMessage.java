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
 * Sends one private text message to the sender of a picture, through the same AddMessage call as
 * SendUserMessage. Success only when "OK" is "发送成功". machineId is not sent.
 */
public class ReplyMessage extends Thread {

	private static final String METHOD_NAME = "AddMessage";
	private String myNumber;
	private String toNumber;
	private String message;
	private Handler myHandler;

	public ReplyMessage(String machineId, String myNumber, String toNumber, String message,
			Handler handler) {
		this.myNumber = myNumber;
		this.toNumber = toNumber;
		this.message = message;
		myHandler = handler;
	}

	public void run() {
		GetResponse response = new GetResponse();
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("UserNumber", myNumber);
			params.put("ToUserNumber", toNumber);
			params.put("Content", message);
			String tmp = SendRequest.connectWebService(params,
					WebOperationAddress.rootUrl + WebOperationAddress.message,
					METHOD_NAME).getProperty(0).toString();
			Logger.e("result_reply", tmp);
			response.success = "发送成功".equals(new JSONObject(tmp).opt("OK"));
		} catch (Exception e) {
			Logger.e("result_reply", "" + e);
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(AppConstants.SOAP_RESPONSE, response);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
