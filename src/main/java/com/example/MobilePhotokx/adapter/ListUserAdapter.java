/*
 * Lists friends from ImportListbase.GetFriendList, each with a checkbox. Selection is kept both in
 * each row map's select value and in the database through updateSelect. Selection changes from a
 * checkbox, a row tap, addData or ClearData report the new selected count to an optional
 * UserChangedListener. A long press on any row toggles edit mode, which swaps each row's type
 * label for a delete button. Deleting asks for confirmation, runs DeleteFriend on its own thread,
 * and only on a successful response removes the row and its database entry from the Handler
 * callback.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.MobilePhotokx.DeleteConfirmDialog;
import com.example.MobilePhotokx.DeleteListener;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.DeleteFriend;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class ListUserAdapter extends BaseAdapter {

    /**
     * Row maps keyed by user_type, user_name, user_number, user_remark, select and is_refused.
     * select is compared as text, so both the number 1 and the string "1" count as selected.
     */
    private ArrayList<HashMap<String, Object>> listItem;// 数据
    private Context mContext;
    private LayoutInflater inflater;
    private boolean mIsEditMode = false;
    private ImportListbase importListbase;
    private String machineId;
    private UserChangedListener mUserChangedListener;

    /**
     * is_edit sets whether rows start with delete buttons shown.
     */
    public ListUserAdapter(Context context, String machineId, boolean is_edit) {
        listItem = new ArrayList<HashMap<String, Object>>();
        mContext = context;
        this.machineId = machineId;
        mIsEditMode = is_edit;
        inflater = LayoutInflater.from(mContext);
        importListbase = new ImportListbase(mContext);
        listItem.clear();
        listItem = importListbase.GetFriendList();
        mUserChangedListener = null;
    }

    public void setUserChangedListener(UserChangedListener l) {
        mUserChangedListener = l;
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    public void setEditMode(boolean is_edit) {
        mIsEditMode = is_edit;
        // Redraws so every row swaps between the delete button and the type label.
        notifyDataSetChanged();
    }

    /**
     * Appends a friend already selected, both in memory and in the database, then reports the new
     * count. There is no notifyDataSetChanged here, so the row appears on the next redraw. Type 0
     * gives an empty type label.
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
        if (mUserChangedListener != null) {
            mUserChangedListener.onUserUserChanged(getSelectedSenderCount());
        }
    }

    /**
     * Deselects every selected row in memory and in the database, then reports 0 without
     * recounting. There is no redraw here, so visible checkboxes keep their state until the next
     * notifyDataSetChanged.
     */
    public void ClearData() {
        String user_num;
        for (int i = 0; i < listItem.size(); i++) {
            HashMap<String, Object> hmap = listItem.get(i);
            if (hmap.get("select").toString().equals("1")) {
                user_num = hmap.get("user_number").toString();
                importListbase.updateSelect(user_num, 0);
                hmap.put("select", 0);
            }
        }
        if (mUserChangedListener != null) {
            mUserChangedListener.onUserUserChanged(0);
        }
    }

    /**
     * Counts rows whose select text is "1"; e.g. select values 1, 0, 1 give 2. A null list counts
     * as 0.
     */
    public int getSelectedSenderCount() {
        int ret = 0;
        int cnt =  (listItem == null) ? 0 : listItem.size();
        for (int i=0; i<cnt; i++) {
            if (listItem.get(i).get("select").toString().equals("1")) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Returns the selected row maps themselves, so a caller editing them changes this adapter's
     * rows too.
     */
    public ArrayList<HashMap<String, Object>> getSender() {
        ArrayList<HashMap<String, Object>> user = new ArrayList<HashMap<String, Object>>();

        int cnt = (listItem == null) ? 0 : listItem.size();
        for (int i=0; i<cnt; i++) {
            HashMap<String, Object> tmp = listItem.get(i);
            if (tmp.get("select").toString().equals("1")) {
                user.add(tmp);
            }
        }
        return user;
    }

    @Override
    public int getCount() {
        return (listItem == null) ? 0 : listItem.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions return null.
        return i < listItem.size() ? listItem.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.sender_line, null);

            holder.checkbox = (CheckBox) convertView
                    .findViewById(R.id.checkbox);
            holder.userName = (TextView) convertView
                    .findViewById(R.id.user_name);
            holder.userNum = (TextView) convertView
                    .findViewById(R.id.user_number);
            holder.userDelete = (Button) convertView.findViewById(R.id.user_delete);
            holder.userType = (TextView) convertView.findViewById(R.id.user_type);
            holder.user_line = (RelativeLayout) convertView
                    .findViewById(R.id.user_line);
            holder.is_new=(ImageView)convertView.findViewById(R.id.has_new);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 长按切换编辑模式
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mIsEditMode) {
                    mIsEditMode = false;
                } else {
                    mIsEditMode = true;
                }
                notifyDataSetChanged();
                return true;
            }
        });

        holder.user_line.setVisibility(View.VISIBLE);
        HashMap<String, Object> hmap = listItem.get(position);
        String t_name = hmap.get("user_name").toString();
        // An empty name shows "佚名". Unlike ImportAdapter, the remark does not replace the name
        // here; it goes into the bracketed number field below.
        if (t_name.length() > 0) {
            holder.userName.setText(t_name);
        } else {
            holder.userName.setText("佚名");
        }
        final String user_num = hmap.get("user_number").toString();
        final String user_remark = hmap.get("user_remark").toString();
        final String is_refused = hmap.get("is_refused").toString();
        int userType = 0;
        // A missing or non-numeric user_type falls into the catch and stays 0, which shows no
        // label.
        try {
            userType = Integer.valueOf(hmap.get("user_type").toString());
        } catch (Exception e) {

        }
        // Types 2 and 3 show 手机 and 4 shows 电脑; 0, 1 and any other value leave the label empty.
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
                break;
        }
        // Only "0" hides the marker. INVISIBLE rather than GONE keeps the row's layout the same
        // either way.
        if (is_refused.equals("0")) {
            holder.is_new.setVisibility(View.INVISIBLE);
        } else {
            holder.is_new.setVisibility(View.VISIBLE);
        }
        // e.g. remark "home" shows "[home]"; with an empty remark the number shows instead, as
        // "[123]".
        if (user_remark.length() > 0) {
            holder.userNum.setText("[" + user_remark + "]");
        } else {
            holder.userNum.setText("[" + user_num + "]");
        }
        if (hmap.get("select").toString().equals("1")) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }
        // The checkbox has already toggled itself when onClick runs, so its new state is copied
        // into the row map and the database.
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
                    tmp.put("select", 0);
                    importListbase.updateSelect(user_num, 0);
                }
                listItem.set(position, tmp);
                if (mUserChangedListener != null) {
                    mUserChangedListener.onUserUserChanged(getSelectedSenderCount());
                }
            }
        });
        // A tap on the row line flips the checkbox by hand, the inverse of the checkbox handler.
        // Both paths leave the map, the database and the checkbox in agreement.
        holder.user_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time; each bind replaces this listener, so it
                // follows the row the view currently shows.
                HashMap<String, Object> tmp = listItem.get(position);
                boolean isChecked = holder.checkbox.isChecked();
                if (isChecked) {
                    tmp.put("select", 0);
                    holder.checkbox.setChecked(false);
                    importListbase.updateSelect(user_num, 0);
                } else {
                    tmp.put("select", 1);
                    holder.checkbox.setChecked(true);
                    importListbase.updateSelect(user_num, 1);
                }
                listItem.set(position, tmp);
                if (mUserChangedListener != null) {
                    mUserChangedListener.onUserUserChanged(getSelectedSenderCount());
                }
            }
        });

        // INVISIBLE rather than GONE keeps each row's layout fixed when the delete button and type
        // label swap.
        if (mIsEditMode) {
            holder.userDelete.setVisibility(View.VISIBLE);
            holder.userType.setVisibility(View.INVISIBLE);
        } else {
            holder.userDelete.setVisibility(View.INVISIBLE);
            holder.userType.setVisibility(View.VISIBLE);
        }

        holder.userDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(
                        mContext, "删除该相框？");
                DeleteListener deleteListener = new DeleteListener() {
                    @Override
                    public void deleteUser() {
                        // A no-argument Handler uses the looper of the thread that creates it,
                        // here the one running the dialog's callback, so the result is handled and
                        // the list changed on that thread.
                        Handler myHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                Bundle b = msg.getData();
                                GetResponse response = (GetResponse) b
                                        .get(AppConstants.SOAP_RESPONSE);
                                // The row is removed by its map, not by position, so the right row
                                // is still found if positions moved while the request ran. On
                                // failure nothing changes.
                                if (response.success) {
                                    listItem.remove(hmap);
                                    notifyDataSetChanged();
                                    // 从数据库中删除数据
                                    importListbase.DeleteFriend(user_num);
                                }

                            }
                        };
                        // The request runs on its own thread, and the dialog closes at once
                        // without waiting for the result.
                        DeleteFriend deleteFriend = new DeleteFriend(machineId, user_num, myHandler);
                        deleteFriend.start();
                        deleteConfirmDialog.hidDialog();
                    }
                };
                deleteConfirmDialog.setDialogListener(deleteListener);
                deleteConfirmDialog.showDialog();
            }
        });
        return convertView;
    }


    static class ViewHolder
    {
        TextView userName;
        TextView userNum;
        TextView userType;
        RelativeLayout user_line;
        Button userDelete;
        CheckBox checkbox;
        ImageView is_new;
    }

    /**
     * Receives the selected-friend count after each selection change; ClearData always sends 0.
     */
    public interface UserChangedListener{
        public void onUserUserChanged(int selectedCount);
    }

}
