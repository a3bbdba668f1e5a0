/*
 * Binds a list of photo records, each a string map with keys such as pic_id, pic_url, sender,
 * sender_number, collect_num, praised, followed and money, to feed rows. Each row's praise,
 * follow, whisper, more, reward and image controls start actions. A request object started with a
 * Handler carries out each network action. On success the Handler updates the local
 * FlowHottestPhotobase store and the in-memory list, then refreshes the row or the whole list.
 * getCount must have run before getPicId or getMessage are used, because they check positions
 * against the size it caches.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewHottestFlowsActivity;
import com.example.MobilePhotokx.ViewSbFlowsActivity;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.soaptool.CancelFollowUser;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.FollowUser;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.ImageDownLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowHottestDetailAdapter extends BaseAdapter {
	private Activity mActivity;
	private ImageDownLoader imageDownLoader;
	private LayoutInflater mInflater;
	private FlowHottestPhotobase flowPhotobase;
	private ArrayList<HashMap<String, String>> img_url;
	/**
	 * Size cached by the last getCount call. After setListItemAll it stays stale until the list
	 * view asks for the count again.
	 */
	private int count = 0;
	private String myNumber;
	private Typeface iconfontFace;
	private ViewHottestFlowsActivity.ToolbarCallback callback;
    private String androidId;
	/**
	 * Both img_url assignments create an empty list, so the adapter reports zero rows until
	 * setListItemAll supplies data. The icon font is loaded once here and shared by every row.
	 */
	public FlowHottestDetailAdapter(Activity activity, String myNumber,String androidId, ViewHottestFlowsActivity.ToolbarCallback callback) {
		this.mActivity = activity;
		this.myNumber = myNumber;
        this.androidId = androidId;
		this.callback = callback;
		flowPhotobase = new FlowHottestPhotobase(mActivity);
		mInflater = LayoutInflater.from(mActivity);
		img_url = new ArrayList<HashMap<String, String>>();
		imageDownLoader = new ImageDownLoader(mActivity);
		img_url = new ArrayList<HashMap<String, String>>();
		iconfontFace = Typeface.createFromAsset(mActivity.getAssets(), "iconfont/iconfont.ttf");
	}

	/**
	 * Keeps the caller's list by reference, so later set and remove calls here change that same
	 * list. It does not call notifyDataSetChanged itself.
	 */
	public void setListItemAll(ArrayList<HashMap<String, String>> img_url_list) {
		img_url = img_url_list;
	}

	@Override
	public int getCount() {
		count = img_url.size();
		return count;
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return img_url.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each Handler here binds to the calling thread's looper, so the response runs on that thread.
	 * A failed response leaves the store and the list unchanged.
	 */
	public void deleteItem(final int position){
		final HashMap<String, String> item = img_url.get(position);
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				GetResponse response = (GetResponse)data.get(AppConstants.SOAP_RESPONSE);
				if(response.success){
					flowPhotobase.DeleteRecord(item.get("pic_id"));
					// Removes the entry taken when deleteItem was called, wherever it now sits.
					img_url.remove(item);
					notifyDataSetChanged();
				}
			}
		};
		// When the photo's sender is the current user, an empty string is sent; otherwise the
		// user's own number is sent. For example, sender 123 with myNumber 123 gives "".
		String to_num = img_url.get(position).get("sender_number").toString();
		if(to_num.equals(myNumber))
			to_num = "";
		else
			to_num = myNumber;
		// getPicId returns null if position is not below the cached count, for example when count
		// is still 0.
		DeleteFlowPicbyID del = new DeleteFlowPicbyID(getPicId(position),to_num, handler);
		del.start();
	}

	/**
	 * Only checks the upper bound. A negative position reaches ArrayList.get and throws.
	 */
	public String getPicId(int position) {
		if (position < count)
			return img_url.get(position).get("pic_id").toString();
		else
			return null;
	}

	public String getMessage(int position) {
		if (position < count)
			return img_url.get(position).get("message").toString();
		else
			return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.main_flow_layout, null);
			holder = new ViewHolder();
			holder.time_textview = (TextView) convertView.findViewById(R.id.send_time);
			holder.image = (ImageView) convertView.findViewById(R.id.gridImageView);
			holder.btn_praise = (TextView) convertView.findViewById(R.id.btn_praise);
			holder.from_sb = (TextView) convertView.findViewById(R.id.from_sb);
			holder.icon_vip = convertView.findViewById(R.id.icon_vip);
			holder.mess_display = (TextView) convertView.findViewById(R.id.message_display);
			holder.btn_commend = (TextView) convertView.findViewById(R.id.btn_commend);
			holder.btn_follow = (TextView) convertView.findViewById(R.id.btn_follow);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.tv_money = (TextView)convertView.findViewById(R.id.tv_money);
			holder.btn_money = (TextView)convertView.findViewById(R.id.btn_money);
			holder.btn_more = (TextView)convertView.findViewById(R.id.btn_more);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// tmp becomes the list's own map object, not a copy, so the praise handler below edits the
		// stored record in place.
		HashMap<String, String> tmp = new HashMap<String, String>();
		tmp = img_url.get(position);
		// Every key read here must be present, or toString throws a NullPointerException. The same
		// holds for money, which is compared with equals further down.
		final String pic_id = tmp.get("pic_id").toString();
		final String picUrl = tmp.get("pic_url").toString();
		final String str_time = tmp.get("take_time").toString();
		final String str_message = tmp.get("message").toString();
		final String sender = tmp.get("sender").toString();
		final String sender_number = tmp.get("sender_number").toString();
		String collect_time = tmp.get("collect_num").toString();
		String praised = tmp.get("praised").toString();
		String followed = tmp.get("followed").toString();

		holder.time_textview.setText(str_time);

		if(str_message.length()>0){
			holder.mess_display.setVisibility(View.VISIBLE);
			holder.mess_display.setText(str_message);
		}else
			holder.mess_display.setVisibility(View.GONE);

		boolean is_vip = false;
		String show_name;

		// An empty sender gets a fixed fallback display name.
		if (sender.equals(""))
			show_name = "佚名";
		else
			show_name = sender;

		// a "(vip)" suffix on the name marks a VIP sender
		show_name = FormatterTime.StringFormatter(show_name);
		// Example: "Lee(vip)" has length 8, so substring(0, 3) leaves "Lee" and the VIP icon is
		// shown.
		if(show_name!=null&&show_name.endsWith("(vip)")){
			show_name = show_name.substring(0,show_name.length() - 5);
			is_vip = true;
		}
		holder.from_sb.setText(show_name);


		if(is_vip)
			holder.icon_vip.setVisibility(View.VISIBLE);
		else
			holder.icon_vip.setVisibility(View.GONE);

		// Only the exact value "0" counts as not praised. Any other value colours the button
		// orange.
		if(praised.equals("0"))
			holder.btn_praise.setTextColor(mActivity.getResources().getColor(R.color.no_state));
		else
			holder.btn_praise.setTextColor(mActivity.getResources().getColor(R.color.orange));


		holder.btn_praise.setText(mActivity.getString(R.string.icon_praise)+" "+collect_time);
		holder.btn_praise.setTypeface(iconfontFace);



		Log.e("follow",sender_number+" "+myNumber);

		final boolean followed_f;
		// The current user's own photos hide the follow button. Otherwise a followed value of "0"
		// means not followed and any other value means followed.
		if(sender_number.equals(myNumber)){

			holder.btn_follow.setVisibility(View.GONE);
			followed_f = false;
		}
		else{
			if(followed.equals("0")){
				holder.btn_follow.setText("关注");
				followed_f = false;
			}
			else {
				holder.btn_follow.setText("取消关注");
				followed_f = true;
			}
			holder.btn_follow.setVisibility(View.VISIBLE);
		}

		holder.btn_commend.setText(mActivity.getString(R.string.icon_command)+"悄悄话");

		holder.btn_commend.setTypeface(iconfontFace);

		String money_str = tmp.get("money");

		holder.btn_money.setText(money_str+"元");

		// INVISIBLE rather than GONE keeps the space of the reward views when the amount is "0".
		if(!money_str.equals("0")){
			holder.btn_money.setVisibility(View.VISIBLE);
			holder.tv_money.setVisibility(View.VISIBLE);
		}
		else{
			holder.btn_money.setVisibility(View.INVISIBLE);
			holder.tv_money.setVisibility(View.INVISIBLE);
		}
		holder.btn_more.setTypeface(iconfontFace);
		holder.image.setTag(picUrl);

		final ViewHolder holderCopy = holder;
		// The image is resized to 400x300, with the grid background colour used while loading and
		// on error. The progress bar is hidden on either outcome.
		Picasso.with(mActivity).load(picUrl).resize(400, 300).placeholder(R.color.grid_back).error(R.color.grid_back)
				.into(holder.image, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				holderCopy.progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError() {
				holderCopy.progressBar.setVisibility(View.GONE);
			}
		});
		final HashMap<String, String> itemCopy;

		itemCopy = tmp;

		// Each click sends a praise request. On success the count goes up by one, for example "5"
		// becomes "6", and praised is set to "1". The store is written and the button is redrawn
		// directly instead of through notifyDataSetChanged.
		holder.btn_praise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YoYo.with(Techniques.RubberBand).duration(1000).playOn(holderCopy.btn_praise);

				Handler handler_praise = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle data = msg.getData();
						GetResponse response = (GetResponse) data.get(AppConstants.SOAP_RESPONSE);
						if (response.success) {

							int p_num = Integer.parseInt(itemCopy.get("collect_num").toString());

							p_num++;
							itemCopy.put("collect_num", p_num + "");
							itemCopy.put("praised", "1");
							img_url.set(position, itemCopy);

							String pic_id = itemCopy.get("pic_id").toString();
							flowPhotobase.UpdatePraiseNumber(pic_id, p_num);
							holderCopy.btn_praise
									.setText(mActivity.getString(R.string.icon_praise)+" "+p_num);
							holderCopy.btn_praise.setTextColor(mActivity.getResources().getColor(R.color.orange));
						}
					}
				};
				String pic_id = itemCopy.get("pic_id").toString();
				Log.e("praise_id",pic_id);
				PraisePhoto praiseOperation = new PraisePhoto(pic_id,myNumber,handler_praise);
				praiseOperation.start();
			}
		});

		// The follow state is fixed into the listeners when the row is bound. It changes only when
		// follow changes reload the list and rows are bound again.
		final boolean followedForMore = followed_f;
		holder.btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,ViewSbFlowsActivity.class);
				intent.putExtra("number",sender_number);
				intent.putExtra("name",sender);
				intent.putExtra("followed", followedForMore);
				mActivity.startActivity(intent);
			}
		});

		holder.btn_commend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The photo id is looked up again through getPicId, so it depends on the cached
				// count.
				callback.showTextBox(getPicId(position), sender);
			}
		});

		final boolean followedForFollow = followed_f;
		holder.btn_follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Whether to cancel or to follow is decided by the state captured at binding time,
				// not by a fresh read of the record.
				if (followedForFollow)
					CancelFollowUser(sender_number);
				else
					FollowUser(sender_number);
			}
		});

		// Opens the full picture screen, passing the photo's URL, sender, id and fixed flags for
		// flow origin, top list, delete and save.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ViewWebPictureActivity.class);
				intent.putExtra("url", picUrl);
				intent.putExtra("sender", sender);
				intent.putExtra("sender_number", sender_number);
				intent.putExtra("id", pic_id);
				intent.putExtra("from_flow", true);
				intent.putExtra("from_top", true);
                intent.putExtra("en_del", true);
                intent.putExtra("en_save", true);
				mActivity.startActivity(intent);
			}
		});

		holder.image.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.e("long","click");
				// Returning true consumes the long press, so the plain click listener does not
				// also open the picture.
				callback.showActionSheet(position);
				return true;
			}
		});

		holder.btn_money.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIToast.showToastLongTime(mActivity,"联系[示例相册]微信公众号领取奖金！");
			}
		});

		holder.tv_money.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIToast.showToastLongTime(mActivity,"联系[示例相册]微信公众号领取奖金！");
			}
		});

		return convertView;
	}

	/**
	 * Stored as the row view's tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView tv_location;
		TextView time_textview;
		ImageView image;
		TextView btn_praise;
		TextView from_sb;
		View icon_vip;
		TextView mess_display;
		TextView btn_commend;
		TextView btn_follow;
		TextView tv_money;
		TextView btn_money;
		TextView btn_more;
		ProgressBar progressBar;
	}

	/**
	 * On success the whole list is replaced by a fresh read from the store. After that the adapter
	 * no longer shares the list given to setListItemAll.
	 */
	private void FollowUser(final String toNumber) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				GetResponse response = (GetResponse) data.get(AppConstants.SOAP_RESPONSE);
				if (response.success) {
					flowPhotobase.UpdateFollowState(toNumber, true);
					img_url = flowPhotobase.GetAllImageList();
					notifyDataSetChanged();
				}
			}
		};
		FollowUser follow = new FollowUser(myNumber,toNumber, handler);
		follow.start();
	}

	/**
	 * Mirrors FollowUser but stores the follow state as false before reloading the list from the
	 * store.
	 */
	private void CancelFollowUser(final String toNumber){
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				GetResponse response = (GetResponse) data.get(AppConstants.SOAP_RESPONSE);
				if (response.success) {
					flowPhotobase.UpdateFollowState(toNumber, false);
					img_url = flowPhotobase.GetAllImageList();
					notifyDataSetChanged();
				}
			}
		};
		CancelFollowUser follow = new CancelFollowUser(myNumber,toNumber, handler);
		follow.start();
	}
}
