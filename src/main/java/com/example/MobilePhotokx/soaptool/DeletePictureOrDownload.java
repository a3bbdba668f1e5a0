/*
 * As a Thread, DeletePictureOrDownload does its work in run: it calls DeletePicture on the
 * uploadService address with the picture's file name, the machine ID, pxq_num and types. It then
 * reports to the handler through a GetResponse under AppConstants.SOAP_RESPONSE.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class DeletePictureOrDownload extends Thread {
	
	private static String URL;
    private static final String METHOD_NAME = "DeletePicture";
    private String picUrl = "";
    private static boolean mDeleteFlag = false;
    private Handler handler;
    private String machineID;
	private String pxq_num = "";
    private int types;
    
    public DeletePictureOrDownload(String machineid, String pxq_number, String pic_url, int types, Handler myHandler) {
		
		machineID = machineid;
		pxq_num = pxq_number;
		this.types = types;
		this.handler = myHandler;
		// Only the part after the last "/" is sent, so "a/b/p1.jpg" gives "p1.jpg". A string with
		// no "/" is kept whole, because lastIndexOf returns -1 and start becomes 0.
		int start = pic_url.lastIndexOf("/") + 1;
		int end = pic_url.length();
		
		picUrl = pic_url.substring(start, end);
		URL = WebOperationAddress.rootUrl + WebOperationAddress.uploadService;
		Logger.e("download_delete",pic_url);
	}
    
    public void run() {
    	try {
			
			SoapObject obj = connectWebServiceGet();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();
			Log.e("delete after download", result + picUrl);
			Message msg = handler.obtainMessage();
    		Bundle b = new Bundle();
    		// success is true whenever the call returns, whatever the result string holds.
    		GetResponse response = new GetResponse(true, "");
    		b.putSerializable(AppConstants.SOAP_RESPONSE, response);
    		msg.setData(b);
    		handler.sendMessage(msg);
			mDeleteFlag = true;
			
		} catch(Exception ex) {
			// On an exception only a log line is written: no message reaches the handler and
			// mDeleteFlag stays as it was.
			ex.getStackTrace();
			Log.e("error", "delete after download" + ex.getMessage());
		}
	}
    
    private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> hashmap = new HashMap<String, Object>();		
		hashmap.put("PicUrl", picUrl);
		hashmap.put("MachineID", machineID);
		hashmap.put("pxqNameID", pxq_num);
		// types goes in as a boxed Integer, while the other entries are strings.
		hashmap.put("types", types);		
		
		return SendRequest.connectWebService(hashmap, URL, METHOD_NAME);
	}
    
    public static boolean getDeleteFlag(){
		return mDeleteFlag;
	}
    
    public static void resetDeleteFlag(){
    	mDeleteFlag = false;
	}
}
