/*
 * List adapter for a photo feed. Each row shows a photo loaded through Universal Image Loader, its
 * sender, message, praise count, follow button and comment list. Rows are string maps in img_url,
 * which SetListItemAll replaces and follow results reload from FlowPhotobase. Praise, comment and
 * follow clicks start request threads that all report to the one myhandler. Before each start the
 * click stores ActionID, currentIndex or selectNumber, and myhandler reads them to know which
 * result it is handling and which row to update. The comment box, its toolbar and its send button
 * belong to the hosting screen and are shared by all rows.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewSbFlowsActivity;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.MyCommendListView;
import com.example.MobilePhotokx.database.FlowMessagebase;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.CancelFollowUser;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.FollowUser;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.ImageDownLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowDetailAdapter extends BaseAdapter {

	/**
	 * Number of rows counted as loaded. getCount resets it to the list size, and addCount grows it
	 * by up to 10. getPicId and getMessage return null for any index at or past it.
	 */
	private int count = 0; //控制显示数量
	/**
	 * Photo id the comment box was last opened for, so reopening the box on the same photo keeps
	 * the unsent draft.
	 */
	private String lastId;
	
	private int lastClickIndex=0;
	private float clickY=0;
	
	/**
	 * Each row is a map of strings under pic_id, pic_url, take_time, message, sender,
	 * sender_number, collect_num, praised, followed and expanded; getView reads every one of them,
	 * so a missing key throws NullPointerException there.
	 */
	private ArrayList<HashMap<String, String>> img_url;

	private LayoutInflater mInflater;
	private Activity mActivity;
	private Context mContext;
	
	/**
	 * Comment list of the row whose comment is being sent; myhandler rebuilds it once the send
	 * succeeds.
	 */
	private MyCommendListView replyListView; 
	
	private ImageDownLoader imageDownLoader;
	// Imageloader 初始化
	private DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private String myNumber;
	private String androidId;
	private FlowPhotobase flowPhotobase;
	private LinearLayout toolbar;
	private EditText reply_box;
	private Button btn_reply;
	
	/**
	 * Row index and user number of the pending request; they are shared by all rows, so they hold
	 * the values from the latest click.
	 */
	private int currentIndex;
	private String selectNumber;
	
	/**
	 * Selects the myhandler branch: 0 comment, 1 praise, 2 follow, 3 cancel follow. It must be set
	 * before the request thread starts.
	 */
	private int ActionID = 0;
	
	public FlowDetailAdapter(Context context, Activity activity, String number, 
						String android_id, LinearLayout tool_view, EditText editText, Button ok) {
		
		mContext = context;
		mActivity = activity;
		myNumber =number;
		androidId = android_id;
		
		toolbar = tool_view;
		reply_box = editText;
		btn_reply = ok;
		
		flowPhotobase = new FlowPhotobase(mContext);
		
		mInflater = LayoutInflater.from(mContext);
		
		// 实例化辅助类
		imageDownLoader = new ImageDownLoader(mContext);
		
		img_url = new ArrayList<HashMap<String, String>>();
		
		// A stub image is shown while loading or for an empty URI, and another on failure; results
		// are cached in memory and on disc, and RGB_565 uses 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder() 
			.showStubImage(R.drawable.loading)
			.showImageForEmptyUri(R.drawable.loading) 
			.showImageOnFail(R.drawable.fail_loading) 
			.cacheInMemory()
			.cacheOnDisc() 
			.bitmapConfig(Bitmap.Config.RGB_565) 
			.build();	
		
	}

	public void SetListItemAll(ArrayList<HashMap<String, String>> lst) {
		
		// Keeps the caller's list object itself, so later in-place row edits such as the praise
		// count or the expanded flag also appear in the caller's list; no redraw is requested
		// here.
		img_url = lst;
		return ;
	}

	public int getListLength(){
		return img_url.size();
	}
	
	public int getCount() {
		// Also resets count to the full size, so after the list first asks for its size, getPicId
		// and getMessage accept every index.
		count = img_url.size();
		return img_url.size();
	}

	public Object getItem(int i) {
		return img_url.get(i);
	}

	public long getItemId(int i) {
		return i;
	}
	
	public String getPicId(int i) {
		
		return (i < count) ? img_url.get(i).get("pic_id").toString() : null;
		
	}
	
	public String getMessage(int i){
		
		return (i < count) ? img_url.get(i).get("message").toString() : null;
		
	}
	
	public void addCount() {
		// Example: with 25 rows and count at 20, count becomes 30 and is then clamped to 25.
		count+=10;
		if (count > img_url.size())
			count = img_url.size();
		notifyDataSetChanged();
	}
	
	public View getView(final int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// Child views are looked up and cached in a ViewHolder only for a fresh row. Recycled rows
		// reuse the holder from the tag, so every view below must be set again on each call.
		if (view == null) {
			view = mInflater.inflate(R.layout.file_flow_detail, null);
			holder = new ViewHolder();
		
			holder.time_textview = (TextView) view
					.findViewById(R.id.send_time);
			holder.image = (ImageView) view.findViewById(R.id.gridImageView);
			holder.love_btn = (Button) view.findViewById(R.id.img_collect);
			holder.collect_times = (TextView)view.findViewById(R.id.collect_number);
			holder.from_sb = (TextView)view.findViewById(R.id.from_sb);
			holder.mess_title = (TextView)view.findViewById(R.id.message_title);
			holder.mess_display = (TextView)view.findViewById(R.id.message_display);
			
			holder.btn_commend = (Button) view.findViewById(R.id.btn_commend);
			holder.btn_follow = (Button) view.findViewById(R.id.btn_follow);
			holder.listView = (MyCommendListView) view.findViewById(R.id.commend_area);
			holder.btn_more = (TextView) view.findViewById(R.id.btn_more);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		HashMap<String, String> tmp = new HashMap<String, String>();
		tmp = img_url.get(i);

		final String pic_id = tmp.get("pic_id").toString();
		final String picUrl = tmp.get("pic_url").toString();
		final String str_time = tmp.get("take_time").toString();
		final String str_message = tmp.get("message").toString();
		final String sender = tmp.get("sender").toString();
		final String sender_number = tmp.get("sender_number").toString();
		final String collect_time = tmp.get("collect_num").toString();
		final String praised = tmp.get("praised").toString();
		final String followed = tmp.get("followed").toString();
		
		final String expanded = tmp.get("expanded").toString();
		
		holder.time_textview.setText(str_time);
		String user_name = sender;
		// An empty sender shows an anonymous placeholder name before it goes through
		// FormatterTime.StringFormatter.
		if(user_name.equals(""))
			user_name = "佚名";
		
		String f_str = FormatterTime.StringFormatter(user_name);
		holder.from_sb.setText(f_str);
		
		if(str_message.length()>0){
			holder.mess_title.setVisibility(View.VISIBLE);
			holder.mess_display.setVisibility(View.VISIBLE);
			holder.mess_display.setText(str_message);
		}else{
			holder.mess_title.setVisibility(View.GONE);
			holder.mess_display.setVisibility(View.GONE);
		}
			
		// A praised value of "0" means not yet praised; any other value shows the collected icon.
		if (praised.equals("0"))
			holder.love_btn.setBackgroundResource(R.drawable.icon_collect);
		else
			holder.love_btn.setBackgroundResource(R.drawable.icon_collected);
		
		holder.collect_times.setText(collect_time);
		
		boolean is_followed = false;
		Logger.e("follow", sender_number +" "+myNumber);
        // Own photos hide the follow button. For others, a followed value of "0" shows the follow
        // label and any other value the cancel label; is_followed is captured by the click
        // listeners below.
        if(sender_number.equals(myNumber)){
        	//是自己发的
        	holder.btn_follow.setVisibility(View.GONE);
        }else{
        	//其他用户发的
        	if(followed.equals("0")){
        		holder.btn_follow.setText("关注");
        		is_followed = false;
        	}else{
        		holder.btn_follow.setText("取消关注");
        		is_followed = true;
        	}
        	holder.btn_follow.setVisibility(View.VISIBLE);
        }
		
		// The tag records which URL this possibly recycled ImageView was last bound to.
		holder.image.setTag(picUrl);
		imageLoader.displayImage(picUrl, holder.image, options);

		holder.love_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// ActionID and currentIndex must be set before the thread starts, because
				// myhandler reads them when the reply arrives.
				ActionID = 1;
				currentIndex = i;
				String praise_id = img_url.get(currentIndex).get("pic_id").toString();
				
				Logger.e("praise_id",praise_id);
				
				PraisePhoto pr = new PraisePhoto(praise_id, myNumber, myhandler);
				pr.start();
				
			}
		});
		
		// Copied to a final local so that the anonymous listeners capture this row's value.
		final boolean finalIs_followed = is_followed;
		holder.from_sb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(mContext, ViewSbFlowsActivity.class);
				intent.putExtra("number", sender_number); 
				intent.putExtra("name", sender); 
				intent.putExtra("followed", finalIs_followed); 
				mActivity.startActivity(intent);
				
			}
		});

		final ViewHolder finalHolder = holder;
		holder.btn_commend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ReplyMessage(i, sender, sender_number, finalHolder.listView);

			}
		});
		
		// Chooses the request from the follow state captured when this row was bound; the result
		// is handled by myhandler case 2 or 3.
		holder.btn_follow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//关注这个人
				if(finalIs_followed){
					//已经关注了，要取消关注
					CancelFollowUser(sender_number);
				}else{
					FollowUser(sender_number);
				}
				
			}
		});
		
		// An expanded value of "1" shows all comments. Otherwise the list adapter is built with
		// false, and btn_more appears only when it reports more stored comments (getListLength)
		// than it displays (getCount).
		if (expanded.equals("1")) {
			//全部展开
			CommendListAdapter commendListAdapter = new CommendListAdapter(mContext, getPicId(i), true);
			holder.listView.setAdapter(commendListAdapter);
			holder.btn_more.setVisibility(View.GONE);

		}else{
			//不全部展开
			CommendListAdapter commendListAdapter = new CommendListAdapter(mContext, getPicId(i), false);
			holder.listView.setAdapter(commendListAdapter);
			int size = commendListAdapter.getListLength();
			int count = commendListAdapter.getCount();
			if(size > count)
				holder.btn_more.setVisibility(View.VISIBLE);
			else
				holder.btn_more.setVisibility(View.GONE);
		}
		
		holder.btn_more.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				CommendListAdapter commendListAdapter = new CommendListAdapter(mContext, getPicId(i), true);
				finalHolder.listView.setAdapter(commendListAdapter);
				finalHolder.btn_more.setVisibility(View.GONE);
				// Marks the row as expanded in img_url, so a later getView for this index keeps
				// all comments shown after recycling.
				HashMap<String, String> tmp = new HashMap<String, String>();
				tmp = img_url.get(i);
				tmp.put("expanded","1");
				img_url.set(i, tmp);
			}
		});
		
		//给图片添加一个点击事件，让用户可以查看原图，
		holder.image.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, ViewWebPictureActivity.class);
				intent.putExtra("url", picUrl);
				intent.putExtra("sender", sender);
				intent.putExtra("sender_number", sender_number);
				intent.putExtra("id", pic_id);
			    intent.putExtra("from_flow", true);  
			    intent.putExtra("from_top", false);
				intent.putExtra("en_del", true);
				intent.putExtra("en_save", true);
				mContext.startActivity(intent);
			}
		});
			
		return view;
		
	}
	
	static class ViewHolder {
		TextView time_textview;
		ImageView image;
		Button love_btn;
		TextView collect_times;
		TextView from_sb;
		
		TextView mess_title;
		TextView mess_display;
		
		Button btn_commend;
		Button btn_follow;
		MyCommendListView listView;
		TextView btn_more;
	}

	/**
	 * 关注这个人
	 */
	
	private void FollowUser(final String toNumber){
		
		// The reply goes to myhandler case 2, which marks selectNumber as followed in
		// FlowPhotobase and reloads img_url from it.
		ActionID = 2;
		selectNumber = toNumber;  //这是要关注的那个人

		Handler follow_handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				String done = b.getString("follow_success");
				if (!done.equals("-1") && !done.equals("0")) {
					flowPhotobase.UpdateFollowState(toNumber, true);
					img_url = flowPhotobase.GetAllImageList();
					notifyDataSetChanged();
				}
			}
		};
	
		(new FollowUser(myNumber, selectNumber,
				myhandler)).start();
	}

	/**
	 * 取消关注这个人
	 */
	
	private void CancelFollowUser(final String toNumber){
		
		// The reply goes to myhandler case 3, which clears the follow state for selectNumber and
		// reloads img_url.
		ActionID = 3;
		selectNumber = toNumber;  //这是要关注或取消关注的那个人

		Handler follow_handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				String done = b.getString("follow_cancel_success");
				if (!done.equals("0") && !done.equals("-1")) {
					flowPhotobase.UpdateFollowState(toNumber, false);
					img_url = flowPhotobase.GetAllImageList();
					notifyDataSetChanged();
				}
			}
		};

		(new CancelFollowUser(myNumber,
				selectNumber, myhandler)).start();
		
	}



	private void ReplyMessage(final int i, String sender, final String sender_number, final MyCommendListView listView){
		
		toolbar.setVisibility(View.VISIBLE);// 显示评论窗口
		reply_box.requestFocus();
		// Clears the box only when switching to another photo. Open it on photo A, type, close,
		// reopen on A, and the text is still there.
		if (!getPicId(i).equals(lastId)) {
			reply_box.setText("");
			lastId = getPicId(i);
		}
		reply_box.setHint("给点鼓励或建议!");
		
		InputMethodManager inputManager = (InputMethodManager) reply_box.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(reply_box, 0);

		// Replaces the send button's listener on every call, so a comment always goes to the row
		// whose box was opened last.
		btn_reply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String message = reply_box.getText().toString();
				if (message.length() > 0){
					
					// Stores the target number, row and comment list in shared fields before
					// sending; myhandler case 0 uses them when the reply arrives.
					selectNumber = sender_number;
					currentIndex = i;
					replyListView = listView;
					ActionID = 0;
					
					new AddFlowCommend(myNumber, getPicId(currentIndex),
							message, myhandler).start();
					
					HideKeyBoard();
					
				}else{
					new InfoToast(mContext);
					InfoToast.makeText(mContext, "输入不能为空",
									Gravity.CENTER, Toast.LENGTH_LONG).show();
				}
			}
		});    
	
	}

	/**
	 * Built on the thread that creates the adapter, so replies from the request threads run on
	 * that thread's looper, where views can be updated.
	 */
	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Each request started with this handler puts a GetResponse under
			// AppConstants.SOAP_RESPONSE; which request it answers is known only from ActionID.
			GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
			
			switch(ActionID){
			case 0: //add commment
				if (response.success) {
					HashMap<String, Object> mtmp = new HashMap<String, Object>();
					FlowMessagebase flowMessagebase = new FlowMessagebase(mContext);
					// The comment text is read from the box, which still holds it because it is
					// cleared only after this insert; the row's comment list is then rebuilt fully
					// expanded from the database.
					mtmp.put("message", reply_box.getText().toString());
					mtmp.put("create_time", System.currentTimeMillis());
					mtmp.put("sender", myNumber);
					flowMessagebase.InsertItem(mtmp, getPicId(currentIndex));
					
					reply_box.setText("");
					
					CommendListAdapter commendListAdapter = new CommendListAdapter(mContext, getPicId(currentIndex), true);
					replyListView.setAdapter(commendListAdapter);
					
					HashMap<String, String> tmp = new HashMap<String, String>();
					tmp = img_url.get(currentIndex);
					tmp.put("expanded","1");
					img_url.set(currentIndex, tmp);
					
				} else {
					new InfoToast(mContext);
					InfoToast.makeText(mContext, "发送失败",
		        		Gravity.CENTER, Toast.LENGTH_LONG).show();
				}
				break;
			case 1: //praise
				if (response.success) {
					HashMap<String, String> tmp = new HashMap<String, String>();
					tmp = img_url.get(currentIndex);
					// collect_num is parsed and incremented locally, so "7" becomes "8", rather
					// than fetched again; the new count is also written to FlowPhotobase and the
					// row marked as praised.
					int p_num = Integer.parseInt(tmp.get("collect_num"));
					p_num ++;
					tmp.put("collect_num", p_num + "");
					tmp.put("praised", "1");
					img_url.set(currentIndex, tmp);
					
					//更新数据库
					String pic_id = tmp.get("pic_id").toString();
					flowPhotobase.UpdatePraiseNumber(pic_id, p_num);
					
					notifyDataSetChanged();
				}
				break;
				
			case 2: //FollowUser 
				if (response.success) {
					
		        	// The database is updated by the sender's number, then img_url is reloaded
		        	// from it so the rows show the new follow state.
		        	flowPhotobase.UpdateFollowState(selectNumber, true);
		        	//更新img_url内容
		        	img_url = flowPhotobase.GetAllImageList();
		        	
					notifyDataSetChanged();
					
				}
				break;
				
			case 3: //CancelFollowUser 
				if (response.success) {
					    // Same as case 2 with the follow state cleared.
					    flowPhotobase.UpdateFollowState(selectNumber, false);
					    img_url = flowPhotobase.GetAllImageList();
					    
						notifyDataSetChanged();
				}
				break;
			default:
				
				break;
			}
		}
	};

	private void HideKeyBoard() {

		toolbar.setVisibility(View.GONE);
		reply_box.clearFocus();
		InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, relying on ReplyMessage having shown it.
		inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		
	}
	 
	private void DeletePicture(final int position) {
		
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
				if (response.success) {
					flowPhotobase.DeleteRecord(getPicId(position));
					img_url = flowPhotobase.GetAllImageList();
					notifyDataSetChanged();
				}
			}
		};

		// The request gets an empty number when the photo is the user's own, and the user's number
		// otherwise; on success the local record is deleted and the list reloaded.
		String number = img_url.get(position).get("sender_number").toString();
        if(number.equals(myNumber))
        	number = "";
        else
        	number = myNumber;
		DeleteFlowPicbyID del = new DeleteFlowPicbyID(getPicId(position), number, handler);
		del.start();
	}

	private void SavePicture(int position) {
		
		HashMap<String, String> tmp = new HashMap<String, String>();
		tmp = img_url.get(position);
		String picUrl = tmp.get("pic_url").toString();
		final String sender = tmp.get("sender").toString();
		
		//physical download
		Handler handler_download = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				// A success value of 0 or 1 shows the saved message, differing only in toast
				// length; -1 reports a server error and any other value shows nothing.
				int res = b.getInt("success");
				switch (res) {
				case 0:
					new InfoToast(mContext);
					InfoToast.makeText(mContext,
							"已保存到本地", Gravity.CENTER, Toast.LENGTH_LONG).show();
					break;
				case 1:
					new InfoToast(mContext);
					InfoToast.makeText(mContext,
							"已保存到本地", Gravity.CENTER, Toast.LENGTH_SHORT).show();
					break;
				case -1:
					new InfoToast(mContext);
					InfoToast.makeText(mContext,
							"服务器工作异常", Gravity.CENTER, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};

		// 用于下载SD卡服务器图片
		DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(
				sender, picUrl, mContext.getContentResolver(),
				handler_download);
		downloadFlowPhoto.start();
		
	}
	
	/**
	 *  屏蔽显示
	 */
	private String StringFormatter(String str){
		
		String result = "";
		// Keeps the first character and replaces each later one with *, so "abcd" gives "a***"; an
		// empty string throws StringIndexOutOfBoundsException at charAt(0).
		result += str.charAt(0);
		for(int i=1; i<str.length(); i++)
			result += "*";
		
		return result;
	}

}
