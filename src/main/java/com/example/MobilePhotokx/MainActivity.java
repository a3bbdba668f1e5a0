/*
 * Runs the main photo feed: a pull-to-refresh grid that shows one of three lists (all images, the
 * user's own flow, followed users), loads more pages as the user scrolls, and hosts the reply box
 * and action sheet that grid items ask for through MainListCallBack. Every network fetch goes
 * through one TaskHandler whose mTaskId lets only one request run at a time. Each reply sets it
 * back to idle and may start the next step, so reloading the all-images list fetches own photos,
 * then flow page 0, then the new-message check. A poller started in onResume and stopped in
 * onPause repeats that check every ten seconds. When a child activity returns, static delete or
 * follow flags set there cause a reload.
 */
package com.example.MobilePhotokx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.adapter.MainAdapterCallback;
import com.example.MobilePhotokx.adapter.MainItemAdapter;
import com.example.MobilePhotokx.adapter.MainListCallBack;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.CancelFollowUser;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.FollowUser;
import com.example.MobilePhotokx.soaptool.GetMyConcernList;
import com.example.MobilePhotokx.soaptool.GetMyFlowList;
import com.example.MobilePhotokx.soaptool.GetMyPhotos;
import com.example.MobilePhotokx.soaptool.GetNewPhotoSignal;
import com.example.MobilePhotokx.soaptool.GetSbFlowList;
import com.example.MobilePhotokx.soaptool.GetUserMessage;
import com.example.MobilePhotokx.tools.MessageCard;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener, MainListCallBack{
    /**
     * List type ids, passed to reloadList and kept in mMainListType to choose which fetch reloads
     * and paging use.
     */
    private static final int MAIN_LIST_TYPE_ALL_IMG = 1;
    private static final int MAIN_LIST_TYPE_MY_IMG = 2;
    private static final int MAIN_LIST_TYPE_CONCERN = 3;

	private View btn_send_photo;
	private View btn_send_message;
	private Context mContext;
	private Button btn_return;
	private Button btn_reward;
	private TextView sub_header;
	private PullToRefreshGridView myListView;
	private MainItemAdapter mainItemAdapter;
	private LinearLayout actionSheet_panel;
	private LinearLayout toolbar;
	private Button btn_save;
	private Button btn_delete;
	private Button btn_cancel;
	private TextView mToolbarTitle;
	private View mMainListTypeMenu;
	private View mMainListTypeMenuItemAllImage;
	private View mMainListTypeMenuItemMyImage;
	private View mMainListTypeMenuItemMyConcern;

	/**
	 * Static, so the value outlives this activity instance, but onCreate always calls
	 * reloadList(MAIN_LIST_TYPE_ALL_IMG), which overwrites it.
	 */
	private static int mMainListType = MAIN_LIST_TYPE_ALL_IMG;
	private FlowPhotobase flowPhotobase;
	private NetworkPhotoBase networkPhotoBase;
	private EditText reply_box;
	private Button btn_reply;


	private static final int REQUEST_CODE_SELECT_PHOTO = 1;
	private static final int REQUEST_CODE_VIEW_WEB_PHOTO = 2;
	private static final int REQUEST_CODE_VIEW_SUB_FLOW_LIST = 3;
	private static final int REQUEST_CODE_SHOW_REWARD_LIST = 4;
	private String TAG = MainActivity.class.getSimpleName();
	/**
	 * Grid position of the item that last opened the action sheet or reply box; the button
	 * listeners pass it back to mMainAdapterCallback.
	 */
	private int mPosition;
	private boolean enableMessageCard = true;


	private String SETTING_PREF = "Setting_Pref";
	private String set_my_number = "my_number";
	private String set_my_nickname = "my_nickname";
	private String set_my_vip = "my_vip";
	private String set_my_androidId = "my_androidId";
	private String set_user_msg = "set_user_msg";

	private String number = "";
	private String nickname = "";
	private boolean myVip = false;
	private String androidId;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	/**
	 * mMyPhotoSize places the sub-header boundary. mMyFlowListSize counts the flow rows loaded and
	 * mMyFlowListMax is the server's reported total; paging runs only while size < max.
	 */
	private int mMyPhotoSize = 0;
	private int mMyFlowListSize = 0;
	private int mMyFlowListMax = 0;
	/**
	 * Owns the single-request gate: every fetch method starts only when mTaskId is TASK_ID_IDLE,
	 * so a call made while another request is running does nothing.
	 */
	private TaskHandler mTaskHandler = new TaskHandler();
	/**
	 * Polls for new photos or messages while started; onResume starts it and onPause stops it.
	 */
	private CheckNewMsgServer mCheckNewMsgServer = new CheckNewMsgServer();
	private MainAdapterCallback mMainAdapterCallback = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainview);
		mContext = this;
		ArrayList<HashMap <String,String>> notice_list = null;
		Bundle extra_bundle = getIntent().getExtras();
		// The notice list arrives as an extra under "notice_list"; if it is missing or empty, no
		// notice dialog is shown.
		if(extra_bundle != null && !extra_bundle.isEmpty()){
			 notice_list = ((ArrayList<HashMap<String, String>>) extra_bundle.get("notice_list"));
		}
		readPreference();
		networkPhotoBase = new NetworkPhotoBase(this);
		flowPhotobase = new FlowPhotobase(this);
		btn_return = (Button) findViewById(R.id.btn_return);
		btn_reward = (Button) findViewById(R.id.btn_reward);
		myListView = (PullToRefreshGridView) findViewById(R.id.mainList);
		sub_header = (TextView) findViewById(R.id.btn_title);
		btn_send_photo = findViewById(R.id.text_send_photo);
		btn_send_message = findViewById(R.id.text_send_message);
		toolbar = (LinearLayout) findViewById(R.id.reply_panel);
		reply_box = (EditText) findViewById(R.id.reply_box);
		btn_reply = (Button) findViewById(R.id.btn_reply); 
		btn_reply.setOnClickListener(new SendMsgButtonClickListener());
		toolbar.setVisibility(View.GONE);
		actionSheet_panel = (LinearLayout) findViewById(R.id.action_button_panel);
		ActionSheetButtonOnClickListener sheet_listener = new ActionSheetButtonOnClickListener();
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_save.setOnClickListener(sheet_listener);
		btn_delete.setOnClickListener(sheet_listener);
		btn_cancel.setOnClickListener(sheet_listener);

		mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		mMainListTypeMenu = findViewById(R.id.main_list_type);
		mMainListTypeMenuItemAllImage = findViewById(R.id.main_list_type_all_img);
		mMainListTypeMenuItemMyImage = findViewById(R.id.main_list_type_self_img);
		mMainListTypeMenuItemMyConcern = findViewById(R.id.main_list_type_concern);


		mToolbarTitle.setOnClickListener(this);
		mMainListTypeMenu.setOnClickListener(this);
		mMainListTypeMenuItemAllImage.setOnClickListener(this);
		mMainListTypeMenuItemMyImage.setOnClickListener(this);
		mMainListTypeMenuItemMyConcern.setOnClickListener(this);
		
		mMainListTypeMenu.setVisibility(View.GONE);
		myListView.setOnScrollListener(this);
		btn_send_photo.setOnClickListener(this);
		btn_send_message.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		btn_reward.setOnClickListener(this);
		myListView.setMode(PullToRefreshBase.Mode.BOTH);
		myListView.setOnRefreshListener(new PullRefreshListener());
		// Banner service started once per creation; onPause stops it, and it is not restarted in
		// onResume.
		startService(new Intent(this, GetBannerService.class));
		if (notice_list!=null && notice_list.size() > 0) {
			NoticeDisplayActivity noticeActivity = new NoticeDisplayActivity(this, notice_list);
			noticeActivity.show();
		}
		mainItemAdapter = new MainItemAdapter(this,androidId, number, nickname, myVip, this);
		// The adapter is given empty lists before it is attached, so the grid has a valid data set
		// before the first fetch reply.
		mainItemAdapter.setMyImgList(null, true);
		mainItemAdapter.setFlowList(null, true, 0, false, false);
		myListView.setAdapter(mainItemAdapter);
		// Starts the first load chain: own photos, then flow page 0, then the new-message check.
		reloadList(MAIN_LIST_TYPE_ALL_IMG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both this service start and the poller run on every resume, not only the first.
		startService(new Intent(this, MyService.class));
		showMessageCard(enableMessageCard);
		mCheckNewMsgServer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopService(new Intent(this, GetBannerService.class));
		MessageCard.release();
		mCheckNewMsgServer.stop();
	}

	/**
	 * Loads the user identity (number, nickname, VIP flag, device id) and the message-card
	 * setting. Missing keys fall back to empty strings, false, or true for the card setting.
	 */
	private void readPreference() {
		sharedPreferences = getSharedPreferences(SETTING_PREF,MODE_PRIVATE);
		number = sharedPreferences.getString(set_my_number, "");
		nickname = sharedPreferences.getString(set_my_nickname, "");
		myVip = sharedPreferences.getBoolean(set_my_vip, false);
		androidId = sharedPreferences.getString(set_my_androidId, "");
		enableMessageCard = sharedPreferences.getBoolean(set_user_msg, true);
		editor = sharedPreferences.edit();
		editor.commit();
	}

	/**
	 * Online when either Wi-Fi or the mobile network check reports a connection.
	 */
	private boolean GetIsConn() {
		return GetWifiState.isWifiConnected(this)
				|| Get3GState.checkNetworkInfo(this);
	}

	private void reloadList() {
		reloadList(mMainListType);
	}

	private void reloadList(int mainListType) {
		// Clears the static delete and follow flags so that onActivityResult reacts only to
		// changes made after this reload.
		DeleteFlowPicbyID.resetDeleteFlag();
		DeletePictureOrDownload.resetDeleteFlag();
		FollowUser.resetFollowFlag();
		CancelFollowUser.resetFollowFlag();
		mMainListType = mainListType;
		mMainListTypeMenu.setVisibility(View.GONE);
		// Completes any running pull indicator before the list is emptied and refilled.
		myListView.onRefreshComplete();
		// The flow table is emptied first because the reply handler reads the whole table back;
		// mMyFlowListSize therefore counts from zero after each reload.
		flowPhotobase.ClearTable();
		// When offline, the counters are zeroed and the adapter gets empty lists with a false flag
		// instead of true, and no fetch is started.
		if (!GetIsConn()) {
			mMyFlowListSize = 0;
			mMyFlowListMax = 0;
			mainItemAdapter.setMyImgList(null, false);
			mainItemAdapter.setFlowList(null, false, 0, false, false);
			mainItemAdapter.notifyDataSetChanged();
			setHeadTitle(0);
		} else {
			mainItemAdapter.setMyImgList(null, true);
			mainItemAdapter.setFlowList(null, true, 0, false, false);
			mainItemAdapter.notifyDataSetChanged();
			setHeadTitle(0);
			// Only the all-images type fetches own photos first; its flow page 0 is requested from
			// the reply handler. The other two types request page 0 directly. If a request is
			// already running, the gate drops this fetch.
			switch (mainListType) {
			case MAIN_LIST_TYPE_ALL_IMG:
				mToolbarTitle.setText(R.string.main_list_type_all_img);
				getMyPhotoList();
				break;
			case MAIN_LIST_TYPE_MY_IMG:
				mToolbarTitle.setText(R.string.main_list_type_self_img);
				getSubFlowList(0);
				break;
			case MAIN_LIST_TYPE_CONCERN:
				mToolbarTitle.setText(R.string.main_list_type_concern);
				getMyConcernList(0);
				break;
			}
		}
	}
	
	/**
	 * Page index is (loaded + 1) / 20 with integer division. For example, 20 loaded rows give 21 /
	 * 20 = 1, and 40 give 41 / 20 = 2. Nothing is requested once the loaded count reaches the
	 * reported total.
	 */
	private void loadMore() {
		if (mMyFlowListSize < mMyFlowListMax) {
			switch (mMainListType) {
			case MAIN_LIST_TYPE_ALL_IMG:
				getAllFlowList((mMyFlowListSize + 1) / 20);
				break;
			case MAIN_LIST_TYPE_MY_IMG:
				getSubFlowList((mMyFlowListSize + 1) / 20);
				break;
			case MAIN_LIST_TYPE_CONCERN:
				getMyConcernList((mMyFlowListSize + 1) / 20);
				break;
			}
		}
	}

	/**
	 * Each fetch sets mTaskId before starting its worker, so the reply in TaskHandler knows which
	 * result arrived and other requests are held off until then.
	 */
	private void getMyPhotoList() {
		if (mTaskHandler.mTaskId == TaskHandler.TASK_ID_IDLE) {
			mTaskHandler.mTaskId = TaskHandler.TASK_ID_GET_MY_PHOTO;
			new GetMyPhotos(this, number, androidId, mTaskHandler).start();
		}
	}

	private void getAllFlowList(int pageIndex) {
		if (mTaskHandler.mTaskId == TaskHandler.TASK_ID_IDLE) {
			mTaskHandler.mTaskId = TaskHandler.TASK_ID_GET_FLOW_LIST;
			new GetMyFlowList(this, number, pageIndex, mTaskHandler).start();
		}
	}

	private void getSubFlowList(int pageIndex) {
		if (mTaskHandler.mTaskId == TaskHandler.TASK_ID_IDLE) {
			mTaskHandler.mTaskId = TaskHandler.TASK_ID_GET_SUB_FLOW_LIST;
			// The user's own number is passed both as requester and as the owner whose flow is
			// listed, together with the user's nickname.
			new GetSbFlowList(this, number, nickname, number, pageIndex, mTaskHandler, true).start();
		}
	}

	private void getMyConcernList(int pageIndex) {
		if (mTaskHandler.mTaskId == TaskHandler.TASK_ID_IDLE) {
			mTaskHandler.mTaskId = TaskHandler.TASK_ID_GET_CONCERN_LIST;
			new GetMyConcernList(this, number, pageIndex, mTaskHandler).start();
		}
	}
	
	private void getNewPhotoAndMessageFlag() {
		if (mTaskHandler.mTaskId == TaskHandler.TASK_ID_IDLE) {
			// Without a stored number the check is skipped and the gate stays idle.
			if (number != null && number.length() > 0) {
				mTaskHandler.mTaskId = TaskHandler.TASK_ID_GET_NEW_PHOTO_MESSAGE_FLAG;
				new GetNewPhotoSignal(androidId, number, mTaskHandler).start();
			}
		}
	}

	private void getUserMessage() {
		if (mTaskHandler.mTaskId == TaskHandler.TASK_ID_IDLE) {
			mTaskHandler.mTaskId = TaskHandler.TASK_ID_GET_USER_MESSAGE;
			new GetUserMessage(this, number, mTaskHandler).start();
		}
	}

	@Override
	public void onClick(View v) {
		// The toolbar title toggles the list-type menu. Any other click closes the menu, and the
		// three menu items also reload with their list type.
		if (v == mToolbarTitle) {
			if (mMainListTypeMenu.getVisibility() == View.VISIBLE) {
				mMainListTypeMenu.setVisibility(View.GONE);
			} else {
				mMainListTypeMenu.setVisibility(View.VISIBLE);
			}
		} else {
			mMainListTypeMenu.setVisibility(View.GONE);
			if (v == mMainListTypeMenuItemAllImage) {
				reloadList(MAIN_LIST_TYPE_ALL_IMG);
			} else if (v == mMainListTypeMenuItemMyImage) {
				reloadList(MAIN_LIST_TYPE_MY_IMG);
			} else if (v == mMainListTypeMenuItemMyConcern) {
				reloadList(MAIN_LIST_TYPE_CONCERN);
			}
		}

		// This second chain runs after the menu handling above, for the remaining buttons
		// registered with this listener.
		if(v == btn_return)
			finish();
		else if(v == btn_reward){
			Intent intent_reward = new Intent(this, RewardActivity.class);
			startActivityForResult(intent_reward, REQUEST_CODE_SHOW_REWARD_LIST);
		}
		else if(v == btn_send_photo){
			Intent intent = new Intent(this, MultiSelectPhotoActivity.class);
			// Opens the multi-select picker with empty selection and receiver lists, in
			// send-to-flow mode.
			intent.putExtra("select_list", new ArrayList<String>());
			intent.putExtra("reselect", false);
			intent.putExtra("receiver_list", new ArrayList<String>());
			intent.putExtra("send_to_flow", true);
			startActivity(intent);
		}
		else if(v == btn_send_message){
			Intent intent = new Intent(this, SendMessageActivity.class);
			startActivity(intent);
		}
		else if(v == btn_cancel){
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The viewer, sub-flow and reward screens can delete pictures or change follows. A reload
		// follows if a delete flag is set, or if a follow flag is set while the followed-users
		// list is showing.
		switch (requestCode) {
			case REQUEST_CODE_VIEW_WEB_PHOTO:
			case REQUEST_CODE_VIEW_SUB_FLOW_LIST:
			case REQUEST_CODE_SHOW_REWARD_LIST:
				if(DeleteFlowPicbyID.getDeleteFlag()){
					reloadList();
				} else if (DeletePictureOrDownload.getDeleteFlag()) {
					reloadList();
				} else if (mMainListType == MAIN_LIST_TYPE_CONCERN
						&& (FollowUser.getFollowFlag()
						|| CancelFollowUser.getFollowFlag())) {
					reloadList();
				}
			break;
		}	
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		InputMethodManager imm;
		// Both idle and touch-scroll states close the reply panel, hide the soft keyboard and
		// slide the action sheet out, so a scroll dismisses any open input.
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if(toolbar.isShown()){
					toolbar.setVisibility(View.GONE);
					reply_box.clearFocus();
					imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
				}
				if (actionSheet_panel.isShown()){
					actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
					actionSheet_panel.setVisibility(View.INVISIBLE);
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if (toolbar.isShown()) {
					toolbar.setVisibility(View.GONE);
					reply_box.clearFocus();
					imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
				}
				if (actionSheet_panel.isShown()) {
					actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
					actionSheet_panel.setVisibility(View.INVISIBLE);
				}
				break;
		}

	}

	/**
	 * Chooses the floating sub-header text. It is hidden on the own-flow list and when item 0 is
	 * not a title row. When item 0 is the own-photo title, the boundary index is mMyPhotoSize + 1
	 * (title plus photos), or 0 if there are none.
	 */
	private void setHeadTitle(int firstVisibleItem) {
		if (mMainListType == MAIN_LIST_TYPE_MY_IMG) {
			sub_header.setVisibility(View.INVISIBLE);
		} else {
			int itemType = mainItemAdapter.getItemViewType(0);
			if (itemType != MainItemAdapter.MAIN_ITEM_TYPE_MY_PHOTO_TITLE
					&& itemType != MainItemAdapter.MAIN_ITEM_TYPE_FLOW_PHOTO_TITLE) {
				sub_header.setVisibility(View.INVISIBLE);
			} else {
				int subHeaderIndex = 0;
				if (itemType == MainItemAdapter.MAIN_ITEM_TYPE_MY_PHOTO_TITLE) {
					subHeaderIndex = (mMyPhotoSize == 0) ? 0 : (mMyPhotoSize + 1);
				}
				// For example, with 5 own photos the boundary is 6: first visible item 6 or later
				// shows the first text, and items 0 to 5 show the second. The text is set only
				// when it differs, to avoid resetting it on every scroll callback.
				if (firstVisibleItem >= subHeaderIndex) {
					if (sub_header.getVisibility() != View.VISIBLE
							|| !sub_header.getText().equals("摄友佳作")) {
						sub_header.setVisibility(View.VISIBLE);
						sub_header.setText("摄友佳作");
					}
				} else {
					if (sub_header.getVisibility() != View.VISIBLE
							|| !sub_header.getText().equals("来自好友")) {
						sub_header.setVisibility(View.VISIBLE);
						sub_header.setText("来自好友");
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads more when the top row is past index 2 and the last visible row is within three of
		// the end. For example, total 40, first 30, visible 8 gives 38 >= 37, so the next page is
		// requested.
		if (mMyFlowListSize < mMyFlowListMax) {
			if ((firstVisibleItem > 2)
					&& ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 3))) {
				loadMore();
			}
		}
		setHeadTitle(firstVisibleItem);
	}
	 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Repeat count 0 ignores auto-repeat from a held key. Back first closes the action sheet,
        // then returns to the all-images list, and only from there finishes. Keys other than back
        // return false.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            if (actionSheet_panel.isShown()){
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                actionSheet_panel.setVisibility(View.INVISIBLE);
            } else if (mMainListType != MAIN_LIST_TYPE_ALL_IMG){
				reloadList(MAIN_LIST_TYPE_ALL_IMG);
			} else{
                finish();
            }
            handled = true;
        }
        return handled;
    }

	private class SendMsgButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The text is read before the box is cleared and the panel hidden. The message goes to
			// the callback stored by showSendMsgDialog, at mPosition.
			String str = reply_box.getText().toString();
			reply_box.setText("");
			toolbar.setVisibility(View.GONE);
			reply_box.clearFocus();
			InputMethodManager imm =(InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			// Empty input, or no registered callback, shows a toast instead of sending.
			if (str.length()>0 && mMainAdapterCallback != null) {
				mMainAdapterCallback.onSendMsg(mPosition, str);
			} else {
				UIToast.showToast(mContext, "输入不能为空", Gravity.CENTER, Toast.LENGTH_LONG);
			}
		}
	}

	private class ActionSheetButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The sheet always slides out first; save or delete then acts on the position stored
			// by showActionSheet.
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			if (v == btn_save) {
				if (mMainAdapterCallback != null) {
					mMainAdapterCallback.onSavePic(mPosition);
				}
			} else if (v == btn_delete) {
				if (mMainAdapterCallback != null) {
					mMainAdapterCallback.onDelPic(mPosition);
				}
			}
		}
	}

	@Override
	public void showActionSheet(MainAdapterCallback adapterCallback, int position,
								boolean enableSave, boolean enableDel) {
		mPosition = position;
		mMainAdapterCallback = adapterCallback;
		// Save and delete buttons are removed from the layout, not just hidden, when disabled, so
		// the remaining buttons close up.
		btn_save.setVisibility(enableSave ? View.VISIBLE : View.GONE);
		btn_delete.setVisibility(enableDel ? View.VISIBLE : View.GONE);
		// The slide-in animation plays only when the sheet is not already shown, so repeated calls
		// just update the buttons and target.
		if (!actionSheet_panel.isShown()) {
			actionSheet_panel.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.SlideInUp).duration(500).playOn(actionSheet_panel);
		}
	}

	/**
	 * When enabled, the shared card is shown; when disabled, its queued messages are cleared
	 * instead.
	 */
	private void showMessageCard(boolean enable) {
		MessageCard msgCard = MessageCard.getInstance(this,
				R.id.msg_card_dialog);
		if (enable) {
			msgCard.showCard();
		} else {
			msgCard.clearMessageList();
		}
	}

	@Override
	public void showSendMsgDialog(MainAdapterCallback adapterCallback, int position, String hintString) {
		mPosition = position;
		mMainAdapterCallback = adapterCallback;
		// A null hint becomes an empty hint, so no hint from an earlier item remains.
		if (hintString != null) {
			reply_box.setHint(hintString);
		} else {
			reply_box.setHint("");
		}
		reply_box.setText("");
		toolbar.setVisibility(View.VISIBLE);
		reply_box.requestFocus();
		InputMethodManager inputManager=(InputMethodManager)reply_box.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.showSoftInput(reply_box, 0);
	}

	@Override
	public void viewPicture(String url, String sender, String sender_number,
			String pic_id, boolean enableSave, boolean enableDel,
			boolean from_flow) {
		Intent intent = new Intent();
		intent.setClass(mContext, ViewWebPictureActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("sender", sender);
		intent.putExtra("sender_number", sender_number);
		intent.putExtra("id", pic_id);
		intent.putExtra("from_top", false);
		intent.putExtra("from_flow", from_flow);
		intent.putExtra("en_del", enableDel);
		intent.putExtra("en_save", enableSave);
		startActivityForResult(intent, REQUEST_CODE_VIEW_WEB_PHOTO);
	}

	@Override
	public void viewMyPictures(String mMyMobile, String machine_id,
			String user_name, String user_number, String user_remark, String is_friend) {
		// A non-empty machine id opens the detail screen for that user; otherwise the receive
		// screen opens in first-open mode. Both return through REQUEST_CODE_VIEW_SUB_FLOW_LIST.
		if(machine_id != null && machine_id.length() != 0){
			Intent intent = new Intent(mContext, ImportDetailActivity.class);
			intent.putExtra("name", user_name);
			intent.putExtra("number", user_number);
			intent.putExtra("user_remark", user_remark);
			intent.putExtra("is_friend", is_friend);
			intent.putExtra("machine_id", machine_id);
			intent.putExtra("bsq_number", mMyMobile);
			intent.putExtra("is_conn", true);
			startActivityForResult(intent, REQUEST_CODE_VIEW_SUB_FLOW_LIST);
		}
		else{
			Intent intent = new Intent(mContext, ReceiveActivity.class);
			intent.putExtra("first_open", true);
			startActivityForResult(intent, REQUEST_CODE_VIEW_SUB_FLOW_LIST);
		}
	}

	@Override
	public void viewUserFlowPictures(String sender_name, String sender_number, boolean followed) {
		Intent intent = new Intent(mContext,ViewSbFlowsActivity.class);
		intent.putExtra("number", sender_number);
		intent.putExtra("name", sender_name);
		intent.putExtra("followed", followed);
		startActivityForResult(intent, REQUEST_CODE_VIEW_SUB_FLOW_LIST);
	}

	private class PullRefreshListener implements
			PullToRefreshBase.OnRefreshListener2<GridView> {
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<GridView> refreshView) {
			// Pull-down reloads the current list type from page 0.
			reloadList();
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<GridView> refreshView) {
			// With nothing left to load, or another request holding the gate, the pull-up indicator
			// must still be completed or it stays spinning.
			if (mMyFlowListSize < mMyFlowListMax && mTaskHandler.mTaskId == TaskHandler.TASK_ID_IDLE) {
				loadMore();
			} else {
				myListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Single-request state machine on the main thread. Fetch methods set mTaskId before starting a
	 * worker, and the worker's reply message lands here.
	 */
	private class TaskHandler extends Handler {
		public static final int TASK_ID_IDLE = 0;
		public static final int TASK_ID_GET_MY_PHOTO = 1;
		public static final int TASK_ID_GET_FLOW_LIST = 2;
		public static final int TASK_ID_GET_SUB_FLOW_LIST = 3;
		public static final int TASK_ID_GET_CONCERN_LIST = 4;
		public static final int TASK_ID_GET_NEW_PHOTO_MESSAGE_FLAG = 5;
		public static final int TASK_ID_GET_USER_MESSAGE = 6;

		public int mTaskId = TASK_ID_IDLE;

		@Override
		public void handleMessage(Message msg) {
			// mTaskId is reset to idle before dispatch so that the chained fetches called below
			// can pass the gate.
			int curTaskId = mTaskId;
			mTaskId = TASK_ID_IDLE;
			switch (curTaskId) {
			case TASK_ID_GET_MY_PHOTO:
				ArrayList<HashMap<String, Object>> mlist = networkPhotoBase
						.GetAllImageList();
				// A null list from the photo store counts as zero own photos.
				if (mlist == null) {
					mMyPhotoSize = 0;
				} else {
					mMyPhotoSize = mlist.size();
				}
				mainItemAdapter.setMyImgList(mlist, true);
				mainItemAdapter.notifyDataSetChanged();
				setHeadTitle(0);
				// The all-images list shows own photos first, then asks for flow page 0.
				getAllFlowList(0);
				break;
			case TASK_ID_GET_FLOW_LIST:
			case TASK_ID_GET_SUB_FLOW_LIST:
			case TASK_ID_GET_CONCERN_LIST:
				ArrayList<HashMap<String, Object>> flist = flowPhotobase
						.GetAllImageItem();
				if (flist == null) {
					mMyFlowListSize = 0;
				} else {
					mMyFlowListSize = flist.size();
				}
				Bundle bundle = msg.getData();
				// The reply bundle carries the total row count under "total"; if it is absent, 0
				// is used, which stops paging.
				mMyFlowListMax = bundle.getInt("total", 0);
				// The last two flags are opposites, set from whether the own-flow list is active.
				mainItemAdapter.setFlowList(flist, false, mMyFlowListMax,
						(mMainListType == MAIN_LIST_TYPE_MY_IMG), mMainListType != MAIN_LIST_TYPE_MY_IMG);
				mainItemAdapter.notifyDataSetChanged();
				setHeadTitle(0);
				// Completes the pull indicator that loadMore or reloadList left running.
				myListView.onRefreshComplete();
				// Each flow page reply also starts the new-photo and message check.
				getNewPhotoAndMessageFlag();
				break;
			case TASK_ID_GET_NEW_PHOTO_MESSAGE_FLAG:
				// Only a what value of 1 is acted on; the user message is fetched only when the
				// bundle reports HAS_NEW_MESSAGE.
				switch (msg.what) {
					case 1:
						Log.i(TAG, "[got picture]");
						Bundle bundle_1 = msg.getData();
						if (bundle_1 != null
								&& bundle_1.getBoolean("HAS_NEW_MESSAGE", false)) {
							getUserMessage();
						}
						break;
				}
				break;
			case TASK_ID_GET_USER_MESSAGE:
				showMessageCard(enableMessageCard);
				break;
			}
		}
	}

	private class CheckNewMsgServer {
		/**
		 * True while stopped, so start and stop are safe to call repeatedly.
		 */
		private boolean mIsStop = true;

		/**
		 * This Handler uses the looper of the thread that builds the activity, so polling runs on
		 * the main thread alongside TaskHandler.
		 */
		private Handler mServerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!mIsStop) {
					// A poll is skipped while another request holds the gate, but the next one is
					// still scheduled.
					if (mTaskHandler.mTaskId == TaskHandler.TASK_ID_IDLE) {
						getNewPhotoAndMessageFlag();
					}
					// Rescheduling happens only while running, so after stop the chain ends even
					// if one message was already being handled.
					mServerHandler.sendEmptyMessageDelayed(0, 10000);
				}
			}
		};

		public void start() {
			if (mIsStop) {
				mIsStop = false;
				// schedule the first check; each run reschedules the next
				mServerHandler.sendEmptyMessageDelayed(0, 10000);
			}
		}

		public void stop() {
			if (!mIsStop) {
				mIsStop = true;
				// Removes the pending what = 0 poll so no check fires after pause.
				mServerHandler.removeMessages(0);
			}
		}
	}
}
