/*
 * Shows a grid preview of the photo paths passed in by intent, where the user can open, replace or
 * remove single photos, reselect them through MultiSelectPhotoActivity, and type a message before
 * sending. A one-shot location fix fills latitude and longitude, which the public flow upload
 * uses. Sending runs through the inner SendImageHandler: confirm calls SendImageStart, worker
 * threads post results back, and handleMessage moves the chain from friend verification to sending
 * to friends to the optional flow upload. mMsgId records which step is pending, and the progress
 * dialog and disabled buttons stay up until the handler goes idle.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationClientOption.AMapLocationProtocol;
import com.amap.api.location.AMapLocationListener;
import com.example.MobilePhotokx.adapter.MultiPreviewAdapter;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.LocalSettings;
import com.example.MobilePhotokx.soaptool.MultiFlowPhoto;
import com.example.MobilePhotokx.soaptool.MultiUploadImage;
import com.example.MobilePhotokx.soaptool.VerificationFriend;
import com.example.MobilePhotokx.tools.Logger;
import com.example.dialog.DialogPhotoSendProgress;

import java.util.ArrayList;
import java.util.HashMap;

public class DisplayMultiPhotoActivity extends Activity implements OnClickListener {
	private GridView gridView;
	private Button btn_confirm, btn_add, btn_cancel;
	private ArrayList<String> pic_list = new ArrayList<String>();
	private ArrayList<HashMap<String, Object>> mReceiverList;
	/**
	 * select_num mirrors pic_list.size(); when it equals select_max (6) the add button is
	 * disabled.
	 */
	private int select_num = 0, select_max = 6;
	private MultiPreviewAdapter multiPreviewAdapter;
	private PreviewSingleOfMultiDialog previewSingleOfMultiDialog;
	/**
	 * Read from preferences in readPreference, defaulting to empty strings, and passed to the
	 * verification and upload workers.
	 */
	private String number="", androidId;
	private static final String SETTING_PREF = "Setting_Pref";
	private static final String SETTING_KEY_NUMBER = "my_number";
	private static final String SETTING_KEY_ANDROID_ID = "my_androidId";
	private SharedPreferences sharedPreferences;
	private DialogPhotoSendProgress mDialogPhotoSendProgress = null;
	private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();
    private SendImageHandler mSendImageHandler = new SendImageHandler();
    /**
     * Zero until the location listener gets a fix; the flow upload takes whatever values are set
     * when it starts.
     */
    private double longitude = 0, latitude = 0;
    private String mPicMessage;
    private EditText mPhotoMsgText;
    /**
     * Flow mode gives a single column, 800 instead of 200 as the preview value, the second message
     * field, and a flow upload after any friend sending.
     */
    private boolean mSendToFlow;

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.display_multi_layout );
		readPreference();

		mReceiverList = null;
		mSendToFlow = false;

		Intent intent = this.getIntent ();
		Bundle bundle = intent.getExtras ();
		// select_list replaces the default empty list; receiver_list may be absent, which leaves
		// mReceiverList null and skips the friend steps.
		if ( !bundle.isEmpty () ) {
			pic_list =  (ArrayList<String> ) bundle.get ( "select_list" );
			mReceiverList = (ArrayList<HashMap<String, Object>>) bundle.get("receiver_list");
			mSendToFlow = bundle.getBoolean("send_to_flow");
		}
		select_num = pic_list.size ();
		btn_confirm = ( Button ) findViewById ( R.id.button_confirm );
		btn_add = ( Button ) findViewById ( R.id.btn_add );
		btn_cancel = ( Button ) findViewById ( R.id.button_cancel );
		btn_confirm.setOnClickListener ( this );
		btn_add.setOnClickListener ( this );
		btn_cancel.setOnClickListener ( this );
		
		if(mSendToFlow) {
			btn_add.setText("重 选");
		}

		EditText msgText1 = (EditText)this.findViewById(R.id.edit_text_photo_msg1);
		EditText msgText2 = (EditText)this.findViewById(R.id.edit_text_photo_msg2);
		
		if(mSendToFlow) {
			mPhotoMsgText = msgText2;
			msgText1.setVisibility(View.GONE);
		} else {
			mPhotoMsgText = msgText1;
			msgText2.setVisibility(View.GONE);
		}

		gridView = ( GridView ) findViewById ( R.id.gridImageView );
		if(mSendToFlow) {
			gridView.setNumColumns(1);
		}
		// The same mode-dependent value is passed each time the adapter is rebuilt, so previews
		// keep one size.
		multiPreviewAdapter = new MultiPreviewAdapter ( DisplayMultiPhotoActivity.this, pic_list, (mSendToFlow ? 800 : 200) );
		gridView.setAdapter ( multiPreviewAdapter );
		SetButtonStyle ();

		gridView.setOnItemClickListener ( new OnItemClickListener(){
			@Override
			public void onItemClick ( AdapterView<?> parent , View view , int position , long id ) {
				String  photopath = ( String ) multiPreviewAdapter.getItem ( position );
				previewSingleOfMultiDialog = new PreviewSingleOfMultiDialog( DisplayMultiPhotoActivity.this, photopath, position );
				PreviewSingleListener listener = new PreviewSingleListener(){
					@Override
					public void updateItem(String item, int index, int state) {
						// State 0 means the dialog returned a replacement path for that index and
						// the adapter is rebuilt; any other state removes the item and recounts,
						// which can re-enable the add button.
						if ( state == 0 ) {
							pic_list.set ( index, item );
							multiPreviewAdapter = new MultiPreviewAdapter ( DisplayMultiPhotoActivity.this, pic_list,
									(mSendToFlow ? 800 : 200) );
							gridView.setAdapter ( multiPreviewAdapter );
						}
						else {
							pic_list.remove ( index );
							select_num = pic_list.size ();
							multiPreviewAdapter.setData ( pic_list );
							multiPreviewAdapter.notifyDataSetChanged ();
							SetButtonStyle ();
						}
					}
				};
				previewSingleOfMultiDialog.setListener ( listener );
				previewSingleOfMultiDialog.OpenDialog ();
			}
		} );

		// Location starts once at creation; the listener stops the client after its first fix.
		initLocation();
		startLocation();
	}

	private void readPreference(){
		sharedPreferences = getSharedPreferences ( SETTING_PREF, Context.MODE_PRIVATE );
		number = sharedPreferences.getString ( SETTING_KEY_NUMBER, "" );
		androidId = sharedPreferences.getString ( SETTING_KEY_ANDROID_ID, "" );
	}
	
	/**
	 * Example: with 6 photos the add button is grey and disabled; removing one gives 5 and makes
	 * it orange and enabled again.
	 */
	private void SetButtonStyle () {
		if ( select_num == select_max ) {
			btn_add.setTextColor ( getResources ().getColor ( android.R.color.darker_gray ) );
			btn_add.setEnabled ( false );
		} else {
			btn_add.setTextColor ( getResources ().getColor ( R.color.orange ) );
			btn_add.setEnabled ( true );
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_confirm: {
			// Confirm needs at least one picture; the message is read at tap time so the workers
			// get the text as typed then.
			if (pic_list.size() > 0) {
				if (mSendImageHandler.isBusy()) {
					Toast toast = Toast.makeText(this, "点击太频繁了", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// 获取留言
					mPicMessage = mPhotoMsgText.getEditableText().toString();
					// One progress dialog is reused across taps and is dropped when the send ends,
					// done or not.
					if (mDialogPhotoSendProgress == null) {
						mDialogPhotoSendProgress = new DialogPhotoSendProgress(this, 0, null);
						mDialogPhotoSendProgress.show();
					}
					mSendImageHandler.SendImageStart();
				}
			}
			else {
				UIToast.showToast(this, "请选择图片", Gravity.CENTER, Toast.LENGTH_SHORT);
			}
		}
		break;
		case R.id.button_cancel: {
			AbandonEditing();
		}
		break;
		case R.id.btn_add: {
			// Hands the current list, a reselect flag and the mode to the picker; its reply
			// arrives in onActivityResult under request code 0.
			Intent intent_multi = new Intent ( DisplayMultiPhotoActivity.this, MultiSelectPhotoActivity.class );
			intent_multi.putExtra ( "select_list", pic_list );
			intent_multi.putExtra ( "reselect", true );
			intent_multi.putExtra ( "send_to_flow", mSendToFlow );
			startActivityForResult ( intent_multi, 0 );
		}
		break;
		default:
		break;
		}
	}
	
	private void AbandonEditing () {
		ExitConfirmDialog exitConfirmDialog = new ExitConfirmDialog( DisplayMultiPhotoActivity.this,"是否放弃本次编辑？" );
		ExitListener exitListener = new ExitListener(){
			@Override
			public void finishEditing () {
				DisplayMultiPhotoActivity.this.finish ();
			}
		};
		exitConfirmDialog.setDialogListener ( exitListener );
		exitConfirmDialog.showDialog ();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult ( int requestCode , int resultCode , Intent data ) {
		super.onActivityResult ( requestCode, resultCode, data );
		// Only request 0 with result code 0 and non-null data replaces the list and recounts it.
		if ( requestCode == 0 && resultCode == 0 ) {
			if(data != null) {
				// The list reference is replaced, so the adapter is rebuilt on the new list rather
				// than notified.
				pic_list = ( ArrayList<String> ) data.getExtras ().get ( "select_list" );
				multiPreviewAdapter = new MultiPreviewAdapter ( DisplayMultiPhotoActivity.this , pic_list,
						(mSendToFlow ? 800 : 200) );
				gridView.setAdapter ( multiPreviewAdapter );
				select_num = pic_list.size ();
				SetButtonStyle ();
			}
		}
	}

	@Override
	public boolean onKeyDown ( int keyCode , KeyEvent event ) {
		boolean consumedEvent = false;
		// Only the first back event (repeat count 0) opens the abandon dialog and is consumed, so
		// the activity does not close at once; other keys return false without calling the
		// superclass.
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount () == 0 ) {
			AbandonEditing ();
			consumedEvent = true;
		}
		return consumedEvent;
	}
	
	private void showToastMsg(String msg) {
		if(msg != null && msg.length() > 0) {
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Disables both buttons while a send step is pending; handleMessage enables them again once
	 * the handler is idle.
	 */
	private void updateActivityView() {
		btn_confirm.setEnabled(false);
		btn_add.setEnabled(false);
	}
	
	private void initLocation(){
		locationClient = new AMapLocationClient(getApplicationContext());
		locationOption = getDefaultOption();
		locationClient.setLocationOption(locationOption);
		locationClient.setLocationListener(locationListener);
	};

	/**
	 * Stores the coordinates and stops the client on the first non-null location; a null location
	 * is only logged and the client keeps running.
	 */
	AMapLocationListener locationListener = new AMapLocationListener(){

		@Override
		public void onLocationChanged(AMapLocation loc) {
			if(loc != null){
				longitude = loc.getLongitude();
				latitude = loc.getLatitude();
				stopLocation();
			} else {
				Logger.e("定位失败", "loc is null");
			}
		}


	};
	/**
	 * Device sensors with GPS first, a 3000 ms HTTP timeout, a 1000 ms interval, no address
	 * lookup, and a single fix that waits for the latest reading; the protocol is set through a
	 * static method, so it applies to every client.
	 */
	private AMapLocationClientOption getDefaultOption(){
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationMode.Device_Sensors);//定位模式
		mOption.setGpsFirst(true);//设置gps优先
		mOption.setHttpTimeOut(3000);//设置网络请求超时时间
		mOption.setInterval(1000);//设置定位间隔
		mOption.setNeedAddress(false);//不返回逆地理地址信息
		mOption.setOnceLocation(true);//单次定位
		mOption.setOnceLocationLatest(true);//等待wifi刷新
		AMapLocationClientOption.setLocationProtocol(AMapLocationProtocol.HTTP);//网络请求的协议
		return mOption;
	}
	
	/**
	 * Reapplies the options just before starting, so the client uses the values built by
	 * getDefaultOption.
	 */
	private void startLocation(){
		// 设置定位参数
		locationClient.setLocationOption(locationOption);
		// 开始定位
		locationClient.startLocation(); 
	}
	
	private void stopLocation(){
		// 停止定位
		locationClient.stopLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the location client along with the activity.
		locationClient.onDestroy();
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity, and worker results run there, where they can touch views.
	 */
	class SendImageHandler extends Handler {
		private static final int MSG_ID_NULL = 0;
		private static final int MSG_ID_CHECK_FRIEND = 1;
		private static final int MSG_ID_SEND_TO_FRIEND = 2;
		private static final int MSG_ID_SEND_TO_PUBLIC_FLOW = 3;
		
		/**
		 * Which worker result is expected next; MSG_ID_NULL means idle.
		 */
		private int mMsgId = MSG_ID_NULL;
		
		public boolean isBusy() {
			return(mMsgId != MSG_ID_NULL);
		}
		
		/**
		 * Scans from the end and removes the last receiver whose "user_number" equals number, then
		 * stops.
		 */
		private void removeSender(String number) {
			if (number != null) {
				int cnt = 0;
				if ((mReceiverList != null) && (mReceiverList.size() > 0)) {
					cnt = mReceiverList.size();
				}
				for (int i = cnt; i > 0; i--) {
					if (number.equals((mReceiverList.get(i - 1)).get("user_number"))) {
						mReceiverList.remove(i - 1);
						break;
					}
				}
			}
		}
		
		private ArrayList<String> getPicList() {
			return pic_list;
		}

		/**
		 * Returns false without starting anything when there are no receivers, so the caller moves
		 * on to the flow upload.
		 */
		private boolean checkFriendStart() {
			boolean nRet = false;
			
			if ((mReceiverList != null) && (mReceiverList.size() > 0)) {
				mMsgId = MSG_ID_CHECK_FRIEND;
				new VerificationFriend(DisplayMultiPhotoActivity.this, this, androidId, number, mReceiverList).start();
				nRet = true;
			}
			
			return nRet;
		}

		private boolean sendToFriendStart() {
			boolean nRet = false;

			if ((mReceiverList != null) && (mReceiverList.size() > 0)) {
				ArrayList<String> picList = getPicList();
				if((picList != null) && (picList.size() > 0)) {
					// Send time and picture count are saved in LocalSettings before the upload
					// starts.
					LocalSettings settings = new LocalSettings(DisplayMultiPhotoActivity.this);
					settings.setPhotoSendTime(System.currentTimeMillis());
					settings.setPhotoSendTotal(picList.size());
					mMsgId = MSG_ID_SEND_TO_FRIEND;
					new MultiUploadImage(this, androidId, picList, mReceiverList, mPicMessage).start();
					nRet = true;
				}
			}
			
			return nRet;
		}
		
		/**
		 * Starts only in flow mode with at least one picture; coordinates are still 0 if no fix
		 * has arrived.
		 */
		private boolean sendToFlowStart() {
			boolean nRet = false;
			if(mSendToFlow) {
				ArrayList<String> picList = getPicList();
				if((picList != null) && (picList.size() > 0)) {
					mMsgId = MSG_ID_SEND_TO_PUBLIC_FLOW;
					new MultiFlowPhoto(this, number, picList, mPicMessage, latitude, longitude).start();
					nRet = true;
				}
			}
			return nRet;
		}
		
		/**
		 * Tries friend verification first, then the flow upload; buttons are disabled on every
		 * branch, and true is returned only when a step started.
		 */
		public boolean SendImageStart() {
			boolean bStarted = false;
			if(isBusy()) {
				updateActivityView();
			}
			//检查选中的朋友是否都是好友
			else if(checkFriendStart()) {
				updateActivityView();
				bStarted = true;
			}
			//发送到公共流
			else if(sendToFlowStart()) {
				updateActivityView();
				bStarted = true;
			} else {
				updateActivityView();
			}
			return bStarted;
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			boolean bFinish = false;
			// The state is cleared before dispatch, so each branch that starts a new worker or
			// expects more progress must set it again.
			int curMsgId = mMsgId;
			mMsgId = MSG_ID_NULL;
			switch(curMsgId) {
			// A false or missing "result" ends the chain here with the state already cleared; the
			// buttons then come back and the dialog closes below.
			// Numbers in "userList" are taken out of the receivers before sending; if that empties
			// the list, sendToFriendStart returns false and the flow send is tried instead.
			case MSG_ID_CHECK_FRIEND:
				if(bundle != null) {
					boolean result = bundle.getBoolean("result", false);
					if(result == true) {
						ArrayList<String> list = bundle.getStringArrayList("userList");
						if ((list != null) && (list.size() > 0)) {
							for (int i = 0; i < list.size(); i++) {
								removeSender(list.get(i));
							}
						}
						boolean bFlag = sendToFriendStart();
						//发送到公共流
						if(bFlag == false) {
							sendToFlowStart();
						}
					}
				}
				break;
			case MSG_ID_SEND_TO_FRIEND:
				// what 1 is a progress update and keeps this state; what 2 means the friend send
				// is done, and then a flow upload starts or, outside flow mode, the activity
				// finishes.
				mMsgId = MSG_ID_SEND_TO_FRIEND;
				switch(msg.what) {
				case 1:
					// 更新发送进度
					if((mDialogPhotoSendProgress != null) && (bundle != null)) {
						String progress = bundle.getString( "progress");
						mDialogPhotoSendProgress.showProgress(progress);
					}
					break;
				case 2:
					mMsgId = MSG_ID_NULL;
					if(sendToFlowStart() == false) {
						showToastMsg("发送成功");
						DisplayMultiPhotoActivity.this.finish ();
						bFinish = true;
					}
					break;	
				}
				break;
			case MSG_ID_SEND_TO_PUBLIC_FLOW:
				// what 1 updates progress and stays busy; what 2 ends the whole chain and finishes
				// the activity.
				mMsgId = MSG_ID_SEND_TO_PUBLIC_FLOW;
				switch (msg.what) {
				case 1:
					// 更新发送进度
					if((mDialogPhotoSendProgress != null) && (bundle != null)) {
						String progress = bundle.getString("progress");
						mDialogPhotoSendProgress.showProgress(progress);
					}
					break;	
				case 2:
					showToastMsg("发送成功");
					DisplayMultiPhotoActivity.this.finish ();
					bFinish = true;
					mMsgId = MSG_ID_NULL;
					break;
				}
				break;
			}
			// Example: a progress message keeps mMsgId set, so buttons stay disabled; a finished
			// chain or a failed verification leaves it idle, so the dialog closes, confirm comes
			// back and the add button gets its count-based state.
			if(bFinish == false && isBusy()) {
				updateActivityView();
			} else if (mDialogPhotoSendProgress != null) {
				mDialogPhotoSendProgress.dismiss();
				mDialogPhotoSendProgress = null;
				btn_confirm.setEnabled(true);
				SetButtonStyle();
			}
		}
	}
}
