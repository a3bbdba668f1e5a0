/*
 * Groups the device's external MediaStore images into one row per containing folder, showing the
 * folder name, its photo count and a Picasso thumbnail. The constructor scans once, sorting by
 * datetaken in descending order and skipping files that no longer exist or are 20480 bytes or
 * smaller. getPhotoList repeats the same query with the same filters to list the paths in one
 * chosen folder, newest first. getFolderPath supplies the folder path for a row.
 */
package com.example.MobilePhotokx.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiFileLineAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mFolderList = null;

	public MultiFileLineAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		getSystemPhotoList(context);
	}

	private void getSystemPhotoList(Context context) {
		// Maps each folder path to its row map in mFolderList, so each further image in that
		// folder raises the shared count in place.
		HashMap<String, HashMap<String, Object>> folderIdxMap = new HashMap<String, HashMap<String, Object>>(); // 用于快速查找文件夹
		mFolderList = new ArrayList<HashMap<String, Object>>();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver contentResolver = context.getContentResolver();
		// 得到一个游标
		Cursor cursor = contentResolver.query(uri, null, null, null,
				"datetaken DESC");
		// With no cursor or no rows, mFolderList stays empty and getCount returns 0.
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null)
				cursor.close();
			return; // 没有图片
		}

		int count = 1;
		while (cursor.moveToNext()) {
			// 获取图片的路径
			int index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			String path = cursor.getString(index);
			File file = new File(path);
			if (!file.exists())
				continue;
			// Files of 20480 bytes or less are left out of both the count and the choice of
			// thumbnail.
			if (file.length() <= 20480) {
				continue;
			}
			String parent_file = file.getParent();
			if (folderIdxMap.containsKey(parent_file)) {
				HashMap<String, Object> item = folderIdxMap.get(parent_file);
				count = (Integer) item.get("count");
				item.put("count", count + 1);
			} else {
				// The first qualifying image met in a folder becomes its thumbnail; under the
				// newest-first sort, that is the folder's most recently taken image.
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("count", 1);
				item.put("parent", parent_file);
				item.put("thumb", file.getAbsolutePath());
				// Folders appear in the order in which their first qualifying image is met.
				mFolderList.add(item);
				folderIdxMap.put(parent_file, item);
			}			
		}
		cursor.close();
	}

	/**
	 * Returns null when the query yields nothing, but an empty list when images exist and none
	 * qualify in folderPath; folderPath must equal File.getParent exactly, as getFolderPath
	 * returns it.
	 */
	public ArrayList<String> getPhotoList(Context context, String folderPath) {
		ArrayList<String> photoList = new ArrayList<String>();
		// 指定要查询的uri资源
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// 获取ContentResolver
		ContentResolver contentResolver = context.getContentResolver();
		// 得到一个游标
		Cursor cursor = contentResolver.query(uri, null, null, null,
				"datetaken DESC");
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null)
				cursor.close();
			return null; // 没有图片
		}

		while (cursor.moveToNext()) {
			// 获取图片的路径
			int index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			String path = cursor.getString(index);
			File file = new File(path);
			if (!file.exists())
				continue;
			if (file.length() <= 20480) {
				continue;
			}
			String parent_file = file.getParent();
			if (parent_file.equals(folderPath)) {
				photoList.add(file.getAbsolutePath());
			}
		}
		cursor.close();
		return photoList;
	}

	@Override
	public int getCount() {
		if(mFolderList == null) {
			return 0;
		}
		return mFolderList.size();
	}
	
	public String getFolderPath(int i) {
		if(mFolderList == null) {
			return null;
		}
		HashMap<String, Object> item = mFolderList.get(i);
		return (String) item.get("parent");
	}

	@Override
	public Object getItem(int i) {
		return getFolderPath(i);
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
			convertView = mInflater.inflate(R.layout.multi_line, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.thumb);
			holder.fileNameView = (TextView) convertView
					.findViewById(R.id.thumb_file);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> item = mFolderList.get(i);
		String folderPath = (String) item.get("parent");
		String thumb = (String) item.get("thumb");
		int subCount = (Integer) item.get("count");
		// Takes the text after the last slash, so /sdcard/DCIM/Camera holding 12 images shows as
		// Camera(12).
		String folderName = folderPath.substring(folderPath.lastIndexOf("/")+1, folderPath.length());
		holder.fileNameView.setText(folderName+"("+subCount+")");
		// Thumbnails are resized to 400 by 300 and center-cropped, with grid_back shown while
		// loading and fail_loading on error.
		Picasso.with(mContext)
				.load(new File(thumb)).resize(400,300).centerCrop()
				.placeholder(R.color.grid_back).error(R.drawable.fail_loading)
				.into(holder.imageView, new Callback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onError() {
					}
				});
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView fileNameView;
	}
}
