/*
 * Runs a styled popup for managing the friend list: it shows the friends through a list adapter,
 * toggles an edit mode, and adds a friend by number. Settings are read from shared preferences
 * before the adapter is built, because the adapter needs the stored device ID and the user's own
 * number. Adding a friend checks the number locally first, then hands it to a background AddFriend
 * task. Its reply comes back through a Handler that updates the local database, the list and the
 * input field. Showing and hiding go through an inner Dialog.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.FriendListViewAdapter;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.AddFriend;
import com.example.MobilePhotokx.tools.GetAndroidId;
import com.example.MobilePhotokx.tools.Logger;

public class FriendManagDialog extends Dialog implements View.OnClickListener {

	private LinearLayout popView;
	private Button  btn_back, btn_edit;
	private ListView listView;
	private EditText editText;
	private Button btn_add;
	private FriendListViewAdapter friendListViewAdapter;

	 private Dialog dialog;
	 private Context mcontext;
	 private SharedPreferences sharedPreferences;
	 private ImportListbase importListbase;
	 private SharedPreferences.Editor editor;
		private String SETTING_PREF = "Setting_Pref";
		private String set_my_number = "my_number";
		private String set_my_nickname = "my_nickname";
		private String set_my_money = "my_money";
		private String set_my_androidId = "my_androidId";
		private String set_enable3G = "enable3G";

		private String number = "";
		private String nickname = "";
		private String money = "";
		private String androidId;
		private boolean enable_3g;

		private boolean Is_edit = false;

		public FriendManagDialog(Context context, int screen_width) {
			super(context);
			mcontext = context;
			
			
			popView = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.friend_layout, null);
			
			
			// The popup content is attached to this inner dialog, which showDialog and hideDialog
			// act on, not to the enclosing Dialog.
			dialog = new Dialog(mcontext, R.style.view_dialog);
			// The content fills the styled dialog in both directions.
			dialog.setContentView(popView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			dialog.setCanceledOnTouchOutside(true);
			// Back closes the popup and is consumed; other keys pass through.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
	             @Override
	             public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                  if (keyCode == KeyEvent.KEYCODE_BACK) {
	                	  hideDialog();
	                	  return true;
                     }else{
                    	 return false;
                     }

	             }
			});
			
			// Must run before the adapter below is built, since it fills androidId and number.
			readPreference();
			importListbase = new ImportListbase(mcontext);

			btn_back = (Button) popView.findViewById(R.id.btn_back);
			btn_edit = (Button) popView.findViewById(R.id.btn_edit);

			listView = (ListView) popView.findViewById(R.id.friend_list1);
			editText = (EditText) popView.findViewById(R.id.buddy_id);
			btn_add = (Button) popView.findViewById(R.id.btn_add);

			friendListViewAdapter = new FriendListViewAdapter(context,  androidId, listView,
					number);

			listView.setAdapter(friendListViewAdapter);

			btn_back.setOnClickListener(this);
			btn_edit.setOnClickListener(this);
			btn_add.setOnClickListener(this);
		}
	private void readPreference() {

		sharedPreferences = mcontext.getSharedPreferences(SETTING_PREF,
				Context.MODE_PRIVATE);
		number = sharedPreferences.getString(set_my_number, "");
		nickname = sharedPreferences.getString(set_my_nickname, "");
		money = sharedPreferences.getString(set_my_money, "");
		androidId = sharedPreferences.getString(set_my_androidId, "");
		enable_3g = sharedPreferences.getBoolean(set_enable3G, false);
		// On first use the device ID is fetched and committed, so later reads find it stored.
		if ("".equals(androidId)) {
			androidId = new GetAndroidId(mcontext).getDeviceId();
			editor = sharedPreferences.edit();
			editor.putString(set_my_androidId, androidId);
			editor.commit();
		}

	}
	
	private void hideDialog(){
		dialog.dismiss();
	}
	public void showDialog(){
		dialog.show();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_back:
			hideDialog();
			break;

		case R.id.btn_add:
			AddUser();

			break;
		case R.id.btn_edit:
			// Flips edit mode; setting the same adapter again makes the list rebuild its rows in
			// the new state.
			Is_edit = !Is_edit;
			friendListViewAdapter.setEidtState(Is_edit);
			listView.setAdapter(friendListViewAdapter);

			break;

		}

	}

	private void AddUser() {
		final String add_number = editText.getText().toString();
		// Created on the thread that calls AddUser, the UI thread when it comes from a click, so
		// replies run where views may be touched.
		final Handler myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Bundle b = msg.getData();
				// Bundle.getInt yields 0 when "Exist" is absent, so a reply without it takes the
				// case 0 branch; -1 shows nothing, while -2 and 0 each show a toast.
				int result = b.getInt("Exist");
				switch(result){
				case -1:
					break;
				case -2:
					UIToast.showToast(mcontext,"此号不存在" ,Gravity.CENTER,Toast.LENGTH_LONG);
					break;
				case 0:
					UIToast.showToast(mcontext,"添加失败" ,Gravity.CENTER,Toast.LENGTH_LONG);
					break;
				case 1:
					String nickName = b.getString("NickName").toString();
					// The new friend is stored locally with fixed values for the other fields,
					// then added to the list, and the input is cleared.
					importListbase.insertNewFriend(nickName, add_number, "1", "0", "");
					friendListViewAdapter.addData(nickName, add_number);
					friendListViewAdapter.notifyDataSetChanged();
					editText.setText("");
					editText.setHint("请输入相框倍视亲号");
					UIToast.showToast(mcontext,"添加成功" ,Gravity.CENTER,Toast.LENGTH_LONG);
					break;


				}

			}
	};
		// The user's own number and numbers already in the local friend table are rejected without
		// starting AddFriend.
		if (add_number.equals(number)) {
			Logger.e("click", "addFri1");
			UIToast.showToast(mcontext,"你输入的是自己的倍视亲号。" ,Gravity.CENTER,Toast.LENGTH_LONG);

		} else if (importListbase.IsExistFriend(add_number)) {
			UIToast.showToast(mcontext,"您已添加此人为好友" ,Gravity.CENTER,Toast.LENGTH_LONG);
		} else {
			AddFriend addFriend = new AddFriend(androidId, add_number, "", myHandler);
			addFriend.start();
		}
	}
}
