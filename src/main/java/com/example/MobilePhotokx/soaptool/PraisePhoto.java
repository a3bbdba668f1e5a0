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
		GetResponse response = new GetResponse();
		try {
			JSONObject json = new JSONObject();
			json.put("ID", picId);
			json.put("UserNumber", userNumber);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("json", json.toString());
			String tmp = SendRequest.connectWebService(params,
					WebOperationAddress.rootUrl + WebOperationAddress.driftService,
					METHOD_NAME).getProperty(0).toString();
			Logger.e("result_praise", tmp);
			response.success = tmp.equals("1");
		} catch (Exception e) {
			Logger.e("result_praise", "" + e);
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(AppConstants.SOAP_RESPONSE, response);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
