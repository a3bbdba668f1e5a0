/*
 * Backs a GridView of received pictures, each row a HashMap whose keys include pic_url, postTime,
 * Message, fromUser, fromNumber, id and is_select. getView binds a row and wires three taps: the
 * image opens ViewWebPictureActivity, the sender label looks the sender up through ImportListbase,
 * and the reply link opens the shared toolbar, reply box and send button passed into the
 * constructor. The count field caches the list size; getCount, Ignoreimages and clear refresh it,
 * while getPath, getMessage and getListLength only read it. List changes made here or through
 * SetListItemAll do not call notifyDataSetChanged, except the delete flow, so callers refresh the
 * grid themselves.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.DeleteConfirmDialog;
import com.example.MobilePhotokx.DeleteListener;
import com.example.MobilePhotokx.ImportDetailActivity;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ReceiveActivity;
import com.example.MobilePhotokx.ViewShareImageListener;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.DownloadImages;
import com.example.MobilePhotokx.soaptool.ReplyMessage;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.tools.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class NewestDetailAdapter extends BaseAdapter {
	/**
	 * Cached row count; it can lag img_url until getCount, Ignoreimages or clear runs again.
	 */
	private int count = 0;
	private boolean isFirstEnter = true;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Points at the row map most recently bound by getView; each bind overwrites it.
	 */
	private HashMap<String, Object> tmp;
	private ArrayList<HashMap<String, Object>> img_url;
	private ViewShareImageListener viewShareImageListener;
	private int currentIndex;
	private int lastClickIndex = 0;
	private float clickY = 0.00f;

	/**
	 * 我的号码
	 */
	private String myNumber;

	/**
	 * 设备ID
	 */
	private String machineId;

	/**
	 * 连接状态
	 */
	private boolean is_conn;

	/**
	 * 工具窗体
	 */
	private LinearLayout toolbar;

	/**
	 * 回复框
	 */
	private EditText reply_box;

	/**
	 * 回复按钮
	 */
	private Button btn_reply;

	/**
	 * 图片缓存
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * 上一次的回复框url
	 */
	private String lastReplyUrl = "";

	/**
	 * 父页面
	 */
	private Activity mactivity;

	/**
	 * 图片的展示参数
	 */
	private DisplayImageOptions options;

	/**
	 * 父控件
	 */
	private GridView gridView;

	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	/**
	 * toolbar, reply_box and btn_reply are single views shared by every row, so only one reply can
	 * be composed at a time. The options show the loading drawable while loading or for an empty
	 * URI and fail_loading on error, cache in memory and on disc, and decode as RGB_565, which
	 * uses 2 bytes per pixel.
	 */
	@SuppressWarnings("deprecation")
	public NewestDetailAdapter(Activity mactivity, Context context,
			GridView view, String androidId, String bsq_no, boolean is_conn,
			LinearLayout tool_view, EditText edit_reply, Button btn_reply) {
		// 获取适配器上下文对象
		mContext = context;
		// 获取父页面对象
		this.mactivity = mactivity;
		// 获取父控件
		this.gridView = view;
		// 获取设备ID
		machineId = androidId;
		// 获取我的号码
		myNumber = bsq_no;
		// 获取连接状态
		this.is_conn = is_conn;
		// 获取工具栏
		this.toolbar = tool_view;
		// 获取回复框
		this.reply_box = edit_reply;
		// 获取回复按钮
		this.btn_reply = btn_reply;
		// 获取布局加载器
		mInflater = LayoutInflater.from(mContext);
		// 初始化图片集合
		img_url = new ArrayList<HashMap<String, Object>>();
		// 实例化图片参数
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading)
				.showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.fail_loading).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	// 获取列表数据
	public void SetListItemAll(ArrayList<HashMap<String, Object>> img_url) {
		// Keeps the caller's list reference and does not refresh count, so getPath and getMessage
		// bound positions by the old size until getCount runs.
		this.img_url = img_url;
	}

	// 获取列表大小
	@Override
	public int getCount() {
		// Refreshing count here is what lets the bounds checks in getPath and getMessage follow
		// the list.
		count = img_url.size();
		return count;
	}

	/**
	 * Returns the size from the last refresh, not a new read of img_url.
	 */
	public int getListLength() {
		return count;
	}

	// 获取某一项数据
	@Override
	public Object getItem(int position) {
		return img_url.get(position);
	}

	// 获取某一项数据对应下标
	@Override
	public long getItemId(int position) {
		return position;
	}

	// 获取某一个图片的地址
	public String getPath(int position) {
		// Only the upper bound is checked; a negative position reaches get and throws
		// IndexOutOfBoundsException.
		if (position < count) {
			return img_url.get(position).get("url").toString();
		} else {
			return null;
		}
	}

	// 获取某一个图片的备注
	public String getMessage(int position) {
		if (position < count) {
			return img_url.get(position).get("message").toString();
		} else {
			return null;
		}
	}

	// 移除选中的图片，不再显示
	public void Ignoreimages() {
		// Removing row i shifts later rows down by one, so i-- makes the next pass recheck the
		// same index; with rows 2 and 3 selected, removing 2 moves 3 into slot 2, and it is then
		// removed too. A row lacking is_select throws NullPointerException at toString.
		for (int i = 0; i < img_url.size(); i++) {
			gridView.getChildAt(i);
			String is_select = img_url.get(i).get("is_select").toString();
			Log.e("select", is_select + "  " + i);
			if (is_select.equals("1")) {
				img_url.remove(i);
				Log.e("remove", "" + i);
				i--;
			}
		}
		// The cached count must follow the removals, or getPath would accept positions past the
		// new end.
		count = img_url.size();
	}

	// 处理选中的图片并从列表中移除
	public void CopySelectItem(String userName) {
		// The selected rows are still in img_url while DownloadImages is built; Ignoreimages drops
		// them afterwards, and no reference to the DownloadImages object is kept.
		new DownloadImages(userName, mContext);
		Ignoreimages();
	}

	// 清除所有列表数据
	public void clear() {
		// Empties the list and the cached count with it.
		if (img_url != null) {
			// Guarded because SetListItemAll stores whatever reference it is given, including
			// null.
			img_url.clear();
		}
		count = 0;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		final ViewHolder holder;
		// Rows are inflated only when no recycled view is offered; the holder kept in the tag
		// saves the findViewById calls on reuse.
		if (view == null) {
			view = mInflater.inflate(R.layout.file_newest_detail, null);
			holder = new ViewHolder();
			// 图片展示控件
			holder.image = (ImageView) view.findViewById(R.id.gridImageView);
			// 时间控件
			holder.time_textview = (TextView) view.findViewById(R.id.send_time);
			// 来自控件
			holder.from_display = (TextView) view.findViewById(R.id.from_sb);
			// 来自号码
			holder.from_number = (TextView) view.findViewById(R.id.from_number);
			// 消息提示标题
			holder.mess_title = (TextView) view
					.findViewById(R.id.message_title);
			// 消息展示控件
			holder.mess_display = (TextView) view
					.findViewById(R.id.message_display);
			// 回复按钮
			holder.btn_reply = (LinearLayout) view.findViewById(R.id.btn_reply);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Positions at or past the list size return the view unbound, so a recycled view keeps the
		// previous row's content.
		if (i < img_url.size()) {
			tmp = new HashMap<String, Object>();
			tmp = img_url.get(i);
			// Each of these keys must be present, or toString throws NullPointerException; id is
			// cast instead, so a missing id gives null.
			final String pic_url = tmp.get("pic_url").toString();
			String str_time = tmp.get("postTime").toString();
			String str_message = tmp.get("Message").toString();
			final String userName = tmp.get("fromUser").toString();
			final String userNumber = tmp.get("fromNumber").toString();
			final String pic_id = (String) tmp.get("id");
			Logger.e("str", str_time);
			// Times containing a comma are shown as stored; any other value goes through
			// FormatterTime.GetDistance.
			if (str_time.contains(",")) {
				holder.time_textview.setText(str_time);
			} else {
				holder.time_textview.setText(new FormatterTime()
						.GetDistance(str_time));
			}
			holder.image.setTag(pic_url);
			holder.from_display.setText("来自: " + userName);
			holder.from_number.setText("[" + userNumber + "]");
			// An empty message hides only its title and text; the reply link is made visible in
			// both branches, so every row can be answered.
			if (str_message.length() > 0) {
				holder.mess_title.setVisibility(View.VISIBLE);
				holder.mess_display.setVisibility(View.VISIBLE);
				holder.btn_reply.setVisibility(View.VISIBLE);
				holder.mess_display.setText(str_message);
			} else {
				holder.mess_title.setVisibility(View.GONE);
				holder.mess_display.setVisibility(View.GONE);
				holder.btn_reply.setVisibility(View.VISIBLE);
			}
			imageLoader.displayImage(pic_url, holder.image, options);
			// Listeners are set on every bind so they capture this row's final values rather than
			// those of the row that used the recycled view before.
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, ViewWebPictureActivity.class);
					intent.putExtra("url", pic_url);
					intent.putExtra("sender", userName);
					intent.putExtra("sender_number", userNumber);
					intent.putExtra("id", pic_id);
					intent.putExtra("from_flow", false);
					intent.putExtra("from_top", false);
					intent.putExtra("en_del", true);
					intent.putExtra("en_save", true);
					mContext.startActivity(intent);
				}
			});
			holder.from_display.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A null lookup result does nothing, so tapping an unknown sender stays on
					// this screen.
					ImportListbase importListbase = new ImportListbase(mContext);
					HashMap<String, Object> tmp = importListbase
							.GetSenderList(userNumber);
					if (tmp != null) {
						try {
							String user_name = tmp.get("user_name").toString();
							String user_number = tmp.get("user_number")
									.toString();
							String is_friend = tmp.get("is_friend").toString();
							String user_remark = tmp.get("user_remark")
									.toString();
							// A pic_count of "0" leaves machine_id empty and sends the user to
							// ReceiveActivity with first_open; any exception while reading the
							// fields, such as a missing key, ends the same way.
							String count = tmp.get("pic_count").toString();
							String machine_id = "";
							if (!count.equals("0")) {
								machine_id = tmp.get("machine_id").toString();
							}
							if (machine_id.length() == 0) {
								Intent intent = new Intent(mContext,
										ReceiveActivity.class);
								intent.putExtra("first_open", true);
								mContext.startActivity(intent);
							} else {
								Intent intent = new Intent(mContext,
										ImportDetailActivity.class);
								intent.putExtra("name", user_name);
								intent.putExtra("number", user_number);
								intent.putExtra("user_remark", user_remark);
								intent.putExtra("is_friend", is_friend);
								intent.putExtra("machine_id", machine_id);
								intent.putExtra("bsq_number", myNumber);
								intent.putExtra("is_conn", is_conn);
								mContext.startActivity(intent);
							}
						} catch (Exception e) {
							Intent intent = new Intent(mContext,
									ReceiveActivity.class);
							intent.putExtra("first_open", true);
							mContext.startActivity(intent);
						}
					}
				}
			});
			holder.btn_reply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toolbar.setVisibility(View.VISIBLE);
					reply_box.requestFocus();
					// lastReplyUrl starts empty, so the first reply clears the box; reopening the
					// same picture keeps a draft, and switching pictures discards it.
					if (!pic_url.equals(lastReplyUrl)) {
						reply_box.setText("");
						lastReplyUrl = pic_url;
					}
					reply_box.setHint("回复 " + userName + ":");
					InputMethodManager inputManager = (InputMethodManager) reply_box
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(reply_box, 0);
					// The shared send button gets a new listener on each reply tap, so it always
					// sends to the sender of the row tapped last.
					btn_reply.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String message = reply_box.getText().toString();
							if (message.length() > 0) {
								// Created on the UI thread during the click, so handleMessage runs
								// there and may touch reply_box and show toasts.
								Handler myhandler = new Handler() {
									public void handleMessage(Message msg) {
										Bundle b = msg.getData();
										// The result is expected in the bundle under
										// AppConstants.SOAP_RESPONSE; a missing value throws
										// NullPointerException on response.success.
										GetResponse response = (GetResponse) b
												.get(AppConstants.SOAP_RESPONSE);
										if (!response.success) {
											UIToast.showToast(mContext, "发送失败",
													Gravity.CENTER, Toast.LENGTH_LONG);
										} else {
											UIToast.showToast(mContext, "发送成功",
													Gravity.CENTER, Toast.LENGTH_LONG);
											// The text is cleared only on success; after a failure
											// the draft survives, and reopening the same picture
											// shows it again.
											reply_box.setText("");
										}
									};
								};
								new ReplyMessage(machineId, myNumber,
										userNumber, message,
										myhandler).start();
								// The toolbar closes as soon as the request starts, without
								// waiting for the handler's result.
								toolbar.setVisibility(View.GONE);
								reply_box.clearFocus();
								// 隐藏软键盘
								InputMethodManager imm = (InputMethodManager) mContext
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								// HIDE_NOT_ALWAYS lets the toggle hide a keyboard shown without
								// SHOW_FORCED, as the showSoftInput call with flags 0 did.
								imm.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
							} else {
								UIToast.showToast(mContext, "输入不能为空",
										Gravity.CENTER, Toast.LENGTH_LONG);
							}
						}
					});
				}
			});
		}
		return view;
	}

	static class ViewHolder {
		ImageView image;
		TextView time_textview;
		TextView mess_title;
		TextView mess_display;
		TextView from_display;
		TextView from_number;
		LinearLayout btn_reply;
	}

	/**
	 * The handler reads the "success" int: 0 and 1 both end in a saved toast, 1 after also
	 * starting DeletePictureOrDownload with mode 0, while -1 reports a server error and other
	 * values do nothing. position is captured now, so it must still index the same row when the
	 * thread runs.
	 */
	private void SavePicture(final int position) {
		HashMap<String, Object> tmp = img_url.get(position);
		final String pic_url = tmp.get("pic_url").toString();
		final String userNumber = tmp.get("fromNumber").toString();
		final Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				int is_sucess = msg.getData().getInt("success");
				switch (is_sucess) {
				case 0:
					UIToast.showToast(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_LONG);
					break;
				case -1:
					UIToast.showToast(mContext, "服务器工作异常", Gravity.CENTER, Toast.LENGTH_LONG);
					break;
				case 1:
					Handler myHandler = new Handler() {
						public void handleMessage(Message msg) {
							new InfoToast(mContext);
							InfoToast.makeText(mContext, "已保存到本地",
									Gravity.CENTER, Toast.LENGTH_SHORT).show();
						}
					};
					new DeletePictureOrDownload(machineId, userNumber, pic_url,
							0, myHandler).start();
					break;
				}
			};
		};
		// The download runs on its own thread; the start toast below appears at once, before any
		// result.
		Thread t = new Thread() {
			public void run() {
				// 执行下载
				colloectPic(userNumber, myHandler, position);
				Log.e("download", pic_url);
			};
		};
		t.start();
		UIToast.showToast(mContext, "开始下载", Gravity.CENTER, Toast.LENGTH_SHORT);
	}

	private void colloectPic(String userNumber, Handler handler, int position) {
		HashMap<String, Object> tmp = img_url.get(position);
		DownloadImages downlaodImages = new DownloadImages(userNumber, mContext,
				handler);
		// The whole row map is passed through, so CollectImage sees every key of the row, not just
		// the URL.
		downlaodImages.CollectImage(mContext.getContentResolver(), tmp);
	}

	/**
	 * The dialog stays open until confirmed; confirming starts DeletePictureOrDownload with mode 1
	 * and hides the dialog at once, and the handler finishes the removal whenever any message
	 * arrives.
	 */
	private void DeletePicture(final int position) {
		HashMap<String, Object> tmp = img_url.get(position);
		final String pic_url = tmp.get("pic_url").toString();
		final String userNumber = tmp.get("fromNumber").toString();

		final DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(
				mContext, "删除该照片？");
		DeleteListener deleteListener = new DeleteListener() {

			@Override
			public void deleteUser() {
				Handler myHandler = new Handler() {
					public void handleMessage(Message msg) {
						NetworkPhotoBase networkPhotoBase = new NetworkPhotoBase(
								mContext);
						networkPhotoBase.deletePic(pic_url);
						// The captured position must still name the same row; the local record is
						// deleted by pic_url first, then the row is removed and the grid is
						// refreshed.
						img_url.remove(position);
						notifyDataSetChanged();
					};
				};
				new DeletePictureOrDownload(machineId, userNumber, pic_url, 1,
						myHandler).start();
				deleteConfirmDialog.hidDialog();
				Log.e("delete_info", machineId + " " + userNumber + "  "
						+ pic_url);
			}
		};
		deleteConfirmDialog.setDialogListener(deleteListener);
		deleteConfirmDialog.showDialog();
	}
}
