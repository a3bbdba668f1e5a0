/*
 * Lets the user pick photos by browsing folders and tapping thumbnails, then passes the chosen
 * paths either back to the caller or on to DisplayMultiPhotoActivity. One container, frameSwitch,
 * swaps between a folder list page and a photo grid page for the tapped folder, and firstPage
 * records which page is showing. The list select_list is given to each new grid adapter and
 * mirrored, in the same order, by thumbnails in the childView bar, so a thumbnail's index is its
 * path's index. The confirm button shows the count against select_max, which is 1 when sending to
 * the flow and 6 otherwise.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.MultiFileLineAdapter;
import com.example.MobilePhotokx.adapter.MultiGridAdapter;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.SquareLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiSelectPhotoActivity extends Activity implements View.OnClickListener {

	private LinearLayout frameSwitch;
	private Button button_back;
	private Button button_cancel;
	private GridView gridView;
	private ListView listView;
	private TextView pageTitle;
	private View viewMain;
	private View viewDetail;
	
	private Button btn_sure;
	private Button btn_cancel;
	
	private MultiFileLineAdapter multiFileLineAdapter;
	private MultiGridAdapter multiGridAdapter;
	
	/**
	 * Chosen photo paths in selection order; onCreate replaces this with the list taken from the
	 * intent extras.
	 */
	private ArrayList<String> select_list = new ArrayList<String>();
	/**
	 * Cached count shown on the confirm button, reset to select_list.size() after each change.
	 */
	private int select_num=0; 
	private int select_max=6;
	/**
	 * True while the folder list shows, false while a folder's photo grid shows.
	 */
	private boolean firstPage = true;
	/**
	 * When true, confirming returns the list through setResult instead of opening the display
	 * activity.
	 */
	private boolean is_reselect = false;
	private ArrayList<HashMap<String,Object>> mReceiverList;
	private boolean mSendToFlow;
	private LinearLayout childView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiselect_layout);
		is_reselect = false;
		// These fields are reset before the extras are read, so only the incoming intent sets
		// them.
		select_list = null;
		mReceiverList=null;
		mSendToFlow=false;
		Bundle extraBundle = getIntent().getExtras();
		if (!extraBundle.isEmpty()) {
			select_list =(ArrayList<String>) extraBundle.get("select_list");
			is_reselect = extraBundle.getBoolean("reselect");
			mReceiverList =(ArrayList<HashMap<String, Object>>) extraBundle.get("receiver_list");
			mSendToFlow = extraBundle.getBoolean("send_to_flow");
		}
		// Sending to the flow allows one photo, e.g. mSendToFlow true gives select_max 1 and a
		// label such as "(0/1)确认".
		select_max = mSendToFlow == true ? 1:6;
		initialView();
	}
	
	/**
	 * Finds the views, inflates both pages, shows the folder list first and wires the listeners;
	 * the final SetSelectedBar call builds the thumbnail bar from paths passed in by the caller.
	 */
	private void initialView()
	{
		frameSwitch=(LinearLayout) findViewById(R.id.switch_view);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		childView = (LinearLayout) findViewById(R.id.childView);
		
		viewMain=getLayoutInflater().inflate(R.layout.multi_select,null);
		btn_cancel = (Button) viewMain.findViewById(R.id.btn_cancel);
		listView =  (ListView) viewMain.findViewById(R.id.fileListView);
		
		viewDetail=getLayoutInflater().inflate(R.layout.multi_detialview,null);
		button_back=(Button) viewDetail.findViewById(R.id.button_back);
		pageTitle= (TextView) viewDetail.findViewById(R.id.page_title);
		button_cancel=(Button) viewDetail.findViewById(R.id.button_cancel);
		gridView=(GridView) viewDetail.findViewById(R.id.gridImageView);
		
		frameSwitch.removeAllViews();
		
		frameSwitch.addView(viewMain,LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		select_num = select_list.size();
		// For example 2 chosen with a limit of 6 gives the label "(2/6)确认".
		btn_sure.setText("("+select_num+"/"+select_max+")确认");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The folder's last path segment becomes the page title, e.g.
				// "/sdcard/DCIM/Camera" gives "Camera".
				String folderPath = multiFileLineAdapter.getFolderPath(position);
				String page_name = folderPath.substring(folderPath.lastIndexOf("/")+1, folderPath.length());
				ArrayList<String> plist = multiFileLineAdapter.getPhotoList(MultiSelectPhotoActivity.this,folderPath);
				pageTitle.setText(page_name);
				// A new grid adapter is built for each opened folder and is given the current
				// selection list.
				multiGridAdapter = new MultiGridAdapter(MultiSelectPhotoActivity.this,plist,select_list);
				gridView.setAdapter(multiGridAdapter);
				frameSwitch.removeAllViews();
				frameSwitch.addView(viewDetail,LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				firstPage = false;
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Tapping an unchosen photo adds it; tapping a chosen one removes it from both the
				// list and the bar.
				String thumb_path = (String) multiGridAdapter.getItem(position);
				if (select_list.contains(thumb_path)==false) {
					// The limit only blocks when select_max is above 1; in single-pick mode a new
					// tap replaces the earlier choice instead.
					if (select_num >= select_max && select_max!=1) {
			        	@SuppressWarnings("unused")
						InfoToast infoToast = new InfoToast(MultiSelectPhotoActivity.this);
			    		Toast toast = InfoToast.makeText(MultiSelectPhotoActivity.this, "最多选择"+select_max+"张！",Gravity.CENTER,Toast.LENGTH_SHORT);
			            toast.show();
					}else{
						if (select_max == 1 ) {
							// Single-pick mode: the old path is cleared so the new one takes its
							// place.
							select_list.clear();
						}
						select_list.add(thumb_path);
						multiGridAdapter.notifyDataSetChanged();
						
						// The thumbnail is appended to the bar, matching the position at which its
						// path was appended to select_list.
						SquareLayout imageView = new SquareLayout(MultiSelectPhotoActivity.this);
						// The bar cell is 130 by 130 pixels with a 5 pixel right margin, while
						// Picasso resizes the image to 100 by 100.
						LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(130, 130);
						mParams.setMargins(0,0,5,0);
						imageView.setLayoutParams(mParams);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						if (thumb_path != null) {
							Picasso.with(MultiSelectPhotoActivity.this) 
									.load(new File(thumb_path))
									.resize(100, 100).centerCrop().placeholder(R.color.grid_back)
									.error(R.drawable.fail_loading).into(imageView,null);
						}
						// In single-pick mode the old thumbnail goes too, matching the cleared
						// list.
						if (select_max==1 && childView.getChildCount()>0 ) {
							childView.removeAllViews();
						}
						childView.addView(imageView);
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Removes the path at the thumbnail's own index, which relies on
								// bar and list order staying equal; the grid is refreshed only
								// while it shows, since its adapter is null otherwise.
								int delete_index = childView.indexOfChild(v);
								childView.removeView(v);
								select_list.remove(delete_index);
								
								select_num = select_list.size();
								btn_sure.setText("("+select_num+"/"+select_max+")确认");
								SetButtonStyle();
								if (firstPage==false ) {
									multiGridAdapter.notifyDataSetChanged();
								}
							}
						});
					}
				}else{
					// The index is read before removal so the bar child at that same position can
					// be removed.
					int delete_index = select_list.indexOf(thumb_path);
					select_list.remove(thumb_path);
					multiGridAdapter.notifyDataSetChanged();
					childView.removeViewAt(delete_index);
				}
				
				// Both branches end by refreshing the count, the label and the button colour.
				select_num = select_list.size();
				btn_sure.setText("("+select_num+"/"+select_max+")确认");
				SetButtonStyle();
			}
		});
		
		
		btn_cancel.setOnClickListener(this);
		button_back.setOnClickListener(this);
		button_cancel.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
		
		SetButtonStyle();
		SetSelectedBar();
	}
	
	/**
	 * Confirm text turns orange when any photo is chosen and grey when none is.
	 */
	private void SetButtonStyle() {
		if (select_list.size()>0) {
			btn_sure.setTextColor(getResources().getColor(
					R.color.orange));
		}else{
			btn_sure.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
		}
	}
	
	/**
	 * Rebuilds the bar from select_list; these thumbnails get no click listener, unlike those
	 * added by grid taps.
	 */
	private void SetSelectedBar(){
		select_num = select_list.size();
		childView.removeAllViews();
		for (int i = 0; i < select_num; i++) {
			String path = select_list.get(i);
			SquareLayout imageView = new SquareLayout(this);
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(130, 130);
			mParams.setMargins(0,0,5,0);
			imageView.setLayoutParams(mParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			Picasso.with(this) 
			.load(new File(path))
			.resize(100, 100).centerCrop().placeholder(R.color.grid_back)
			.error(R.drawable.fail_loading).into(imageView,null);
			childView.addView(imageView);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The folder adapter is rebuilt on every resume; the grid's adapter, dropped on pause, is
		// taken back while the grid shows.
		multiFileLineAdapter = new MultiFileLineAdapter(this);
		listView.setAdapter(multiFileLineAdapter);
		if (firstPage == false) {
			multiGridAdapter = (MultiGridAdapter) gridView.getAdapter();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The grid adapter is dropped on pause; onResume takes it back from gridView if the grid
		// is showing.
		if (multiGridAdapter!=null) 
		{
			multiGridAdapter = null;
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.button_cancel:
			finish();
			break;
			
		case R.id.btn_sure:
			// Confirming with nothing chosen shows a toast and keeps the activity open.
			if (select_list.size()>0) {
				if (is_reselect) {
					Intent intent = new Intent();
					intent.putExtra("select_list", select_list);
					// Result code 0 carries the updated list back to the caller.
					setResult(0, intent);
				}else{
					Intent intent = new Intent(MultiSelectPhotoActivity.this,
							DisplayMultiPhotoActivity.class);
					intent.putExtra("select_list", select_list);
					intent.putExtra("receiver_list", mReceiverList);
					intent.putExtra("send_to_flow", mSendToFlow);
					startActivity(intent);
				}
				// Both confirm paths close this activity after handing the list on.
				finish();
			}else{
	        	@SuppressWarnings("unused")
				InfoToast infoToast = new InfoToast(MultiSelectPhotoActivity.this);
	    		Toast toast = InfoToast.makeText(MultiSelectPhotoActivity.this, "请选择图片",Gravity.CENTER,Toast.LENGTH_SHORT);
	            toast.show();
			}
			break;
			
		case R.id.button_back:
			// The back button returns to the folder list and drops the grid adapter, as the
			// hardware back key does.
			frameSwitch.removeAllViews();
			frameSwitch.addView(viewMain,LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			firstPage = true;
			multiGridAdapter = null;
			break;
		}
	}
	
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean flag = false;
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				if (firstPage==true) {
					finish();
				}else{
					frameSwitch.removeAllViews();
					frameSwitch.addView(viewMain,LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					firstPage = true;
					multiGridAdapter = null;
				}
				flag = true;
			}
			return flag;
		}
	

}
