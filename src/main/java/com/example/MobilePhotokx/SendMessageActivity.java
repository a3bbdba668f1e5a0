/*
 * Lets the user choose receivers from a friend list, add a friend by number, and send one text
 * message to the chosen receivers. onCreate loads the stored number, nickname and machine id,
 * which later requests use. The confirm button works in steps: it asks for a nickname if none is
 * stored, then opens the message editor, then hands the receivers and text to SendImageHandler.
 * That handler runs a two-step exchange on worker threads: a friend check, then the send. Its
 * state field drives isBusy, which updateActivityView reads to pick the confirm button label.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.ListUserAdapter;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.LocalSettings;
import com.example.MobilePhotokx.soaptool.AddFriend;
import com.example.MobilePhotokx.soaptool.SendUserMessage;
import com.example.MobilePhotokx.soaptool.VerificationFriend;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One onClick serves every clickable view and tells them apart by comparing the view reference
 * against each stored field.
 */
public class SendMessageActivity extends Activity implements View.OnClickListener
{
    /**
     * Local friend store: AddUser checks it for duplicates and inserts newly confirmed friends
     * into it.
     */
    private ImportListbase mImportListbase;
    private ListUserAdapter mListViewAdapter;
    private View             mButtonBack;
    private View             mButtonClear;
    private Button         mButtonEnter;
    private View             mButtonAddUser;
    private View             mMessageEditor;
    private EditText         mMessageInput;
    private ListView        mUserListView;
    private EditText         mUserNoEditText;
    private View             mBtnMessageEditorExit;
    
    private SharedPreferences sharedPreferences;//共享数据对象
    private SharedPreferences.Editor editor;
    
    /**
     * Name of the preferences file and its keys; readPreference reads from this file and
     * SetNickName writes the nickname back to it.
     */
    private String SETTING_PREF = "Setting_Pref";
    private String set_my_number = "my_number";
    private String set_my_nickname = "my_nickname";
    private String set_my_androidId = "my_androidId";
    
    /**
     * Filled once by readPreference; a missing key gives an empty string rather than null.
     */
    private String mMyNumber;
    private String mMyNickName;
    private String mMachineId;
    
