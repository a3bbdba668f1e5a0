/*
 * Flattens three lists into one mixed list. setData rebuilds two parallel arrays, types and items,
 * putting a title row before each non-empty section, and every adapter method indexes both by the
 * same position. getPhotoView draws photo rows from the record plus comments read from the daily
 * or weekly message table. A tap opens ViewWebPictureActivity, and a praise calls PraisePhoto,
 * then updates both the record and the matching photo table. Long press and the comment button
 * store the position in selectedIndex before calling RewardActivity's callback.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.example.MobilePhotokx.RewardActivity;
import com.example.MobilePhotokx.ViewSbFlowsActivity;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.DailyHottestMessagebase;
import com.example.MobilePhotokx.database.DailyHottestPhotobase;
import com.example.MobilePhotokx.database.FlowHottestMessagebase;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 奖励页列表：[今日奖励][日榜照片][本周最热][周榜照片][奖励达人][用户]，空的一段连标题一起省略。
 * 评论和长按菜单交给 RewardActivity，所选行由本适配器记录（getSelectedIndex）。
 */
public class FlowItemAdapter extends BaseAdapter {

	/**
	 * These ids are also the getItemViewType values, so they must stay below getViewTypeCount's 4.
	 */
	private static final int TYPE_TITLE = 0;
	private static final int TYPE_DAILY = 1;
	private static final int TYPE_WEEKLY = 2;
	private static final int TYPE_USER = 3;

	private Context mContext;
	private LayoutInflater inflater;
	private String myNumber;
	private boolean myVip;
	private RewardActivity.ToolbarCallback callback;
	private Typeface iconfontFace;
	private DailyHottestPhotobase dailyPhotobase;
	private FlowHottestPhotobase weeklyPhotobase;
	private DailyHottestMessagebase dailyMessagebase;
	private FlowHottestMessagebase weeklyMessagebase;

	/**
	 * types and items always have the same size; types.get(i) says how items.get(i) is read.
	 */
	private ArrayList<Integer> types = new ArrayList<Integer>();
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	/**
	 * The row last long-pressed or commented on. It goes back to -1 after setData, since old
	 * positions no longer match the new list.
	 */
	private int selectedIndex = -1;

