/*
 * Shows the image paths in pList as 200 by 200 center-cropped Picasso thumbnails in a grid, with a
 * tag image visible on cells whose path is in mSelectedList. Both lists come from the caller and
 * are kept by reference, so changes the caller makes later show at the next bind.
 */
package com.example.MobilePhotokx.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.MobilePhotokx.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MultiGridAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<String> pList = new ArrayList<String>();
	/**
	 * Matched with contains, so a path must equal a stored string exactly to show as selected.
	 */
	private ArrayList<String> mSelectedList;

	public MultiGridAdapter(Context context, ArrayList<String> plist, ArrayList<String> slist) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		pList = plist;
		mSelectedList = slist;
	}

	@Override
	public int getCount() {
		if (pList == null) {
			return 0;
		}
		return pList.size();
	}

	@Override
	public Object getItem(int i) {
		if (pList == null) {
			return null;
		}
		return pList.get(i);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.multi_grid, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imgView);
			holder.tagView = (ImageView) convertView
					.findViewById(R.id.select_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String thumb_path = pList.get(i);
		// A null or empty path shows the loading drawable instead of starting a Picasso request.
		if (thumb_path == null || thumb_path.length() <= 0) {
			holder.imageView.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.loading));
		} else {
			Picasso.with(mContext).load(new File(thumb_path)).resize(200, 200)
					.centerCrop().placeholder(R.color.grid_back)
					.error(R.drawable.fail_loading)
					.into(holder.imageView, null);
		}
		// Visibility is set in both branches because recycled cells keep the state of their
		// previous path.
		if (mSelectedList.contains(thumb_path)){
			holder.tagView.setVisibility(View.VISIBLE);
		} else {
			holder.tagView.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		ImageView tagView;
	}
}
