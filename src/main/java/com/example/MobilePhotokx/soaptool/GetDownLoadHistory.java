/*
 * Fetches a list of entries with GetMessageInfo for a user number and machine ID on a worker
 * thread and passes it to the Handler. run() wraps the reply in braces and reads the Dlist array.
 * Each element becomes a map with the keys type, name, number and count, and has_new is set when
 * any element's T is "1". One message is posted on both the success and the failure path, carrying
 * dlist and has_new in its Bundle.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetDownLoadHistory extends  Thread {
	private static String URL;
	private static final String METHOD_NAME = "GetMessageInfo";
	private boolean has_new = false;
	private String androidId;
	private String bsqNumber;
	private Handler myHandler;
	private ArrayList<HashMap<String, String>> downlist;

	public GetDownLoadHistory(Handler handler,String bsqNumber,String androidId) {
		this.myHandler = handler;
		this.bsqNumber=bsqNumber;
		this.androidId=androidId;
		downlist = new ArrayList<HashMap<String, String>>();
		URL = WebOperationAddress.rootUrl+WebOperationAddress.commonService;
		Logger.e("get","history"+bsqNumber);
		
	}

	@Override
	public void run() {
		try {
			SoapObject obj = connectWebServiceGet();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();
			Logger.e("DownHistory", result + "");
			// The reply arrives without outer braces, e.g. "Dlist":[{...}]. Wrapping it gives
			// {"Dlist":[{...}]}, which JSONObject can parse and getJSONArray("Dlist") can read.
			result = "{" + result + "}";
			HashMap<String, String> htmp;
			// 通过string构建JSONObject对象，当然对象中存在数组，如果JSONObject对象为数组则对外提供一个转换成数组的方法
			JSONObject demoJson = new JSONObject(result);
			JSONArray jsonList = demoJson.getJSONArray("Dlist"); // 通过名字获取数组
			int length = jsonList.length();
			for (int j = 0; j < length; j++) {
				JSONObject demoJson1 = (JSONObject) jsonList.get(j);
				String type = demoJson1.getString("T");
				String number = demoJson1.getString("P");
				String name = demoJson1.getString("U");
				String count=demoJson1.getString("C");
				htmp = new HashMap<String, String>();
				htmp.put("type", type);
				htmp.put("name", name);
				htmp.put("number", number);
				htmp.put("count", count);
							
				// has_new starts false and is never reset, so a single T of "1" anywhere in the
				// list makes it true.
				if(type.equals("1")){
					has_new=true;
				}
               downlist.add(htmp);
			}

			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable("dlist", downlist);
			b.putBoolean("has_new", has_new);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			// Any failure discards the entries already added to downlist, including a missing T,
			// P, U or C in one element. The message then carries a fresh empty list and has_new
			// false, and its what stays at the default 0, just as on success.
			Logger.e("history", e.getStackTrace().toString());
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable("dlist", new ArrayList<HashMap<String, String>>());
			b.putBoolean("has_new", false);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserNumber", bsqNumber);
		params.put("MachineID", androidId);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}

}
