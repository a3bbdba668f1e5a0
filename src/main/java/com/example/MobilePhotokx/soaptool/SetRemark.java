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
		GetResponse response = new GetResponse();
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("MachineID", machineId);
			params.put("ToUserNumber", number);
			params.put("Remark", remark);
			String tmp = SendRequest.connectWebService(params,
					WebOperationAddress.rootUrl + WebOperationAddress.friendService,
					METHOD_NAME).getProperty(0).toString();
			Logger.e("result_setremark", tmp);
			response.success = tmp.equals("1");
		} catch (Exception e) {
			Logger.e("result_setremark", "" + e);
		}
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putSerializable(AppConstants.SOAP_RESPONSE, response);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
}
