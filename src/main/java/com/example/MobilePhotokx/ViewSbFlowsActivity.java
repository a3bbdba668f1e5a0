/*
 * An Android screen that shows one user's photo feed in a pull-to-refresh grid and lets the viewer
 * follow or unfollow that user, comment on a photo, or remove an item through an action sheet.
 * List requests run on GetSbFlowList worker threads, which report to flow_handler. That handler
 * then rebuilds the adapter from the local photo table through SetView. Follow and comment
 * requests also run on worker threads and report to their own handlers. The adapter reaches back
 * into the screen through ToolbarCallback. All of these paths share the isLoading, action_type,
 * currentPageIndex and total_length fields.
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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.adapter.FlowSbDetailAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.Mode;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.OnRefreshListener2;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowSbMessagebase;
import com.example.MobilePhotokx.database.FlowSbPhotobase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.CancelFollowUser;
import com.example.MobilePhotokx.soaptool.FollowUser;
import com.example.MobilePhotokx.soaptool.GetSbFlowList;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens to grid scrolling to load more pages and hide the panels, and handles the clicks of
 * every button on the screen.
 */
public class ViewSbFlowsActivity extends Activity implements OnScrollListener, OnClickListener {

	/**
	 * Name of the preference file that readPreference reads the viewer's own number, nickname and
	 * VIP flag from.
	 */
	private String SETTING_PREF = "Setting_Pref";

	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridView;
	private Button btn_back, btn_follow, btn_more, btn_delete, btn_save,
			btn_reply, btn_cancel;
	/**
	 * Result of the last network check. onResume refreshes from the server only when it is true,
	 * and network_is_on updates it on every call.
	 */
	private boolean is_conn;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String userName, userNumber;
	private String myNumber;
	private String myNickname;
	private String set_my_number = "my_number";
	private String set_my_nickname = "my_nickname";
	private String set_my_vip = "my_vip";
	private boolean myVip = false;
	/**
	 * Starts from the "followed" intent extra and changes only after the server reports success.
	 * It decides whether btn_follow sends a follow or an unfollow request.
	 */
	private boolean is_followed = false;
	private LinearLayout toolbar, actionSheet_panel;
	private EditText reply_box;
	private FlowSbDetailAdapter flowSbDetailAdapter;
	private FlowSbPhotobase flowSbPhotobase;
	private FlowSbMessagebase flowSbMessagebase;
	private GetSbFlowList getSbFlowList;
	/**
	 * Rows read from the local photo table, replaced on each SetView call.
	 */
	private ArrayList<HashMap<String, String>> img_url;
	private Context mContext;
	/**
	 * Id of the item the reply panel was last opened for. It is the target of the comment sent,
	 * and a change of item clears the reply box.
	 */
	private String lastId;
	
	/**
	 * Handed to the adapter so that its item buttons can open the reply panel or the action sheet,
	 * or ask for the next page.
	 */
	private ToolbarCallback callback = new ToolbarCallback() {

		public void showTextBox(String curID, String sender) {
			ReplyMessage(curID, sender);
		}

		public void showActionSheet(int index) {
			showActionSheetPanel(index);
		}
		
		public void loadMore(){
			PullUpToLoad();
		}

	};

