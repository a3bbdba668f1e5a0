/*
 * Shows the stored weekly hottest photos in a pull-to-refresh grid. Each resume reloads the local
 * table into FlowHottestDetailAdapter. When Wi-Fi or mobile data is on, it also asks
 * GetHottestFlowPhoto for fresh data, and the reply triggers another reload. The adapter calls
 * back through ToolbarCallback: showTextBox opens the reply toolbar and records the photo id in
 * lastId, and showActionSheet opens the sheet and records currentIndex. The reply, save and delete
 * buttons then act on those two recorded values.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.adapter.FlowHottestDetailAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.Mode;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.OnRefreshListener2;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.GetHottestFlowPhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.HashMap;

/**
 * 本周最热照片（FlowHottestPhotobase，由 GetHottestFlowPhoto 刷新），赞、关注、查看由
 * FlowHottestDetailAdapter 处理；本页提供回复框和保存/删除菜单。
 */
public class ViewHottestFlowsActivity extends Activity implements OnClickListener, OnScrollListener {

	/**
	 * FlowHottestDetailAdapter 通过它打开回复框或菜单。
	 */
	public interface ToolbarCallback {
		void showTextBox(String curID, String sender);

		void showActionSheet(int index);
	}

	private PullToRefreshGridView mPullRefreshGridView;
	private FlowHottestDetailAdapter flowHottestDetailAdapter;
	private FlowHottestPhotobase flowHottestPhotobase;
	private LinearLayout toolbar, actionSheet_panel;
	private EditText reply_box;
	private Button btn_back, btn_reply, btn_save, btn_delete, btn_cancel;
	/**
	 * lastId is the photo the reply box belongs to, and the send button posts to it. myNumber and
	 * androidId are read from Setting_Pref in onCreate.
	 */
	private String myNumber, androidId, lastId;
	/**
	 * Adapter position chosen through showActionSheet, or -1 before any choice. Save and delete
	 * check it against the current count, since a refresh may have shrunk the list.
	 */
	private int currentIndex = -1;
	private Context mContext;

