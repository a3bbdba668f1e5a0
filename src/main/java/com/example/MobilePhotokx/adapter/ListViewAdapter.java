/*
 * Backs a friend list whose first row is an entry box for adding a friend by number and whose
 * other rows show the friends that ImportListbase returns at construction. Each friend is a map
 * with user_name, user_number, user_remark, user_type, is_refused and a select flag of 1 or 0.
 * Every change to select is written both into the map and through importListbase.updateSelect, so
 * the two stay in step. Adding and deleting start AddFriend or DeleteFriend threads, and their
 * Handler replies update listItem and the database before calling notifyDataSetChanged.
 */
package com.example.MobilePhotokx.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.DeleteConfirmDialog;
import com.example.MobilePhotokx.DeleteListener;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.AddFriend;
import com.example.MobilePhotokx.soaptool.DeleteFriend;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Holds friend rows only, so adapter position p maps to index p - 1, because position 0 is the
	 * add row.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private Context mContext;
	/**
	 * Cached friend count, refreshed in the constructor and in getSender; getCount reads listItem
	 * directly instead.
	 */
	private int count = 0;
	private ImportListbase importListbase;
	/**
	 * When true, each friend row shows its delete button in place of the type label; rows bound
	 * after setEidtState pick up the new value.
	 */
	private boolean is_edit;
	/**
	 * The user's own number, which AddUser refuses to add as a friend.
	 */
	private String bsqNum;
	private String machineId;
	private String modify_str = "";
	private static int convertViewCounter = 0;
	private int editWidth;
	private ListView listView;

	public ListViewAdapter(Context cont, String machineid, ListView l, boolean isedit,
			int editW, String number) {
		mContext = cont;
		machineId = machineid;
		listView = l;
		is_edit = isedit;
		bsqNum = number;
		editWidth = editW;
		inflater = LayoutInflater.from(mContext);
		importListbase = new ImportListbase(cont);
		listItem.clear();
		listItem = importListbase.GetFriendList();
		count = listItem.size();
	}

	/**
	 * Appends a new friend that is already selected (select 1), with type 0, a blank remark and
	 * is_refused 0, and records the selection through updateSelect; the caller must call
	 * notifyDataSetChanged to show the row.
	 */
	public void addData(String nickname, String number) {
		HashMap<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("user_type", 0);
		tmp.put("user_name", nickname);
		tmp.put("user_number", number);
		tmp.put("user_remark", "");
		tmp.put("select", 1);
		tmp.put("is_refused", 0);
		listItem.add(tmp);
		importListbase.updateSelect(number, 1);
	}

	/**
	 * Unselects every selected friend, both in the row maps and through updateSelect; rows already
	 * at 0 are not written, and views are not refreshed here.
	 */
	public void ClearData() {
		for (int i = 0; i < listItem.size(); i++) {
			HashMap<String, Object> hmap = listItem.get(i);
			if (hmap.get("select").toString().equals("1")) {
				String user_num = hmap.get("user_number").toString();
				importListbase.updateSelect(user_num, 0);
				hmap.put("select", 0);
			}
		}
	}

	public void setEidtState(boolean is_edit) {
		this.is_edit = is_edit;
	}

	/**
	 * Returns the same map objects held in listItem for each row whose select reads "1"; toString
	 * lets both Integer and String values match, and the result is empty when nothing is selected.
	 */
	public ArrayList<HashMap<String, Object>> getSender() {
		ArrayList<HashMap<String, Object>> user = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> tmp = new HashMap<String, Object>();
		count = listItem.size();
		for (int i = 0; i < count; i++) {
			tmp = listItem.get(i);
			String flag = tmp.get("select").toString();
			Log.e("check", flag);
			if (flag.equals("1")) {
				user.add(tmp);
			}
		}
		return user;
	}

	@Override
	public int getCount() {
		Log.e("count", listItem.size() + "");
		// Adds one row for the add line at position 0, so three friends give four rows.
		return listItem.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Row 0 (the add line) and any row past the last friend give null.
		if (position > 0 && position <= listItem.size()) {
			return listItem.get(position - 1);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		// Final so that the click listeners built below can reach this row's views.
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Every row view holds both the add line and a friend line, and visibility chooses
			// which one shows.
			convertView = inflater.inflate(R.layout.list_line, null);
			convertViewCounter++;
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.userNum = (TextView) convertView.findViewById(R.id.user_number);
			holder.userDelete = (Button) convertView.findViewById(R.id.user_delete);
			holder.userType = (TextView) convertView.findViewById(R.id.user_type);
			holder.user_line = (RelativeLayout) convertView.findViewById(R.id.user_line);
			holder.is_new = (ImageView) convertView.findViewById(R.id.has_new);
			holder.editText = (EditText) convertView.findViewById(R.id.buddy_id);
			holder.btn_add = (Button) convertView.findViewById(R.id.btn_add);
			holder.add_line = (LinearLayout) convertView.findViewById(R.id.add_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(i == 0) {
			holder.add_line.setVisibility(View.VISIBLE);
			holder.user_line.setVisibility(View.GONE);
			holder.editText.requestFocus();
			// A new listener is set on each bind and replaces the one left by earlier use of this
			// view.
			holder.btn_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddUser(holder.editText);
				}
			});
		} else {
			holder.add_line.setVisibility(View.GONE);
			holder.user_line.setVisibility(View.VISIBLE);
			// Row 1 shows listItem.get(0), and so on.
			final int position = i - 1;
			HashMap<String, Object> hmap = listItem.get(position);
			
			final String t_name = hmap.get("user_name").toString();
			// An empty name shows a fixed placeholder name.
			if (t_name.length() > 0) {
				holder.userName.setText(t_name);
			} else {
				holder.userName.setText("佚名");
			}
			
			final String user_num = hmap.get("user_number").toString();
			final String user_remark = hmap.get("user_remark").toString();
			final String is_refused = hmap.get("is_refused").toString();
			int userType = 0;
			// Any missing or unparsable type leaves 0, which shows a blank label.
			try {
				userType = Integer.valueOf(hmap.get("user_type").toString());
			} catch (Exception e) {
			}
			// Types 2 and 3 share one label, 4 has another, and every other value shows blank.
			switch (userType) {
			case 0:
				holder.userType.setText("");
				break;
			case 1:
				holder.userType.setText("");
				break;
			case 2:
				holder.userType.setText("手机");
				break;
			case 3:
				holder.userType.setText("手机");
				break;
			case 4:
				holder.userType.setText("电脑");
				break;
			default:
				holder.userType.setText("");
			}
			// The marker is hidden only when is_refused is "0"; any other value shows it.
			if (is_refused.equals("0")) {
				holder.is_new.setVisibility(View.INVISIBLE);
			} else {
				holder.is_new.setVisibility(View.VISIBLE);
			}
			// A non-empty remark is shown in place of the number, both in brackets.
			if (user_remark.length() > 0) {
				holder.userNum.setText("[" + user_remark + "]");
			} else {
				holder.userNum.setText("[" + user_num + "]");
			}
			String is_select = hmap.get("select").toString();
			Log.e("select", position + "  " + is_select);
			// Recycled views keep their old check state, so it is set from the map on every bind.
			if (is_select.equals("1")) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
			// The click has already toggled the box, so its new state is copied into the map and
			// the database.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, Object> tmp = listItem.get(position);
					boolean isChecked = holder.checkbox.isChecked();
					if (isChecked) {
						Log.e("check", "true");
						tmp.put("select", 1);
						importListbase.updateSelect(user_num, 1);
					} else {
						Log.e("check", "false");
						tmp.put("select", 0);
						importListbase.updateSelect(user_num, 0);
					}
					listItem.set(position, tmp);
				}
			});
			// A click elsewhere on the row flips the box by hand, then stores the same value in
			// the map and the database.
			holder.user_line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, Object> tmp = listItem.get(position);
					Boolean isChecked = holder.checkbox.isChecked();
					if (isChecked) {
						tmp.put("select", 0);
						holder.checkbox.setChecked(false);
						importListbase.updateSelect(user_num, 0);
					} else {
						tmp.put("select", 1);
						holder.checkbox.setChecked(true);
						importListbase.updateSelect(user_num, 1);
					}
					Log.e("select", "" + t_name);
					listItem.set(position, tmp);
				}
			});
			// Edit mode swaps the delete button and the type label in the same spot.
			if (is_edit) {
				holder.userDelete.setVisibility(View.VISIBLE);
				holder.userType.setVisibility(View.INVISIBLE);
			} else {
				holder.userDelete.setVisibility(View.INVISIBLE);
				holder.userType.setVisibility(View.VISIBLE);
			}
			// Delete asks for confirmation first. Only when deleteUser fires does the request
			// start and the dialog hide, and the list changes only if the reply reports success.
			holder.userDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(
							mContext, "删除该相框？");
					DeleteListener deleteListener = new DeleteListener() {
						@Override
						public void deleteUser() {
							// Receives the DeleteFriend reply, read as a GetResponse under
							// AppConstants.SOAP_RESPONSE.
							Handler myHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									Bundle b = msg.getData();
									GetResponse response = (GetResponse) b
											.get(AppConstants.SOAP_RESPONSE);
									if (response.success) {
										// The row's own entry is removed, wherever it sits once
										// the reply arrives.
										listItem.remove(hmap);
										notifyDataSetChanged();
										importListbase.DeleteFriend(user_num);
									}
								}
							};
							DeleteFriend deleteFriend = new DeleteFriend(machineId,
									user_num, myHandler);
							deleteFriend.start();
							deleteConfirmDialog.hidDialog();
						}
					};
					deleteConfirmDialog.setDialogListener(deleteListener);
					deleteConfirmDialog.showDialog();
				}
			});
		}
		

		return convertView;
	}
	
	/**
	 * Checks the typed number locally first: the user's own number, or one already among the
	 * friends, only shows a toast. Otherwise AddFriend runs, and the Exist value in its reply
	 * decides the outcome.
	 */
	private void AddUser(final EditText editText) {
		final String add_number = editText.getText().toString();

		@SuppressLint("HandlerLeak")
		Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast t;
				Bundle b = msg.getData();
				// A value of 1 adds the friend locally, 0 and -2 each show their own error toast,
				// and any other value is ignored.
				int result = b.getInt("Exist");
				switch (result) {
				case 0:
					new InfoToast(mContext);
					t = InfoToast.makeText(mContext, "添加失败",
							Gravity.CENTER, Toast.LENGTH_LONG);
					t.show();
					break;
				case 1:
					String nickName = b.getString("NickName");
					// The friend is inserted into the database before addData appends the row and
					// marks it selected.
					importListbase.insertNewFriend(nickName, add_number,
							"1", "0", "");
					addData(nickName, add_number);
					notifyDataSetChanged();
					// Clears the box so the next number starts empty.
					editText.setText("");
					editText.setHint("请输入相框倍视亲号");
					new InfoToast(mContext);
					t = InfoToast.makeText(mContext, "添加成功",
							Gravity.CENTER, Toast.LENGTH_LONG);
					t.show();
					break;
				case -2:
					new InfoToast(mContext);
					t = InfoToast.makeText(mContext, "此号不存在",
							Gravity.CENTER, Toast.LENGTH_LONG);
					t.show();
					break;
				}
			}
		};
		if (add_number.equals(bsqNum)) {
			Log.e("click", "addFri1");
			new InfoToast(mContext);
			Toast t = InfoToast.makeText(mContext, "你输入的是自己的倍视亲号。",
					Gravity.CENTER, Toast.LENGTH_LONG);
			t.show();
		} else {
			if (importListbase.IsExistFriend(add_number)) {
				new InfoToast(mContext);
				Toast t = InfoToast.makeText(mContext, "您已添加此人为好友",
						Gravity.CENTER, Toast.LENGTH_LONG);
				t.show();
			} else {
				AddFriend addFriend = new AddFriend(machineId,
						add_number, "", myHandler);
				addFriend.start();
			}
		}
	}

	/**
	 * Caches the views of both the add line and the friend line held by one recycled row.
	 */
	static class ViewHolder {
		CheckBox checkbox;
		TextView userName;
		TextView userNum;
		Button userDelete;
		TextView userType;
		RelativeLayout user_line;
		ImageView is_new;
		EditText editText;
		Button btn_add;
		LinearLayout add_line;
	}
}
