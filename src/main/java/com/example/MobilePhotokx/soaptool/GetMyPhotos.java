/*
 * Downloads the user's uploaded photos with their shooting details, stores each as a row in
 * NetworkPhotoBase, and then signals the handler. run clears the table and calls
 * connectWebServiceGetss with the user number and machine ID. It then parses the reply and inserts
 * one map per photo. Work happens only when a handler was supplied. The outcome is carried in the
 * Message's what field: 0 on success, 1 on any exception.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetMyPhotos extends Thread {

	private final static String URL = WebOperationAddress.rootUrl
			+ WebOperationAddress.uploadService;

	private static final String METHOD_NAME = "GetMyPhotos";
	private String bsq_number;
	private String MachineID;
	private Handler handler;
	private NetworkPhotoBase networkPhotobase;
	private Context mContext;

	public static final int MSG_ID_GET_MY_PHOTO_SUCCESS = 0;
	public static final int MSG_ID_GET_MY_PHOTO_ERROR = 1;

	public GetMyPhotos(Context context, String bsq, String machine,
			Handler myHandler) {

		mContext = context;
		bsq_number = bsq;
		MachineID = machine;
		handler = myHandler;
		networkPhotobase = new NetworkPhotoBase(mContext);

	}

	@Override
	public void run() {
		// With a null handler, run does nothing, not even clearing the table.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			if (msg == null) {
				msg = new Message();
			}
			try {

				// The table is emptied before the request, so a failed request leaves it empty
				// rather than holding the previous list.
				networkPhotobase.ClearTable();
				SoapObject obj = connectWebServiceGetss();

				Object result = obj.getProperty(0);
				String tmp = result.toString();

				// Braces wrap the reply so its "list" array can be read as a key.
				tmp = "{" + tmp + "}";

				JSONObject js = new JSONObject(tmp);
				JSONArray jsonList = js.getJSONArray("list");

				int count = jsonList.length();
				for (int j = 0; j < count; j++) {
					JSONObject jsonObject = (JSONObject) jsonList.get(j);
					// Each short key is copied under a readable column name. getString throws on
					// any missing key, which stops the loop and sends the error message, while
					// rows already inserted remain.
					String picName = jsonObject.getString("N");
					String picUrl = jsonObject.getString("U");

					HashMap<String, String> htmp = new HashMap<String, String>();
					htmp.put("pic_name", picName);
					htmp.put("pic_url", picUrl);
					htmp.put("iso",
							jsonObject.getString("I"));
					htmp.put("Orientation",
							jsonObject.getString("O"));
					htmp.put("focal_length",
							jsonObject.getString("F"));
					htmp.put("camera",
							jsonObject.getString("C"));
					htmp.put("exposure",
							jsonObject.getString("E"));
					htmp.put("take_time",
							jsonObject.getString("T"));
					htmp.put("aperture",
							jsonObject.getString("A"));
					htmp.put("fromNumber",
							jsonObject.getString("P"));
					htmp.put("fromUser",
							jsonObject.getString("UN"));
					htmp.put("f_R",
							jsonObject.getString("R"));
					htmp.put("Message",
							jsonObject.getString("Mes"));
					htmp.put("postTime",
							jsonObject.getString("PT"));
					networkPhotobase.InsertItems(htmp);
				}

				// 获取成功,用msg传递消息
				msg.what = MSG_ID_GET_MY_PHOTO_SUCCESS;
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.getStackTrace();
				// 获取失败,用msg传递失败消息
				msg.what = MSG_ID_GET_MY_PHOTO_ERROR;
				handler.sendMessage(msg);
			}
		}

	}

	@SuppressWarnings("null")
	private SoapObject connectWebServiceGetss() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserNumber", bsq_number);
		params.put("MachineID", MachineID);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
