/*
 * Sends friend numbers with their refused states to the common service's GetChecking method and
 * reports which numbers the server returns. The constructor builds a "number,state" list joined by
 * ';' and updates local shield state for entries whose state is "1". That local update happens
 * before any network call. run reshapes and parses the reply, treats two known texts in field G as
 * failure, and otherwise returns each entry's "P" under USER_LIST with RESULT true.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class VerificationFriend extends Thread{

	/**
	 * Static, so every instance shares the address assigned by the most recent constructor.
	 */
	private static String URL;
	private static final String METHOD_NAME = "GetChecking";
	private String MachineID = "";
	private String userNumber = "";
	private String ToUserNumber = "";
	private Handler myHandler;
	private ImportListbase importListbase;
	private Context mContext;

	public static final String RESULT = "result";
	public static final String USER_LIST = "userList";
	
	public VerificationFriend(Context context,Handler handler,String androidID,String usernumber,ArrayList<HashMap<String, Object>> send_list){
		URL = WebOperationAddress.rootUrl + 
				WebOperationAddress.commonService;
		importListbase = new ImportListbase(context);
		MachineID = androidID;
		userNumber = usernumber;
		ToUserNumber = null;
		// Example: entries (a, 0) and (b, 1) give "a,0;b,1". An empty send_list leaves
		// ToUserNumber null. Each entry needs both "user_number" and "is_refused".
		for(int i=0;i<send_list.size();i++){
			String number = send_list.get(i).get("user_number").toString();
			String state = send_list.get(i).get("is_refused").toString();
			if(ToUserNumber == null){
				ToUserNumber = "";
			}else{
				ToUserNumber += ";";
			}
			ToUserNumber += number+","+state;
			// This local change is made at construction, so it stands even if the thread never
			// runs or the request fails.
			if(state.equals("1")){
				importListbase.CancelShieldFriend(number);
			}
		}
		myHandler = handler;
	}
	public void run(){
		// The Message and Bundle are created before the try so that both the success and failure
		// paths can reuse them. myHandler must be non-null.
		Message msg = myHandler.obtainMessage();
        Bundle b = new Bundle();
		try{
		SoapObject result = connectWebServiceGetss();
		Object soapChilds = result.getProperty(0);// 得到属性
		String str = soapChilds.toString();
		// Keeps the characters from index 7 up to but excluding the last one, then wraps them in
		// braces. The reply therefore needs a fixed 7-character prefix and one trailing character
		// around its key/value pairs.
		str = str.substring(7, str.length()-1);
		str = "{"+str+"}";
		JSONObject demoJson = new JSONObject(str);
        
        String gold = demoJson.getString("G");
        // If G contains either text, the run is treated as failed and ends without a user list.
        if(gold != null && ((gold.contains("您的金币余额不足") )|| gold.contains("服务器获取失败"))){
        	b.putBoolean(RESULT, false);
            myHandler.sendMessage(msg);
            return ;
        }
        
        // The key is spelled "FriednItems" in the reply and is matched exactly.
        JSONArray jsonList = demoJson.getJSONArray("FriednItems");
        int len = jsonList.length();
        ArrayList<String> result_list = new ArrayList<String>();
		for(int i=0;i<len;i++){
			JSONObject jsonObject = (JSONObject)jsonList.get(i);
			String number = jsonObject.getString("P");
			result_list.add(number);
		}
		b.putBoolean(RESULT, true);
		b.putSerializable(USER_LIST, result_list);
        msg.setData(b);
        myHandler.sendMessage(msg);
        
		}catch (Exception e) {
			// Any exception, including a missing G or list field, ends the run without a user
			// list.
			b.putBoolean(RESULT, false);
            myHandler.sendMessage(msg);
		}
	}
	

	/* 连接好友验证服务器 */
	private SoapObject connectWebServiceGetss() throws IOException {
		HashMap<String, Object> rawParams = new HashMap<String, Object>();
		rawParams.put("MachineID", MachineID);
		rawParams.put("UserNumber", userNumber);
		rawParams.put("ToUserNumber", ToUserNumber);
		return SendRequest.connectWebService(rawParams, URL, METHOD_NAME);
	}
}
