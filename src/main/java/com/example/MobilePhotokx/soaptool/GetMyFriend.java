/*
 * Downloads the friend list for a machine ID from a SOAP service on a background thread. Entries
 * of type "1" are saved through ImportListbase together with their remark names. run calls
 * connectWebServiceGet, parses the reply and asks GetLastTime for each entry's last-get value
 * before inserting. Exceptions are swallowed and nothing reports back, so callers see only the
 * database change.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Handler;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetMyFriend extends Thread {

	/**
	 * URL and machineID are static, so constructing another instance overwrites the values that a
	 * running instance reads.
	 */
	private static String URL;
	private static final String METHOD_NAME = "GetFriend";

	private static String machineID;

	private ImportListbase importListbase;
	private ArrayList<HashMap<String, String>> firend_list = new ArrayList<HashMap<String, String>>();

	@SuppressWarnings("unused")
	private Handler handler;

	public GetMyFriend(Context context, String machineId) {
		machineID = machineId;
		importListbase = new ImportListbase(context);
		URL = WebOperationAddress.rootUrl + WebOperationAddress.friendService;
	}

	@Override
	public void run() {
		try {

			SoapObject obj = connectWebServiceGet();
			Object result = obj.getProperty(0);
			String returnFriList = result.toString();
			Logger.e("returnFriList", returnFriList + "");
			// Braces make the reply a parseable object, so FriendList can be read as a key.
			returnFriList = "{" + returnFriList + "}";

			JSONObject returnFriListJson = new JSONObject(returnFriList);
			JSONArray jsonList = returnFriListJson.getJSONArray("FriendList");
			for (int j = 0; j < jsonList.length(); j++) {
				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				String number = jsonObject.getString("P");
				String nickName = jsonObject.getString("N");
				String remark = jsonObject.getString("R");
				String is_refused = jsonObject.getString("S");
				String type = jsonObject.getString("T");
				String last_get = GetLastTime(number);

				// Entries of any other type are skipped entirely.
				if ("1".equals(type)) {
					importListbase.insertNewFriend(nickName, number, type,
							is_refused, last_get);
					importListbase.SetRemarkName(number, remark);
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Searches firend_list linearly by number and removes a match so that it is returned only
	 * once. It returns "" when no entry matches.
	 */
	private String GetLastTime(String number) {
		for (int i = 0; i < firend_list.size(); i++) {
			HashMap<String, String> hmap = firend_list.get(i);
			String n = hmap.get("number");
			if (n.equals(number)) {
				String s = hmap.get("last_get");
				firend_list.remove(i);
				return s;
			}
		}
		return "";
	}

	private SoapObject connectWebServiceGet() throws IOException {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineID);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
