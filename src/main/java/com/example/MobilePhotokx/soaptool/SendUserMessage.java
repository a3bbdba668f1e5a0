/*
 * Sends one text message to each number in a list, making one AddMessage call per recipient in
 * list order. Results go to the Handler in the Bundle under MSG, and msg.what is not set. Each
 * accepted send posts MSG_CONTINUE, or MSG_SUCCESS for the last recipient. The first rejected
 * reply or exception posts MSG_ERROR and stops, leaving later recipients unsent.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class SendUserMessage extends Thread {
	private static final String URL = WebOperationAddress.rootUrl + 
			WebOperationAddress.message;
	private static final String METHOD_NAME = "AddMessage";
	
	public static final String MSG = "result";
	public static final int MSG_SUCCESS = 0;
	public static final int MSG_CONTINUE = 1;
	public static final int MSG_ERROR = 2;

	private String mMyNumber;
	private ArrayList<String> mToNumberList;
	private String mMessage;
	private Handler mHandler;
	
	public SendUserMessage(String myNumber,ArrayList<String> toNumberList,String message,Handler handler){
		mMyNumber = myNumber;
		mToNumberList = toNumberList;
		mMessage = message;
		mHandler = handler;
	}
	
	public void run(){
		try{
			// The list must be non-null. An empty list sends nothing and posts no message at all.
			int cnt = mToNumberList.size();
			for(int i=0;i<cnt;i++){
				SoapObject result = connectWebServiceGet(mMyNumber, mToNumberList.get(i), mMessage);
				Object soapChildren = result.getProperty(0);
				String str = soapChildren.toString();
				JSONObject demoJson = new JSONObject(str);
				// The cast throws if "OK" holds a non-string, which takes the MSG_ERROR path
				// through the catch.
				String isOk = (String)demoJson.get("OK");
				// A send counts as accepted only if "OK" exactly matches this string; any other
				// text is treated as an error.
				if("发送成功".equals(isOk)){
					if(mHandler!=null){
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						// Example: with 3 recipients, indexes 0 and 1 post MSG_CONTINUE and index
						// 2 posts MSG_SUCCESS.
						if(i+1>=cnt){
							b.putInt(MSG, MSG_SUCCESS);
						}else{
							b.putInt(MSG, MSG_CONTINUE);
						}
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
				}else{
					if(mHandler!=null){
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt(MSG, MSG_ERROR);
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
					// Stops at the first rejected recipient; messages already sent are not undone.
					break;
				}
			}
		}catch(Exception e){
			e.getStackTrace();
			if(mHandler!=null){
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt(MSG, MSG_ERROR);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		}
	}

	private SoapObject connectWebServiceGet(String myNumber,String toUserNumber,String message)
			throws IOException {
		HashMap<String, Object> rawParams = new HashMap<String, Object>();
		rawParams.put("UserNumber", myNumber);
		rawParams.put("ToUserNumber", toUserNumber);
		rawParams.put("Content", message);
		return SendRequest.connectWebService(rawParams, URL, METHOD_NAME);
	}
}