	/**
	 * The handlers read action_type (list requests) and follow_type (follow requests) when a reply
	 * arrives, not anything in the message, so each must be set before the worker thread for a
	 * request is started.
	 */
	private static final int ACTION_FOLLOW = 1, ACTION_un_FOLLOW = 2,
			ACTION_GET_SB_FLOW = 3, ACTION_PULL_TO_LOAD = 4;
	/**
	 * Blocks overlapping page loads from PullUpToLoad. It is set there and cleared by flow_handler
	 * when any list reply arrives; RefreshList neither checks nor sets it.
	 */
	private boolean isLoading = false;
	/**
	 * Page requested last: RefreshList resets it to 0 and each load-more adds 1 first, so after a
	 * refresh and two loads, page 2 is requested.
	 */
	private int currentPageIndex = 0;
	/**
	 * Total item count from the server's "total" value. onScroll loads more only while the adapter
	 * holds fewer items than this.
	 */
	private int total_length = 0;
	private int action_type = 0;
	private int follow_type = 0;
	private int ACTION_GET_IMG = 0;
	/**
	 * Placeholder shown by the grid while the photo table is empty; SetView creates it at most
	 * once.
	 */
	private TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ones_flow_layout);
		mContext = this;

		// The extras must be present. A name ending in "(vip)" loses that suffix, so "abc(vip)"
		// becomes "abc" for the title and the requests.
		Bundle extras = getIntent().getExtras();
		if (!extras.isEmpty()) {
			userNumber = extras.getString("number");
			userName = extras.getString("name");
			is_followed = extras.getBoolean("followed");
			String endvip = "(vip)";
			if (userName != null && userName.endsWith(endvip)) {
				userName = userName.substring(0,
						userName.length() - endvip.length());
			}
		}

		// Must run before the own-profile check and the adapter, which both use myNumber.
		readPreference();
		is_conn = network_is_on();
		flowSbPhotobase = new FlowSbPhotobase(this);
		flowSbMessagebase = new FlowSbMessagebase(this);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.flow_list);
		 gridView = mPullRefreshGridView.getRefreshableView();

		btn_back = (Button) findViewById(R.id.btn_back);

		TextView pageTitle = (TextView) findViewById(R.id.page_title);
		// A null name gives an empty title, and an empty name gives a fixed placeholder text.
		String user_name = "";
		if (userName != null) {
			if (userName.equals("")) {
				user_name = "佚名";
			} else {
				user_name = userName;
			}
		}
		pageTitle.setText(FormatterTime.StringFormatter(user_name));

		btn_follow = (Button) findViewById(R.id.btn_follow);

		toolbar = (LinearLayout) findViewById(R.id.reply_panel);
		reply_box = (EditText) findViewById(R.id.reply_box);
		btn_reply = (Button) findViewById(R.id.btn_reply);

		actionSheet_panel = (LinearLayout) findViewById(R.id.action_button_panel);
		btn_save = (Button) findViewById(R.id.btn_save);
		// Save and more stay hidden, and the reply panel stays hidden until the adapter asks for
		// it.
		btn_save.setVisibility(View.GONE);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		toolbar.setVisibility(View.GONE);
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setVisibility(View.GONE);
		// On the viewer's own feed there is no follow button; userNumber must be non-null here.
		if (userNumber.equals(myNumber)) {
			btn_follow.setVisibility(View.GONE);
		} else {
			if (is_followed) {
				btn_follow.setText("取消关注");
			} else {
				btn_follow.setText("关注");
			}
			btn_follow.setVisibility(View.VISIBLE);
		}

		// The adapter gets both the viewer's identity and the profile owner's number.
		flowSbDetailAdapter = new FlowSbDetailAdapter(this, myNumber,
				myNickname, myVip, userNumber, callback);
		gridView.setAdapter(flowSbDetailAdapter);
		gridView.setOnScrollListener(this);

		// BOTH lets pulling down reload from the first page and pulling up fetch the next one.
		mPullRefreshGridView.setMode(Mode.BOTH);
		mPullRefreshGridView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Load the next page unless the end has been reached.
						if(!flowSbDetailAdapter.getLoadEnd()){
							PullUpToLoad();
						} else {
							UIToast.showToast(ViewSbFlowsActivity.this,
									"已经拉到底部",Gravity.CENTER);
						}
						// The indicator is closed right after the worker is started, before its
						// page arrives; flow_handler closes it again on reply.
						mPullRefreshGridView.onRefreshComplete();
					}

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Do work to refresh the list here.
						boolean is_conn = network_is_on();
						if (is_conn) {
							RefreshList();
						} else {
							mPullRefreshGridView.onRefreshComplete();
							UIToast.showToast(ViewSbFlowsActivity.this, "网络不给力");
						}
					}
				});

		btn_back.setOnClickListener(this);

		btn_follow.setOnClickListener(this);

		btn_more.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_reply.setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Removes from the adapter the index last stored by showActionSheetPanel, then slides the
		// sheet away.
		case R.id.btn_delete:
			DeletePicture();
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_cancel:
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_reply:
			// Text and target are captured now, so the reply handler stores the comment under the
			// picture it was sent for even if lastId changes meanwhile.
			String message = reply_box.getText().toString();
			String sent_id = lastId;
			if (message.length() > 0) {

				// Created on the main thread, so handleMessage runs there and can touch views.
				Handler myhandler = new Handler() {
					@Override
					public void handleMessage(Message msg) { // 接收消息的主所在
						Bundle b = msg.getData(); // 提出传递的信息

						GetResponse response = (GetResponse) b
								.get(AppConstants.SOAP_RESPONSE);
						if (response.success) {
							// The stored comment is the text sent; the box is emptied only if it
							// still holds that text, so a new draft stays.
							String com_text = message;
							if (com_text.equals(reply_box.getText().toString()))
								reply_box.setText("");
							if (!myVip) {
								new InfoToast(mContext);
								InfoToast.makeText(mContext, "发送成功",
										Gravity.CENTER,
										Toast.LENGTH_LONG)
										.show();
							}
							// VIP users see their comment stored locally right away
							String pic_id = sent_id;
							// Only VIP users get the comment written to the local message table at
							// once, under the picture it was sent for. The sender is the nickname,
							// or the number when no nickname is stored.
							if (pic_id != null && pic_id.length() > 0 && myVip) {
								HashMap<String, Object> mtmp = new HashMap<String, Object>();
								mtmp.put("message",
											com_text);
								// Stored as milliseconds since the epoch, written as a string.
								mtmp.put("create_time",
										System.currentTimeMillis() + "");
								if (myNickname != null
											&& myNickname.length() > 0)
									mtmp.put("sender",
											myNickname);
								else
									mtmp.put("sender",
											myNumber);
								flowSbMessagebase.InsertItem(mtmp, pic_id);
								flowSbDetailAdapter.notifyDataSetChanged();
							}
						} else {
							new InfoToast(mContext);
							InfoToast.makeText(mContext, "发送失败",
									Gravity.CENTER,
									Toast.LENGTH_LONG).show();
						}
					}
				};
				// The panel is hidden and the keyboard toggled as soon as the request starts,
				// without waiting for its result.
				new AddFlowCommend(myNumber, lastId, message, myhandler).start();
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

			} else {
				new InfoToast(mContext);
				InfoToast.makeText(mContext, "输入不能为空",
						Gravity.CENTER,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_follow:
			// Sends the opposite of the current state; the button label changes only in myHandler,
			// after success.
			if (is_followed) {
				CancelFollowUser(userNumber);
			} else {
				FollowUser(userNumber);
			}
			break;
		case R.id.btn_more:
			PullUpToLoad();
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the locally stored photos first, then reloads from the server when the last network
	 * check found a connection.
	 */
	protected void onResume() {
		super.onResume();
		SetView();
		if (is_conn) {
			RefreshList();
		}
	}
	
	/**
	 * Pushes every stored row and the known total into the adapter. When the table is empty and no
	 * placeholder exists yet, it attaches one as the grid's empty view.
	 */
	private void SetView() {
		img_url = flowSbPhotobase.GetAllImageList();

		if (img_url.size() >= 0) {
			flowSbDetailAdapter.SetListItemAll(img_url, total_length);
			flowSbDetailAdapter.notifyDataSetChanged();
			mPullRefreshGridView.removeView(emptyView);
		}
		if (emptyView == null && img_url.size() == 0) {
			emptyView = new TextView(this);
			emptyView.setGravity(Gravity.CENTER);
			emptyView.setText("没有新照片");
			mPullRefreshGridView.setEmptyView(emptyView);
		}
	}

	/**
	 * Handles replies to list requests, choosing the branch from action_type as it is when the
	 * reply arrives. Both branches read the total, rebuild from the table and close the refresh
	 * indicator. A reply without "total" sets the total to 0, which stops onScroll from loading
	 * more.
	 */
	private Handler flow_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			isLoading = false;

			switch (action_type) {
			case ACTION_GET_SB_FLOW:

				if (b != null) {
					total_length = b.getInt("total");
				}

				SetView();
				mPullRefreshGridView.onRefreshComplete();
				break;

			case ACTION_PULL_TO_LOAD:

				flowSbDetailAdapter.getCount();
				if (b != null) {
					total_length = b.getInt("total");
				}

				SetView();
				mPullRefreshGridView.onRefreshComplete();

			}

		}

	};

	/**
	 * Handles follow and unfollow replies; the message carries a GetResponse under SOAP_RESPONSE.
	 * A failed reply changes neither is_followed nor the label.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) { // 接收消息的主所在
			Bundle b = msg.getData(); // 提出传递的信息

			GetResponse response = (GetResponse) b
					.get(AppConstants.SOAP_RESPONSE);

			switch (follow_type) {
			case ACTION_FOLLOW:
				if (response.success) {
					is_followed = true;
					btn_follow.setText("取消关注");
				}
				break;
			case ACTION_un_FOLLOW:
				if (response.success) {
					is_followed = false;
					btn_follow.setText("关注");
				}

			default:
				break;
			}

		}
	};

	/**
	 * Reached from pull-up, the more button, onScroll and the adapter's loadMore. While a request
	 * is pending, further calls do nothing; otherwise the page index goes up by one before the
	 * request, so from page 0 it asks for page 1.
	 */
	private void PullUpToLoad() {
		if (!isLoading) {
			isLoading = true;
			currentPageIndex++;
				action_type = ACTION_PULL_TO_LOAD;
				this.getSbFlowList = new GetSbFlowList(this, userNumber, userName,
						myNumber, currentPageIndex, flow_handler, false);
				getSbFlowList.start();

		}
	}

	protected void onPause() {
		super.onPause();
		if (getSbFlowList != null)
			myHandler.removeCallbacks(getSbFlowList);
	}

	/**
	 * Clears the local photo table before asking for page 0, so rows from earlier pages are not
	 * mixed with the fresh ones.
	 */
	private void RefreshList() {
		currentPageIndex = 0;
		flowSbPhotobase.ClearTable();
		action_type = ACTION_GET_SB_FLOW;
		this.getSbFlowList = new GetSbFlowList(this, userNumber, userName,
				myNumber, currentPageIndex, flow_handler, false);
		getSbFlowList.start();
	}

	/**
	 * Counts as online when either Wi-Fi or the mobile network is connected.
	 */
	private boolean network_is_on() {
		is_conn = GetWifiState.isWifiConnected(this)
				|| Get3GState.checkNetworkInfo(this);
		return is_conn;
	}

	private void readPreference() {
		sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		// Missing values default to an empty number and nickname and to no VIP.
		myNumber = sharedPreferences.getString(set_my_number, "");
		myNickname = sharedPreferences.getString(set_my_nickname, "");
		myVip = sharedPreferences.getBoolean(set_my_vip, false);
	}

	private void FollowUser(String toNumber) {
		follow_type = ACTION_FOLLOW;
		new FollowUser(myNumber, toNumber, myHandler).start();
	}

	private void CancelFollowUser(String toNumber) {
		follow_type = ACTION_un_FOLLOW;
		new CancelFollowUser(myNumber, toNumber, myHandler).start();
	}

	/**
	 * Only the first press of the back key closes the screen; repeated key events are not
	 * consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When scrolling starts or stops, an open reply panel fades out and the keyboard is hidden,
	 * and an open action sheet slides down.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE: {
			if (toolbar.isShown()) {

				toolbar.setVisibility(View.INVISIBLE);
				YoYo.with(Techniques.FadeOut).duration(500).playOn(toolbar);

				reply_box.clearFocus();
				/**
				 * 定义使用InputMethodManager对象输入法管理器
				 **/
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				/**
				 * 隐藏软键盘
				 **/
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);

			}

			if (actionSheet_panel.isShown()) {
				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(
						this, R.anim.slide_out_to_bottom));

				actionSheet_panel.setVisibility(View.INVISIBLE);
			}
		}
			break;

		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
			if (toolbar.isShown()) {

				YoYo.with(Techniques.FadeOut).duration(500).playOn(toolbar);
				toolbar.setVisibility(View.INVISIBLE);

				reply_box.clearFocus();
				/**
				 * 定义使用InputMethodManager对象输入法管理器
				 **/
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				/**
				 * 隐藏软键盘
				 **/
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);

			}

			if (actionSheet_panel.isShown()) {
				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(
						this, R.anim.slide_out_to_bottom));

				actionSheet_panel.setVisibility(View.INVISIBLE);
			}
		}
			break;

		}
	}

	/**
	 * Auto-loads near the end. With 20 items, the first visible at 12 and 6 visible, 18 >= 17
	 * starts a load. Nothing loads while the first visible item is 2 or less, or once the adapter
	 * count reaches total_length.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// 判断滚动到底部

		if (flowSbDetailAdapter.getCount() < total_length) {
			if (firstVisibleItem > 2) {
				if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 3)) {
					PullUpToLoad();
				}
			}
		}

	}

	/**
	 * Opens the reply panel for an item. A draft survives when the same item is replied to again,
	 * but a different item clears it. lastId starts null, so the first call always clears, and
	 * currentId must be non-null.
	 */
	private void ReplyMessage(String currentId, String sender) {

		toolbar.setVisibility(View.VISIBLE);
		reply_box.requestFocus();
		// remember the item being replied to; clear the text when it changes
		if (!currentId.equals(lastId)) {
			reply_box.setText("");
			lastId = currentId;
		}
		
		reply_box.setHint("给点鼓励或建议!");

		InputMethodManager inputManager = (InputMethodManager) reply_box
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(reply_box, 0);

	}

	/**
	 * Adapter index of the item the action sheet was opened for. It stays -1 until the sheet is
	 * first shown.
	 */
	private int currentIndex = -1;

	/**
	 * Slides the sheet in only when it is hidden, but always records the new index.
	 */
	private void showActionSheetPanel(int currentIndex) {

		if (!actionSheet_panel.isShown()) {
			actionSheet_panel.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.SlideInUp).duration(500)
					.playOn(actionSheet_panel);
		}

		this.currentIndex = currentIndex;
	}

	private void DeletePicture() {
		flowSbDetailAdapter.deleteItem(currentIndex);
	}

	/**
	 * Implemented by the callback field and called by the adapter for reply, action sheet and
	 * load-more requests.
	 */
	public interface ToolbarCallback {

		void showTextBox(String curID, String sender);

		void showActionSheet(int index);
		
		void loadMore();
	}

}
