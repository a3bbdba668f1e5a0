/*
 * Runs on its own thread to fetch one page of another user's pictures from the drift service and
 * store each picture and its VIP comments in local tables. The constructor chooses the main-list
 * or per-user table pair. run calls connectWebServiceGetss, splits the raw reply into a picture
 * array and a count object, then writes each picture at its 1-based position in the page. It
 * finishes by sending the Handler a message whose "total" is the server count, or 0 when anything
 * in the request or parsing throws.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.database.FlowMessagebase;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.database.FlowSbMessagebase;
import com.example.MobilePhotokx.database.FlowSbPhotobase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetSbFlowList extends Thread{
	/**
	 * Static, but assigned in every constructor, so all instances share the most recently built
	 * address.
	 */
	private static String URL;
	private static final String METHOD_NAME = "GetMyPictureList";
	private String userNumber = "";
	private String userName = "";
	private String myNumber = "";
	private int pageIndex = 0;
	/**
	 * Sent as pageSize with every request; callers can use it to work out how many pages "total"
	 * spans.
	 */
	public static final int PAGE_SIZE = 20;
	private Handler myHandler;
	private FlowPhotobase flowPhotobase;
	private FlowMessagebase flowMessagebase;
	
	private FlowSbPhotobase flowSbPhotobase;
	private FlowSbMessagebase flowSbMessagebase;
	private boolean mForMainList;
	
	public GetSbFlowList(Context context,String user_number,String user_name,String my_number,int pageindex,Handler handler,boolean forMainList){
		userNumber = user_number;
		userName = user_name;
		myNumber = my_number;
		// Zero-based here; connectWebServiceGetss adds one before sending.
		pageIndex = pageindex;
		myHandler = handler;

		mForMainList = forMainList;
		// Only the table pair matching forMainList is created and the other pair stays null, so
		// every write below must branch on mForMainList the same way.
		if(forMainList){
			flowPhotobase = new FlowPhotobase(context);
			flowMessagebase = new FlowMessagebase(context);
		}else{
			flowSbPhotobase = new FlowSbPhotobase(context);
			flowSbMessagebase = new FlowSbMessagebase(context);
		}
		URL = WebOperationAddress.rootUrl + 
				WebOperationAddress.driftService;
	}
	public void run(){
		try{
		SoapObject result = connectWebServiceGetss();
		Object soapChilds = result.getProperty(0);// 得到属性
		String str = soapChilds.toString();
		
		// response holds the picture array followed by the count object: [...],{...}
		String str_pic = str.substring(0,str.indexOf("],[")+1);
		String str_count = str.substring(str.indexOf("],[")+3,str.length()-1);
		
		JSONObject jsonCount = new JSONObject(str_count);
		int total_len = jsonCount.getInt("count");
		// JSONObject cannot parse a bare array, so the array is wrapped under a "list" key and
		// read back out.
		String str_json = "{\"list\":" + str_pic + "}";
		
		JSONObject demoJson = new JSONObject(str_json);
        JSONArray jsonList = demoJson.getJSONArray("list");
        int len = jsonList.length();
		for(int i=0;i<len;i++){
			JSONObject jsonObject = (JSONObject)jsonList.get(i);
			String pic_url = jsonObject.getString("PicUrl");
			String take_time = jsonObject.getString("SendDate");
			// Keeps only the text between the first '(' and the first '-'. If '-' is missing or
			// comes before '(', substring throws and the whole page falls into the outer catch,
			// keeping the rows already written.
			take_time = take_time.substring(take_time.indexOf("(")+1,take_time.indexOf("-"));
			String pic_id = jsonObject.getString("ID");
			String z_num = jsonObject.getString("Praise");
			String praised = "0";
			// PraiseState and Attention are optional in the reply and default to "0" when absent.
			if(jsonObject.has("PraiseState")) {praised = jsonObject.getString("PraiseState");}
			String followed = "0";
			if(jsonObject.has("Attention")) {followed = jsonObject.getString("Attention");}
			String message = jsonObject.getString("Messages");
			// Every row gets the userName given to the constructor; only sender_number comes from
			// the row itself.
			String sender = userName;
			String sender_number = jsonObject.getString("UserNumber");
			
			HashMap<String, Object> htmp = new HashMap<String, Object>();
			htmp.put("pic_id", pic_id);
			htmp.put("pic_url", pic_url);
			htmp.put("take_time", take_time);
			htmp.put("z_num", z_num);
			htmp.put("praised", praised);
			htmp.put("followed", followed);
			htmp.put("message", message);
			htmp.put("sender", sender);
			htmp.put("sender_number", sender_number);
			// optInt and optString yield 0 and "" when the field is missing, so these two never
			// abort the row.
			htmp.put("Moneys", jsonObject.optInt("Moneys"));
			htmp.put("location", jsonObject.optString("Location"));
			if(mForMainList){
				// The picture row is written before its comments are read, so a comment failure
				// below still leaves the picture stored.
				flowPhotobase.InsertFlowItem(htmp,i+1);
			}else{
				flowSbPhotobase.InsertFlowItem(htmp,i+1);
			}

			// Failures in this block only stop the comments of the current picture, and the loop
			// moves on to the next picture. If MessageList is missing, ClearTable is never reached
			// and earlier comments for that picture stay.
			try{
				JSONArray messObj = jsonObject.getJSONArray("MessageList");
				if(mForMainList){
					// Clearing before inserting means a refetch replaces this picture's comments
					// instead of adding duplicates.
					flowMessagebase.ClearTable(pic_id);
				}else{
					flowSbMessagebase.ClearTable(pic_id);
				}

				int mess_len = messObj.length();
				for(int j=0;j<mess_len;j++){
					JSONObject messItem = (JSONObject)messObj.get(j);
					String content = messItem.getString("Contents");
	                String user_num = messItem.getString("UserNumber");
	                String user_name = messItem.getString("UserName");
	                String c_time = messItem.getString("MesgTime");
	                c_time = c_time.substring(c_time.indexOf("(")+1,c_time.indexOf("-"));
	                String commend_date = c_time ;
	                String is_vip = messItem.getString("IsVip");
	                // MesgTime holds milliseconds, like SendDate; if they don't parse, the comment
	                // keeps the current local time.
	                long com_time = System.currentTimeMillis();
	                try{
	                	com_time = Long.parseLong(commend_date);
	                	Logger.e("commend_time", com_time+ "");
	                }catch(Exception e){
	                	
	                }
	                
	                // Only comments with IsVip "1" are stored; all others are dropped.
	                if(is_vip.equals("1")){
		                HashMap<String, Object> mtmp = new HashMap<String, Object>();
		                mtmp.put("message", content);
		                mtmp.put("create_time", com_time+"");
		                // Falls back to the commenter's number when the name is empty.
		                if(user_name!= null && user_name.length()>0){
		                	mtmp.put("sender", user_name);
		                }else{
		                	mtmp.put("sender", user_num);
		                }
		                if(mForMainList){
			                flowMessagebase.InsertItem(mtmp,pic_id);
		                }else{
		                	flowSbMessagebase.InsertItem(mtmp,pic_id);
		                }
	                }
				}
			}catch(Exception e){
				
			}
		}
		Message msg = myHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("total", total_len);
        msg.setData(b);
        myHandler.sendMessage(msg);
		}catch(Exception e){
			// Reports total 0 on any failure, so the receiver cannot tell an error from an empty
			// result. Rows inserted before the failure are not rolled back.
			Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("total", 0);
            msg.setData(b);
            myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Builds the JSON request body and sends it under the single SOAP parameter "json".
	 */
	private SoapObject connectWebServiceGetss() {
		String json_str ="";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserNumber", myNumber);
			jsonObject.put("ToUserNumber", userNumber);
			jsonObject.put("pageSize",PAGE_SIZE);
			// Example: pageindex 0 from the caller requests page 1 from the server.
			jsonObject.put("pageIndex", pageIndex+1);
			
			json_str = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Used only if building the JSONObject throws.
			json_str = "{\"UserNumber\":\""+myNumber+"\",\"ToUserNumber\":\""+userNumber+"\",\",\"pageSize\":\""+PAGE_SIZE+"\",\"pageIndex\":\""+(pageIndex+1)+"\"}";
		}	
		
		HashMap<String, Object> rawParams = new HashMap<String, Object>();
		rawParams.put("json", json_str);
		return SendRequest.connectWebService(rawParams, URL, METHOD_NAME);
	}
}
