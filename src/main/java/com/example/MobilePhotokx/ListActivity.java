/*
 * Lets the user choose who receives photos, either friends ticked in the list or the "flow"
 * checkbox, and then opens MultiSelectPhotoActivity with that choice. The two choices are kept
 * mutually exclusive: checking the flow box calls ClearData on the adapter, and the adapter's
 * callback unchecks the box once a friend is selected. Friends are added by number. Local checks
 * run first, then an AddFriend thread reports back through a Handler, and a success is written to
 * ImportListbase and appended to the adapter. A nickname must be stored in preferences before
 * confirming can proceed.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.ListUserAdapter;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.AddFriend;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Set through the "send_to_flow" intent extra; only decides the initial layout and checkbox state.
 */
public class ListActivity extends Activity implements View.OnClickListener,
		ListUserAdapter.UserChangedListener, CompoundButton.OnCheckedChangeListener {
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String SETTING_PREF = "Setting_Pref";
	private String set_my_number = "my_number";
	private String set_my_nickname = "my_nickname";
	private String set_my_androidId = "my_androidId";
	private String number = "";
	private String nickname = "";
	private String androidId;

	private ListUserAdapter listViewAdapter;
	private CheckBox flow_chx;
	private LinearLayout flow_line;
	private EditText editText;
	private Button btn_add;
	private Button btn_back;
	private Button btn_edit;
	private Button btn_confirm;
	private ListView listView;
	private ImportListbase importListbase;

	private boolean mSendToFlow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_userlist_layout);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && !bundle.isEmpty()) {
			mSendToFlow = bundle.getBoolean("send_to_flow");
		}

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		listView = (ListView) findViewById(R.id.friend_list);
		btn_confirm = (Button) findViewById(R.id.button_confirm);
		editText = (EditText) findViewById(R.id.buddy_id);
		btn_add = (Button) findViewById(R.id.btn_add);
		flow_line = (LinearLayout) findViewById(R.id.flow_line);
		flow_chx = (CheckBox) findViewById(R.id.flow_checkbox);

		// The listener is attached after setChecked, so this initial check does not trigger the
		// ClearData call in onCheckedChanged.
		if (mSendToFlow) {
			flow_line.setVisibility(View.VISIBLE);
			flow_chx.setChecked(true);
			flow_chx.setOnCheckedChangeListener(this);
		} else {
			flow_line.setVisibility(View.GONE);
			flow_chx.setChecked(false);
			flow_chx.setOnCheckedChangeListener(this);
		}

		// Must run before the adapter is built, because the adapter takes the stored androidId.
		readPreference();

		importListbase = new ImportListbase(ListActivity.this);
		listViewAdapter = new ListUserAdapter(this, androidId, false);
		listViewAdapter.setUserChangedListener(this);
		listView.setAdapter(listViewAdapter);
		if (mSendToFlow) {
			listView.setVisibility(View.INVISIBLE);
		}

		btn_back.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_add.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		flow_line.setOnClickListener(this);

		updateActivityView();
	}

	private void updateActivityView() {
		listView.setEnabled(true);
		btn_confirm.setEnabled(true);
		btn_confirm.setText("确  认");
	}

	private void readPreference() {
		sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		number = sharedPreferences.getString(set_my_number, "");
		nickname = sharedPreferences.getString(set_my_nickname, "");
		androidId = sharedPreferences.getString(set_my_androidId, "");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:
			// Back first leaves the adapter's edit mode and only finishes the activity on a second
			// press; onKeyDown handles the hardware key the same way.
			if (listViewAdapter.isEditMode()) {
				listViewAdapter.setEditMode(false);
			} else {
				finish();
			}
			break;
		case R.id.button_confirm:
			// Without a nickname, confirming only opens the naming dialog; the user has to press
			// confirm again afterwards to continue.
			if (nickname == null || nickname.length() == 0) {
				SetNickName();
			} else {
				ArrayList<HashMap<String, Object>> receiver_list = listViewAdapter
						.getSender();
				// For example, flow unchecked with zero receivers shows the "no user selected"
				// toast; flow checked with zero receivers still proceeds.
				if (flow_chx.isChecked() || receiver_list.size() > 0) {
					Intent intent = new Intent(ListActivity.this,
							MultiSelectPhotoActivity.class);
					intent.putExtra("select_list",
							new ArrayList<HashMap<String, String>>());
					intent.putExtra("reselect", false);
					intent.putExtra("receiver_list", receiver_list);
					intent.putExtra("send_to_flow", flow_chx.isChecked());
					startActivity(intent);
					// Finishing means Back from the photo picker does not return to this list.
					finish();
				} else {
					new InfoToast(ListActivity.this);
					InfoToast.makeText(ListActivity.this, "未选用户",
							Gravity.CENTER, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.btn_add:
			AddUser();
			editText.clearFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.btn_edit:
			// Unchecking here only changes the box state, since onCheckedChanged acts only when it
			// becomes checked.
			flow_chx.setChecked(false);
			listViewAdapter.ClearData();
			listView.setAdapter(listViewAdapter);
			break;
		case R.id.flow_line:
			if (flow_chx.isChecked()) {
				flow_chx.setChecked(false);
			} else {
				flow_chx.setChecked(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onUserUserChanged(int count) {
		if (count > 0) {
			flow_chx.setChecked(false);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == flow_chx) {
			if (isChecked) {
				listViewAdapter.ClearData();
				listViewAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saving the name only updates the field and preferences; it does not resume the confirm
	 * action.
	 */
	private void SetNickName() {
		SetNickNameDialog setNickNameDialog = new SetNickNameDialog(this, "");
		setNickNameDialog
				.setDialogListener(new SetNameListener() {

					@Override
					public void displayName(String name) {
						nickname = name;
						editor = sharedPreferences.edit();
						editor.putString(set_my_nickname, nickname);
						editor.commit();
					}

				});
		setNickNameDialog.showDialog();
	}

	/**
	 * Checks run in order: own number, then a friend already in the local database, then a network
	 * lookup. An empty input with no stored number matches the own-number case, since both are "".
	 */
	private void AddUser() {

		final String add_number = editText.getText().toString();

		// Created on the UI thread, so AddFriend's result is handled on that thread. The "Exist"
		// code is 0 for failure, 1 for success (with "NickName") and -2 for an unknown number; any
		// other code is ignored.
		android.os.Handler myHandler = new android.os.Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int result = b.getInt("Exist");
				Toast t;
				switch (result) {
				case 0:
					new InfoToast(ListActivity.this);
					t = InfoToast.makeText(ListActivity.this, "添加失败",
							Gravity.CENTER, Toast.LENGTH_LONG);
					t.show();
					break;
				case 1:
					String nickName = b.getString("NickName");
					importListbase.insertNewFriend(nickName, add_number, "1",
							"0", "");
					listViewAdapter.addData(nickName, add_number);
					listViewAdapter.notifyDataSetChanged();
					editText.setText("");
					new InfoToast(ListActivity.this);
					t = InfoToast.makeText(ListActivity.this, "添加成功",
							Gravity.CENTER, Toast.LENGTH_LONG);
					t.show();
					// getCount() is one past the last index, so this scrolls to the newly appended
					// friend at the end.
					listView.smoothScrollToPosition(listViewAdapter.getCount());
					break;
				case -2:
					new InfoToast(ListActivity.this);
					t = InfoToast.makeText(ListActivity.this, "此号不存在",
							Gravity.CENTER, Toast.LENGTH_LONG);
					t.show();
					break;
				default:
					break;
				}
			}
		};

		if (add_number.equals(number)) {
			new InfoToast(this);
			Toast t = InfoToast.makeText(this, "你输入的是自己的倍视亲号。",
					Gravity.CENTER, Toast.LENGTH_LONG);
			t.show();
		} else {
			if (importListbase.IsExistFriend(add_number)) {
				new InfoToast(this);
				Toast t = InfoToast.makeText(this, "您已添加此人为好友",
						Gravity.CENTER, Toast.LENGTH_LONG);
				t.show();
			} else {
				AddFriend addFriend = new AddFriend(androidId, add_number, "",
						myHandler);
				addFriend.start();
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (listViewAdapter.isEditMode()) {
				listViewAdapter.setEditMode(false);
			} else {
				finish();
			}
			return true;
		} else {
			return false;
		}
	}
}
