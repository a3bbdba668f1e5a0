/*
 * Reads one picture's comments from FlowMessagebase once, in the constructor, and lists each as a
 * "sender:" line and a message line. Later changes to the table are not seen until a new adapter
 * is built. getCount caps the rows at SHORT_COUNT unless showAll is set, so a caller can compare
 * it with getListLength to tell whether more exist.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.database.FlowMessagebase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一张流域照片下的评论（FlowMessagebase），未展开时只显示前 SHORT_COUNT 条。
 */
public class CommendListAdapter extends BaseAdapter {

	private static final int SHORT_COUNT = 3;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mList;
	private boolean showAll;

	public CommendListAdapter(Context context, String picId, boolean showAll) {
		mInflater = LayoutInflater.from(context);
		mList = new FlowMessagebase(context).GetMessageList(picId);
		this.showAll = showAll;
	}

	/**
	 * 评论总数；getCount 是显示的条数。
	 */
	public int getListLength() {
		return mList.size();
	}

	@Override
	public int getCount() {
		// Example: 5 comments with showAll false give 3 rows while getListLength is 5; 2 comments
		// give 2 rows either way.
		return showAll ? mList.size() : Math.min(mList.size(), SHORT_COUNT);
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.message_flow_line, null);
		}
		HashMap<String, Object> item = mList.get(position);
		String sender = String.valueOf(item.get("sender"));
		// A trailing "(vip)", 5 characters long, is cut off, so "abc(vip)" shows as "abc:".
		// String.valueOf turns a missing field into the text null.
		if (sender.endsWith("(vip)"))
			sender = sender.substring(0, sender.length() - 5);
		((TextView) convertView.findViewById(R.id.userName)).setText(sender + ":");
		((TextView) convertView.findViewById(R.id.userReply)).setText(String.valueOf(item.get("message")));
		return convertView;
	}
}
