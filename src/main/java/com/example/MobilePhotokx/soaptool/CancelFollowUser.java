/*
 * As a Thread, CancelFollowUser does its work in run: it calls SaveUnfollow on the driftService
 * address so that userNumber stops following to_userNumber. It then posts a GetResponse under
 * AppConstants.SOAP_RESPONSE to the handler. A reply of "-1" or "0" means failure and anything
 * else means success; an exception also posts success false.
 */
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

import org.ksoap2.serialization.SoapObject;

public class CancelFollowUser extends Thread {
	
	private static String URL;
    private static final String METHOD_NAME = "SaveUnfollow";
    private String userNumber = "";
    private String to_userNumber = "";
    /**
     * This is static, so all instances share it. It is set true only after a reply was reported,
     * never on the exception path, and only resetFollowFlag clears it, so a polling caller must
     * reset it before the next request.
     */
    private static boolean mFollowFlag = false;
    private Handler myHandler;
    

    public CancelFollowUser(String userNumber, String to_userNumber, Handler myHandler) {
        this.userNumber = userNumber;
		this.to_userNumber = to_userNumber;
		this.myHandler = myHandler;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
	}
    
    public void run() {
    	try {
    		
    		SoapObject obj = connectWebServiceGetss();
    		Object soapChilds = obj.getProperty(0);
    		String tmp = soapChilds.toString();
    		Logger.e("result_cancel_follow", tmp);
    		GetResponse response = new GetResponse();
    		
    		if(tmp.equals("-1") || tmp.equals("0")) {
    			response.success = false;
    		} else {
    			response.success = true;
    		}    		
    		Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
			mFollowFlag = true;
			
		} catch(Exception ex) {
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(false, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} 
	}
    
	private SoapObject connectWebServiceGetss() {
		// Both numbers are pasted in without escaping, so they must hold no quote or backslash.
		// For example, "1" and "2" give {"UserNumber":"1","ToUserNumber":"2"}.
		String json_str = "{" + "\"UserNumber\"" + ":"+ "\"" + userNumber + "\"" + "," + "\"ToUserNumber\"" + ":"+ "\"" + to_userNumber + "\"" + "}";

		
		HashMap<String, Object> postKeyword = new HashMap<String, Object>();
		postKeyword.put("json", json_str);
		return SendRequest.connectWebService(postKeyword, URL, METHOD_NAME);
	}
    
    public static boolean getFollowFlag(){
		return mFollowFlag;
	}
    
    public static void resetFollowFlag(){
    	mFollowFlag = false;
	}
    
}
