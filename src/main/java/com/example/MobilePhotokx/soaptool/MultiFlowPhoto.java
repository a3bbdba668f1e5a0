/*
 * Uploads local photos one at a time to the drift service's SavePhoto method. Every photo carries
 * the same message text and fallback location. For each photo the thread posts MSG_PROGRESS with
 * an "n/total" text under PROGRESS, reads its EXIF data, encodes the image and sends it. It posts
 * MSG_FINISH after the last photo, for an empty list, or when an exception ends the run.
 * MSG_FINISH carries no success flag, and photos sent before a failure stay sent.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.webtool.GetEXIF;
import com.example.MobilePhotokx.webtool.PicNetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class MultiFlowPhoto extends Thread {
	public static final String PROGRESS = "progress";
	public static final int MSG_PROGRESS = 1;
	public static final int MSG_FINISH = 2;
	
	private static final String URL = WebOperationAddress.rootUrl + 
			WebOperationAddress.driftService;
	private static final String METHOD_NAME = "SavePhoto";

	private ArrayList<String> mPicList;
	private Handler mHandler;
	private String mUserNumber;
	private String mMessage;
	/**
	 * Device coordinates, used only for photos whose EXIF data has no position.
	 */
	private String mLongitude, mLatitude;
	
	public MultiFlowPhoto(Handler handler,String userNum,ArrayList<String> picList,String message,
			Double latitude,Double longitude){
		mHandler = handler;
		mUserNumber = userNum;
		mPicList = picList;
		mMessage = message==null ? "" : message;
		
		// latitude and longitude must not be null, or toString throws inside the constructor.
		mLatitude = latitude.toString();
		mLongitude = longitude.toString();
	}
	
	public void run(){
		try{
			int picCnt = 0;
			if (mPicList != null)
				picCnt = mPicList.size();
			// A null or empty list finishes at once without contacting the server.
			if(picCnt<=0){
				if(mHandler!=null){
					Message msg = mHandler.obtainMessage();
					msg.what = MultiFlowPhoto.MSG_FINISH;
					mHandler.sendMessage(msg);
				}
				return;
			}
			for(int picIdx=0;picIdx<picCnt;picIdx++){
				if(mHandler!=null){
					Message msg = mHandler.obtainMessage();
					msg.what = MultiFlowPhoto.MSG_PROGRESS;
					Bundle ba = new Bundle();
					// Example: picIdx 0 of 3 pictures shows "1/3".
					ba.putString(MultiFlowPhoto.PROGRESS, "正在发送:"+(picIdx+1)+"/"+picCnt);
					msg.setData(ba);
					mHandler.sendMessage(msg);
				}
				HashMap<String, Object> rawParams = new HashMap<String, Object>();
				String picPath = mPicList.get(picIdx);
				HashMap<String, Object> picInfo = GetEXIF
						.getEXIF(picPath, 0L);
				// EXIF coordinates take precedence; the device values fill in only where EXIF
				// returns null.
				String longitude = (String) picInfo.get("longitude");
				String latitude = (String) picInfo.get("latitude");
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("UserNumber", mUserNumber);
				jsonObject.put("Messages", mMessage);
				jsonObject.put("latitude", latitude==null?mLatitude:latitude);
				jsonObject.put("longitude", longitude==null?mLongitude:longitude);
				rawParams.put("json", jsonObject.toString());
				// getEXIF must supply "orientation", or toString throws, the catch posts
				// MSG_FINISH, and the remaining photos are never sent.
				String imgStr = PicNetUtil.bitmapToString(picPath, picInfo.get("orientation").toString());
				rawParams.put("PicByte", imgStr);
				// The reply is ignored; only an exception stops the loop.
				connectWebService(rawParams);
				// MSG_FINISH is sent only after the last picture, so each earlier picture produces
				// only a progress message.
				if(mHandler!=null && (picIdx+1)>=picCnt){
					Message msg = mHandler.obtainMessage();
					msg.what = MultiFlowPhoto.MSG_FINISH;
					mHandler.sendMessage(msg);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			if(mHandler!=null){
				Message msg = mHandler.obtainMessage();
				msg.what = MultiFlowPhoto.MSG_FINISH;
				mHandler.sendMessage(msg);
			}
		}
	}

	/* 连接漂流相册保存服务器 */
	private SoapObject connectWebService(HashMap<String, Object> rawParams)
			throws IOException {
		return SendRequest.connectWebService(rawParams, URL, METHOD_NAME);
	}

}
