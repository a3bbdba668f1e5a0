/*
 * Fetches pending messages for one user number from the message service on a background thread and
 * saves each one through MessageProvider as unread. When it finishes, it sends the Handler empty
 * message 0, whether the fetch worked or not.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.example.MobilePhotokx.database.MessageProvider;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetUserMessage extends Thread {
	private static final String URL = WebOperationAddress.rootUrl + 
			WebOperationAddress.message;
	private static final String METHOD_NAME = "GetMessage";
	
	private String mBsqNum;
	private Handler mHandler;
	private Context mContext;
	
	public GetUserMessage(Context context,String bsqNum,Handler handler){
		mContext = context;
		mBsqNum = bsqNum;
		mHandler = handler;
	}

	@Override
	public void run(){
		try{
			SoapObject result = connectWebServiceGetss(mBsqNum);
			Object soapChild = result.getProperty(0);
			String tmp = soapChild.toString();
			// The reply must be JSON array text. An empty reply stores nothing but still signals
			// the Handler.
			if(tmp!=null && tmp.length()>0){
				JSONArray jlist = new JSONArray(tmp);
				MessageProvider msgDb = new MessageProvider(mContext);
				if(jlist!=null && jlist.length()>0){
					for(int i=0;i<jlist.length();i++){
						JSONObject item = jlist.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("sender_no", item.getString("UserNumber"));
						values.put("sender_name", item.getString("UserName"));
						// MesDate is stored exactly as the server sent it, while receive_time uses
						// the local clock at insert time.
						values.put("send_time", item.getString("MesDate"));
						values.put("msg_context", item.getString("Mesg"));
						values.put("un_read", true);
						values.put("receive_time", System.currentTimeMillis());
						// A missing field in any item throws, which skips the remaining items.
						// Items inserted before it stay.
						msgDb.insertMessage(values,true);
					}
				}
			}
			// Success and failure send the same empty message, so the receiver has to query the
			// stored messages to see what arrived.
			if(mHandler!=null){
				mHandler.sendEmptyMessage(0);
			}
		}catch(Exception e){
			if(mHandler!=null){
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	private SoapObject connectWebServiceGetss(String bsqNumber) {
		HashMap<String, Object> rawParams = new HashMap<String, Object>();
		rawParams.put("UserNumber", bsqNumber);
		return SendRequest.connectWebService(rawParams, URL, METHOD_NAME);
	}
}
