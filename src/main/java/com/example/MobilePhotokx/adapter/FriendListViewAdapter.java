/*
 * Lists friends loaded once from ImportListbase, with an edit mode that swaps the remark and
 * device type for block status and a delete button. Delete goes through a confirm dialog and then
 * a DeleteFriend request started with start(); its Handler removes the entry from both the list
 * and the local store on success. Remark edits go through a dialog whose listener updates the row
 * map and the store. addData appends only to the in-memory list.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.MobilePhotokx.DeleteConfirmDialog;
import com.example.MobilePhotokx.DeleteListener;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.SetNameListener;
import com.example.MobilePhotokx.SetRemarkNameActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.DeleteFriend;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> listItem;
	private Context mContext;
	private ImportListbase importListbase;
	private boolean is_edit = false;
	/**
	 * Copy of listItem.size(), refreshed by getCount.
	 */
	private int count = 0;
	private String machineId;
	private ListView listView;
	private String bsqNum; //本机编号

	public FriendListViewAdapter(Context context, String myNumber, ListView listView, String number) {
		mContext = context;
		machineId = myNumber;
		this.listView = listView;
		bsqNum = number;
		inflater = LayoutInflater.from(mContext);
		importListbase = new ImportListbase(context);
		listItem = importListbase.GetFriendList();
		count = listItem.size();
	}

	public int getCount() {
		count = listItem.size();
		return count;
	}

	/**
	 * Always null and 0; rows are reached by position in getView instead.
	 */
	public Object getItem(int i) {
		return null;
	}

	public long getItemId(int i) {
		return 0;
	}

	/**
	 * Does not redraw; the new mode shows once rows are next bound, e.g. after
	 * notifyDataSetChanged.
	 */
	public void setEidtState(boolean flag) {
		is_edit = flag;
	}

	static class ViewHolder {
		TextView userName;
		TextView userNum;
		TextView userShiled;
		TextView userRemark;
		TextView userType;
		ImageView is_new;
		Button userDelete;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_line_manage, null);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.userNum = (TextView) convertView.findViewById(R.id.user_number);
			holder.userDelete = (Button) convertView.findViewById(R.id.user_delete);
			holder.userRemark = (TextView) convertView.findViewById(R.id.user_remark);
			holder.is_new = (ImageView) convertView.findViewById(R.id.has_new);
			holder.userShiled = (TextView) convertView.findViewById(R.id.user_shield);
			holder.userType = (TextView) convertView.findViewById(R.id.user_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// is_refused = 0 正常状态
		// is_refused = 1 屏蔽状态
		if (is_edit) {
			// Edit mode: block status and the delete button replace the remark and device type.
			holder.userRemark.setVisibility(View.GONE);
			holder.userType.setVisibility(View.GONE);
			holder.userShiled.setVisibility(View.VISIBLE);
			holder.userDelete.setVisibility(View.VISIBLE);
		} else {
			holder.userShiled.setVisibility(View.GONE);
			holder.userDelete.setVisibility(View.GONE);
			holder.userRemark.setVisibility(View.VISIBLE);
			holder.userType.setVisibility(View.VISIBLE);
		}

		final HashMap<String, Object> hmap = listItem.get(position);
		final String t_name = hmap.get("user_name").toString();
		final String user_num = hmap.get("user_number").toString();
		final String user_remark = hmap.get("user_remark").toString();
		String is_refused = hmap.get("is_refused").toString();
		int userType = 0;
		// A missing or non-numeric user_type leaves userType at 0, which shows no label.
		try {
            userType = Integer.valueOf(hmap.get("user_type").toString());
        } catch (Exception e) {
        }
		
		// is_new serves as the blocked marker: visible only when is_refused is not "0".
		if (is_refused.equals("0")) {
			holder.is_new.setVisibility(View.INVISIBLE);
			holder.userShiled.setText("");
		} else {
			holder.is_new.setVisibility(View.VISIBLE);
			holder.userShiled.setText("已屏蔽");
		}

        // Types 2 and 3 are labelled as phone, 4 as computer; every other value shows an empty
        // label.
        switch (userType) {
            case 0: holder.userType.setText(""); break;
            case 1: holder.userType.setText(""); break;
            case 2: holder.userType.setText("手机"); break;
            case 3: holder.userType.setText("手机"); break;
            case 4: holder.userType.setText("电脑"); break;
            default: holder.userType.setText(""); break;
        }

		// An empty name falls back to a placeholder name.
		if (t_name.length() > 0)
			holder.userName.setText(t_name);
		else
			holder.userName.setText("佚名");
		holder.userNum.setText("[" + user_num + "]");
		// An empty remark shows a bracketed placeholder inviting the user to add one.
		if (user_remark.length() > 0)
			holder.userRemark.setText("[" + user_remark + "]");
		else
			holder.userRemark.setText("[备注]");

		holder.userRemark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdateUserRemark(user_num, user_remark, holder, hmap);
			}
		});

		holder.userDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Nothing is sent until the user confirms in the dialog.
				final DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(mContext, "删除该相框？");
				DeleteListener deleteListener = new DeleteListener() {

					@Override
					public void deleteUser() {
						Handler myHandler= new Handler() {
							@Override
							public void handleMessage (Message msg){
								Bundle b = msg.getData();
								GetResponse response = (GetResponse)b.get(AppConstants.SOAP_RESPONSE);
								if (response.success) {
									// Removes this row's entry, wherever it now sits.
									listItem.remove(hmap);
									notifyDataSetChanged();
									importListbase.DeleteFriend(user_num);
								}
							}
						};
						DeleteFriend deleteFriend = new DeleteFriend(machineId, user_num, myHandler);
						deleteFriend.start();
						// The dialog closes right after the request starts, before any reply
						// arrives.
						deleteConfirmDialog.hidDialog();
					}
				};
				deleteConfirmDialog.setDialogListener(deleteListener);
				deleteConfirmDialog.showDialog();
			}
		});
		return convertView;
	}

	/**
	 * bsq_num is the friend's number. The new remark goes into the row's entry (hmap), is saved
	 * locally, and the list is redrawn.
	 */
	private void UpdateUserRemark(final String bsq_num, final String remark, final ViewHolder holder, final HashMap<String, Object> hmap) {
		SetRemarkNameActivity setRemarkNameActivity = new SetRemarkNameActivity(mContext, remark, bsq_num, machineId);
		SetNameListener setNameListener = new SetNameListener() {

			@Override
			public void displayName(String input) {
				// The row map is updated before the redraw so the new remark appears at once; it
				// is also saved in the local store.
				hmap.put("user_remark", input);
				importListbase.SetRemarkName(bsq_num, input);
				notifyDataSetChanged();
			}
		};
		setRemarkNameActivity.setDialogListener(setNameListener);
		setRemarkNameActivity.showDialog();
		return;
	}

	/**
	 * Appends a row without redrawing or saving it; the Integer values read as "0" and "1" through
	 * toString in getView, so is_refused 0 shows as not blocked.
	 */
	public void addData(String t_name, String t_num) {
		HashMap<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("user_type", 0);
		tmp.put("user_name", t_name);
		tmp.put("user_number", t_num);
		tmp.put("user_remark", "");
		tmp.put("select", 1);
		tmp.put("is_refused", 0);
		listItem.add(tmp);
		return;
	}
}
