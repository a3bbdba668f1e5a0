/*
 * Shows the local NetworkPhotoBase copy first. When a network was up at creation, every resume
 * also starts GetMyPhotos, whose handler redraws from the database. NewestDetailAdapter is handed
 * the reply panel, box and button, so the reply flow lives in the adapter; the panel starts
 * hidden. The number and device id come from Setting_Pref.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.example.MobilePhotokx.adapter.NewestDetailAdapter;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.GetMyPhotos;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友分享给我的照片（NetworkPhotoBase，由 GetMyPhotos 刷新），由 NewestDetailAdapter 显示，
 * 回复框属于本页。带来的 notice_list 不为空时先弹出通知。
 */
public class GetMyPhotoActivity extends Activity {

	private String myNumber, androidId;
	private boolean is_conn;
	private NewestDetailAdapter newestDetailAdapter;
	private NetworkPhotoBase networkPhotoBase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_photo_layout);
		SharedPreferences sp = getSharedPreferences("Setting_Pref", MODE_PRIVATE);
		myNumber = sp.getString("my_number", "");
		androidId = sp.getString("my_androidId", "");
		// Checked once in onCreate; a connection that appears or drops later does not change
		// whether onResume refreshes.
		is_conn = GetWifiState.isWifiConnected(this) || Get3GState.checkNetworkInfo(this);
		networkPhotoBase = new NetworkPhotoBase(this);

		GridView gridView = (GridView) findViewById(R.id.newest_list);
		gridView.setEmptyView(findViewById(R.id.empty_view));
		LinearLayout toolbar = (LinearLayout) findViewById(R.id.reply_panel);
		toolbar.setVisibility(View.GONE);
		newestDetailAdapter = new NewestDetailAdapter(this, this, gridView, androidId, myNumber,
				is_conn, toolbar, (EditText) findViewById(R.id.reply_box),
				(Button) findViewById(R.id.btn_reply));
		gridView.setAdapter(newestDetailAdapter);

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Unchecked cast. The extra must be a serialized list of maps with the keys
		// NoticeDisplayActivity reads.
		ArrayList<HashMap<String, String>> notice_list = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("notice_list");
		if (notice_list != null && notice_list.size() > 0) {
			new NoticeDisplayActivity(this, notice_list).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 先显示本地照片（查看页删掉的随之消失），联网时再刷新
		SetView();
		if (is_conn) {
			new GetMyPhotos(this, myNumber, androidId, handler).start();
		}
	}

	private void SetView() {
		newestDetailAdapter.SetListItemAll(networkPhotoBase.GetAllImageList());
		newestDetailAdapter.notifyDataSetChanged();
	}

	/**
	 * Built with the activity on the UI thread. The message content is ignored, and any message
	 * just redraws from the database.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SetView();
		}
	};
}
