/*
 * Feeds one list view that mixes two photo lists: photos sent to this user (the my-photo list) and
 * a public stream of shared photos (the flow list). Both setters store their list and then call
 * setListViewType, which decides whether to show an empty-list row, section titles and an
 * end-of-list row; getCount, getItemViewType and getItem all map a row position onto those flags
 * and lists. getView inflates one layout per row type and wires its buttons to MainListCallBack.
 * The MainAdapterCallback methods run server requests on worker objects and update local
 * databases, the lists and the view from Handler replies.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.FlowMessagebase;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.ReplyMessage;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class MainItemAdapter extends BaseAdapter implements MainAdapterCallback {
	
	/**
	 * Row type codes start at 10, not 0; ListView requires each type to be below getViewTypeCount,
	 * so any new code must stay under MAIN_ITEM_TYPE_MAX.
	 */
	public static final int MAIN_ITEM_TYPE_EMPTY_LIST = 10;
	public static final int MAIN_ITEM_TYPE_MY_PHOTO_TITLE = 11;
	public static final int MAIN_ITEM_TYPE_MY_PHOTO = 12;
	public static final int MAIN_ITEM_TYPE_FLOW_PHOTO_TITLE = 13;
	public static final int MAIN_ITEM_TYPE_FLOW_PHOTO = 14;
	public static final int MAIN_ITEM_TYPE_LIST_END = 15;
	/**
	 * Returned as the type count, so 16 recycle pools are set aside although only codes 10 to 15
	 * are used.
	 */
	public static final int MAIN_ITEM_TYPE_MAX = 16;
	
	private Context mContext;
	private LayoutInflater inflater = null;
	/**
	 * Receives the user actions raised from rows: viewing pictures or a user's pictures, opening
	 * the send-message dialog and the action sheet.
	 */
	private MainListCallBack mCallback;
	
	/**
	 * Device id sent with the delete and reply requests for rows in the my-photo list.
	 */
	private String machineId;
	private String myNumber;
	private String myNickName;
	
	/**
	 * Both lists hold the caller's objects rather than copies (myFlowList is a filtered copy only
	 * when sortBySender is set), so removals in onDelPic change the caller's list too.
	 */
	private ArrayList<HashMap<String,Object>> myPhotoList = null;
	private ArrayList<HashMap<String,Object>> myFlowList = null;
	
	private FlowPhotobase flowPhotobase;
	private FlowMessagebase flowMessagebase;
	private NetworkPhotoBase networkPhotoBase;
	
	/**
	 * Total number of flow items the caller reports; once myFlowList reaches it, the end row is
	 * shown. With the default 0, any non-empty flow list counts as complete.
	 */
	private int mMaxFlowListSize = 0;
	/**
	 * Only picks the empty-row text: loading message while true, no-new-photos message otherwise.
	 */
	private boolean mIsLoading = false;
	/**
	 * Set when showing only the user's own flow pictures; hides the my-photo title and, in flow
	 * rows, the more button and the comment button for non-VIP users.
	 */
	private boolean mMyFlowListOnly = false;
	
	/**
	 * These four flags are derived state and are rewritten together by each setListViewType call;
	 * set them only through that method so getCount and getItemViewType agree.
	 */
	private boolean mShowEmptyList = true;
	private boolean mMyPhotoListTitle = false ;
	private boolean mFlowPhotoListTitle = false;
	private boolean mShowListEnd = false;
	/**
	 * Decides whether flow rows offer a public comment that is also stored locally, or only a
	 * private message.
	 */
	private boolean myVip;
	
	private Typeface iconfontFace;
	
	/**
	 * Both lists start null, so the setListViewType call at the end leaves the adapter showing the
	 * single empty row until data arrives.
	 */
	public MainItemAdapter(Context context, String androidId, String nubmer, String nickName, boolean vipType,
			MainListCallBack callback)
	{
		mContext = context;
		inflater = LayoutInflater.from(mContext);
		machineId = androidId;
		myNumber = nubmer;
		myNickName = nickName;
		myVip = vipType;
		
		flowPhotobase = new FlowPhotobase(mContext);
		flowMessagebase = new FlowMessagebase(mContext);
		networkPhotoBase = new NetworkPhotoBase(mContext);
		
		// The icon font is loaded once here and reused by every row, because the button labels mix
		// icon glyphs from string resources with text.
		iconfontFace= Typeface.createFromAsset(context.getAssets(),"iconfont/iconfont.ttf");
		
		mCallback = callback;
		setListViewType();
	}
	
	/**
	 * Replaces the my-photo list and recomputes the row layout; callers still need
	 * notifyDataSetChanged to redraw.
	 */
	public void setMyImgList(ArrayList<HashMap<String,Object>> mlist, boolean isLoading)
	{
		myPhotoList = mlist;
		mIsLoading = isLoading;
		setListViewType();
	}
	
	/**
	 * Replaces the flow list, the expected total and the own-list mode, then recomputes the row
	 * layout; callers still need notifyDataSetChanged to redraw.
	 */
	public void setFlowList(ArrayList<HashMap<String,Object>> flist, boolean isLoading, int maxFlowListSize, 
			boolean myFlowListOnly, boolean sortBySender)
	{
		// Sorting by sender keeps only the first picture of each sender, in list order; see
		// getDisplayListByUser.
		if(sortBySender)
		{
			myFlowList = getDisplayListByUser(flist);
		}
		else
		{
			myFlowList = flist;
		}
		
		mMaxFlowListSize = maxFlowListSize;
		mIsLoading = isLoading;
		mMyFlowListOnly = myFlowListOnly;
		setListViewType();
	}
	
	/**
	 * Works out which extra rows exist from the two list sizes. Both lists filled: both titles,
	 * end row when the flow list is complete. Only my photos: title unless in own-flow mode,
	 * always an end row. Only flows: flow title, end row when complete. Both empty: only the empty
	 * row.
	 */
	private void setListViewType()
	{
		int myPhotoListSize = (myPhotoList == null) ? 0 : myPhotoList.size();
		int myFlowListSize = (myFlowList == null) ? 0 : myFlowList.size();

		// Resetting first means each branch below only has to switch flags on.
		mShowEmptyList = true;
		mMyPhotoListTitle = false;
		mFlowPhotoListTitle = false;
		mShowListEnd = false;
		
		if((myPhotoListSize != 0) || (myFlowListSize != 0))
		{
			// something in the list
			mShowEmptyList = false;
			
			if((myPhotoListSize > 0) && (myFlowListSize > 0))
			{
				mMyPhotoListTitle = true;
				mFlowPhotoListTitle = true;
				// Example: 20 flow items with a total of 20 shows the end row; 20 of 50 does not.
				if(myFlowListSize >= mMaxFlowListSize) // reach the end of the flow photo list
				{
					mShowListEnd = true;
				}
				else
				{
					mShowListEnd = false;
				}
			}
			else if(myPhotoListSize > 0)
			{
				// only myphotolist has been filled
				if(mMyFlowListOnly) // my self flow list
				{
					mMyPhotoListTitle = false;
				}
				else
				{
					mMyPhotoListTitle = true;
				}
				// No flow list is loaded here, so the end row always follows the my-photo rows.
				mShowListEnd = true;
			}
			else if(myFlowListSize > 0)
			{
				mFlowPhotoListTitle = true;
				if(myFlowListSize >= mMaxFlowListSize) // reach the end of the flow photo list
				{
					mShowListEnd = true;
				}
				else
				{
					mShowListEnd = false;
				}
			}
		}
	}
	
	/**
	 * Positions run in a fixed order: my-photo title, my photos, flow title, flows, end row.
	 * Example with both titles, 2 my photos and 3 flows: 0 is the my title, 1 and 2 are my photos,
	 * 3 is the flow title, 4 to 6 are flows, 7 is the end row.
	 */
	@Override
	public int getItemViewType(int position)
	{
		if(mShowEmptyList)
		{
			return MAIN_ITEM_TYPE_EMPTY_LIST;
		}
		
		int myListTitle = mMyPhotoListTitle ? 1 : 0;
		int flowListTitle = mFlowPhotoListTitle ? 1 : 0;
		int myPhotoListSize = (myPhotoList == null) ? 0 : myPhotoList.size();
		int myFlowListSize = (myFlowList == null) ? 0 : myFlowList.size();
		
		// Any position past the last flow row is the end row; getCount only reaches it when
		// mShowListEnd is set.
		if(position >= (myListTitle + myPhotoListSize + flowListTitle + myFlowListSize))
		{
			return MAIN_ITEM_TYPE_LIST_END;
		}
		else if(position >= (myListTitle + myPhotoListSize + flowListTitle))
		{
			return MAIN_ITEM_TYPE_FLOW_PHOTO;
		}
		else if(position >= (myListTitle + myPhotoListSize))
		{
			return MAIN_ITEM_TYPE_FLOW_PHOTO_TITLE;
		}
		else if(position >= (myListTitle))
		{
			return MAIN_ITEM_TYPE_MY_PHOTO;
		}
		return MAIN_ITEM_TYPE_MY_PHOTO_TITLE;
	}

	/**
	 * ListView keeps separate recycled views per type, so getView can cast the tag of a reused
	 * view to the holder for that type.
	 */
	@Override
	public int getViewTypeCount() 
	{
		return MAIN_ITEM_TYPE_MAX;
	}
	
	/**
	 * Adds the title and end rows to both list sizes; with the example above, 1 + 1 + 2 + 3 + 1
	 * gives 8 rows.
	 */
	@Override
	public int getCount() 
	{
		if(mShowEmptyList)
		{
			return 1;
		}
		
		int myListTitle = mMyPhotoListTitle ? 1 : 0;
		int flowListTitle = mFlowPhotoListTitle ? 1 : 0;
		int list_end = mShowListEnd ? 1 : 0;
		int myPhotoListSize = (myPhotoList == null) ? 0 : myPhotoList.size();
		int myFlowListSize = (myFlowList == null) ? 0 : myFlowList.size();
		return (myListTitle + flowListTitle + myPhotoListSize + myFlowListSize + list_end);
	}

	/**
	 * Returns the backing map for a photo row; empty-list, title and end rows get a new empty map,
	 * so lookups on them yield null.
	 */
	@Override
	public Object getItem(int position) 
	{
		HashMap<String,Object> item = new HashMap<String,Object>();
		int myPhotoListSize;
		if(mShowEmptyList)
		{
			return item;
		}
		
		int myListTitle = mMyPhotoListTitle ? 1 : 0;
		int flowListTitle = mFlowPhotoListTitle ? 1 : 0;
		myPhotoListSize = (myPhotoList == null) ? 0 : myPhotoList.size();
		
		int itemType = getItemViewType(position);
		if(itemType == MAIN_ITEM_TYPE_MY_PHOTO)
		{
			position -= myListTitle;
			return myPhotoList.get(position);
		}
		else if(itemType == MAIN_ITEM_TYPE_FLOW_PHOTO)
		{
			// Example: with both titles and 2 my photos, position 4 becomes index 4 - (1 + 2 + 1)
			// = 0 in myFlowList.
			position -= myListTitle + myPhotoListSize + flowListTitle;
			return myFlowList.get(position);
		}
		return item;
	}

	/**
	 * Every row reports id 0; nothing in this adapter reads item ids.
	 */
	@Override
	public long getItemId(int position) 
	{
		return 0;
	}
	
	
	/**
	 * Saving applies only to my-photo rows; the call does nothing for a flow row. The download
	 * runs on its own and reports back through DownLoadPicHandler.
	 */
	@Override
	public void onSavePic(int position) 
	{
		int itemType = getItemViewType(position);
		if(MAIN_ITEM_TYPE_MY_PHOTO == itemType)
		{
			HashMap<String,Object> item = (HashMap<String,Object>) getItem(position);
			String picUrl = (String)item.get("pic_url");
			String sender = (String)item.get("fromNumber");
			
			// The sender number and picture url are passed with the content resolver, which the
			// download uses to store the file.
			DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(sender, picUrl, mContext.getContentResolver(), new DownLoadPicHandler());
			downloadFlowPhoto.start();
		}
	}

	/**
	 * Deletes the picture at this row on the server and then, in the reply, from the local
	 * database and the list. My-photo and flow rows use different requests, reply checks and local
	 * tables.
	 */
	@Override
	public void onDelPic(int position) 
	{
		int itemPosition = position;
		int itemType = getItemViewType(position);
		// The row is taken now, so the reply acts on it even if the list has changed meanwhile.
		final HashMap<String,Object> delItem = (HashMap<String,Object>) getItem(position);
		
		if(itemType == MAIN_ITEM_TYPE_MY_PHOTO)
		{
			// my photo
			Handler myHandler = new Handler() 
			{  
				// A Handler made with no Looper argument belongs to the thread that creates it, so
				// this reply runs on the calling thread (the UI thread when a row action calls
				// it).
				public void handleMessage(Message msg) 
				{   
					// no need to check here
					HashMap<String,Object> item = delItem;
					// delete local photo item
					networkPhotoBase.deletePic((String) item.get("pic_url"));
					// update the display
					myPhotoList.remove(item);
					
					// The flags must be recomputed before the redraw, or getCount would still
					// count the removed row and getItem could index past the end.
					setListViewType();
					notifyDataSetChanged();
				}	  
			};
			
			HashMap<String,Object> item = (HashMap<String,Object>) getItem(itemPosition);
			String fromNum = (String) item.get("fromNumber");
			String picUrl = (String) item.get("pic_url");
			
			// Passes 1 as the request's mode argument together with the device id, sender number
			// and picture url.
			DeletePictureOrDownload deletePictureOrDownload = new DeletePictureOrDownload(machineId, fromNum, picUrl, 
					1, myHandler);
			deletePictureOrDownload.start();
		}
		
		else if(itemType == MAIN_ITEM_TYPE_FLOW_PHOTO)
		{
			// flow photo
			Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					Bundle b = msg.getData();
		       
					GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
		        
					// On a failed reply the row and its database record are both kept.
					if(response.success)
					{
						HashMap<String,Object> item = delItem;
						
						flowPhotobase.DeleteRecord((String)item.get("pic_id"));
						myFlowList.remove(item);
						
						setListViewType();
						notifyDataSetChanged();
					}
				}							
		    };
		    
		    // The second argument is myNumber when the picture's sender is someone else and empty
		    // when the user sent it.
		    String s_number = "";
		    HashMap<String,Object> item = (HashMap<String,Object>) getItem(position);
			s_number=(String)item.get("sender_number");
			
			//判断发布者是不是自己
			if(!(s_number.equals(myNumber)))
				s_number = myNumber;
			else
				s_number="";
		    // The picture id from the row selects the picture on the server and, in the reply, the
		    // local record to delete.
		    new DeleteFlowPicbyID((String)item.get("pic_id"),s_number, handler).start();
		}
	}

	/**
	 * Sends send_msg for the row: a private reply to the sender of a my-photo row, or a comment on
	 * a flow picture. The reply handler uses the row and type captured at call time.
	 */
	@Override
	public void onSendMsg(int position, final String send_msg) 
	{
		// The row is taken now, so the reply acts on it even if the list has changed meanwhile.
		final HashMap<String,Object> msgItem = (HashMap<String, Object>) getItem(position);
		final int msgType = getItemViewType(position);
		Handler sendMsgHand = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle b = msg.getData();
		       
				GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
		        
				// A failed reply only shows a failure toast; no local state changes.
				if(!response.success)
				{
					UIToast.showToast(mContext, "发送失败", 
			        		Gravity.CENTER, Toast.LENGTH_LONG);
				}
				else
				{
					int item_type = msgType;
					HashMap<String,Object> item = msgItem;
					
					if(item_type == MAIN_ITEM_TYPE_MY_PHOTO)
					{
						UIToast.showToast(mContext, "发送成功", 
				        		Gravity.CENTER, Toast.LENGTH_LONG);
					}
					else if(item_type == MAIN_ITEM_TYPE_FLOW_PHOTO)
					{
						// 如果是非vip，提醒发送成功
						if(!myVip)
						{
							InfoToast infoToast = new InfoToast(mContext);
							infoToast.makeText(mContext, "发送成功", 
									Gravity.CENTER, Toast.LENGTH_LONG).show();
						}
						
						// VIP comments are written straight into the local message table so they
						// appear under the picture without a reload.
						if(myVip)
						{
							HashMap<String,Object> mtmp = new HashMap<String,Object>();
					        
							mtmp.put("message", send_msg);
							// Stored as epoch milliseconds turned into a string.
							mtmp.put("create_time", ""+System.currentTimeMillis());
							if(myNickName != null &&  myNickName.length() > 0)
							{
								mtmp.put("sender", myNickName);
							}
							else
							{
								mtmp.put("sender", myNumber);
							}
							
							String pic_id = (String) item.get("pic_id");
							// Without a picture id the message has no record to belong to, so
							// nothing is stored and the view is not refreshed.
							if(pic_id != null && pic_id.length() > 0)
							{
								// update local flow photo item's message
								flowMessagebase.InsertItem(mtmp, pic_id);
						
								// The redraw is what shows the new comment, because getView reads
								// comments from flowMessagebase each time it binds a flow row.
								notifyDataSetChanged();
							}
						}
					}
				}
			}							
		};
			
		// 向服务器发送消息
		HashMap<String,Object> item = (HashMap<String, Object>) getItem(position);
		int item_type = getItemViewType(position);
		
		// Title and empty rows match neither branch, so no request is sent and the handler never
		// runs.
		if(item_type == MAIN_ITEM_TYPE_MY_PHOTO)
		{
			String userNumber = (String)item.get("fromNumber");
			
			new ReplyMessage(machineId, myNumber, userNumber, send_msg, sendMsgHand).start();
		}
		else if(item_type == MAIN_ITEM_TYPE_FLOW_PHOTO)
		{
			String picID = (String)item.get("pic_id");
			new AddFlowCommend(myNumber, picID, send_msg, sendMsgHand).start();
		}
		
	}
	
	/**
	 * Turns the download's integer result into a toast. A Bundle without the "success" key reads
	 * as 0.
	 */
	private class DownLoadPicHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// -1 is reported as a server error; 0 and 1 both report the picture as saved, only
			// with a long or short toast; any other value shows nothing.
			int res = msg.getData().getInt("success");
			
			switch(res)
			{
			case -1:
				InfoToast infoToast1 = new InfoToast(mContext);
				infoToast1.makeText(mContext, "服务器工作异常", 
						Gravity.CENTER, Toast.LENGTH_LONG).show();
				break;
				
			case 0:
				InfoToast infoToast2 = new InfoToast(mContext);
				infoToast2.makeText(mContext, "已保存到本地", 
						Gravity.CENTER, Toast.LENGTH_LONG).show();
				break;
				
			case 1:
				InfoToast infoToast3 = new InfoToast(mContext);
				infoToast3.makeText(mContext, "已保存到本地", 
						Gravity.CENTER, Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Keeps the first item seen for each sender number and drops the rest, preserving order.
	 * Example: senders 5, 7, 5, 9 give items 0, 1 and 3. A null list returns null and an empty
	 * list is returned as is.
	 */
	private ArrayList<HashMap<String,Object>> getDisplayListByUser(ArrayList<HashMap<String,Object>> flist)
	{
		int cnt;
		
		if(flist == null)
		{
			return null;
		}
		 
		cnt = flist.size();
		
		if(cnt > 0)
		{
			ArrayList<HashMap<String,Object>> ret = new ArrayList<HashMap<String,Object>>();
			
			HashMap<Integer,Object> userNoList = new HashMap<Integer,Object>();
			Integer senderNum;

			for(int i=0;i<cnt;i++)
			{
				HashMap<String,Object> item = flist.get(i);
				// Sender numbers are compared as Integer, so "007" and "7" count as the same
				// sender; a value that does not parse as an int throws NumberFormatException.
				senderNum =new Integer((String) item.get("sender_number"));
			
				if(!userNoList.containsKey(senderNum))
				{
					userNoList.put(senderNum, null);
					ret.add(item);
				}
			}
			return ret;
		}
		return flist;
	}
	
	
	/**
	 * Builds or reuses the row view for its type, then binds the data. Every bind sets text,
	 * visibility and listeners again, because a recycled view still holds the state of the row it
	 * showed before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		int itemType = getItemViewType(position);
		MyPhotoViewHolder myPhotoViewHolder = null;
		MenuViewHolder menuViewHolder = null;
		FlowViewHolder flowViewHolder = null;
		
		// A new view is inflated and its child views looked up once into a holder stored in the
		// tag; reused views skip the lookups.
		if(convertView == null)
		{
			switch (itemType) 
			{
			case MAIN_ITEM_TYPE_EMPTY_LIST:
				convertView = inflater.inflate(R.layout.main_empty_layout, null);
				// The empty row stores itself as its tag; its text view is found again on each
				// bind instead.
				convertView.setTag(convertView);
				break;
				
			case MAIN_ITEM_TYPE_MY_PHOTO_TITLE:
			case MAIN_ITEM_TYPE_FLOW_PHOTO_TITLE:
				menuViewHolder = new MenuViewHolder();
				convertView = inflater.inflate(R.layout.main_menu_layout, null);
				menuViewHolder.tv_title = 
						(TextView)convertView.findViewById(R.id.tv_title);
				menuViewHolder.btn_top = 
						(Button)convertView.findViewById(R.id.btn_hot);
				convertView.setTag(menuViewHolder);
				break;
				
			case MAIN_ITEM_TYPE_MY_PHOTO:
				myPhotoViewHolder = new MyPhotoViewHolder();
				convertView = inflater.inflate(R.layout.main_item_layout, null);
				myPhotoViewHolder.tv_time = 
						(TextView)convertView.findViewById(R.id.send_time);
				
				myPhotoViewHolder.imageView = 
						(ImageView)convertView.findViewById(R.id.gridImageView);
				myPhotoViewHolder.progressBar = 
						(ProgressBar)convertView.findViewById(R.id.progressBar);
				myPhotoViewHolder.tv_commend = 
						(TextView) convertView.findViewById(R.id.message_display);
				
				myPhotoViewHolder.tv_sender = 
						(TextView)convertView.findViewById(R.id.from_sb);
				
				myPhotoViewHolder.btn_commend = 
						(TextView)convertView.findViewById(R.id.btn_commend);
				myPhotoViewHolder.btn_more = 
						(TextView)convertView.findViewById(R.id.btn_more);
				convertView.setTag(myPhotoViewHolder);
				break;
				
			case MAIN_ITEM_TYPE_FLOW_PHOTO:
				flowViewHolder = new  FlowViewHolder();
				convertView = inflater.inflate(R.layout.main_flow_layout, null);
				flowViewHolder.tv_time=
						(TextView) convertView.findViewById(R.id.send_time);
				flowViewHolder.tv_location=
						(TextView) convertView.findViewById(R.id.from_location);
				
				flowViewHolder.imageView =
						(ImageView) convertView.findViewById(R.id.gridImageView);
				flowViewHolder.progressBar = 
						(ProgressBar) convertView.findViewById(R.id.progressBar);
				flowViewHolder.tv_commend = 
						(TextView) convertView.findViewById(R.id.message_display);
				flowViewHolder.tv_sender=
						(TextView) convertView.findViewById(R.id.from_sb);
				flowViewHolder.icon_vip =
						convertView.findViewById(R.id.icon_vip);
				
				flowViewHolder.btn_follow = 
						(TextView) convertView.findViewById(R.id.btn_follow);
				flowViewHolder.btn_commend = 
						(TextView) convertView.findViewById(R.id.btn_commend);
				
				flowViewHolder.icon_split1 = 
						convertView.findViewById(R.id.ver_split_1);
				flowViewHolder.icon_split2 = 
						convertView.findViewById(R.id.ver_split_2);
				
				flowViewHolder.btn_praise = 
						(TextView) convertView.findViewById(R.id.btn_praise);
				flowViewHolder.tv_money = 
						(TextView) convertView.findViewById(R.id.tv_money);
				flowViewHolder.btn_money = 
						(TextView) convertView.findViewById(R.id.btn_money);
				
				flowViewHolder.btn_more = 
						(TextView) convertView.findViewById(R.id.btn_more);
				flowViewHolder.tv_total_pic =
						(TextView) convertView.findViewById(R.id.text_total_pic);
				flowViewHolder.btn_commend2 = 
						(TextView) convertView.findViewById(R.id.btn_commend2);
				convertView.setTag(flowViewHolder);
				break;
				
			case MAIN_ITEM_TYPE_LIST_END:
				// The end row is static and gets no tag; no later code reads it.
				convertView = inflater.inflate(R.layout.main_end_layout, null);
				break;
				
			default:
				break;
			}
		}
		else
		{
			// The empty and end rows have no holder, so the default branch leaves all holders null
			// for them.
			switch (itemType) 
			{
			case MAIN_ITEM_TYPE_MY_PHOTO_TITLE:
			case MAIN_ITEM_TYPE_FLOW_PHOTO_TITLE:
				menuViewHolder = (MenuViewHolder) convertView.getTag();
				break;
				
			case MAIN_ITEM_TYPE_MY_PHOTO:
				myPhotoViewHolder = (MyPhotoViewHolder) convertView.getTag();
				break;
				
			case MAIN_ITEM_TYPE_FLOW_PHOTO:
				flowViewHolder = (FlowViewHolder)convertView.getTag();
				break;
				
			default:
				break;
			}
		}
		// Listeners capture this position, so after the list changes a click looks up whatever row
		// now sits there, until getView binds this view again.
		final int itemPosition = position; 
		switch (itemType) 
		{
		case MAIN_ITEM_TYPE_EMPTY_LIST:
			TextView tv_empty = (TextView)convertView.findViewById(R.id.main_empty_text);
			if(tv_empty != null)
			{
				// The empty row doubles as a loading indicator while the caller reports a load in
				// progress.
				if(mIsLoading)
				{
					tv_empty.setText("努力加载中...");
				}
				else
				{
					// no pic to be loaded
					tv_empty.setText("没有新照片(¬_¬)");
				}
			}
			break;
			
		case MAIN_ITEM_TYPE_MY_PHOTO_TITLE:
		case MAIN_ITEM_TYPE_FLOW_PHOTO_TITLE:
			if (itemType == MAIN_ITEM_TYPE_MY_PHOTO_TITLE) 
			{
				menuViewHolder.tv_title.setText("来自好友");
				menuViewHolder.btn_top.setVisibility(View.GONE);
			} 
			else
			{
				menuViewHolder.tv_title.setText("摄友佳作");
				menuViewHolder.btn_top.setVisibility(View.GONE);
			}
			break;
			
		case MAIN_ITEM_TYPE_MY_PHOTO:
			HashMap<String,Object> item = (HashMap<String,Object>) getItem(position);
			String pic_url = (String) item.get("pic_url");
			String str_time = (String) item.get("postTime");
			String str_message = (String) item.get("Message");
			String userName = (String) item.get("fromUser");
			
			// Times containing a comma are shown as given; others go through
			// FormatterTime.GetDistance for a relative time. A null postTime throws here.
			if(str_time.contains(","))
			{
				//2015.4.27,15:26:52格式的时间
				myPhotoViewHolder.tv_time.setText(str_time);
			}
			else
			{
				//其他格式的时间:09 11 12:03,格式化成几时几分钟前
				FormatterTime formatterTime = new FormatterTime();
				myPhotoViewHolder.tv_time.setText(formatterTime.GetDistance(str_time));
			}
			// The url is kept in the image view's tag so the view records which picture it was
			// bound to.
			myPhotoViewHolder.imageView.setTag(pic_url);
			
			final MyPhotoViewHolder finalMyPhotoViewHolder = myPhotoViewHolder;
			// Picasso loads the picture resized to 400 by 300 and center-cropped, with a
			// placeholder colour while loading and an error image on failure; either outcome hides
			// the progress bar.
			Picasso
				.with(mContext)
				.load(pic_url)
				.resize(400, 300)
				.centerCrop()
				.placeholder(R.color.grid_back)
				.error(R.drawable.fail_loading)
				.into(myPhotoViewHolder.imageView, new Callback() 
				{
					@Override
					public void onSuccess() 
					{
						finalMyPhotoViewHolder.progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onError()
					{
						finalMyPhotoViewHolder.progressBar.setVisibility(View.GONE);
					}
				});
			
			if (str_message != null && !"".equals(str_message))
			{	
				myPhotoViewHolder.tv_commend.setVisibility(View.VISIBLE);
				myPhotoViewHolder.tv_commend.setText(str_message);
			}
			else
			{
				myPhotoViewHolder.tv_commend.setVisibility(View.GONE);
			}
			
			// A name ending in "(vip)" loses those 5 characters, so "abc(vip)" shows as "abc".
			if(userName != null && userName.endsWith("(vip)"))
			{
				userName = userName.substring(0,userName.length() - 5);
			}
			
			myPhotoViewHolder.tv_sender.setText(userName);
			
			myPhotoViewHolder.btn_commend.setText(mContext.getString(R.string.icon_command)+"悄悄话");
			myPhotoViewHolder.btn_commend.setTypeface(iconfontFace);
			
			myPhotoViewHolder.btn_more.setTypeface(iconfontFace);
			TextView btn_more = myPhotoViewHolder.btn_more;
			// The more button opens the sender's pictures using sender details from the local
			// import list, looked up by fromNumber.
			btn_more.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v) 
				{
					HashMap<String,Object> item = (HashMap<String,Object>) getItem(itemPosition);
					
					ImportListbase importListbase = new ImportListbase(mContext);
					
					String userNumber = (String) item.get("fromNumber");
					
					HashMap<String,Object> senderInfo = importListbase.GetSenderList(userNumber);
					if(senderInfo != null)
					{
						// Any missing field throws on toString, and the empty catch then drops the
						// click without calling back.
						try 
						{
							String user_name = senderInfo.get("user_name").toString();
							String user_number = senderInfo.get("user_number").toString();
							String is_friend = senderInfo.get("is_friend").toString();
							String user_remark = senderInfo.get("user_remark").toString();
							String count = senderInfo.get("pic_count").toString();
							String machine_id = "";
							// The machine id is only read when the sender has pictures; with a
							// pic_count of "0" an empty machine id is passed.
							if(!count.equals("0"))
							{
								machine_id = senderInfo.get("machine_id").toString();
							}
							
							mCallback.viewMyPictures(myNumber, machine_id, user_name, user_number, user_remark, is_friend);
							
						} 
						catch (Exception e) 
						{
						}
					}
				}
			});
		
			myPhotoViewHolder.btn_commend.setOnClickListener(new View.OnClickListener()
			{
	
				public void onClick(View v) 
				{
					String hintText =  "给点鼓励或建议!";
					// The dialog gets this adapter and the position, and the send is expected to
					// come back through onSendMsg.
					mCallback.showSendMsgDialog(MainItemAdapter.this, itemPosition, hintText);
				}
				
			});
			
			// Returning true consumes the long press, so the plain click listener below does not
			// also fire.
			myPhotoViewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v) 
				{
					mCallback.showActionSheet(MainItemAdapter.this, itemPosition, true, true);
					return true;
				}
				
			});
			
			myPhotoViewHolder.imageView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					HashMap<String,Object> item = (HashMap<String,Object>) getItem(itemPosition);
					String url = (String)item.get("pic_url");
					String sender = (String)item.get("fromUser");
					String sender_number = (String) item.get("fromNumber");
					String pic_id = (String) item.get("id");
					
					// The boolean flags passed differ from those the flow rows use below.
					mCallback.viewPicture(url, sender, sender_number, pic_id, true , true, false);
				}

			});
			break;
				
		case MAIN_ITEM_TYPE_FLOW_PHOTO:
			HashMap<String,Object> flowItem = (HashMap<String,Object>) getItem(position);			
			String flowPicUrl = (String) flowItem.get("pic_url");
			String flowTime = (String) flowItem.get("take_time");
			String flowMessage = (String) flowItem.get("message");
			String flowSender = (String) flowItem.get("sender");
			String praised = (String) flowItem.get("praised");
			String collect_time = (String) flowItem.get("collect_num");
			
			// Same time rule as my-photo rows, read from take_time; a null value throws here.
			if(flowTime.contains(","))
			{
				//2015.4.27,15:26:52格式的时间
				flowViewHolder.tv_time.setText(flowTime);
			}
			else
			{
				//其他格式的时间:09 11 12:03,显示格式为几时几分钟前
				FormatterTime formatterTime = new FormatterTime();
				flowViewHolder.tv_time.setText(formatterTime.GetDistance(flowTime));
			}
			
			//显示生成照片的位置信息
			String location=(String)flowItem.get("location");
			// An empty or missing location shows a fixed placeholder name, so the field never
			// carries over from a recycled row.
			if(location==null || "".equals(location))
				location="火星";
			flowViewHolder.tv_location.setText(location);
			
			flowViewHolder.imageView.setTag(flowPicUrl);
			final FlowViewHolder finalFlowViewHolder = flowViewHolder;
			Picasso
					.with(mContext)
					.load(flowPicUrl)
					.resize(400, 300)
					.centerCrop()
					.placeholder(R.color.grid_back)
					.error(R.drawable.fail_loading)
					.into(flowViewHolder.imageView, new Callback()
					{
						@Override
						public void onSuccess() 
						{
							finalFlowViewHolder.progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError()
						{
							finalFlowViewHolder.progressBar.setVisibility(View.GONE);
						}
					});
			
			flowViewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v) 
				{
					mCallback.showActionSheet(MainItemAdapter.this, itemPosition, false, true);
					return true;
				}
				
			});
			
			// An empty sender name is replaced by a fixed anonymous label before the picture
			// viewer opens; a null sender would throw at equals.
			flowViewHolder.imageView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					HashMap<String,Object> item = (HashMap<String,Object>) getItem(itemPosition);
					String url = (String)item.get("pic_url");
					String sender = (String)item.get("sender");
					if(sender.equals(""))
					{
						sender = "佚名";
					}
					
					String sender_number = (String) item.get("sender_number");
					String pic_id = (String) item.get("pic_id");
					
					mCallback.viewPicture(url, sender, sender_number, pic_id, false, true, true);
				}

			});
			
			if (flowMessage != null && !"".equals(flowMessage))
			{
				flowViewHolder.tv_commend.setVisibility(View.VISIBLE);
				flowViewHolder.tv_commend.setText(flowMessage);
			}
			else
			{
				flowViewHolder.tv_commend.setVisibility(View.GONE);
			}
			
			String u_name = flowSender;
			boolean is_vip = false;
			// Besides trimming the suffix, a "(vip)" name turns on the VIP icon for this row.
			if(u_name != null && u_name.endsWith("(vip)"))
			{
				is_vip = true;
				u_name = u_name.substring(0,u_name.length() - 5); // remove the string "(vip)" at the end
			}
			// The name is passed through FormatterTime.StringFormatter before display.
			u_name = FormatterTime.StringFormatter(u_name);
			flowViewHolder.tv_sender.setText(u_name);
			if (is_vip) 
			{
				flowViewHolder.icon_vip.setVisibility(View.VISIBLE);
			} 
			else 
			{
				flowViewHolder.icon_vip.setVisibility(View.GONE);
			}
			
			flowViewHolder.btn_more.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					HashMap<String,Object> item = (HashMap<String,Object>) getItem(itemPosition);
					String sender_name = (String)item.get("sender");
					String sender_number = (String) item.get("sender_number");
					String followed = (String) item.get("followed");
					if(followed != null && followed.equals("1"))
					{
						mCallback.viewUserFlowPictures(sender_name, sender_number, true);
						
					}
					else
					{
						mCallback.viewUserFlowPictures(sender_name, sender_number, false);
					}
				}
			});
			
			finalFlowViewHolder.btn_more.setTypeface(iconfontFace);
			
			// In own-flow mode the more button and its separator are hidden together, so no stray
			// separator stays in the row.
			if(mMyFlowListOnly)
			{
				finalFlowViewHolder.btn_more.setVisibility(View.GONE);
				finalFlowViewHolder.icon_split2.setVisibility(View.GONE);
			}
			else
			{
				finalFlowViewHolder.btn_more.setVisibility(View.VISIBLE);
				finalFlowViewHolder.icon_split2.setVisibility(View.VISIBLE);
			}
			
			// The picture count badge shows only for a value other than "0"; null also hides it.
			String totalPic = (String) flowItem.get("total_pic");
			if(totalPic != null && !totalPic.equals("0"))
			{
				finalFlowViewHolder.tv_total_pic.setText(totalPic);
				finalFlowViewHolder.tv_total_pic.setVisibility(View.VISIBLE);
			}
			else
			{
				finalFlowViewHolder.tv_total_pic.setVisibility(View.GONE);
			}
			
			// Any praised value other than "0" shows the button in the highlight colour; a null
			// value throws here.
			if(praised.equals("0"))
			{
				flowViewHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.no_state));
			}
			else
			{
				flowViewHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.orange));
			}
			
			flowViewHolder.btn_praise.setText(mContext.getString(R.string.icon_praise)+" "+ collect_time);
			flowViewHolder.btn_praise.setTypeface(iconfontFace);
			
			
			// The follow button is hidden on every bind, so it never shows.
			flowViewHolder.btn_follow.setVisibility(View.GONE);
			
			String money = (String)flowItem.get("money");
			flowViewHolder.btn_money.setText(money+"元");
			// INVISIBLE rather than GONE keeps the space of the money views, so the row layout
			// does not shift between rows with and without a reward. A null money value throws at
			// equals.
			if (money.equals("0"))
			{
				flowViewHolder.btn_money.setVisibility(View.INVISIBLE);
				flowViewHolder.tv_money.setVisibility(View.INVISIBLE);
			}
			else
			{
				flowViewHolder.btn_money.setVisibility(View.VISIBLE);
				flowViewHolder.tv_money.setVisibility(View.VISIBLE);
			}
			
			// VIP users always get the comment button; non-VIP users get a private message button
			// except in own-flow mode or on their own pictures.
			if (myVip) 
			{
				finalFlowViewHolder.btn_commend.setText("评论");
				finalFlowViewHolder.btn_commend.setVisibility(View.VISIBLE);
				finalFlowViewHolder.icon_split1.setVisibility(View.VISIBLE);
			}
			else 
			{
				String sender_number = (String) flowItem.get("sender_number");
				if(mMyFlowListOnly 
						|| (sender_number != null && sender_number.equals(myNumber)))
				{
					// title page or self sended flow pictures,can not send message
					finalFlowViewHolder.btn_commend.setVisibility(View.GONE);
					finalFlowViewHolder.icon_split1.setVisibility(View.GONE);
				}
				else
				{
					finalFlowViewHolder.btn_commend.setText("悄悄话");
					finalFlowViewHolder.btn_commend.setVisibility(View.VISIBLE);
					finalFlowViewHolder.icon_split1.setVisibility(View.VISIBLE);
				}
			}
			finalFlowViewHolder.btn_commend.setTypeface(iconfontFace);
			
			// The animation plays at once, before the server answers, so it also plays when the
			// praise is rejected.
			flowViewHolder.btn_praise.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view) 
				{
					//给赞后的图标变化
					YoYo.with(Techniques.RubberBand).duration(1000).playOn(finalFlowViewHolder.btn_praise);
					final HashMap<String,Object> praiseItem = (HashMap<String,Object>) getItem(itemPosition);
					
					Handler praiseHandler = new Handler() 
					{
						public void handleMessage(Message msg) 
						{				         
							Bundle b = msg.getData();
				       
							GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
				        
							if(response.success)
							{
										        
								// The count is raised in the map held by the list, so the redraw
								// shows the new number and colour without a reload; the database
								// is updated to match. A non-numeric collect_num throws
								// NumberFormatException.
								int p_num = Integer.valueOf((String)praiseItem.get("collect_num"));
								p_num += 1;
								praiseItem.put("collect_num", p_num + "");
								praiseItem.put("praised", "1");
								
								String pic_id = praiseItem.get("pic_id").toString();
								flowPhotobase.UpdatePraiseNumber(pic_id, p_num);
								
								// No check stops repeated praise: each tap sends a request, and
								// each success adds one more.
								notifyDataSetChanged();
							}
						}
					};

					String pic_id = praiseItem.get("pic_id").toString();
					PraisePhoto praisePhoto = new PraisePhoto(pic_id, myNumber, praiseHandler);
					praisePhoto.start();
				}
			});
			
			flowViewHolder.btn_commend.setOnClickListener(new View.OnClickListener()
			{
	
				public void onClick(View v) 
				{
					// The item fetched here is not used; the send path reads the row again in
					// onSendMsg.
					HashMap<String,Object> item = (HashMap<String,Object>) getItem(itemPosition);
					String hintText =  "给点鼓励或建议!";
					mCallback.showSendMsgDialog(MainItemAdapter.this, itemPosition, hintText);
				}
			});

			// Both money views show the same reward toast.
			flowViewHolder.btn_money.setOnClickListener(new View.OnClickListener()
			{
	
				public void onClick(View v) 
				{
					UIToast.showToastLongTime(mContext, "联系[示例相册]微信公众号领取奖金！");
				}
			});

			flowViewHolder.tv_money.setOnClickListener(new View.OnClickListener()
			{
	
				public void onClick(View v) 
				{
					UIToast.showToastLongTime(mContext, "联系[示例相册]微信公众号领取奖金！");
				}
			});
			
			// Comments come from the local message table, so VIP comments stored in onSendMsg
			// appear here after the redraw.
			String pic_id = (String) flowItem.get("pic_id");
			// 从本地数据库获取评论
			ArrayList<HashMap<String, Object>> commendList = flowMessagebase.GetMessageList(pic_id);
			String displayComment = null;
			
			if(commendList == null || (commendList.size() == 0))
			{
				flowViewHolder.btn_commend2.setVisibility(View.GONE);
			}
			else
			{
				// Each comment becomes a "sender: message" line, with lines joined by newlines. A
				// comment with no sender adds only its separator, so a list where no comment has a
				// sender ends up as whitespace only.
				for (HashMap<String,Object> commentItem : commendList)
				{
					if(displayComment == null)
					{
						displayComment = "";
					}
					else
					{
						displayComment += "\n";
					}
					
					String val = (String) commentItem.get("sender"); 
					if(val != null && val.length() > 0)
					{
						if(val.endsWith("(vip)"))
						{
							val = val.substring(0,val.length() - 5); // remove the string "(vip)" at the end
						}
						
						displayComment += val;
						displayComment += ": ";
						displayComment += (String) commentItem.get("message");
					} 
				}
				
				// Whitespace-only text from the loop hides the comment view instead of showing a
				// blank block.
				if(displayComment != null && displayComment.trim().length() > 0)
				{
					flowViewHolder.btn_commend2.setVisibility(View.VISIBLE);
					flowViewHolder.btn_commend2.setText(displayComment);
				}
				else
				{
					flowViewHolder.btn_commend2.setVisibility(View.GONE);
				}
			}
			break;
	
		default:
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Holds the title row's views; the button is hidden on every bind.
	 */
	static class MenuViewHolder
	{
		TextView tv_title;
		Button btn_top;
	}

	/**
	 * Holds the my-photo row's views so binds avoid repeated findViewById calls.
	 */
	static class MyPhotoViewHolder
	{
		TextView tv_time;
		ProgressBar progressBar;
		TextView tv_commend;
		TextView tv_sender;
		ImageView imageView;
		TextView btn_commend;
		TextView btn_more;
	}
	
	/**
	 * Holds the flow row's views; fields map to the ids looked up in getView, and the two
	 * separators sit beside the comment and more buttons.
	 */
	static class FlowViewHolder
	{
		TextView tv_time;
		TextView tv_location;
		ProgressBar progressBar;
		TextView tv_commend;
		TextView tv_sender;
		ImageView imageView;
		View icon_vip;
		TextView btn_more;
		TextView btn_follow;
		TextView btn_praise;
		TextView btn_money;
		TextView tv_money;
		TextView tv_total_pic;
		TextView btn_commend;
		View icon_split1;
		View icon_split2;
		TextView btn_commend2;
	}
}
