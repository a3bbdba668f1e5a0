/*
 * Backs a grid whose rows are maps holding pic_url, sender_number, sender_name and take_time. The
 * list is whatever SetListItemAll last handed in. A tap on a picture opens ViewWebPictureActivity
 * as a non-flow photo, with saving on and deletion off. The constructor keeps only the context and
 * an inflater; its other arguments are not stored.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 快拍照片（BlinkPhotobase 的记录）：时间、照片、发送者。点照片打开大图，可保存。
 */
public class BlinkDetailAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Starts empty, so getCount is 0 before the first SetListItemAll.
	 */
	private ArrayList<HashMap<String, String>> img_url = new ArrayList<HashMap<String, String>>();

	public BlinkDetailAdapter(Context context, GridView gridView, String myNumber, String androidId,
			LinearLayout subBar) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * 直接保存调用者的列表，调用者随后 notifyDataSetChanged。
	 */
	public void SetListItemAll(ArrayList<HashMap<String, String>> list) {
		img_url = list;
	}

	@Override
	public int getCount() {
		return img_url.size();
	}

	@Override
	public Object getItem(int position) {
		return img_url.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled without a holder, so views are looked up on every call, and each bind
		// sets a new click listener for the current row.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.blink_detail, null);
		}
		HashMap<String, String> item = img_url.get(position);
		final String pic_url = item.get("pic_url");
		final String sender_number = item.get("sender_number");
		String name = item.get("sender_name");
		// A missing or empty sender_name shows as 佚名, and that same text is passed to the viewer
		// as its title.
		final String sender = name == null || name.length() == 0 ? "佚名" : name;
		((TextView) convertView.findViewById(R.id.send_time)).setText(item.get("take_time"));
		((TextView) convertView.findViewById(R.id.from_sb)).setText(sender);
		ImageView image = (ImageView) convertView.findViewById(R.id.gridImageView);
		// Decoded at 400x300 and center-cropped. grid_back shows while loading and fail_loading on
		// error.
		Picasso.with(mContext).load(pic_url).resize(400, 300).centerCrop()
				.placeholder(R.color.grid_back).error(R.drawable.fail_loading).into(image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ViewWebPictureActivity.class);
				intent.putExtra("url", pic_url);
				intent.putExtra("sender", sender);
				intent.putExtra("sender_number", sender_number);
				intent.putExtra("from_flow", false);
				intent.putExtra("en_del", false);
				intent.putExtra("en_save", true);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
