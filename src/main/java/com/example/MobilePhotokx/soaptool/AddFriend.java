/*
 * As a Thread, AddFriend does its work in run: it asks the friendService address to add bsq_num as
 * a friend and posts one Message to the handler. For any AddFriend reply other than "-2" or "0",
 * it then calls GetFriend and searches the returned list for the requested number to fill Number
 * and NickName.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class AddFriend extends Thread {
	
	/**
	 * This is static and reassigned by every constructor, so all instances share the latest value.
	 */
	private static String URL;
    private static final String METHOD_NAME = "AddFriend";
    private String machineID;
	private String bsq_num = "";
	private String bsq_remark = "";
	private Handler handler;
	
	public AddFriend(String machineid, String bsq_number, String remark, Handler handler) {
		this.machineID = machineid;
		this.bsq_num = bsq_number;
		this.bsq_remark = remark;
		this.handler = handler;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.friendService;
		Logger.e("Add", "friend" + bsq_num);
	}
	
	/**
	 * Reports its result to the handler through Exist, Number and NickName. Exist is -2 for no
	 * such user, 0 when already followed or not found in the friend list, and 1 when found with T
	 * equal to "1". An exception (no answer, or a reply that does not parse) reports Exist 0.
	 */
	public void run() {
		int type = 0;
		String tmp = "";
		String number = "";
		String name = "";

		try {		
		    SoapObject obj = connectWebServiceGet();
		    Object soapChilds = obj.getProperty(0);
			tmp = soapChilds.toString();	
			
			if(tmp.equals("-2")) {
				type = -2; // 不存在该用户
			} else if (tmp.equals("0")){
				type = 0; // 该用户已经关注
			} else {
				type = 0; //新增好友
				obj = connectWebServiceGet2();
				tmp = obj.getProperty(0).toString();
				// The reply is the body of a JSON object, so braces are added before parsing. For
				// example, "FriendList":[{"P":"5","T":"1","N":"x"}] with bsq_num "5" yields Exist
				// 1, Number "5" and NickName "x".
				tmp = "{" + tmp + "}";
				
				JSONObject demoJson = new JSONObject(tmp);
				JSONArray jsonList = demoJson.getJSONArray("FriendList");
				
				for(int j = 0; j < jsonList.length(); j++){								
				    JSONObject jsonObject = (JSONObject)(jsonList.get(j));
				    String bsq = jsonObject.getString("P");
					String type_tmp = jsonObject.getString("T");
					String name_tmp = jsonObject.getString("N");
					if(bsq_num != null && bsq_num.equals(bsq)) {
						if(type_tmp != null && type_tmp.equals("1")) {
							// 此人为流域好友
							number = bsq_num;
							name = name_tmp;
							type = 1; // 存在该用户
						}
						// Stops at the first entry whose P matches, whether or not its T is "1".
						break;
					}
				}
			}
		} catch (Exception ex){
			
		}
		
		// Every path reaches this point, including an exception, so the handler always gets one
		// message; fields not set above stay 0 or empty.
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("Exist", type); 
		b.putString("Number", number);
		b.putString("NickName", name);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("MachineID", machineID);
		hashmap.put("ToUserNumber", bsq_num);
		hashmap.put("Remark", bsq_remark);		
		
		return SendRequest.connectWebService(hashmap, URL, METHOD_NAME);
	}
	private SoapObject connectWebServiceGet2() throws IOException {
		HashMap<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("MachineID", machineID);
		
		String	Get_FriendUrl = WebOperationAddress.rootUrl + WebOperationAddress.friendService;
		
		return SendRequest.connectWebService(hashmap, Get_FriendUrl, "GetFriend");
	}
}