	public FlowItemAdapter(Context context, String number, String nickname, boolean vip,
			RewardActivity.ToolbarCallback callback) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		myNumber = number;
		myVip = vip;
		this.callback = callback;
		dailyPhotobase = new DailyHottestPhotobase(context);
		weeklyPhotobase = new FlowHottestPhotobase(context);
		dailyMessagebase = new DailyHottestMessagebase(context);
		weeklyMessagebase = new FlowHottestMessagebase(context);
		// Icon font for the praise, comment and more buttons, whose text starts with glyph strings
		// from resources.
		iconfontFace = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
	}

	public void setData(ArrayList<HashMap<String, Object>> daily, ArrayList<HashMap<String, Object>> weekly,
			ArrayList<HashMap<String, Object>> users) {
		// Rebuilt from scratch each call; the caller still has to call notifyDataSetChanged to
		// redraw.
		types.clear();
		items.clear();
		// The call order fixes the positions. With 2 daily, 0 weekly and 3 users, the title is at
		// 0, daily rows at 1 and 2, the 奖励达人 title at 3 and users at 4 to 6, for a count of 7.
		addSection("今日奖励", daily, TYPE_DAILY);
		addSection("本周最热", weekly, TYPE_WEEKLY);
		addSection("奖励达人", users, TYPE_USER);
		selectedIndex = -1;
	}

	private void addSection(String title, ArrayList<HashMap<String, Object>> list, int type) {
		// A null or empty list adds nothing, not even its title.
		if (list == null || list.size() == 0)
			return;
		// A title row carries only its title string.
		HashMap<String, Object> t = new HashMap<String, Object>();
		t.put("title", title);
		types.add(TYPE_TITLE);
		items.add(t);
		for (HashMap<String, Object> m : list) {
			types.add(type);
			items.add(m);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * 照片行返回其记录，标题行、用户行和越界位置返回 null。
	 */
	@Override
	public HashMap<String, Object> getItem(int position) {
		if (position < 0 || position >= items.size())
			return null;
		int type = types.get(position);
		// A caller acting on selectedIndex gets null unless it points at a photo row.
		return (type == TYPE_DAILY || type == TYPE_WEEKLY) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return types.get(position);
	}

	@Override
	public int getViewTypeCount() {
		// One type per TYPE_ constant, so ListView hands getPhotoView only rows inflated from
		// main_flow_layout. That keeps the ViewHolder cast on getTag valid.
		return 4;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = types.get(position);
		final HashMap<String, Object> item = items.get(position);
		if (type == TYPE_TITLE) {
			if (convertView == null) {
				// Title rows reuse main_menu_layout with btn_hot hidden. Hiding it once, at
				// inflate time, is enough because recycled title rows keep it hidden.
				convertView = inflater.inflate(R.layout.main_menu_layout, null);
				convertView.findViewById(R.id.btn_hot).setVisibility(View.GONE);
			}
			((TextView) convertView.findViewById(R.id.tv_title)).setText((String) item.get("title"));
			return convertView;
		}
		if (type == TYPE_USER) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.hosttest_user_list, null);
			final String name = (String) item.get("UserName");
			final String number = (String) item.get("UserNumber");
			((TextView) convertView.findViewById(R.id.app_name)).setText("第" + item.get("ranking") + "名  "
					+ FormatterTime.StringFormatter(name.replace("(vip)", "")) + " [" + number + "]");
			// A new listener on each bind, so a recycled row opens the current user's flow, always
			// with followed false.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openUserFlow(name, number, false);
				}
			});
			return convertView;
		}
		return getPhotoView(position, type == TYPE_DAILY, item, convertView);
	}

	private View getPhotoView(final int position, final boolean daily, final HashMap<String, Object> item,
			View convertView) {
		final ViewHolder holder;
		// The holder is built only at inflate. btn_follow and text_total_pic are hidden once then,
		// and that holds for every recycled photo row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.main_flow_layout, null);
			holder = new ViewHolder();
			holder.tv_time = (TextView) convertView.findViewById(R.id.send_time);
			holder.tv_location = (TextView) convertView.findViewById(R.id.from_location);
			holder.image = (ImageView) convertView.findViewById(R.id.gridImageView);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.tv_message = (TextView) convertView.findViewById(R.id.message_display);
			holder.tv_sender = (TextView) convertView.findViewById(R.id.from_sb);
			holder.icon_vip = convertView.findViewById(R.id.icon_vip);
			holder.btn_praise = (TextView) convertView.findViewById(R.id.btn_praise);
			holder.btn_commend = (TextView) convertView.findViewById(R.id.btn_commend);
			holder.btn_commend2 = (TextView) convertView.findViewById(R.id.btn_commend2);
			holder.btn_money = (TextView) convertView.findViewById(R.id.btn_money);
			holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			holder.btn_more = (TextView) convertView.findViewById(R.id.btn_more);
			convertView.findViewById(R.id.btn_follow).setVisibility(View.GONE);
			convertView.findViewById(R.id.text_total_pic).setVisibility(View.GONE);
			holder.btn_praise.setTypeface(iconfontFace);
			holder.btn_commend.setTypeface(iconfontFace);
			holder.btn_more.setTypeface(iconfontFace);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Photo records must hold these keys as Strings, or the casts throw.
		final String pic_id = (String) item.get("pic_id");
		final String pic_url = (String) item.get("pic_url");
		final String sender_number = (String) item.get("sender_number");
		String sender = (String) item.get("sender");
		String message = (String) item.get("message");
		String location = (String) item.get("location");
		String money = (String) item.get("money");

		holder.tv_time.setText((String) item.get("take_time"));
		// A missing or empty location shows as 火星.
		holder.tv_location.setText(location == null || location.length() == 0 ? "火星" : location);
		holder.tv_message.setText(message);
		holder.tv_message.setVisibility(message != null && message.length() > 0 ? View.VISIBLE : View.GONE);

		// 名字末尾的 "(vip)" 去掉并显示 VIP 标志
		boolean is_vip = sender != null && sender.endsWith("(vip)");
		// Only a trailing tag is cut: "abc(vip)" becomes "abc" with the VIP icon shown, while
		// "(vip)abc" stays as it is.
		if (is_vip)
			sender = sender.substring(0, sender.length() - 5);
		final String show_name = sender == null || sender.length() == 0 ? "佚名" : sender;
		holder.tv_sender.setText(FormatterTime.StringFormatter(show_name));
		holder.icon_vip.setVisibility(is_vip ? View.VISIBLE : View.GONE);

		// collect_num follows the praise glyph. A praised value of "0" greys the button; any other
		// value, including none, makes it orange.
		holder.btn_praise.setText(mContext.getString(R.string.icon_praise) + " " + item.get("collect_num"));
		holder.btn_praise.setTextColor(mContext.getResources().getColor(
				"0".equals(item.get("praised")) ? R.color.no_state : R.color.orange));

		holder.btn_money.setText(money + "元");
		// A money value of "0" hides the amount and its label. INVISIBLE keeps their space, so the
		// row layout does not shift.
		int moneyVisibility = "0".equals(money) ? View.INVISIBLE : View.VISIBLE;
		holder.btn_money.setVisibility(moneyVisibility);
		holder.tv_money.setVisibility(moneyVisibility);

		// VIP 用户可评论；非 VIP 用户只能给别人的照片发悄悄话
		if (myVip) {
			holder.btn_commend.setText(mContext.getString(R.string.icon_command) + "评论");
			holder.btn_commend.setVisibility(View.VISIBLE);
		} else if (myNumber.equals(sender_number)) {
			holder.btn_commend.setVisibility(View.GONE);
		} else {
			holder.btn_commend.setText(mContext.getString(R.string.icon_command) + "悄悄话");
			holder.btn_commend.setVisibility(View.VISIBLE);
		}

		// 本地保存的评论，每行 "发送者: 内容"
		ArrayList<HashMap<String, Object>> comments = daily ? dailyMessagebase.GetMessageList(pic_id)
				: weeklyMessagebase.GetMessageList(pic_id);
		// Comments are read from the database again on every bind. Two comments become two lines,
		// such as "a: hi" and "b: ok".
		StringBuilder text = new StringBuilder();
		for (HashMap<String, Object> c : comments) {
			if (text.length() > 0)
				text.append("\n");
			text.append(((String) c.get("sender")).replace("(vip)", "")).append(": ").append(c.get("message"));
		}
		holder.btn_commend2.setText(text);
		holder.btn_commend2.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);

		// Reset to visible on each bind, because a recycled row may still have it hidden from its
		// previous image; both callbacks hide it again.
		holder.progressBar.setVisibility(View.VISIBLE);
		Picasso.with(mContext).load(pic_url).resize(400, 300).centerCrop()
				.placeholder(R.color.grid_back).error(R.drawable.fail_loading)
				.into(holder.image, new Callback() {
					public void onSuccess() {
						holder.progressBar.setVisibility(View.GONE);
					}

					public void onError() {
						holder.progressBar.setVisibility(View.GONE);
					}
				});

		holder.image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ViewWebPictureActivity.class);
				intent.putExtra("url", pic_url);
				intent.putExtra("sender", show_name);
				intent.putExtra("sender_number", sender_number);
				intent.putExtra("id", pic_id);
				intent.putExtra("from_flow", true);
				intent.putExtra("en_del", false);
				intent.putExtra("en_save", true);
				mContext.startActivity(intent);
			}
		});
		// Returning true consumes the long press, so the plain click does not also open the
		// viewer.
		holder.image.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				selectedIndex = position;
				callback.showActionSheet(position);
				return true;
			}
		});
		holder.btn_commend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedIndex = position;
				callback.showTextBox(pic_id, show_name);
			}
		});
		holder.btn_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the raw sender, still with any "(vip)" suffix, unlike show_name. followed
				// is true only for "1".
				openUserFlow((String) item.get("sender"), sender_number, "1".equals(item.get("followed")));
			}
		});
		// One listener shared by the amount and its label.
		View.OnClickListener moneyListener = new View.OnClickListener() {
			public void onClick(View v) {
				UIToast.showToastLongTime(mContext, "联系[示例相册]微信公众号领取奖金！");
			}
		};
		holder.btn_money.setOnClickListener(moneyListener);
		holder.tv_money.setOnClickListener(moneyListener);

		holder.btn_praise.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The animation plays at tap time, before the server answers.
				YoYo.with(Techniques.RubberBand).duration(1000).playOn(holder.btn_praise);
				// Made on the UI thread inside onClick, so the reply runs there. Nothing changes
				// when the reply is not a success.
				Handler praiseHandler = new Handler() {
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
						if (response.success) {
							// The count is updated without a refetch. A collect_num of "4" becomes
							// 5 in the record and the photo table, and on the button after
							// notifyDataSetChanged. parseInt throws if collect_num is not a
							// number.
							int n = Integer.parseInt((String) item.get("collect_num")) + 1;
							item.put("collect_num", n + "");
							item.put("praised", "1");
							// daily picks the table that matches the section this row was drawn
							// from.
							if (daily)
								dailyPhotobase.UpdatePraiseNumber(pic_id, n);
							else
								weeklyPhotobase.UpdatePraiseNumber(pic_id, n);
							notifyDataSetChanged();
						}
					}
				};
				new PraisePhoto(pic_id, myNumber, praiseHandler).start();
			}
		});
		return convertView;
	}

	/**
	 * Opens ViewSbFlowsActivity for one user, passing name, number and follow state as extras.
	 */
	private void openUserFlow(String name, String number, boolean followed) {
		Intent intent = new Intent(mContext, ViewSbFlowsActivity.class);
		intent.putExtra("number", number);
		intent.putExtra("name", name);
		intent.putExtra("followed", followed);
		mContext.startActivity(intent);
	}

	/**
	 * Views of one photo row, cached in the row's tag so rebinding skips findViewById.
	 */
	static class ViewHolder {
		TextView tv_time, tv_location, tv_message, tv_sender, btn_praise, btn_commend, btn_commend2,
				btn_money, tv_money, btn_more;
		View icon_vip;
		ImageView image;
		ProgressBar progressBar;
	}
}