	private ToolbarCallback callback = new ToolbarCallback() {
		public void showTextBox(String curID, String sender) {
			toolbar.setVisibility(View.VISIBLE);
			reply_box.requestFocus();
			// Text is kept when the box reopens for the same photo, so an unsent draft survives.
			// Moving to another photo clears it.
			if (!curID.equals(lastId)) {
				reply_box.setText("");
				lastId = curID;
			}
			reply_box.setHint("给点鼓励或建议!");
			// requestFocus runs first, so the soft keyboard opens on the reply box.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(reply_box, 0);
		}

		public void showActionSheet(int index) {
			// The slide-in plays only when the sheet is hidden. A second call while it is open
			// just moves currentIndex.
			if (!actionSheet_panel.isShown()) {
				actionSheet_panel.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.SlideInUp).duration(500).playOn(actionSheet_panel);
			}
			currentIndex = index;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hottest_photo_layout);
		mContext = this;
		SharedPreferences sp = getSharedPreferences("Setting_Pref", MODE_PRIVATE);
		myNumber = sp.getString("my_number", "");
		androidId = sp.getString("my_androidId", "");
		flowHottestPhotobase = new FlowHottestPhotobase(this);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.flow_list);
		GridView gridView = mPullRefreshGridView.getRefreshableView();
		toolbar = (LinearLayout) findViewById(R.id.reply_panel);
		reply_box = (EditText) findViewById(R.id.reply_box);
		actionSheet_panel = (LinearLayout) findViewById(R.id.action_button_panel);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_reply = (Button) findViewById(R.id.btn_reply);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		// The reply toolbar starts hidden and is shown only by showTextBox.
		toolbar.setVisibility(View.GONE);

		flowHottestDetailAdapter = new FlowHottestDetailAdapter(this, myNumber, androidId, callback);
		gridView.setAdapter(flowHottestDetailAdapter);
		mPullRefreshGridView.setOnScrollListener(this);
		// Only a pull from the top refreshes; onPullUpToRefresh just ends the indicator.
		mPullRefreshGridView.setMode(Mode.PULL_FROM_START);
		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Without a network the spinner is stopped here, because no request is sent and
				// flow_handler would never get a reply to stop it.
				if (network_is_on()) {
					RefreshList();
				} else {
					mPullRefreshGridView.onRefreshComplete();
					UIToast.showToast(ViewHottestFlowsActivity.this, "网络不给力");
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				mPullRefreshGridView.onRefreshComplete();
			}
		});

		btn_back.setOnClickListener(this);
		btn_reply.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 先显示本地记录，联网时再刷新（查看页删掉的照片随之消失）
		SetView();
		if (network_is_on()) {
			RefreshList();
		}
	}

	private void SetView() {
		// Replaces the adapter's whole list with the table's current rows, then redraws.
		flowHottestDetailAdapter.setListItemAll(flowHottestPhotobase.GetAllImageList());
		flowHottestDetailAdapter.notifyDataSetChanged();
	}

	private void RefreshList() {
		// flow_handler is passed so the reply is handled on the UI thread. A pull and a resume can
		// each start one of these threads.
		new GetHottestFlowPhoto(this, myNumber, flow_handler).start();
	}

	/**
	 * 成功或失败都重读本地表（GetHottestFlowPhoto 收到回复才清表再写入）。
	 */
	private Handler flow_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SetView();
			mPullRefreshGridView.onRefreshComplete();
		}
	};

	@Override
	public void onClick(View v) {
		// Save and delete close the sheet first, then re-check currentIndex against the list as it
		// is now.
		if (v == btn_back) {
			finish();
		} else if (v == btn_cancel) {
			hideActionSheet();
		} else if (v == btn_delete) {
			hideActionSheet();
			if (currentIndex >= 0 && currentIndex < flowHottestDetailAdapter.getCount())
				flowHottestDetailAdapter.deleteItem(currentIndex);
		} else if (v == btn_save) {
			hideActionSheet();
			if (currentIndex >= 0 && currentIndex < flowHottestDetailAdapter.getCount()) {
				HashMap<String, String> item = flowHottestDetailAdapter.getItem(currentIndex);
				// The download thread reports its result code to save_handler.
				new DownloadFlowPhoto(item.get("sender_number"), item.get("pic_url"),
						getContentResolver(), save_handler).start();
			}
		} else if (v == btn_reply) {
			String message = reply_box.getText().toString();
			// An empty reply is rejected before any request is sent.
			if (message.length() == 0) {
				InfoToast.makeText(mContext, "输入不能为空", Gravity.CENTER, Toast.LENGTH_LONG).show();
				return;
			}
			// Made per send on the UI thread. Only success clears the box. After a failure the
			// text stays, and because showTextBox keeps text for the same lastId, it comes back
			// when the box reopens on that photo.
			Handler myhandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					GetResponse response = (GetResponse) msg.getData().get(AppConstants.SOAP_RESPONSE);
					if (response.success) {
						reply_box.setText("");
						InfoToast.makeText(mContext, "发送成功", Gravity.CENTER, Toast.LENGTH_LONG).show();
					} else {
						InfoToast.makeText(mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG).show();
					}
				}
			};
			// Sent to the photo last opened by showTextBox. The box hides at once, without waiting
			// for the reply.
			new AddFlowCommend(myNumber, lastId, message, myhandler).start();
			hideReplyBox();
		}
	}

	private Handler save_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -1 means a server error. 0 and 1 both mean saved and differ only in toast length:
			// long for 0, short for 1. Any other value shows nothing.
			int res = msg.getData().getInt("success");
			if (res == -1) {
				InfoToast.makeText(mContext, "服务器工作异常", Gravity.CENTER, Toast.LENGTH_LONG).show();
			} else if (res == 0 || res == 1) {
				InfoToast.makeText(mContext, "已保存到本地", Gravity.CENTER,
						res == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void hideReplyBox() {
		toolbar.setVisibility(View.GONE);
		reply_box.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
	}

	private void hideActionSheet() {
		// The isShown guard keeps a hidden sheet from animating again. INVISIBLE keeps its space
		// in the layout and makes isShown false, so showActionSheet will slide it in again.
		if (actionSheet_panel.isShown()) {
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
		}
	}

	private boolean network_is_on() {
		// Online if either the Wi-Fi check or the mobile data check passes.
		return GetWifiState.isWifiConnected(this) || Get3GState.checkNetworkInfo(this);
	}

	/**
	 * 开始拖动列表时收起回复框和菜单。
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a touch-driven scroll closes the panels; fling and idle states leave them as they
		// are.
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			if (toolbar.isShown())
				hideReplyBox();
			hideActionSheet();
		}
	}

	/**
	 * Required by OnScrollListener; nothing is done per scroll frame.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
