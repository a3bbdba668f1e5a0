/*
 * Backs a list of senders whose shared photos can be imported. The constructor loads every row
 * once from ImportListbase.GetSenderList into user_list and fixes count. getView then binds each
 * row map to a recycled file_listview row through a ViewHolder. Rows are maps keyed by user_name,
 * user_remark, user_number, has_new and pic_count. Nothing here reloads the list, so database
 * changes show only in a newly built adapter.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.database.ImportListbase;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 主界面，显示共享列表数据
 */
public class ImportAdapter extends BaseAdapter {

    /**
     * Replaced wholesale by the constructor's query; if the query returns null, count stays 0 and
     * no row is ever read.
     */
    private ArrayList<HashMap<String, Object>> user_list = new ArrayList<HashMap<String, Object>>();
    private LayoutInflater mInflater;
    private Context mContext;
    private Activity imactivity;
    private boolean Is_loved = false;

    /**
     * Row count captured once at construction; getCount, getItem and getView bound their checks by
     * it instead of user_list.size().
     */
    private int count = 0;
    private ImportListbase importListbase;

    public ImportAdapter(Activity activity, Context context) {
        this.imactivity = activity;

        mContext = context;
        mInflater = LayoutInflater.from(imactivity);
        user_list.clear();
        importListbase = new ImportListbase(imactivity);
        user_list = importListbase.GetSenderList();
        if (user_list != null) {
            count = user_list.size();
            Log.e("share_count", count + "");
        }
    }

    private static final String TAG = "ManateeAdapter";

    public int getCount() {
        return count;
    }

    public Object getItem(int i) {
        // Positions at or past count return null instead of throwing.
        return i < count ? user_list.get(i) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Static, so it is shared by every instance of this adapter and grows once per inflated row.
     */
    private static int convertViewCounter = 0;

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 只创建一次
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_listview, null);
            // Count the convertView.
            convertViewCounter++;
            holder = new ViewHolder();
            holder.source_name = (TextView) convertView
                    .findViewById(R.id.source_name);
            holder.share_count = (TextView) convertView
                    .findViewById(R.id.pic_count);
            holder.share_number = (TextView) convertView
                    .findViewById(R.id.user_number);

            holder.has_new = (ImageView) convertView.findViewById(R.id.has_new);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 加载数据
        if (position < count) {
            final HashMap<String, Object> hmap = user_list.get(position);
            String user_name = hmap.get("user_name").toString();
            String user_remark = hmap.get("user_remark").toString();
            String has_new = hmap.get("has_new").toString();

            String user_number = hmap.get("user_number").toString();
            Log.e("user_number" + position, user_number);

            // has_new is compared as text, so only "1" shows the marker. Both branches set
            // visibility because a recycled row keeps the previous row's state.
            if (has_new.equals("1")) {
                holder.has_new.setVisibility(View.VISIBLE);
            } else {
                holder.has_new.setVisibility(View.GONE);
            }

            holder.source_name.setVisibility(View.VISIBLE);

            // Name priority is a non-empty remark, then the user name, then "佚名" when both are
            // empty; e.g. remark "" and name "abc" shows "abc".
            if (user_remark.length() > 0) {
                holder.source_name.setText(user_remark);
            } else if (user_name.length() == 0) {
                holder.source_name.setText("佚名");
            } else {
                holder.source_name.setText(user_name);
            }
            // A pic_count of 5 shows as "5张照片", and the number shows in brackets, e.g. "[123]".
            holder.share_count.setText(hmap.get("pic_count").toString() + "张照片");
            holder.share_number.setText("[" + user_number + "]");
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView has_new;
        TextView source_name, share_count, share_number;
    }

}
