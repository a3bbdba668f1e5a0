/*
 * Feeds a ListView with photo-flow posts held as string maps, plus one footer row at the end.
 * SetListItemAll installs the list and the server's total; getCount, getItemViewType and getView
 * then agree that rows below count are posts and the last row is either an end marker or a
 * load-more row that calls the activity's ToolbarCallback. Praise and delete requests are started
 * with start() and report back through a Handler; on success the adapter updates the in-memory map
 * and the local FlowSbPhotobase store. Comments under each post are read from FlowSbMessagebase
 * each time a row is bound.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewSbFlowsActivity;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.FlowSbMessagebase;
import com.example.MobilePhotokx.database.FlowSbPhotobase;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowSbDetailAdapter extends BaseAdapter {
	/**
	 * Rows of string fields keyed by names such as pic_id, pic_url and collect_num; getView calls
	 * toString on most of them, so a post map missing one of those keys throws while binding.
	 */
	private ArrayList<HashMap<String, String>> img_url;
	private Context mContext;
	private LayoutInflater mInflater;
	private FlowSbPhotobase flowSbPhotobase;
	private FlowSbMessagebase flowSbMessagebase;
	
	private ViewSbFlowsActivity.ToolbarCallback callback;
	private String myNickname;
	private String myNumber;
	private boolean myVip = false;
	private String userNumber;
	/**
	 * Number of post rows; getCount resets it to img_url.size() on every call, so the other
	 * methods see the current list length once the ListView has asked for the count.
	 */
	private int count = 0;
	/**
	 * Total number of posts reported; once count reaches it the footer switches from the load-more
	 * layout to the end layout.
	 */
	private int totalLength = 0;
	private Typeface iconfontFace;

	/**
	 * Replaces the list without redrawing; count is clamped to the new size only if it was
	 * positive, e.g. count 20 with 15 new rows gives 15.
	 */
	public void SetListItemAll(ArrayList<HashMap<String, String>> alist, int totalCount) {
		img_url = alist;
		totalLength = totalCount;
		if (count > 0)
			count = alist.size() < count ? alist.size() : count;
		else
			count = 0;
	}
	
	public int getListLength(){
		return img_url.size();
	}
	
	/**
	 * Raises count by 10, capped at the list size, then redraws: with 25 rows and count 20 it
	 * becomes 25.
	 */
	public void addCount() {
		count += 10;
		if (count > img_url.size())
			count = img_url.size();
		notifyDataSetChanged();
	}

	public FlowSbDetailAdapter(Context context, String number, String nickname, boolean vip, String user_num,
			ViewSbFlowsActivity.ToolbarCallback menuCallback) {
		super();
		this.mContext = context;

		myNumber = number;
		myNickname = nickname;
		myVip = vip;
		userNumber = user_num;

		flowSbPhotobase = new FlowSbPhotobase(mContext);
		flowSbMessagebase = new FlowSbMessagebase(mContext);
		callback = menuCallback;

		this.mInflater = LayoutInflater.from(context);
		img_url = new ArrayList<HashMap<String, String>>();
		// Icon font applied to the comment and praise buttons so their icon glyphs render.
		iconfontFace = Typeface.createFromAsset(mContext.getAssets(), "iconfont/iconfont.ttf");
	}

	/**
	 * Always one more than the list size, since both branches of the conditional give count + 1;
	 * the extra row is the footer built in getView.
	 */
	public int getCount() {
		count = img_url.size();
		Logger.e("count", count + "  " + totalLength);
		return (count < totalLength) ? (count + 1) : (count + 1);
	}
	
	/**
	 * True once the list holds at least as many posts as totalLength.
	 */
	public boolean getLoadEnd() {
		return count < totalLength ? false : true;
	}

	public HashMap<String, String> getItem(int i) {
		return img_url.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	/**
	 * Returns null for the footer position or anything at or beyond count.
	 */
	public String getPicId(int position) {
		HashMap<String, String> temp;
		if (position < count) {
			temp = img_url.get(position);
			return temp.get("pic_id").toString();
		}
		return null;
	}

	public String getMessage(int position) {
		HashMap<String, String> temp;
		if (position < count) {
			temp = img_url.get(position);
			return temp.get("message").toString();
		}
		return null;
	}
	
	/**
	 * 0 for posts, 1 for the load-more footer, 2 for the end footer; the ListView recycles a view
	 * only into a row of the same type, so a post layout is never handed back for a footer.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position < count)
			return 0;
		else {
			if (count >= totalLength)
				return 2;
			else
				return 1;
		}
	}
	
	/**
	 * Must cover the three values getItemViewType can return.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	static class ViewHolder {
		TextView time_textview;
		TextView tv_location;
		TextView mess_display;
		ImageView image;
		Button btn_commend;
		TextView btn_commend2;

		View icon_split;
		Button btn_praise;
		ProgressBar progressBar;
		TextView btn_money;
		TextView tv_money;
	}

	public View getView(final int i, View convertView, ViewGroup viewGroup) {
		// A fresh holder is filled only when a post layout is inflated; a recycled view supplies
		// its stored holder instead, and footer views never get a tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			if (i < count) {
				convertView = mInflater.inflate(R.layout.main_flow_sb_layout, null);
				holder.time_textview = (TextView) convertView.findViewById(R.id.send_time);
				holder.tv_location = (TextView) convertView.findViewById(R.id.from_location);
				holder.image = (ImageView) convertView.findViewById(R.id.gridImageView);
				holder.mess_display = (TextView) convertView.findViewById(R.id.message_display);

				holder.btn_commend = (Button) convertView.findViewById(R.id.btn_commend);
				holder.icon_split = convertView.findViewById(R.id.ver_split_1);
				holder.btn_praise = (Button) convertView.findViewById(R.id.btn_praise);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				holder.btn_commend2 = (TextView) convertView.findViewById(R.id.btn_commend2);

				holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
				holder.btn_money = (TextView) convertView.findViewById(R.id.btn_money);
				convertView.setTag(holder);
			} else { // 列表尾部：已全部加载或加载更多
				Logger.e("FLow", count + " :  " + totalLength);
				if (count >= totalLength)
					convertView = mInflater.inflate(R.layout.main_end_layout, null);
				else
					convertView = mInflater.inflate(R.layout.flow_loadmore_layout, null);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Post row: bind the fields of the map at position i.
		if (i < count) {
			final HashMap<String, String> tmp = img_url.get(i);
			final String pic_id = tmp.get("pic_id").toString();
			final String picUrl = tmp.get("pic_url").toString();
			final String str_time = tmp.get("take_time").toString();
			String str_message = tmp.get("message").toString();
			final String sender = tmp.get("sender").toString();
			final String sender_number = tmp.get("sender_number").toString();
			String collect_time = tmp.get("collect_num").toString();
			String praised = tmp.get("praised").toString();
			String followed = tmp.get("followed").toString();
			String expanded = tmp.get("expanded");
			holder.time_textview.setText(str_time);
			String location = tmp.get("location");
			// A missing or empty location falls back to a fixed placeholder place name.
			if (location == null || "".equals(location)) {
				location = "火星";
			}
			holder.tv_location.setText(location);
			holder.image.setTag(picUrl);
			if (str_message.length() > 0) {
				holder.mess_display.setVisibility(View.VISIBLE);
				holder.mess_display.setText(str_message);
			} else
				holder.mess_display.setVisibility(View.GONE);

			// The comment button and its divider are shown only to VIP viewers.
			if (myVip) {
				holder.btn_commend.setText("评论");
				holder.btn_commend.setVisibility(View.VISIBLE);
				holder.icon_split.setVisibility(View.VISIBLE);
			} else {
				holder.btn_commend.setText("悄悄话");
				holder.btn_commend.setVisibility(View.GONE);
				holder.icon_split.setVisibility(View.GONE);
			}
			holder.btn_commend.setTypeface(iconfontFace);

			String money = tmp.get("money");
			holder.btn_money.setText(money + "元");
			// money must be present, as equals is called on it; "0" hides the money views with
			// INVISIBLE, so the row keeps its layout space.
			if (!money.equals("0")) {
				holder.btn_money.setVisibility(View.VISIBLE);
				holder.tv_money.setVisibility(View.VISIBLE);
			} else {
				holder.btn_money.setVisibility(View.INVISIBLE);
				holder.tv_money.setVisibility(View.INVISIBLE);
			}

			holder.btn_money.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UIToast.showToastLongTime(mContext, "联系[示例相册]微信公众号领取奖金！");
				}
			});

			holder.tv_money.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UIToast.showToastLongTime(mContext, "联系[示例相册]微信公众号领取奖金！");
				}
			});

			// praised "0" gives the neutral colour; any other value gives orange.
			if (praised.equals("0"))
				holder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.no_state));
			else
				holder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.orange));

			holder.btn_praise.setText(mContext.getString(R.string.icon_praise) + " " + collect_time);
			holder.btn_praise.setTypeface(iconfontFace);

			holder.image.setTag(picUrl);
			final ViewHolder finalHolder = holder;
			// Loads the picture resized to 400x300 and centre-cropped; the progress bar is hidden
			// whether the load succeeds or fails.
			Picasso.with(mContext).load(picUrl).resize(400, 300).placeholder(R.color.grid_back).centerCrop()
					.error(R.color.grid_back).into(holder.image, new com.squareup.picasso.Callback() {
						@Override
						public void onSuccess() {
							finalHolder.progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
							finalHolder.progressBar.setVisibility(View.GONE);
						}
					});

			holder.btn_commend.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// The id is looked up again through getPicId, which gives null if i is no
					// longer below count.
					callback.showTextBox(getPicId(i), sender);
				}
			});

			final HashMap<String, String> finalTmp = tmp;
			holder.btn_praise.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					YoYo.with(Techniques.RubberBand).duration(1000).playOn(finalHolder.btn_praise);
					// On success the Handler increments the stored collect_num, marks the post
					// praised, saves the new number locally and repaints the button, e.g.
					// collect_num "4" becomes "5" and the button turns orange.
					Handler handler_praise = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Bundle b = msg.getData();
							GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
							if (response.success) {
								int p_num = Integer.parseInt(finalTmp.get("collect_num").toString());
								p_num++;
								finalTmp.put("collect_num", "" + p_num);
								finalTmp.put("praised", "1");
								img_url.set(i, finalTmp);
								String pic_id = finalTmp.get("pic_id").toString();
								flowSbPhotobase.UpdatePraiseNumber(pic_id, p_num);
								finalHolder.btn_praise.setText(mContext.getString(R.string.icon_praise) + " " + p_num);
								finalHolder.btn_praise
										.setTextColor(mContext.getResources().getColor(R.color.orange));
							}
						}
					};
					String pic_id = finalTmp.get("pic_id").toString();
					Log.e("praise_id", pic_id);
					PraisePhoto praisePhoto = new PraisePhoto(pic_id, myNumber, handler_praise);
					praisePhoto.start();
				}
			});

			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(mContext, ViewWebPictureActivity.class);
					intent.putExtra("url", picUrl);
					intent.putExtra("sender", sender);
					intent.putExtra("sender_number", sender_number);
					intent.putExtra("id", pic_id);
					intent.putExtra("from_flow", true);
					intent.putExtra("from_top", false);
					intent.putExtra("en_del", true);
					intent.putExtra("en_save", false);
					mContext.startActivity(intent);
				}
			});

			// Returning true consumes the long press, so the click listener that opens the viewer
			// does not also fire.
			holder.image.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Logger.e("long", "click");
					callback.showActionSheet(i);
					return true;
				}
			});

			// Comments come from the local message store for this pic_id and are joined one per
			// line as "sender: message".
			ArrayList<HashMap<String, Object>> commendList = flowSbMessagebase.GetMessageList(pic_id);
			if (commendList == null || commendList.size() == 0) {
				holder.btn_commend2.setVisibility(View.GONE);
			} else {
				String displayComment = null;
				for (HashMap<String, Object> commentItem: commendList) {
					// The first entry starts the text and each later one first adds a line break,
					// even when its sender is empty and nothing else is appended.
					if (displayComment == null) {
						displayComment = "";
					} else {
						displayComment += "\n";
					}

					String val = (String)commentItem.get("sender");
					if (val != null && val.length() > 0) {
						// 去掉发送者名字后面的 "(vip)"
						if (val.endsWith("(vip)")) {
							// Removes the five characters of the suffix, e.g. "name(vip)" becomes
							// "name".
							val = val.substring(0, val.length() - 5);
						}
						displayComment += val;
						displayComment += ": ";
						val = (String)commentItem.get("message");
						displayComment += val;
					}
				}
				if (displayComment != null && displayComment.length() > 0) {
					holder.btn_commend2.setVisibility(View.VISIBLE);
					holder.btn_commend2.setText(displayComment);
				}
			}
		} else {
			// Footer row, for both the load-more and end layouts: a tap asks the activity for the
			// next page through callback.loadMore.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					 callback.loadMore();
				}
			});
		}

		return convertView;
	}

	/**
	 * Sends a delete request for the post at position; on success the record is removed from the
	 * local store and the whole list is reloaded from that store rather than edited in place.
	 */
	public void deleteItem(int position) {

		final String picId = getPicId(position);
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
				if (response.success) {
					flowSbPhotobase.DeleteRecord(picId);
					img_url = flowSbPhotobase.GetAllImageList();
					notifyDataSetChanged();
				}
			}
		};
		// An empty number is sent when the viewer's number equals userNumber; otherwise the
		// viewer's own number goes with the request.
		String number = "";
		if (!userNumber.equals(myNumber))
			number = myNumber;
		Log.e("delete flow", getPicId(position) + "  " + number);
		new DeleteFlowPicbyID(getPicId(position), number, handler).start();
	}
}
