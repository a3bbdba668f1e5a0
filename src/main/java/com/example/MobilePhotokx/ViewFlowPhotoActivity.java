/*
 * Shows the user's photo flow as a paged, pull-to-refresh grid backed by the local FlowPhotobase
 * table. Fetches run in GetMyFlowList workers that report to handler_flow. The shared action_type
 * field, set just before each worker starts, tells the handler whether to redraw after a fresh
 * first page or after a further page, scrolling to the new items in the second case. RefreshList
 * and UpdateCurrentList clear the table and restart at page 0, while PullUpToLoad advances
 * currentPageIndex. total_length, read from the handler's bundle, bounds paging both in the
 * pull-up listener and in the scroll listener that shows the more button.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.MobilePhotokx.adapter.FlowDetailAdapter;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.Mode;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.OnRefreshListener2;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.soaptool.GetMyFlowList;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewFlowPhotoActivity extends Activity implements OnScrollListener
{
	private String SETTING_PREF = "Setting_Pref";
	private String set_my_number = "my_number";
	private String set_my_nickname = "my_nickname";
	private String set_my_androidId = "my_androidId";
	private String myNumber= "", myName="",androidId="";
	private SharedPreferences sharedPreferences;
	private PullToRefreshGridView mPullRefreshGridView;
	private FlowDetailAdapter flowDetailAdapter;
	private GridView gridView;
	private Button btn_back,btn_reply,btn_more,btn_hottest;
	private TextView share_bar,blink_bar,emptyView;
	private LinearLayout toolbar;
	private FlowPhotobase flowPhotobase;
	private ArrayList<HashMap<String,String>> img_url;
	private ArrayList<HashMap<String,String>> notice_list = new ArrayList<HashMap<String,String>>();
	/**
	 * jump_to_share_page becomes true when leaving for the share or blink page, so the next
	 * onResume skips one SetView and then resets the flag.
	 */
	private boolean is_conn,jump_to_share_page = false;
	private GetMyFlowList getMyFlowList;
	private EditText reply_box;
	private ShowDownloadHistoryView showDldhView; 
	
	/**
	 * The values match the three constants below and the literal cases in handler_flow.
	 * action_type must be set before a worker starts, because the handler reads it only when the
	 * reply arrives.
	 */
	private int action_type=0;
	private int ACTION_GET_MY_FLOW = 0;
	private int ACTION_GET_YOUR_FLOW = 1;
	private int ACTION_PULL_TO_LOAD = 2;
	/**
	 * currentPageIndex is the last page requested. total_length is the server count from the last
	 * first-page reply, and it stays 0 until one arrives.
	 */
	private int currentPageIndex=0,total_length=0;
	
	private Handler handler_flow = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			switch(action_type)
			{
			// GetOtherList ignores the index and only switches action_type to 1, so this branch
			// neither redraws nor stops the refresh indicator.
			case 0:
				int initial_index=0;
				if(bundle!=null)
				{
					initial_index = bundle.getInt("index");
				}
				GetOtherList(initial_index);
				break;
			case 1:
				if(bundle!=null)
				{
					// A bundle without "total" gives 0 from getInt, and a total of 0 stops all
					// further paging.
					total_length = bundle.getInt("total");
				}
				SetView();
				mPullRefreshGridView.onRefreshComplete();
				break;
			case 2:
				// The count is taken before SetView, so it is the position of the first new item.
				// For example, with 20 items shown and 20 more loaded, the grid scrolls to
				// position 20.
				int index = flowDetailAdapter.getCount();
				SetView();
				mPullRefreshGridView.onRefreshComplete();
				gridView.smoothScrollToPosition(index);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flow_photo_layout);
		
		Bundle extraBundle = this.getIntent().getExtras();
		// A notice list passed by the caller is shown once, on the next onResume.
		if (extraBundle != null && !extraBundle.isEmpty())
		{
			notice_list = (ArrayList<HashMap<String,String>>)extraBundle.get("notice_list");
		}
		readPreference();
		is_conn = network_is_on();
		flowPhotobase = new FlowPhotobase(this);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.flow_list);
		gridView =  mPullRefreshGridView.getRefreshableView();
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_hottest = (Button) findViewById(R.id.btn_hottest);
		share_bar = (TextView) findViewById(R.id.share_bar);
		blink_bar = (TextView) findViewById(R.id.blink_bar);
		toolbar = (LinearLayout) findViewById(R.id.toolbar);
		reply_box = (EditText) findViewById(R.id.reply_box);
		btn_reply = (Button) findViewById(R.id.btn_reply);
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setVisibility(View.GONE);
		
		String str = getResources().getString(R.string.friend_share_str);
		// Colours the last two characters orange, so the string resource needs at least two
		// characters.
		SpannableStringBuilder ssb = new SpannableStringBuilder(str);
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 
				str.length()-2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		share_bar.setText(ssb);
		
		str = getResources().getString(R.string.blink_str);
		ssb = new SpannableStringBuilder(str);
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 
				str.length()-2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		blink_bar.setText(ssb);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		float density = dm.density;
		Logger.e("density",density+"");
		// Leaves 60dp on each side. For example, a screen 1080 px wide at density 3 gives 1080 −
		// 360 = 720 px.
		reply_box.setWidth((int)(screenWidth-60*2*density));
		// The toolbar, reply box and reply button start hidden and are handed to the adapter,
		// which decides when to show them.
		toolbar.setVisibility(View.GONE);
		blink_bar.setVisibility(View.GONE);
		flowDetailAdapter = new FlowDetailAdapter(this,this,myNumber,androidId,
				toolbar,reply_box,btn_reply);
		gridView.setAdapter(flowDetailAdapter);
		gridView.setOnScrollListener(this);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshGridView.setMode(Mode.BOTH);
		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>()
		{
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
			{
				// A page loads only while the adapter holds fewer rows than the server total. For
				// example, 40 of 45 loads another page, while 45 of 45 shows the bottom-reached
				// toast.
				if(flowDetailAdapter.getCount()<total_length)
				{
					PullUpToLoad();
				}
				else
				{
					UIToast.showToast(ViewFlowPhotoActivity.this, "已经拉到底部", Gravity.BOTTOM);
				}
				// Ends the indicator at once. The page reply later calls onRefreshComplete again
				// in case 2.
				mPullRefreshGridView.onRefreshComplete();
			}
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
			{
				if(network_is_on())
				{
					RefreshList(); 
				}
				else
				{
					mPullRefreshGridView.onRefreshComplete();
					UIToast.showToast(ViewFlowPhotoActivity.this, "网络不给力");
				}
			}
		});
		
		btn_back.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v)
			{
				
				ViewFlowPhotoActivity.this.finish();
			}
		});
		btn_hottest.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Cleared so that returning from the hottest page redraws the grid on resume.
				jump_to_share_page = false;
				Intent intent = new Intent(ViewFlowPhotoActivity.this, ViewHottestFlowsActivity.class);
				startActivity(intent);
			}
		});
		share_bar.setOnClickListener(new OnClickListener(){

			
			public void onClick(View v)
			{
				jump_to_share_page = true;
				Intent photo_intent = new Intent(ViewFlowPhotoActivity.this,GetMyPhotoActivity.class);
				// This local list shadows the field, so the share page always receives an empty
				// notice list.
				ArrayList<HashMap<String,String>> notice_list = new ArrayList<HashMap<String,String>>();
				photo_intent.putExtra("notice_list",notice_list);
				ViewFlowPhotoActivity.this.startActivity(photo_intent);
			}
		});
		
		blink_bar.setOnClickListener(new OnClickListener(){

			
			public void onClick(View v)
			{
				jump_to_share_page = true;
				Intent blink_intent = new Intent(ViewFlowPhotoActivity.this,ViewBlinkActivity.class);
				ViewFlowPhotoActivity.this.startActivity(blink_intent);
			}
		});
		
		btn_more.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				PullUpToLoad();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(!jump_to_share_page) //要分享图片后返回不需要刷新 
		{
			SetView();
		}
		jump_to_share_page = false;
		// is_conn comes from the last network_is_on call, made in onCreate or on a pull-down, and
		// is not checked again here.
		if(is_conn)
		{
			// A positive total_length means a list was loaded before. UpdateCurrentList then
			// fetches page 0 again and, like RefreshList, restarts paging from 0.
			if(total_length>0)
				UpdateCurrentList();
			else
				RefreshList(); 
		}
		
		// Replacing the list after showing it means the notices appear only on the first resume.
		if(notice_list.size()>0)
		{
			NoticeDisplayActivity noticeDisplayActivity = new NoticeDisplayActivity(
						ViewFlowPhotoActivity.this,notice_list);
			noticeDisplayActivity.show();
			notice_list = new ArrayList<HashMap<String,String>>();
		}
		else
		{
			UpdateNoticeList();
		}
	}
	
	private void SetView()
	{
		img_url = flowPhotobase.GetAllImageList();
		// A size is never negative, so the adapter is refilled from the table on every call,
		// including when the table is empty.
		if(img_url.size()>=0)
		{
			flowDetailAdapter.SetListItemAll(img_url);
			flowDetailAdapter.notifyDataSetChanged();
			mPullRefreshGridView.removeView(emptyView);
		}
		// The empty view is built at most once per activity, and later empty loads reuse it.
		if(emptyView==null&&img_url.size()==0)
		{
			emptyView = new TextView(this);
			emptyView.setGravity(Gravity.CENTER);
			emptyView.setText("没有新照片");
			mPullRefreshGridView.setEmptyView(emptyView);
		}
	}
	
	private void PullUpToLoad()
	{
		// The index is incremented before the request, so it names the page being fetched. It is
		// not rolled back if the fetch brings nothing.
		currentPageIndex++;
		action_type = ACTION_PULL_TO_LOAD;
		getMyFlowList = new GetMyFlowList(this,myNumber,currentPageIndex,handler_flow);
		getMyFlowList.start();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	private void UpdateNoticeList()
	{
		showDldhView = new ShowDownloadHistoryView(this,myNumber,androidId);
		showDldhView.execute(20);
	}
	
	private void RefreshList()
	{
		currentPageIndex = 0;
		// Clearing before the fetch means a later SetView shows nothing left over from earlier
		// loads.
		flowPhotobase.ClearTable();
		action_type = ACTION_GET_YOUR_FLOW;
		getMyFlowList = new GetMyFlowList(this,myNumber,currentPageIndex,handler_flow);
		getMyFlowList.start();
	}
	
	/**
	 * Takes the same steps as RefreshList, but can be called from outside the activity.
	 */
	public void UpdateCurrentList()
	{
		currentPageIndex = 0;
		flowPhotobase.ClearTable();
		action_type = ACTION_GET_YOUR_FLOW;
		getMyFlowList = new GetMyFlowList(this,myNumber,0,handler_flow);
		getMyFlowList.start();
	}
	
	private void GetOtherList(int initial_index)
	{
		// Only selects the handler branch used for the next reply; no fetch is started.
		action_type = ACTION_GET_YOUR_FLOW;
	}

	private void readPreference()
	{
		sharedPreferences = getSharedPreferences(SETTING_PREF,Context.MODE_PRIVATE);
		myNumber = sharedPreferences.getString(set_my_number, "");
		myName = sharedPreferences.getString(set_my_nickname, "");
		androidId = sharedPreferences.getString(set_my_androidId, "");
	}
	
	private boolean network_is_on()
	{
		// Unlike the blink activity, this check always counts mobile data as well as Wi-Fi.
		is_conn = (GetWifiState.isWifiConnected(this) || 
				Get3GState.checkNetworkInfo(this));
		return is_conn;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    Logger.e("activity","result for finish"+requestCode);
	    // Only request code 0 triggers a refresh. Other codes are ignored, and the result code and
	    // data are never read.
	    switch (requestCode) {  
	    case 0:  
	    	RefreshList(); 
	        break;//可以根据多个请求代码来作相应的操作  
	    }  
	}  

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
		{
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// When scrolling stops with the reply toolbar open, it closes the toolbar, clears focus
		// from the reply box and hides the soft keyboard.
		if(scrollState == SCROLL_STATE_IDLE){
			if(toolbar.isShown()){
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// The more button appears only while rows remain on the server and the last loaded item is
		// on screen. For example, with a count of 20, a total of 45, and items 14 to 19 visible
		// (14 + 6 = 20 ≥ 20), it is shown.
		if(flowDetailAdapter.getCount()<total_length)
		{
			if(firstVisibleItem+visibleItemCount>=flowDetailAdapter.getCount()){
				btn_more.setVisibility(View.VISIBLE);
			}else{
				btn_more.setVisibility(View.GONE);
			}
		}
		else
		{
			btn_more.setVisibility(View.GONE);
		}
	}
		
}
