/*
 * Shows a pull-to-refresh photo grid filled from the local BlinkPhotobase table. On create, the
 * grid first shows whatever the table already holds. After that, onResume and a pull-down each
 * start a GetBlinkPhoto worker for the stored number. The worker answers through handler_blink,
 * which rereads the table and either redraws the grid or shows a centered empty message. Saved
 * preferences supply the number and id handed to the adapter, and network_is_on decides whether a
 * fetch may start, caching its answer in is_conn.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.BlinkDetailAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.OnRefreshListener2;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.BlinkPhotobase;
import com.example.MobilePhotokx.soaptool.GetBlinkPhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewBlinkActivity extends Activity
{
	private PullToRefreshGridView mPullRefreshGridView;
	private BlinkDetailAdapter blinkDetailAdapter;
	private GridView gridView;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private Button btn_back;
	private LinearLayout sub_bar;
	private GetBlinkPhoto getBlinkPhoto;
	private BlinkPhotobase blinkPhotobase;
	private ArrayList<HashMap<String,String>> img_url;
	private String myNumber= "", myName="",androidId="";
	/**
	 * readPreference always sets enable_3g to true. is_conn holds the last answer from
	 * network_is_on.
	 */
	private boolean enable_3g=false,is_conn=false;
	private String SETTING_PREF = "Setting_Pref";
	private String set_my_number = "my_number";
	private String set_my_nickname = "my_nickname";
	private String set_my_androidId = "my_androidId";
	/**
	 * Created as a field, so it is bound to the thread that builds the activity, and the grid
	 * updates below run there. It expects each message bundle to carry a GetResponse under
	 * AppConstants.SOAP_RESPONSE.
	 */
	private Handler handler_blink = new Handler()
	{
		
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			GetResponse response = (GetResponse)bundle.get(AppConstants.SOAP_RESPONSE );
			// On a failed response the grid keeps its current items, and only the refresh
			// indicator is stopped.
			if(response.success)
			{
				img_url = blinkPhotobase.GetAllImageList();
				if(img_url.size()>0)
				{
				blinkDetailAdapter.SetListItemAll(img_url);
				blinkDetailAdapter.notifyDataSetChanged();
				}
				else
				{
					TextView textView = new TextView(ViewBlinkActivity.this);
					textView.setGravity(Gravity.CENTER);
					textView.setText("没有新照片");
					mPullRefreshGridView.setEmptyView(textView);
				}
			}
			// Runs on success and on failure alike, so the pull header never stays spinning.
			mPullRefreshGridView.onRefreshComplete();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blink_view_layout);
		readPreference();
		// Computed once here. onResume reuses this value without checking the network again.
		is_conn = network_is_on();
		
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.blink_list);
		gridView =  mPullRefreshGridView.getRefreshableView();
		btn_back = (Button) findViewById(R.id.btn_back);
		sub_bar = (LinearLayout) findViewById(R.id.sub_bar);
		sub_bar.setVisibility(View.INVISIBLE);
		// sub_bar is hidden here and then handed to the adapter, which is left to control it.
		blinkDetailAdapter = new BlinkDetailAdapter(this,gridView,myNumber,androidId,sub_bar);
		gridView.setAdapter(blinkDetailAdapter);
		blinkPhotobase = new BlinkPhotobase(this);
		// Filling from the table before any network call lets previously stored photos appear even
		// when offline.
		img_url = blinkPhotobase.GetAllImageList();
		if(img_url.size()>0)
		{
			blinkDetailAdapter.SetListItemAll(img_url);
			blinkDetailAdapter.notifyDataSetChanged();
		}
		else
		{
			TextView textView = new TextView(this);
			textView.setGravity(Gravity.CENTER);
			textView.setText("没有新照片");
			mPullRefreshGridView.setEmptyView(textView);
		}
		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>()
		{
			public void onPullDownToRefresh(final PullToRefreshBase<GridView> refreshView)
			{
				
				if(network_is_on()){
					RefreshList(); 
				}else{
			    
				// When offline, the pull animation is ended at once, then a short centered toast
				// is shown.
				mPullRefreshGridView.onRefreshComplete();
				InfoToast infoToast = new InfoToast(ViewBlinkActivity.this);
					Toast toast = infoToast.makeText(ViewBlinkActivity.this, "网络不给力", Gravity.CENTER, Toast.LENGTH_SHORT);
					toast.show();
				}
				}

				// Left empty, so only a pull-down ever starts a fetch.
				public void onPullUpToRefresh(final PullToRefreshBase<GridView> refreshView)
				{
				}
		});
		
		btn_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				ViewBlinkActivity.this.finish();
			}
		});
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(is_conn)
		{
			// setRefreshing shows the header before the worker starts, and handler_blink hides it
			// when the reply arrives.
			mPullRefreshGridView.setRefreshing();
			RefreshList(); 
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if(getBlinkPhoto != null) 
		{
			handler_blink.removeCallbacks(getBlinkPhoto);
		}
	} 
	
	private void RefreshList()
	{
		
		// Each call builds a new worker. The field keeps only the latest one, which is what
		// onPause uses.
		getBlinkPhoto = new GetBlinkPhoto(this,myNumber,handler_blink);
		getBlinkPhoto.start();
	}
	
	
	private boolean network_is_on()
	{
		// Because readPreference always sets enable_3g, this branch is the one taken: either Wi-Fi
		// or mobile data counts as connected.
		if (enable_3g) 
    	{
			is_conn = (GetWifiState.isWifiConnected(this) || 
			Get3GState.checkNetworkInfo(this));
        } else 
        {
            is_conn = (GetWifiState.isWifiConnected(this));
        }
		return is_conn;
	}
	
	private void readPreference()
	{
		sharedPreferences = getSharedPreferences(SETTING_PREF,Context.MODE_PRIVATE);
		myNumber = sharedPreferences.getString(set_my_number, "");
		myName = sharedPreferences.getString(set_my_nickname, "");
		androidId = sharedPreferences.getString(set_my_androidId, "");
		// Fixed to true rather than read from the preferences.
		enable_3g = true;
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first back press finishes the activity. Repeats and all other keys return false
		// without reaching the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
				(event.getRepeatCount() == 0)) 
		{
			finish();
			return true;
		}
		return false;
	}
}
