/*
 * Shows a full-screen settings window and keeps the user's account values in the Setting_Pref
 * preferences file. The constructor reads the stored values first, creating and saving a device id
 * if none is stored. It then wires the views and checks for Wi-Fi or mobile data. With no stored
 * number and a network, it asks GetBsqNumber for a number and nickname, stores them and starts
 * GetMyFriend. Otherwise it shows the stored values. onClick and OnChanged then route each tap to
 * a sub-dialog, an activity, a browser page or a preference write, all through the same
 * sharedPreferences and the current number, nickname and androidId fields.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.Global;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.GetMyFriend;
import com.example.MobilePhotokx.tools.GetAndroidId;
import com.example.MobilePhotokx.tools.Switcher;
import com.example.MobilePhotokx.update.DownloadDialog;
import com.example.MobilePhotokx.update.UpdateManualVersion;
import com.example.MobilePhotokx.update.UpdateVersion;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;
import com.example.MobilePhotokx.webtool.SetListener;

/**
 * Extends Dialog, but everything visible lives in the inner dialog field; show() is overridden to
 * show that one.
 */
public class SetActivity extends Dialog implements View.OnClickListener,
		Switcher.OnChangedListener {

	// 存储偏好
	private String SETTING_PREF = "Setting_Pref";

	/**
	 * Keys inside the Setting_Pref file; readPreference, SaveSet, OnChanged and the server
	 * callbacks must all use these same keys so values written in one place are read back in
	 * another.
	 */
	private String set_my_number = "my_number";
	private String set_my_nickname = "my_nickname";
	private String set_my_money = "my_money";
	private String set_my_androidId = "my_androidId";
	private String set_password = "set_password";

	/**
	 * Absent from the file it reads as true, so the message toggle starts on.
	 */
	private String set_user_msg = "set_user_msg";

	/**
	 * An empty number means none was ever stored; the constructor treats that as first use and
	 * asks the server for one.
	 */
	private String number = "";
	private String nickname = "";
	private String money = "";
	/**
	 * Filled by readPreference, either from the file or freshly generated and then saved, before
	 * any server call uses it.
	 */
	private String androidId;

	private boolean userMsgEnable;

	/**
	 * Computed once in the constructor and not refreshed afterwards.
	 */
	private boolean Is_connected = false;

	private String currency = "个金币";

	/**
	 * The window actually shown and dismissed; it owns popView.
	 */
	private Dialog dialog;

	private LinearLayout popView;

	// 存储偏好
	private SharedPreferences sharedPreferences;
	/**
	 * Re-created from sharedPreferences.edit() before each write rather than kept open.
	 */
	private SharedPreferences.Editor editor;

	// 回调监听器
	private SetListener dialogListener;

	private Context mcontext;// context
	private Activity activity;

	private Button btn_back, btn_update;
	private TextView page_title, User_name, User_number;
	private TextView BSQ_url;// 官方网站址
	private TextView app_Version;// 版本号
	private TableRow friend_row;// 好友管理
	private TableRow password_row;// 密码保护
	private TableRow change_row;// 更换倍视亲号
	private TableRow question_row;// 问答
	private View btn_show_msg_list;// 消息列表
	private Switcher switcherUserMsgEnable;// 是否启用消息提示

	/**
	 * Passed on to FriendManagDialog and also used to size the update tag.
	 */
	private int screen_width;

	private int click_times = 0;

	/**
	 * Cached at start; the password row handler reads it again from preferences before deciding.
	 */
	private boolean password_done;

	public SetActivity(Context context, Activity activity, int screen_w) {
		super(context);
		this.screen_width = screen_w;
		this.mcontext = context;
		this.activity = activity;
		// Inflated with no parent; the layout params come from the setContentView call below.
		popView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.setting_layout, null);
		dialog = new Dialog(mcontext, R.style.view_dialog);
		dialog.setContentView(popView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		dialog.setCanceledOnTouchOutside(true);
		// Back dismisses the inner dialog and returns true to consume the key; any other key
		// returns false so normal handling goes on.
		dialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean flag = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					hideDialog();
					flag = true;
				}

				return flag;
			}
		});
		// Must come before the switcher and number logic below, which read userMsgEnable, number,
		// nickname and androidId set here.
		readPreference();

		btn_back = (Button) popView.findViewById(R.id.btn_back);
		btn_update = (Button) popView.findViewById(R.id.btn_update);

		User_name = (TextView) popView.findViewById(R.id.txt_nickname);
		User_number = (TextView) popView.findViewById(R.id.txt_number);

		friend_row = (TableRow) popView.findViewById(R.id.friend_manage);
		password_row = (TableRow) popView.findViewById(R.id.password_protect);
		change_row = (TableRow) popView.findViewById(R.id.number_change);
		question_row = (TableRow) popView.findViewById(R.id.ask_answer);

		btn_show_msg_list = popView.findViewById(R.id.show_user_message);
		btn_show_msg_list.setOnClickListener(this);

		switcherUserMsgEnable = (Switcher) popView.findViewById(R.id.user_message_enable);
		switcherUserMsgEnable.setChecked(userMsgEnable);
		// The name "user_msg" must match the string OnChanged compares against, or switch changes
		// are ignored.
		switcherUserMsgEnable.SetOnChangedListener("user_msg", this);
		// INVISIBLE rather than GONE, so the message list button keeps its space in the layout
		// when hidden.
		if (userMsgEnable) {
			btn_show_msg_list.setVisibility(View.VISIBLE);
		} else {
			btn_show_msg_list.setVisibility(View.INVISIBLE);
		}

		BSQ_url = (TextView) popView.findViewById(R.id.bsq_url);

		app_Version = (TextView) popView.findViewById(R.id.app_verison);

		page_title = (TextView) popView.findViewById(R.id.page_title);

		Log.e("version_set", new UpdateVersion(activity).getVersionName());
		if (Global.isDebug) {
			app_Version.setText("debug " + "v"
					+ new UpdateVersion(activity).getVersionName());
		} else {
			app_Version.setText("v" + new UpdateVersion(activity).getVersionName());
		}

		TextView update_tag = (TextView) popView.findViewById(R.id.update_tag);
		// Half the screen width minus 110 px, e.g. a 720 px screen gives 720 / 2 - 110 = 250 px.
		update_tag.setWidth(screen_w / 2 - 110);

		User_name.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_update.setOnClickListener(this);

		friend_row.setOnClickListener(this);
		password_row.setOnClickListener(this);
		change_row.setOnClickListener(this);
		question_row.setOnClickListener(this);

		BSQ_url.setOnClickListener(this);
		page_title.setOnClickListener(this);

		// 检查网络连接
		new GetWifiState();
		// Wi-Fi is checked first and mobile data only when Wi-Fi is down; either one being up
		// counts as connected.
		if (!GetWifiState.isWifiConnected(context)) {
			new Get3GState();
			if (!Get3GState.checkNetworkInfo(context)) {
				Is_connected = false;
			} else {
				Is_connected = true;
			}

		} else {
			Is_connected = true;
		}

		if (number.length() <= 0) {// 第一次使用
			if (Is_connected) {
				// Created on the constructing thread, normally the UI thread, so handleMessage can
				// update the text views directly.
				Handler myHandler = new Handler() {
					public void handleMessage(Message msg) {

						Bundle b = msg.getData();// 将msg的内容取给b
						// Bundle keys "Number" and "NickName" must match what GetBsqNumber puts in
						// its message; here the number is shown bare, without the bracketed prefix
						// used elsewhere.
						number = (String) b.get("Number");
						nickname = (String) b.get("NickName");
						User_number.setText(number);
						User_name.setText(nickname);

						editor = sharedPreferences.edit();
						editor.putString(set_my_number, number);
						editor.putString(set_my_nickname, nickname);
						// commit() writes synchronously, so the number is on disk before the
						// friend list fetch starts.
						editor.commit();

						// 更新好友列表
						new GetMyFriend(mcontext, androidId).start();
					}

				};

				// The server issues the number against androidId, which readPreference guaranteed
				// is set.
				new GetBsqNumber(androidId, myHandler).start();
			} else {
				// With no network the name and number labels keep their layout defaults until the
				// window is built again.
				UIToast.showToast(mcontext, "尚未连接网络！",
						Gravity.CENTER, Toast.LENGTH_SHORT);
			}
		} else {
			// A stored number is shown wrapped in the prefix and brackets; an empty nickname is
			// replaced by a tap-to-set prompt.
			User_number.setText("倍视亲号[" + number + "]");
			if (nickname.length() <= 0) {
				User_name.setText("点击设置昵称");
			} else {
				User_name.setText(nickname);
			}
		}

	}

	// 读回参数：货币数目等等
	private void readPreference() {
		// MODE_PRIVATE keeps the file readable only by this app.
		sharedPreferences = mcontext.getSharedPreferences(SETTING_PREF,
				Context.MODE_PRIVATE);
		number = sharedPreferences.getString(set_my_number, "");
		nickname = sharedPreferences.getString(set_my_nickname, "");
		money = sharedPreferences.getString(set_my_money, "");
		androidId = sharedPreferences.getString(set_my_androidId, "");
		// Defaults when absent: message toggle on, password not yet set.
		userMsgEnable = sharedPreferences.getBoolean(set_user_msg, true);
		password_done = sharedPreferences.getBoolean(set_password, false);

		// The device id is generated only when none is stored, then saved so later runs reuse the
		// same value.
		if ("".equals(androidId)) {
			// 获取手机识别号
			GetAndroidId deviceId = new GetAndroidId(mcontext);
			androidId = deviceId.getDeviceId();
			
			editor = sharedPreferences.edit();
			editor.putString(set_my_androidId, androidId);
			editor.commit();
		}
	}

	/**
	 * 保存设置
	 */
	private void SaveSet() {
		// Writes number, nickname and money only; the device id, message flag and password flag
		// are left as they are.
		editor = sharedPreferences.edit();
		editor.putString(set_my_number, number);
		editor.putString(set_my_nickname, nickname);
		editor.putString(set_my_money, money);
		editor.commit();
	}

	// 隐藏窗口
	private void hideDialog() {
		dialog.dismiss();
	}

	// 显示窗口
	@Override
	public void show() {
		dialog.show();
	}

	/**
	 * Switcher callback; strName says which switch changed, and only "user_msg" is handled. The
	 * new state is saved, then the message list button is shown or hidden to match.
	 */
	public void OnChanged(String strName, boolean CheckState) {

		if (strName.equals("user_msg")) {
			userMsgEnable = CheckState;
			editor = sharedPreferences.edit();
			editor.putBoolean(set_user_msg, userMsgEnable);
			editor.commit();

			if (userMsgEnable) {
				btn_show_msg_list.setVisibility(View.VISIBLE);
			} else {
				btn_show_msg_list.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; ids with no matching case fall to default and do nothing.
		switch (v.getId()) {
		case R.id.btn_back:
			hideDialog();
			break;
		// Each tap on the title makes the password and number-change rows visible.
		case R.id.page_title:
			click_times++;
			if (click_times % 1 == 0) {
				password_row.setVisibility(View.VISIBLE);
				change_row.setVisibility(View.VISIBLE);
			}
			break;
		// Opens the nickname editor prefilled with the current name; after the server accepts the
		// new name, the callback updates the label and saves it through SaveSet.
		case R.id.txt_nickname:
			if (nickname.length() >= 0) {// 设置昵称
				SetNickNameDialog setNickNameDialog = new SetNickNameDialog(
						mcontext, nickname);

				SetNameListener setNameListener = new SetNameListener() {

					@Override
					public void displayName(String nickName) {
						nickname = nickName;
						User_name.setText(nickname);
						SaveSet();
					}
				};

				setNickNameDialog.setDialogListener(setNameListener);
				setNickNameDialog.showDialog();
			}
			break;
		case R.id.friend_manage:// 好友管理开始
			FriendManagDialog friendManagDialog = new FriendManagDialog(mcontext, screen_width);
			friendManagDialog.showDialog();
			break;
		case R.id.password_protect:// 密码保护开始
			// Read again from preferences, so a password set after this window was built is seen.
			// With no password yet, the set-password dialog opens at once; otherwise it opens only
			// after the verify dialog calls back.
			password_done = sharedPreferences.getBoolean(set_password, false);
			if (password_done == false) {
				SetPasswordDialog pwdDialog = new SetPasswordDialog(mcontext);
				pwdDialog.show();
			} else {
				VerifypasswordDialog verifypasswordDialog = new VerifypasswordDialog(
						mcontext, number, androidId, 0);
				VerifypwdListener verifypwdListener = new VerifypwdListener() {
					public void verifypwd(String password) {
						SetPasswordDialog pwdDialog = new SetPasswordDialog(mcontext);
						pwdDialog.show();
					}
				};
				verifypasswordDialog.setDialogListener(verifypwdListener);
				verifypasswordDialog.showDialog();
			}
			break;
		// After ChangeNumberDialog reports a change, the number and nickname are fetched again and
		// replace the stored and shown ones.
		case R.id.number_change:// 更换号码
			ChangeNumberDialog changeNumberDialog = new ChangeNumberDialog(
					mcontext, androidId);
			RefreshNumberListener listener = new RefreshNumberListener() {
				@Override
				public void refreshNumber(String new_num) {
					// new_num is not used. The number and nickname are fetched again from the
					// server by androidId, written to preferences and shown.
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							editor = sharedPreferences.edit();

							Bundle b = msg.getData();
							number = (String) b.get("Number");
							nickname = (String) b.get("NickName");

							editor.putString(set_my_number, number);
							editor.putString(set_my_nickname, nickname);
							editor.commit();
							// Uses the same bracketed format as the constructor's stored-number
							// branch, and the same empty-nickname prompt.
							User_number.setText("倍视亲号[" + number + "]");
							User_name.setText(nickname.length() <= 0 ? "点击设置昵称" : nickname);
							new InfoToast(mcontext);
							InfoToast.makeText(mcontext, "切换成功",
									Gravity.CENTER, Toast.LENGTH_SHORT).show();
						}
					};

					new GetBsqNumber(androidId, handler).start();
				}
			};
			changeNumberDialog.setListener(listener);
			changeNumberDialog.show();
			break;

		case R.id.blink_url:
			Uri uri1 = Uri.parse("http://www.photoshare.example/phone/download.html");
			Intent it1 = new Intent(Intent.ACTION_VIEW, uri1);
			mcontext.startActivity(it1);
			break;

		case R.id.photoArt_url:
			Uri uri2 = Uri.parse("http://www.photoshare.example/phone/download.html");
			Intent it2 = new Intent(Intent.ACTION_VIEW, uri2);
			mcontext.startActivity(it2);
			break;
		case R.id.btn_update:
			// Starts the background version check; the result is handled in isUpdate's handler.
			isUpdate();
			break;
		case R.id.show_user_message:
			// The message list opens only once a number is known, and is launched from the host
			// activity.
			if (number != null && number.length() != 0) {
				Intent intent = new Intent();
				intent.setClass(activity, UserMessageListActivity.class);
				activity.startActivity(intent);
			}
			break;
		case R.id.ask_answer:
			QuestionActivity questionActivity = new QuestionActivity(mcontext);
			questionActivity.showDialog();
			break;
		case R.id.bsq_url:
			// Opens the site in whatever app handles ACTION_VIEW for the URI.
			Uri uri = Uri.parse("http://www.photoshare.example/");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			mcontext.startActivity(it);
			break;

		default:
			break;
		}
	}

	/**
	 * Stores the callback passed in by the caller.
	 */
	public void setDialogListener(SetListener setListener) {
		dialogListener = setListener;
	}

	/**
	 * The server's answer arrives later on handler. The returned value does not carry it.
	 */
	private boolean isUpdate() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {

				Bundle b = msg.getData();
				// Keys "Update", "VersionName", "description" and "downUrl" must match what
				// UpdateManualVersion puts in its message.
				final boolean update = b.getBoolean("Update");
				String now_ver = b.getString("nowVersion");
				final String s_ver = b.getString("VersionName");
				final String des = b.getString("description");
				final String apkUrl = b.getString("downUrl");

				// When an update exists, the version and description are joined into the prompt
				// text. Confirming opens DownloadDialog with the download URL and closes the
				// prompt. Otherwise a toast says the app is current.
				if (update) {
					String str = "照片快享" + s_ver + "新版发布\n" + des;
					Log.e("version", "Yes" + apkUrl);
					final UpdateConfirmDialog updateConfirmDialog = new UpdateConfirmDialog(
							activity, str);

					UpdateListener updateListener = new UpdateListener() {

						@Override
						public void openUpdateDialog() {
							DownloadDialog downloadDialog = new DownloadDialog(
									activity, apkUrl);
							downloadDialog.showDialog();
							updateConfirmDialog.hidDialog();

						}
					};

					updateConfirmDialog.setDialogListener(updateListener);
					updateConfirmDialog.showDialog();
					// The settings window is dismissed so that only the update prompt stays on
					// screen.
					hideDialog();
				} else {
					UIToast.showToast(mcontext, "当前已是最新版本",
							Gravity.CENTER, Toast.LENGTH_SHORT);
				}

			}

		};

		// Runs the check in the background and hands the result to the handler above.
		UpdateManualVersion updateManualVersion = new UpdateManualVersion(activity,
				handler);
		updateManualVersion.start();
		return false;
	}

}
