/*
 * Shows the photos queued for sending as a grid, one local image file per cell, each cut to a
 * size×size pixel square. The caller owns the path list, and getView loads each cell from its file
 * every time it is shown.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.MobilePhotokx.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * 待发送照片的预览，每格一张本地照片，按 size×size 像素裁切显示。
 */
public class MultiPreviewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<String> pList;
	private int size;

	public MultiPreviewAdapter(Context context, ArrayList<String> list, int size) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		pList = list;
		this.size = size;
	}

	/**
	 * Only swaps the list reference. notifyDataSetChanged is not called here, so the grid shows
	 * the new paths only after the caller triggers a redraw.
	 */
	public void setData(ArrayList<String> list) {
		pList = list;
	}

	@Override
	public int getCount() {
		return pList.size();
	}

	@Override
	public Object getItem(int position) {
		return pList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled convertView is reused as it is. Picasso replaces its image, so a reused
			// cell never keeps the old picture once the new load starts.
			convertView = mInflater.inflate(R.layout.gridview_square, null);
		}
		// 旋转后的照片覆盖了原文件，路径不变，所以不用内存缓存
		Picasso.with(mContext).load(new File(pList.get(position))).resize(size, size).centerCrop()
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.placeholder(R.color.grid_back).error(R.drawable.fail_loading)
				.into((ImageView) convertView.findViewById(R.id.app_imgView));
		// The same view that was inflated or recycled is returned, with its ImageView bound to
		// this position's file.
		return convertView;
	}
}