    /**
     * Built when the field is initialised, so it already exists when onCreate calls
     * updateActivityView, which asks it isBusy.
     */
    private SendImageHandler mSendMessageHandler = new SendImageHandler();
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_userlist_layout);
        
        mButtonBack    = this.findViewById(R.id.btn_back);
        mButtonClear     = this.findViewById(R.id.btn_edit);
        mButtonEnter     = (Button)this.findViewById(R.id.button_confirm);
        mUserNoEditText = (EditText)this.findViewById(R.id.buddy_id);
        mButtonAddUser     = this.findViewById(R.id.btn_add);
        mMessageEditor  = this.findViewById(R.id.layout_message_editor);
        mMessageInput   = (EditText)this.findViewById(R.id.edit_message);
        mBtnMessageEditorExit = this.findViewById(R.id.btn_message_back);
        mBtnMessageEditorExit.setOnClickListener(this);
        
	      //读取本机号码、昵称和机器码
	      readPreference();

	      mImportListbase        = new ImportListbase(this);
	      
	      mUserListView          = (ListView)findViewById(R.id.friend_list);
        mListViewAdapter = new ListUserAdapter(this, mMachineId, false);
        mUserListView.setAdapter(mListViewAdapter);

        mButtonBack.setOnClickListener(this);
        mButtonClear.setOnClickListener(this);
        mButtonEnter.setOnClickListener(this);
        mUserNoEditText.setOnClickListener(this);
        mButtonAddUser.setOnClickListener(this);
        
        // Sets the first label, which depends on whether the layout starts with the editor
        // visible.
        updateActivityView();
    }
    
    /**
     * Picks the label in priority order: busy first, then editor shown, else confirm. While a send
     * is pending with the editor open, the busy label wins.
     */
    private void updateActivityView() {
    	if(mSendMessageHandler.isBusy()) {
          mButtonEnter.setText("正在发送...");
    	}
    	else if(mMessageEditor.getVisibility() == View.VISIBLE) {
        mButtonEnter.setText("发  送");
    	}
    	else {
        mButtonEnter.setText("确  认");
    	}
    }
    
    private void readPreference() 
    {
    	sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
    	mMyNumber   = sharedPreferences.getString(set_my_number, "");
    	mMyNickName = sharedPreferences.getString(set_my_nickname, "");
    	mMachineId  = sharedPreferences.getString(set_my_androidId, "");
    }
    
    @Override
    public void onClick(View v)
    {
        // Back first leaves the adapter's edit mode; only a press made outside edit mode closes
        // the activity.
        if(v == mButtonBack)
        {
            if(mListViewAdapter.isEditMode()) {
            	mListViewAdapter.setEditMode(false);
            }
            else {
            	this.finish();
            }
        }
        else if(v == mButtonClear)
        {
        	mListViewAdapter.ClearData();
        	// Setting the adapter again makes the ListView rebuild its rows from the cleared data.
        	mUserListView.setAdapter(mListViewAdapter);
        }
        else if(v == this.mButtonAddUser)
        {
	        	// AddUser may finish later on a worker thread, so focus and the keyboard are
	        	// dropped at once, not after the result.
	        	AddUser();
	        	mUserNoEditText.clearFocus();
	        	InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	        	inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        else if(v == mButtonEnter)
        {
        	// A nickname is required first; after the dialog stores it, the user must press
        	// confirm again to go on.
        	if((mMyNickName == null) || (mMyNickName.length() == 0)) {
        		SetNickName();
        	}
        	else {
            	// The handler keeps this same list reference, and removeSender later deletes
            	// entries from it.
            	ArrayList<HashMap<String, Object>> receiverList = mListViewAdapter.getSender();
            	if(receiverList.size() == 0)
            	{
            		new InfoToast(SendMessageActivity.this);
            		Toast t = InfoToast.makeText(SendMessageActivity.this, "未选用户", Gravity.CENTER, Toast.LENGTH_LONG);
            		t.show();
            	}
            	else {
            		// The first press with receivers chosen only opens the editor and keyboard; a
            		// later press with the editor showing sends.
            		if(mMessageEditor.getVisibility() != View.VISIBLE) {
            			mMessageEditor.setVisibility(View.VISIBLE);
            			mMessageEditor.requestFocus();
            			InputMethodManager inputManager = (InputMethodManager)mMessageEditor.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                      inputManager.showSoftInput(mMessageEditor, 0);
                      updateActivityView();
            		}
            		else {
            			String message = mMessageInput.getText().toString();
            			if((message != null) && (message.length() != 0)) {
				        	// Refuses a second send while a friend check or send result is still
				        	// pending.
				        	if(mSendMessageHandler.isBusy()) {
				        		Toast toast = Toast.makeText(this, "点击太频繁了", Toast.LENGTH_LONG);
				        		toast.setGravity(Gravity.CENTER, 0, 0);
				        		toast.show();
				        	}
				        	else {
		            			mSendMessageHandler.SendMessageStart(receiverList, message);
				                // SendMessageStart has already set the busy label, which outranks
				                // editor visibility, so hiding the editor here does not change the
				                // label.
				                if(mMessageEditor.isShown()) {
				                  mMessageEditor.clearFocus();
				                  mMessageEditor.setVisibility(View.INVISIBLE);
				                  InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				                  imm.hideSoftInputFromWindow(mMessageEditor.getWindowToken(), 0);
				                }
				        	}
            			}
            			else {
    		        		Toast toast = Toast.makeText(this, "您还没输入任何内容喔", Toast.LENGTH_LONG);
    		        		toast.setGravity(Gravity.CENTER, 0, 0);
    		        		toast.show();
            			}
            		}
            	}
        	}
        }
        else if (v == mBtnMessageEditorExit) {
        	// Closes the editor and keyboard; the typed text and the chosen receivers are kept.
        	if(mMessageEditor.isShown()) {
                mMessageEditor.clearFocus();
                mMessageEditor.setVisibility(View.INVISIBLE);
                updateActivityView();
                InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mMessageEditor.getWindowToken(), 0);
        	}
        }
    }

    /**
     * Opens the nickname dialog with an empty start value; the listener updates both the in-memory
     * nickname and the stored preference.
     */
    private void SetNickName()
    {
        SetNickNameDialog  setNickNameDialog = new SetNickNameDialog(this, "");
        SetNameListener setNameListener = new SetNameListener() {
			@Override
			public void displayName(String nickName) {
                mMyNickName = nickName;
                editor = sharedPreferences.edit();
                editor.putString(set_my_nickname, mMyNickName);
                // commit writes synchronously, so the nickname is saved before the callback
                // returns.
                editor.commit();
			}
        };
        setNickNameDialog.setDialogListener(setNameListener);
        setNickNameDialog.showDialog();
    }
    
    
    /**
     * Looks up a typed number. The reply Handler is created here on the UI thread, so AddFriend's
     * result is handled there. Exist code 1 stores and lists the new friend, -2 and 0 show a
     * toast, and any other code is ignored.
     */
    private void AddUser()
    {
		// Declared final so the anonymous Handler can use the number when the reply arrives.
		final String newNumber = mUserNoEditText.getText().toString();
		Handler myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int existState = b.getInt("Exist");
				switch(existState)
				{
					case 1:
					{
						//新朋友
						String nickName = b.getString("NickName");
						mImportListbase.insertNewFriend(nickName, newNumber, "1", "0", "");
					    mListViewAdapter.addData( nickName, newNumber);
					    mListViewAdapter.notifyDataSetChanged();
						mUserNoEditText.setText("");
						mUserNoEditText.setHint("请输入相框倍视亲号");
			        	Toast t;
			    		new InfoToast(SendMessageActivity.this);
			    		t = InfoToast.makeText(SendMessageActivity.this, "添加成功", Gravity.CENTER, Toast.LENGTH_LONG);
			    		t.show();
					    // getCount is one past the last index, so this scrolls the list to its
					    // end, where addData placed the new row.
					    mUserListView.smoothScrollToPosition(mListViewAdapter.getCount());
						break;
					}
						
					case -2:
					{
			        	Toast t;
			    		new InfoToast(SendMessageActivity.this);
			    		t = InfoToast.makeText(SendMessageActivity.this,"此号不存在", Gravity.CENTER, Toast.LENGTH_LONG);
			    		t.show();
						break;
					}
						
					case 0:
					{
			        	Toast t;
			    		new InfoToast(SendMessageActivity.this);
			    		t = InfoToast.makeText(SendMessageActivity.this,"添加失败", Gravity.CENTER, Toast.LENGTH_LONG);
			    		t.show();
						break;
					}
				}
			}
		};
		// Empty input returns without a message or a request.
		if((newNumber == null) || (newNumber.length() == 0)) {
			return;
		}
        // Checks run cheapest first: own number, then the local friend store, and only then a
        // network request.
        if(newNumber.equals(mMyNumber))  
        {
        	Toast t;
    		new InfoToast(SendMessageActivity.this);
    		t = InfoToast.makeText(SendMessageActivity.this, "你输入的是自己的倍视亲号。", Gravity.CENTER, Toast.LENGTH_LONG);
    		t.show();
        }
        //本地存储，检测是否为好友
        else if (mImportListbase.IsExistFriend(newNumber))
        {
        	Toast t;
    		new InfoToast(SendMessageActivity.this);
    		t = InfoToast.makeText(SendMessageActivity.this, "您已添加此人为好友", Gravity.CENTER, Toast.LENGTH_LONG);
    		t.show();
        }
        else
        {
            AddFriend addFriend = new AddFriend(mMachineId, newNumber, "", myHandler);
            addFriend.start();
        }
    }
    
    @Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {  
         if(keyCode == KeyEvent.KEYCODE_BACK) {
         	if(mListViewAdapter.isEditMode()) {
         		mListViewAdapter.setEditMode(false);
         		return true;
         	}
        	else if(mMessageEditor.getVisibility() == View.VISIBLE) {
        		mMessageEditor.setVisibility(View.INVISIBLE);
                updateActivityView();
        		return true;
        	}
         }
         return super.onKeyDown(keyCode, event); 
    }
    
    /**
     * Ignores null and empty text, so callers can pass any result string.
     */
    private void showToastMsg(String msg) 
    {
    	if(msg != null) {
        	if(msg.length() > 0) {
			      Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			      toast.setGravity(Gravity.CENTER, 0, 0);
			      toast.show();
        	}
    	}
    }
    
    /**
     * State machine for sending. SendMessageStart starts a VerificationFriend thread. Its reply
     * may remove receivers and then starts a SendUserMessage thread, whose reply ends the flow.
     * Both threads report back through this handler.
     */
    class SendImageHandler extends Handler {
    	/**
    	 * The current step tells handleMessage which thread a reply came from; MSG_ID_NULL means
    	 * idle.
    	 */
    	private static final int    MSG_ID_NULL         = 0;
    	private static final int    MSG_ID_CHECK_FRIEND = 1;
    	private static final int    MSG_ID_SEND_TO_FRIEND = 2;

        private  int	    mMsgId           = MSG_ID_NULL;
        private  ArrayList<HashMap<String, Object>> mReceiverList;
        private  String	    mMessage;

        public boolean isBusy() {
          return ((mMsgId == MSG_ID_NULL) ? false : true);
    	}
    	  
    	/**
    	 * Scans from the end and removes only the last entry whose "user_number" matches. For
    	 * numbers [A, B, A], removing A leaves [A, B].
    	 */
    	private void removeSender(String number) {
    		if(number != null) {
        		int cnt = 0;
    			if(mReceiverList != null) {
                    if(mReceiverList.size() > 0) {
              	        cnt = mReceiverList.size();
            	    }
    			}
    			// cnt stays 0 for a null or empty list, so the loop never touches mReceiverList in
    			// that case.
    			for(int i = cnt;i > 0;i --) {
                    if(number.equals(mReceiverList.get(i - 1).get("user_number"))) {
                  	    mReceiverList.remove(i - 1);
                    	break;
                    }
                }
    		}
    	}
    	  
        /**
         * The state is set before the thread starts, so its reply is read as a friend-check
         * result. With no receivers the state stays idle and false is returned.
         */
        private boolean checkFriendStart() {
    	    boolean success = false;
    	    if(mReceiverList != null) {
    	    	if(mReceiverList.size() > 0) {
    	            mMsgId = MSG_ID_CHECK_FRIEND;
                  VerificationFriend verificationFriend = new VerificationFriend(SendMessageActivity.this, this, 
                		  mMachineId, mMyNumber, mReceiverList);
                  verificationFriend.start();
                  success = true;
    	    	}
    	    }
    	    return success;
        }

        /**
         * Collects the "user_number" values as strings for the send request; returns false with
         * the state unchanged when no receivers are left.
         */
        private boolean sendToFriendStart() {
            boolean success = false;
    		if(mReceiverList != null) {
    	        if(mReceiverList.size() > 0) {
    	    	    ArrayList<String> toNumberList = new ArrayList<String>();
    	    	    for(HashMap<String, Object> map : mReceiverList) {
                        toNumberList.add((String)map.get("user_number"));
    	    	    }
                    mMsgId = MSG_ID_SEND_TO_FRIEND;
    	    	    SendUserMessage send = new SendUserMessage(mMyNumber, toNumberList, mMessage, this);
    	    	    send.start();
                    success = true;
    	        } 
    	    }
    	    return success;
    	}
    	  
        /**
         * When busy, only the label is refreshed and false is returned. Otherwise the send time is
         * recorded and the send total updated only when the friend check actually started.
         */
        public boolean SendMessageStart(ArrayList<HashMap<String, Object>> receiverList,
		                             String message) {
    		boolean success = false;
    		if(isBusy()) {
                updateActivityView();
    		}
    		else {
    			mReceiverList = receiverList;
    			mMessage = message;
    			if(checkFriendStart()) {
                    LocalSettings localSettings = new LocalSettings(SendMessageActivity.this);
                    localSettings.setMsgSendTime(System.currentTimeMillis());
                    localSettings.setMsgSendTotal();
                    updateActivityView();
                    success = true;
    			}
    			else {
                    updateActivityView();
    			}
    		}
            return success;
        }

        @Override
        public void handleMessage(Message msg) {
    		Bundle bundle = msg.getData();
    		// The state is cleared before branching, so every path that does not start another
    		// step or restore the state ends idle.
    		int curMsgId = mMsgId;
    		mMsgId = MSG_ID_NULL;
            boolean finish = false;
    		switch(curMsgId) {
                case MSG_ID_CHECK_FRIEND :
                	if(bundle != null) {
                		boolean result = bundle.getBoolean("result", false);
                		// A missing bundle or a false result ends the flow idle, with nothing sent
                		// and no toast.
                		if(result) {
                            // Numbers listed in the reply are dropped from the receivers before
                            // sending. If all are dropped, sendToFriendStart starts nothing and
                            // the flow ends idle.
                            ArrayList<String> list = bundle.getStringArrayList("userList");
                            if((list != null) && (list.size() > 0)) {
                        	    for(int i = 0;i < list.size();i ++) {
                    		        removeSender(list.get(i));
                        	    }
                            }
                            sendToFriendStart();
                		}
                	}
                	break;
    		        
    		    case MSG_ID_SEND_TO_FRIEND :
                    if(bundle != null) {
            		    // A missing code reads as 2, which falls to the default branch and ends
            		    // idle.
            		    int resultCode = bundle.getInt("result", 2);
        		        switch(resultCode) {
                            // 发送成功
                            case 0 :
                                showToastMsg("发送成功");
                                // On success the activity closes, and the finish flag skips the
                                // label update on the closing screen.
                                SendMessageActivity.this.finish();
                                finish = true;
                            break;
            
                            // 仍在发送中，继续等待结果
                            case 1 :
                		        // Code 1 means still sending, so the state is restored and the
                		        // next reply is again read as a send result.
                		        mMsgId = MSG_ID_SEND_TO_FRIEND;
                            break;

                            default :
                            break;
                        }
                    }
                    break; 
    		}
    		if(!finish) {
                updateActivityView();
    		}
    	}
    }
}
