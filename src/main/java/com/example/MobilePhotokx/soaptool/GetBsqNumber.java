/*
 * Runs one GetTheNumber SOAP call on its own thread, sending the machine ID, and hands back a
 * number, nickname and VIP flag through the Handler. The constructor stores the ID and service
 * URL, and start() leads to run(). run() calls connectWebService, parses the JSON reply and posts
 * exactly one message whatever the outcome. The results live in static fields, so getNumber
 * returns whatever the most recent run of any instance stored, or an empty string before any run
 * finishes.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetBsqNumber extends Thread {

	/**
	 * These fields are static: every constructor overwrites machineID and URL, and each run
	 * overwrites the three results for all instances.
	 */
	private static String URL;
	private static final String METHOD_NAME = "GetTheNumber";
	private static String machineID;
	private static String bsq_number = "";
	private static String bsq_nickname = "";
	private static String bsq_isvip = "";
	private Handler handler;

	public GetBsqNumber(String machineID, Handler handler) {
		GetBsqNumber.machineID = machineID;
		this.handler = handler;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.commonService;
		Logger.e("bsq_me", machineID + "  " + bsq_number);
	}

	@Override
	public void run() {
		try {
			SoapObject obj = connectWebService();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();
			Log.e("return", result + "");
			// Three cases leave all three values empty: a reply equal to this fixed string, a
			// blank P, or any exception. Because of that the handler always receives the NickName,
			// Number and IsVip keys.
			if (result.equals("生成失败")) {
				bsq_number = "";
				bsq_nickname = "";
				bsq_isvip = "";
			} else {
				Log.e("bsq_num", result);
				JSONObject demoJson = new JSONObject(result);
				bsq_number = demoJson.getString("P");
				bsq_nickname = demoJson.getString("N");
				bsq_isvip = demoJson.getString("IsVip");
				if (bsq_number.equals("")) {
					bsq_nickname = "";
					bsq_isvip = "";
				}
				Log.e("bsq_nickname", bsq_nickname);
			}
		} catch (Exception e) {
			e.getStackTrace();
			bsq_number = "";
			bsq_nickname = "";
			bsq_isvip = "";
		}
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("NickName", bsq_nickname);
		b.putString("Number", bsq_number);
		b.putString("IsVip", bsq_isvip);
		msg.setData(b);
		handler.sendMessage(msg);

	}

	public String getNumber() {
		Log.e("number1", bsq_number);
		return bsq_number;

	}

	private SoapObject connectWebService() throws IOException {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineID);
		params.put("TypesID", 2);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}

}
