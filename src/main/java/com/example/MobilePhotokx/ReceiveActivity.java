/*
 * On create it either starts a GetMyPhotos refresh (first_open with a network) or recounts at once
 * from local photos. The refresh handler recounts and redraws when it reports back. UpdateCounts
 * groups NetworkPhotoBase photos by fromNumber and writes per-friend counts into ImportListbase,
 * which ImportAdapter reads when built. That is why ShowList makes a new adapter on each resume
 * and after each refresh. Tapping a row opens ImportDetailActivity with that friend's name, number
 * and remark plus this user's number.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.example.MobilePhotokx.adapter.ImportAdapter;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.GetMyPhotos;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 分享照片给我的好友列表。每位好友的照片数由本地 NetworkPhotoBase 统计后写入
 * ImportListbase（pic_count、machine_id、has_new），再由 ImportAdapter 显示；点一行打开
 * ImportDetailActivity。first_open 时先从服务器刷新一次我的照片。
 */
public class ReceiveActivity extends Activity implements OnClickListener {

	private String myNumber, androidId;
	private ListView listView;
	private ImportAdapter importAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_layout);
		SharedPreferences sp = getSharedPreferences("Setting_Pref", MODE_PRIVATE);
		myNumber = sp.getString("my_number", "");
		androidId = sp.getString("my_androidId", "");

		listView = (ListView) findViewById(R.id.import_list);
		listView.setEmptyView(findViewById(R.id.empty_view));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// toString is called on user_name, user_number and user_remark, so each must be
				// non-null in every row.
				HashMap<String, Object> item = (HashMap<String, Object>) importAdapter.getItem(position);
				Intent intent = new Intent(ReceiveActivity.this, ImportDetailActivity.class);
				intent.putExtra("name", item.get("user_name").toString());
				intent.putExtra("number", item.get("user_number").toString());
				intent.putExtra("user_remark", item.get("user_remark").toString());
				// ImportDetailActivity takes myNumber from this extra, not from prefs.
				intent.putExtra("bsq_number", myNumber);
				startActivity(intent);
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);

		// 首次打开且联网时先刷新；否则按本地照片统计
		if (!(getIntent().getBooleanExtra("first_open", false) && RefreshList())) {
			// Reached when first_open is false, because short-circuiting then skips RefreshList.
			// It is also reached when there is no network, in which case RefreshList has already
			// shown its toast.
			UpdateCounts();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShowList();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else {
			// Every other click is btn_refresh. With no network it only shows a toast and the
			// counts stay as they were.
			RefreshList();
		}
	}

	private boolean RefreshList() {
		// Returns whether a request was started; false lets onCreate fall back to the local
		// counts.
		if (GetWifiState.isWifiConnected(this) || Get3GState.checkNetworkInfo(this)) {
			new GetMyPhotos(this, myNumber, androidId, handler).start();
			return true;
		}
		UIToast.showToast(this, "网络不给力");
		return false;
	}

	/**
	 * Created with the activity on the UI thread, and the message content is ignored. Recounting
	 * before ShowList makes the new adapter read the fresh counts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UpdateCounts();
			ShowList();
		}
	};

	/**
	 * ImportAdapter 在构造时读取列表，所以每次回到本页都重建。
	 */
	private void ShowList() {
		importAdapter = new ImportAdapter(this, this);
		listView.setAdapter(importAdapter);
	}

	/**
	 * 按发送者统计本地照片：最新一张的地址作为 last_get，换了新照片时 has_new 置 1。
	 * 只记录好友（ImportAdapter 只显示好友行），照片已删光的好友由 ClearLabel 归零。
	 * 只在取得新数据后统计一次，以免重复统计把 has_new 清掉。
	 */
	private void UpdateCounts() {
		ImportListbase importListbase = new ImportListbase(this);
		ArrayList<HashMap<String, Object>> photos = new NetworkPhotoBase(this).GetAllImageList();
		// LinkedHashMap keeps senders in the order their first photo appears in GetAllImageList.
		LinkedHashMap<String, HashMap<String, String>> senders = new LinkedHashMap<String, HashMap<String, String>>();
		for (HashMap<String, Object> photo : photos) {
			String number = (String) photo.get("fromNumber");
			// Example: photos from A, B and A give A a count of 2, with fri_date set to A's first
			// pic_url, and B a count of 1.
			HashMap<String, String> s = senders.get(number);
			if (s == null) {
				s = new HashMap<String, String>();
				s.put("fri_num", number);
				// fri_name is taken from the first photo seen; later photos with another fromUser
				// do not change it.
				s.put("fri_name", (String) photo.get("fromUser"));
				s.put("fri_date", (String) photo.get("pic_url"));
				s.put("fri_machineId", androidId);
				s.put("fri_count", "0");
				senders.put(number, s);
			}
			// The count is stored as a string starting at "0" and re-parsed on every photo, so the
			// first photo makes it 1.
			s.put("fri_count", String.valueOf(Integer.parseInt(s.get("fri_count")) + 1));
		}
		importListbase.ClearLabel();
		for (HashMap<String, String> s : senders.values()) {
			// Senders missing from the friend table are counted but never stored.
			if (importListbase.IsExistFriend(s.get("fri_num"))) {
				importListbase.InsertIMGCount(s);
			}
		}
	}
}
