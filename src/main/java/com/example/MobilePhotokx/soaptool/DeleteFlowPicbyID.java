/*
 * As a Thread, DeleteFlowPicbyID does its work in run: it asks the driftService address, method
 * DeletePhoto, to delete the photo with pic_id for sender_number. It then posts a GetResponse
 * under AppConstants.SOAP_RESPONSE to the handler.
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

public class DeleteFlowPicbyID extends Thread {
	
	private static String URL;
    private static final String METHOD_NAME = "DeletePhoto";
    private String pic_id = "";
    private String sender_number = "";
    /**
     * This is static and separate from the flag in DeletePictureOrDownload. It becomes true once a
     * reply has been reported, and only resetDeleteFlag clears it.
     */
    private static boolean mDeleteFlag = false; 
    private Handler myHandler;
    
    public DeleteFlowPicbyID(String pic_id, String sender_number, Handler mHandler) {
		this.pic_id = pic_id;
		this.sender_number = sender_number;
		this.myHandler = mHandler;
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
	}
    
    public void run() {
		
    	try {    		
			SoapObject obj = connectWebService();
			Object soapChilds = obj.getProperty(0);
			String done = soapChilds.toString();
			
			Logger.e("result_delete", done);
			
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse();
			// Any reply other than "-1" or "0" marks success. Otherwise success keeps whatever the
			// no-argument GetResponse constructor gives.
			if(!done.equals("-1") && !done.equals("0")) {
				response.success = true;
			}
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
			mDeleteFlag = true;
		} catch (Exception e) {
			// A failed call answers success false, with "delete_success" "0" as well.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("delete_success", "0"); 
			b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse(false, ""));
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
    }
    
	private SoapObject connectWebService() {
        // Values are inserted unescaped, so they must hold no quote or backslash. For example, ID
        // "7" and number "1" give {"ID":"7","UserNumber":"1"}.
        String json_str = "{" + "\"ID\"" + ":"+ "\"" + pic_id + "\"" + "," + "\"UserNumber\"" + ":"+ "\"" + sender_number + "\"" + "}";
		HashMap<String, Object> postKeyword = new HashMap<String, Object>();
		postKeyword.put("json", json_str);

		return SendRequest.connectWebService(postKeyword, URL, METHOD_NAME);
	}
    
    public static boolean getDeleteFlag(){
		return mDeleteFlag;
	}
    
    public static void resetDeleteFlag(){
    	mDeleteFlag = false;
	}
}
