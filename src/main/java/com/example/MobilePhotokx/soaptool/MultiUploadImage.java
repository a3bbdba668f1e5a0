/*
 * Uploads local photos one at a time to the upload service's FileUploadImage method. Each photo is
 * sent with EXIF details, one shared message and a receiver list. The constructor joins receiver
 * numbers into one string. run posts MSG_PROGRESS with an "n/total" text under PROGRESS before
 * each photo and MSG_FINISH after the last one. MSG_FINISH is also posted for an empty list or
 * when an exception stops the run, so it does not mean every photo was sent.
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

import org.ksoap2.serialization.SoapObject;

public class MultiUploadImage extends Thread {
	public static final String PROGRESS = "progress";
	public static final int MSG_PROGRESS = 1;
	public static final int MSG_FINISH = 2;
	
	private static final String URL = WebOperationAddress.rootUrl + 
			WebOperationAddress.uploadService;
	private static final String METHOD_NAME = "FileUploadImage";

	/**
	 * Receiver numbers joined with ';', sent unchanged as ToUserNumber with every photo.
	 */
	private String mReceiverList;
	private ArrayList<String> mPicList;
	private String mMessage;
	private Handler mHandler;
	private String mMachineId;
	
	public MultiUploadImage(Handler handler,String mId,ArrayList<String> picList,ArrayList<HashMap<String, Object>> resList,
			String message){
		mHandler = handler;
		mMachineId = mId;
		mPicList = picList;
		mMessage = message==null ? "" : message;
		
		// Starts as null so no separator comes before the first number. Example: numbers "a" and
		// "b" give "a;b". An empty resList leaves the field null. resList itself must be non-null,
		// and each entry needs "user_number".
		mReceiverList = null;
		for(int i=0;i<resList.size();i++){
			if(mReceiverList == null){
				mReceiverList = "";
			}else{
				mReceiverList += ";";
			}
			mReceiverList += resList.get(i).get("user_number").toString();
		}
	}
	
	public void run(){
		try{
			int picCnt = 0;
			if (mPicList != null)
				picCnt = mPicList.size();
			// A null or empty picture list finishes at once without contacting the server.
			if(picCnt<=0){
				if(mHandler!=null){
					Message msg = mHandler.obtainMessage();
					msg.what = MultiUploadImage.MSG_FINISH;
					mHandler.sendMessage(msg);
				}
				return;
			}
			for(int picIdx=0;picIdx<picCnt;picIdx++){
				if(mHandler!=null){
					Message msg = mHandler.obtainMessage();
					msg.what = MultiUploadImage.MSG_PROGRESS;
					Bundle ba = new Bundle();
					// Example: picIdx 1 of 4 pictures shows "2/4".
					ba.putString(MultiUploadImage.PROGRESS, "正在发送:"+(picIdx+1)+"/"+picCnt);
					msg.setData(ba);
					mHandler.sendMessage(msg);
				}
				String picPath = mPicList.get(picIdx);
				HashMap<String, Object> picInfo = GetEXIF.getEXIF(picPath, 0L);
				// "orientation" and "pic_name" must be present in the EXIF map, or toString throws
				// and the remaining photos are skipped.
				String imgStr = PicNetUtil.bitmapToString(picPath, picInfo.get("orientation").toString());
				String picName = picInfo.get("pic_name").toString();
				HashMap<String, Object> rawParams = new HashMap<String, Object>();
				rawParams.put("MachineID", mMachineId);
				rawParams.put("ToUserNumber", mReceiverList);
				rawParams.put("Picname", picName);
				rawParams.put("PicByte", imgStr);
				// These EXIF values are passed through as returned and may be null.
				rawParams.put("Take_time", picInfo.get("create_time"));
				rawParams.put("F_len", picInfo.get("focal_length"));
				rawParams.put("Exposure", picInfo.get("exposure"));
				// Always sent as 0; the EXIF orientation goes only to bitmapToString.
				rawParams.put("Orientation", 0);
				rawParams.put("Aperture", picInfo.get("aperture"));
				rawParams.put("Camera", picInfo.get("camera"));
				rawParams.put("Iso", picInfo.get("iso"));
				rawParams.put("Message", mMessage);
				// The reply is ignored; only an exception stops the loop.
				connectWebService(rawParams);
				if(mHandler!=null && (picIdx+1)>=picCnt){
					Message msg = mHandler.obtainMessage();
					msg.what = MultiUploadImage.MSG_FINISH;
					mHandler.sendMessage(msg);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			if(mHandler!=null){
				Message msg = mHandler.obtainMessage();
				msg.what = MultiUploadImage.MSG_FINISH;
				mHandler.sendMessage(msg);
			}
		}
	}

	/* 连接图片上传服务器 */
	private SoapObject connectWebService(HashMap<String, Object> rawParams)
			throws IOException {
		return SendRequest.connectWebService(rawParams, URL, METHOD_NAME);
	}

}
