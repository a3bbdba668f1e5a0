/*
 * Shows one friend's photos through an ImportDetailAdapter that is rebuilt on every resume and
 * after each delete. The adapter is given the action sheet and tracks the chosen photo
 * (getSelectedIndex). onClick then either saves that photo with DownloadFlowPhoto or deletes it on
 * the server with DeletePictureOrDownload. The reply panel opens through CommendCallback, and
 * ReplyMessage sends the typed text to userNumber. Every worker thread reports to a Handler
 * created on the UI thread.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.ImportDetailAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.ReplyMessage;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

import java.util.HashMap;

/**
 * 一位好友分享给我的照片（本地 NetworkPhotoBase 中 fromNumber 为该号码的照片）。
 * 长按照片弹出保存/删除菜单，"悄悄话"回复给该好友。
 */
public class ImportDetailActivity extends Activity implements OnClickListener {

	/**
	 * ImportDetailAdapter 点击"悄悄话"时回调，参数为照片地址。
	 */
	public interface CommendCallback {
		void commendPhoto(String picUrl);
	}

	private String userName, userNumber, myNumber, androidId;
	private GridView gridView;
	private ImportDetailAdapter importDetailAdapter;
	private LinearLayout actionSheet_panel, toolbar;
	private EditText reply_box;
	private Button btn_back, btn_save, btn_delete, btn_cancel, btn_reply;
	/**
	 * The photo the reply box was last opened for. Choosing the same photo again keeps the typed
	 * text; choosing another clears it.
	 */
	private String lastUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_detail_layout);

		// getExtras is used without a null check, so the starting intent must carry extras
		// (ReceiveActivity puts name, number, user_remark and bsq_number).
		Bundle extras = getIntent().getExtras();
		userName = extras.getString("name");
		userNumber = extras.getString("number");
		String remark = extras.getString("user_remark");
		// myNumber comes from the intent's bsq_number, while androidId is read from Setting_Pref.
		myNumber = extras.getString("bsq_number");
		SharedPreferences sp = getSharedPreferences("Setting_Pref", MODE_PRIVATE);
		androidId = sp.getString("my_androidId", "");

		// 标题优先显示备注，其次昵称
		String title = remark != null && remark.length() > 0 ? remark
				: (userName != null && userName.length() > 0 ? userName : "佚名");
		((TextView) findViewById(R.id.imprt_list_name)).setText(title + "[" + userNumber + "]");

		gridView = (GridView) findViewById(R.id.detail_list);
		gridView.setEmptyView(findViewById(R.id.empty_view));
		actionSheet_panel = (LinearLayout) findViewById(R.id.action_button_panel);
		toolbar = (LinearLayout) findViewById(R.id.reply_panel);
		reply_box = (EditText) findViewById(R.id.reply_box);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_reply = (Button) findViewById(R.id.btn_reply);
		btn_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_reply.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShowList();
	}

	/**
	 * 适配器在构造时读取本地照片，所以每次回到本页或删除后都重建，查看页删掉的照片随之消失。
	 */
	private void ShowList() {
		importDetailAdapter = new ImportDetailAdapter(actionSheet_panel, this,
				userNumber, androidId, myNumber, commendCallback);
		gridView.setAdapter(importDetailAdapter);
	}

	private CommendCallback commendCallback = new CommendCallback() {
		public void commendPhoto(String picUrl) {
			toolbar.setVisibility(View.VISIBLE);
			reply_box.requestFocus();
			// lastUrl starts null, so the first photo chosen always clears the box.
			if (!picUrl.equals(lastUrl)) {
				reply_box.setText("");
				lastUrl = picUrl;
			}
			// A null userName leaves only the prefix in the hint.
			reply_box.setHint("回复 " + (userName != null ? userName : "") + ":");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The box gets focus before the keyboard is requested for it.
			imm.showSoftInput(reply_box, 0);
		}
	};

	@Override
	public void onClick(View v) {
		if (v == btn_back) {
			finish();
		} else if (v == btn_cancel) {
			hideActionSheet();
		} else if (v == btn_save || v == btn_delete) {
			int index = importDetailAdapter.getSelectedIndex();
			hideActionSheet();
			// After the sheet closes, a negative index or one past the current list is ignored.
			if (index < 0 || index >= importDetailAdapter.getCount())
				return;
			// pic_url identifies the photo both to the server and to the local database.
			final String url = ((HashMap<String, String>) importDetailAdapter.getItem(index)).get("pic_url");
			if (v == btn_save) {
				// Saving runs on its own thread, and saveHandler reports the outcome.
				new DownloadFlowPhoto(userNumber, url, getContentResolver(), saveHandler).start();
			} else {
				// 回复只在服务器删除成功后到达
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// The message content is not read. The url captured at click time is
						// removed locally, then ShowList rebuilds the adapter so the photo leaves
						// the grid.
						new NetworkPhotoBase(ImportDetailActivity.this).deletePic(url);
						ShowList();
					}
				};
				new DeletePictureOrDownload(androidId, userNumber, url, 1, handler).start();
			}
		} else if (v == btn_reply) {
			String message = reply_box.getText().toString();
			// Empty text is refused, but text made only of spaces is sent.
			if (message.length() == 0) {
				UIToast.showToast(this, "输入不能为空", Gravity.CENTER, Toast.LENGTH_LONG);
				return;
			}
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Only the success flag decides the toast. On failure the text stays, and
					// reopening the panel on the same photo keeps it because lastUrl is unchanged.
					GetResponse response = (GetResponse) msg.getData().get(AppConstants.SOAP_RESPONSE);
					if (response.success) {
						UIToast.showToast(ImportDetailActivity.this, "发送成功", Gravity.CENTER, Toast.LENGTH_LONG);
						reply_box.setText("");
					} else {
						UIToast.showToast(ImportDetailActivity.this, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG);
					}
				}
			};
			new ReplyMessage(androidId, myNumber, userNumber, message, handler).start();
			// The panel is hidden and the keyboard dismissed right after the send starts, without
			// waiting for the reply.
			toolbar.setVisibility(View.GONE);
			reply_box.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
		}
	}

	private void hideActionSheet() {
		// Animates only when the sheet is on screen, so cancelling an already hidden sheet does
		// nothing. INVISIBLE keeps the sheet's layout space.
		if (actionSheet_panel.isShown()) {
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
		}
	}

	private Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Bundle.getInt returns 0 when the key is missing. -1 means a server error, 0 and 1
			// both mean saved and differ only in toast length, and any other value shows nothing.
			int res = msg.getData().getInt("success");
			if (res == -1) {
				UIToast.showToast(ImportDetailActivity.this, "服务器工作异常", Gravity.CENTER, Toast.LENGTH_LONG);
			} else if (res == 0 || res == 1) {
				UIToast.showToast(ImportDetailActivity.this, "已保存到本地", Gravity.CENTER,
						res == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			}
		}
	};
}
