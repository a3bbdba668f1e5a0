/*
 * Shows a pull-to-refresh grid of daily and weekly hottest photos plus hottest users, all read
 * from local databases, and lets the user reply to, save or act on an item. A refresh is a chain
 * of handlers: RefreshList posts GET_LAST_WEEK, GetHottestFlowPhoto reports to
 * handler_GetFlowPhotoData, that starts GetHottestUser, and handler_GetHottestUserData reloads the
 * adapter from the databases. The adapter calls back through ToolbarCallback to open the reply box
 * or the action sheet, and the save and reply buttons then act on the adapter's selected item. A
 * broadcast receiver, live only between onResume and onPause, feeds subtitle text into the
 * scrolling banner. readPreference must run before the adapter is built, because the adapter is
 * given the stored number, nickname and VIP flag.
 */
package com.example.MobilePhotokx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.adapter.FlowItemAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.MarqueueTextView;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.Mode;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.OnRefreshListener2;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.DailyHottestMessagebase;
import com.example.MobilePhotokx.database.DailyHottestPhotobase;
import com.example.MobilePhotokx.database.FlowHottestMessagebase;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.database.FlowHottestUserbase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.GetHottestFlowPhoto;
import com.example.MobilePhotokx.soaptool.GetHottestUser;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardActivity extends Activity implements OnClickListener,OnScrollListener{

	private String TAG = RewardActivity.class.getSimpleName();
	
	/**
	 * Message code for the main handler; its only case starts the weekly hottest photo download.
	 */
	private static final int GET_LAST_WEEK = 1;
	
	private boolean is_conn = false;
	private int screenWidth;
	
	/**
	 * Preferences file and the keys read by readPreference; the same file is reread when a result
	 * with request code 2 comes back.
	 */
	private String SETTING_PREF = "Setting_Pref";
	
	private String set_my_number="my_number";
	private String set_my_nickname = "my_nickname";
	private String set_my_vip = "my_vip";
	private String set_my_money="my_money";
	private String set_my_androidId="my_androidId";
	private String set_enable3G = "enable3G";
	
	private String number = "";
	private String nickname = "";
	private boolean myVip = false;
	
	private String money = "";
	private String androidId;
	
	/**
	 * Decides in GetIsConn whether mobile data counts as a connection or only Wi-Fi does.
	 */
	private boolean enable_3g;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	private Button btn_back,btn_reply,btn_cancel,btn_save,btn_delete;
	private Context mContext;
	
	private LinearLayout actionSheet_panel;
	private FlowHottestPhotobase flowHotPhotobase;
	private FlowHottestUserbase flowHotUserbase;
	private FlowHottestMessagebase flowHottestMessagebase;
	private DailyHottestPhotobase dailyHotPhotobase;
	private DailyHottestMessagebase dailyHottestMessagebase;
	
	private FlowItemAdapter flowItemAdapter;
	
	private LinearLayout bannerView;
	private MarqueueTextView subtitleView;
	private PullToRefreshGridView myListView;
	
	
	private LinearLayout toolbar;
	private EditText reply_box;
	private String lastId;

	/**
	 * Declared but not assigned in this class; showActionSheetPanel plays its YoYo animation
	 * directly.
	 */
	private YoYo.YoYoString rope;
	
	/**
	 * Reacts only to the subtitle action and passes the "subtitle" extra to SetSubTitleView; other
	 * actions are logged and ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.e(TAG,intent.getAction());
			String action = intent.getAction();

			if(ACTION.boardcast_subtitle.equals(action)){
				String subtitle = intent.getStringExtra("subtitle");
				SetSubTitleView(subtitle);
			}
		} 
	};
	
	/**
	 * Handed to FlowItemAdapter so that grid items can open the reply box for a given id and
	 * sender, or the action sheet for a given index.
	 */
	private ToolbarCallback callback = new ToolbarCallback() {
		
		@Override
		public void showTextBox(String curID,String sender) {
			ReplyMessage(curID,sender);
		}

		@Override
		public void showActionSheet(int index) {
			showActionSheetPanel(index);
		}
	};
	
	public interface ToolbarCallback{
		public void showTextBox(String curID,String sender);
		public void showActionSheet(int curIndex);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewardview);
		mContext = this;
		// Screen width in pixels, used by SetSubTitleView to decide whether the banner text must
		// scroll.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();   
		// Must come before the adapter is created below, since the adapter receives number,
		// nickname and myVip as they stand at construction.
		readPreference();
		
		flowHotPhotobase = new FlowHottestPhotobase(this);
		flowHotUserbase = new FlowHottestUserbase(this);
		flowHottestMessagebase = new FlowHottestMessagebase(this);

		dailyHotPhotobase = new DailyHottestPhotobase(this);
		dailyHottestMessagebase = new DailyHottestMessagebase(this);
		
		btn_back = (Button)findViewById(R.id.btn_back);
		bannerView = (LinearLayout)findViewById(R.id.banner);
		subtitleView = (MarqueueTextView)findViewById(R.id.subtitle);
		myListView = (PullToRefreshGridView)findViewById(R.id.rewardList);

		toolbar = (LinearLayout)findViewById(R.id.reply_panel);
		reply_box = (EditText)findViewById(R.id.reply_box);
		btn_reply = (Button)findViewById(R.id.btn_reply);
		// Reply panel and delete button start hidden; ReplyMessage shows the panel and nothing
		// here shows the delete button.
		toolbar.setVisibility(View.GONE);
		
		actionSheet_panel = (LinearLayout)findViewById(R.id.action_button_panel);
		btn_save = (Button)findViewById(R.id.btn_save);
		btn_delete = (Button)findViewById(R.id.btn_delete);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_delete.setVisibility(View.GONE);
		
		flowItemAdapter = new FlowItemAdapter(this,number,nickname,myVip,callback);
		
		myListView.setAdapter(flowItemAdapter);			

		btn_back.setOnClickListener(this);

		// Both pull directions are enabled, but only pulling down starts a reload; pulling up just
		// ends the refresh indicator with no paging request.
		myListView.setMode(Mode.BOTH);
		myListView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				RefreshList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				myListView.onRefreshComplete();
			}
			});
		myListView.setOnScrollListener(this);
		
		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_reply.setOnClickListener(this);
		
		// Fills the grid at once from whatever the local databases already hold, so something
		// shows before or without any network fetch.
		InitialListView();
		
		// After a 50 ms delay on the main thread, checks connectivity and starts a refresh only
		// when online; offline, the grid keeps the cached data.
		Runnable runnable = new Runnable() {
			public void run() {
				is_conn = GetIsConn();
				if(is_conn){
					RefreshList();
				}
			}
		};
	
		handler.postDelayed(runnable, 50);

		startService(new Intent(this,GetBannerService.class));
	}

	/**
	 * The Activity parameter is unused; the receiver is always registered on this activity with
	 * the subtitle action only.
	 */
	private void registerReceiver(Activity act){
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION.boardcast_subtitle);
		registerReceiver(receiver, filter);
	}
	
	private void unRegisterReceiver(Activity act){
		unregisterReceiver(receiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the pair balanced, so the receiver
		// never gets subtitle updates while the screen is paused.
		registerReceiver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterReceiver(this);
	}
	
	/**
	 * Passed to startScroll as the marquee's period argument.
	 */
	private int period = 60;
	/**
	 * Resets to the first page and hands the fetch to the main handler, which starts the photo
	 * download.
	 */
	private void RefreshList()
	{
		currentPageIndex = 1;
		handler.sendEmptyMessage(GET_LAST_WEEK);
	}
	
	private void SetSubTitleView(String subtitle_str)
	{
		// The subtitle must be non-null since its length is read directly; an empty string hides
		// the whole banner.
		if(subtitle_str.length()>0)
		{
			bannerView.setVisibility(LinearLayout.VISIBLE);
			subtitleView.setText(subtitle_str);
			// Text wider than the screen minus 150 scrolls; e.g. with a 720 px screen the limit is
			// 570, so 800 px of text scrolls and 500 px stays still.
			if(subtitleView.getTextWidth() > screenWidth-150)
			{
				subtitleView.setWidth(subtitleView.getTextWidth());
				subtitleView.startScroll(period,screenWidth);
				Logger.e("subtitle_width_m1",subtitleView.getMeasuredWidth()+"dp");
			}else
			{
				// Short text is first reset to its start so a marquee left over from a longer
				// subtitle doesn't leave it offset.
				subtitleView.scrollToStart();
				subtitleView.setWidth(subtitleView.getTextWidth());
				subtitleView.stopScroll();
				
				Logger.e("subtitle_width_m2",subtitleView.getMeasuredWidth()+"dp");
			}
		}else
		{
			bannerView.setVisibility(LinearLayout.GONE);
			subtitleView.stopScroll();
		}
		
	}
	
		/**
		 * Main-thread handler that turns GET_LAST_WEEK into a new GetHottestFlowPhoto request
		 * reporting to handler_GetFlowPhotoData; each refresh builds a new request object.
		 */
		private Handler handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				
				case GET_LAST_WEEK:
					getHottestFlowPhoto = new GetHottestFlowPhoto(RewardActivity.this,number,handler_GetFlowPhotoData);
					getHottestFlowPhoto.start();
					break;

				default:
					break;
				}
			};
		};
	
	private GetHottestFlowPhoto getHottestFlowPhoto;
	/**
	 * Whether the photo fetch reports 0 or 1, the hottest-user fetch still starts, so the chain
	 * always goes on to the user list.
	 */
	private Handler handler_GetFlowPhotoData = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				getHottestUser = new GetHottestUser(RewardActivity.this,number,handler_GetHottestUserData);
				getHottestUser.start();
				break;
			case 1:
				getHottestUser = new GetHottestUser(RewardActivity.this,number,handler_GetHottestUserData);
				getHottestUser.start();
				break;
			default:
				break;
			}
		};
	};
	
	private GetHottestUser getHottestUser;
	/**
	 * Ends the refresh chain for results 0 and 1 alike: clears isLoading, stops the pull indicator
	 * and rebuilds the grid from the databases.
	 */
	private Handler handler_GetHottestUserData = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				isLoading = false;
				myListView.onRefreshComplete();
				// The item count is taken before reloading so that, past page one, the grid can
				// scroll to where the new items start.
				int len0 = flowItemAdapter.getCount();
				InitialListView();
				if(currentPageIndex>1){
					myListView.getRefreshableView().smoothScrollToPosition(len0);
				}
				break;
			case 1:
				isLoading = false;
				myListView.onRefreshComplete();
				int len = flowItemAdapter.getCount();
				InitialListView();
				if(currentPageIndex>1){
					myListView.getRefreshableView().smoothScrollToPosition(len);
				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Page number for the scroll-to-new-items check; RefreshList sets it back to 1.
	 */
	private int currentPageIndex = 1;
	/**
	 * Reads daily photos, weekly photos and users afresh from their databases each time and
	 * replaces the adapter's data with all three lists.
	 */
	private void InitialListView(){
		ArrayList<HashMap<String, Object>> daily_list = dailyHotPhotobase.GetAllImageItem();
		ArrayList<HashMap<String, Object>> weekly_list = flowHotPhotobase.GetAllImageItem();

		ArrayList<HashMap<String, Object>> userlist = flowHotUserbase.GetAllUserList();

		flowItemAdapter.setData(daily_list,weekly_list,userlist);
		flowItemAdapter.notifyDataSetChanged();
	}
	
	private void readPreference()
	{
		sharedPreferences = getSharedPreferences(SETTING_PREF,MODE_PRIVATE);
		number = sharedPreferences.getString(set_my_number,"");
		nickname = sharedPreferences.getString(set_my_nickname,"");
		myVip = sharedPreferences.getBoolean(set_my_vip,false);
		money = sharedPreferences.getString(set_my_money,"");
		androidId = sharedPreferences.getString(set_my_androidId,"");
		// enable_3g is set to true regardless of what is stored, and the enable3G preference is
		// written back as true.
		enable_3g = true;
		
		editor = sharedPreferences.edit();
		editor.putBoolean(set_enable3G, true);
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		// Saves the adapter's selected item by its pic_url and sender_number; a null item does
		// nothing and leaves the action sheet open.
		case R.id.btn_save:
			{
				int index = flowItemAdapter.getSelectedIndex();
				HashMap<String, Object> item = flowItemAdapter.getItem(index);
				if(item != null)
				{
					String picUrl = (String)item.get("pic_url");
					String s_number = (String)item.get("sender_number");
					SavePicture(s_number,picUrl);
					// Attaches the slide-out animation before hiding the sheet so it animates away
					// rather than vanishing.
					actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
					actionSheet_panel.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case R.id.btn_cancel:
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_back:
			finish();
			break;
		// Sends the reply box text as a comment on lastId, which ReplyMessage sets to the item the
		// box was opened for.
		case R.id.btn_reply:
			{
				
				String message = reply_box.getText().toString();
				if(message.length()>0){
					// Created inside onClick on the main thread, so the response from
					// AddFlowCommend is handled on the UI thread, where views can be changed.
					Handler myhandler = new Handler(){
						public void handleMessage(Message msg) {
							Bundle b = msg.getData();
							GetResponse response = (GetResponse)b.get(AppConstants.SOAP_RESPONSE);
							if(response.success){
								
								// The box text is read again here, at response time, rather than
								// reusing the message that was sent.
								String com_text = reply_box.getText().toString();
								reply_box.setText("");
								if(!myVip){
									new InfoToast(mContext);
									InfoToast.makeText(mContext, "发送成功", Gravity.CENTER, Toast.LENGTH_LONG).show();
								}
								int index = flowItemAdapter.getSelectedIndex();
								flowItemAdapter.getItemViewType(index);
								
								HashMap<String, Object> item = flowItemAdapter.getItem(index);
								
								// Only for VIP users is the new comment added to the local message
								// databases right away, stored under the item's pic_id in both the
								// daily and weekly tables.
								if(item != null && myVip)
								{
									HashMap<String,Object> mtmp = new HashMap<String,Object>();
									mtmp.put("message",com_text);
									mtmp.put("create_time",""+System.currentTimeMillis());
									// The comment shows the nickname as its sender, or the phone
									// number when no nickname is stored.
									if(nickname!= null && nickname.length()>0)
									{
										mtmp.put("sender", nickname);
									}else
									{
										mtmp.put("sender", number);
									}
									
									String pic_id = (String) item.get("pic_id");
									if(pic_id != null && pic_id.length()>0){

										dailyHottestMessagebase.InsertItem(mtmp,pic_id);
										flowHottestMessagebase.InsertItem(mtmp,pic_id);
										flowItemAdapter.notifyDataSetChanged();
									}
								}
							}else{
								new InfoToast(mContext);
								InfoToast.makeText(mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG).show();
							}
						};
					};

					new AddFlowCommend(number,lastId,message, myhandler).start();

					// The panel is hidden and the keyboard toggled as soon as the request starts,
					// without waiting for the response.
					toolbar.setVisibility(View.GONE);
					reply_box.clearFocus();
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}else{
					new InfoToast(mContext);
					InfoToast.makeText(mContext, "输入不能为空", Gravity.CENTER, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		// Request code 1 is an image pick: the file path comes from the MediaStore DATA column, or
		// from the URI path when the query gives no cursor.
		case 1:
		if (resultCode == RESULT_OK && data != null) {
			Uri selectedImage = data.getData();

			String[] filePathColumns = { MediaStore.Images.Media.DATA };
			Cursor c = getContentResolver().query(selectedImage,
					filePathColumns, null, null, null);
			String picturePath;
			if (c == null) {
				picturePath = selectedImage.getPath();
			} else {
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePathColumns[0]);
				picturePath = c.getString(columnIndex);
				c.close();
			}
			
			
			Intent i = new Intent(this, DisplayPhotoActivity.class);
			i.putExtra("pic_path", picturePath);
			// The picked path goes to DisplayPhotoActivity with source set to 1.
			i.putExtra("source", 1);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
			break;
		// Request code 2 rereads the stored preferences, which also sets enable_3g to true again.
		case 2:
			Log.e("set","close");
			readPreference();
			break;
		}
		
	}
	
	/**
	 * With enable_3g, Wi-Fi or mobile data counts as connected; without it, only Wi-Fi counts.
	 */
	private boolean GetIsConn(){
		boolean is_conn = false;
		
		if(enable_3g)
		{
			if(GetWifiState.isWifiConnected(this) || Get3GState.checkNetworkInfo(this)){
				is_conn = true;
			}else{
				is_conn = false;
			}
		}else
		{
			is_conn = GetWifiState.isWifiConnected(this);
		}

		return is_conn;
	}
	
	private void SavePicture(String sender,String url)
	{
		// Reads the integer "success" from the download result: 1 and 0 give the same saved
		// message (short and long toast), -1 gives a server-error message, and any other value
		// shows nothing.
		Handler handler_download = new Handler(){
			public void handleMessage(android.os.Message msg) {
				Bundle b = msg.getData();
				int res = b.getInt("success");
				switch(res)
				{
				case 1:
					new InfoToast(mContext);
					InfoToast.makeText(mContext,"已保存到本地", Gravity.CENTER, Toast.LENGTH_SHORT).show();
					break;
				case 0:
					new InfoToast(mContext);
					InfoToast.makeText(mContext,"已保存到本地", Gravity.CENTER, Toast.LENGTH_LONG).show();
					break;
				case -1:
					new InfoToast(mContext);
					InfoToast.makeText(mContext,"服务器工作异常", Gravity.CENTER, Toast.LENGTH_LONG).show();
					break;
				}
			};
		};
		// The content resolver is passed so the download can store the picture through it.
		DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(sender,url,mContext.getContentResolver(),handler_download);
		downloadFlowPhoto.start();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Touch-scrolling and coming to rest both close the reply panel, its keyboard and the
			// action sheet; a fling alone changes nothing.
			switch (scrollState) {  
	        case OnScrollListener.SCROLL_STATE_IDLE:         
        	    if(toolbar.isShown()){
        	    	toolbar.setVisibility(View.GONE);	
    				reply_box.clearFocus();
    				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    				// Hiding by the reply box's window token closes the keyboard that ReplyMessage
    				// opened.
    				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
    			}
	        	
	        	if(actionSheet_panel.isShown())
				{
					actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
					actionSheet_panel.setVisibility(View.INVISIBLE);
        	    }
        	    
	            break;
	        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	        	 if(toolbar.isShown()){
	        		toolbar.setVisibility(View.GONE);	
	 				reply_box.clearFocus();
	 				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	 				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
	        	 
	        	 }
	 			if(actionSheet_panel.isShown())
	 			{
	 				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
	 				actionSheet_panel.setVisibility(View.INVISIBLE);
	         	 }
	        	 break;  
	        case OnScrollListener.SCROLL_STATE_FLING:  
	            break;  
	        default:  
	            break;  
	        }         
	}

	/**
	 * Set to false when the user-list fetch finishes.
	 */
	private boolean isLoading = false;
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * currentId must be non-null. A draft is kept when the box reopens for the same item, and
	 * cleared when the item changes; lastId starts null, so the first call always clears it.
	 */
	private void ReplyMessage(String currentId,String sender)
	{
		toolbar.setVisibility(View.VISIBLE);
		reply_box.requestFocus();
		
		if(!currentId.equals(lastId)){
			reply_box.setText("");
			lastId = currentId;
		}
		
		reply_box.setHint("给点鼓励或建议!");
		
		// showSoftInput needs the reply box to have focus, which the requestFocus above gives it.
		InputMethodManager inputManager = (InputMethodManager)reply_box.getContext().getSystemService(INPUT_METHOD_SERVICE); 
		inputManager.showSoftInput(reply_box, 0); 
	}
	
	
	private int currentIndex = -1;
	/**
	 * The slide-in plays only when the sheet is hidden, so repeated taps don't restart it; the
	 * latest index is still stored each time.
	 */
	private void showActionSheetPanel(int index)
	{
		if(!actionSheet_panel.isShown()){
			actionSheet_panel.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.SlideInUp).duration(500).playOn(actionSheet_panel);
		}
		currentIndex = index;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    // A first back press, not a repeat, closes an open action sheet, or otherwise finishes the
	    // activity; either way the key is consumed.
	    if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getRepeatCount() == 0) {
	    	if(actionSheet_panel.isShown())
	    	{
	    		actionSheet_panel.setAnimation(
	    				AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
				
	    	}else
	    	{
	    		finish();
	    	}
	    	
	        return true;
	    }
	    // Other keys, and repeated back presses, return false without reaching the superclass
	    // handler.
	    return false;  
	}
}
