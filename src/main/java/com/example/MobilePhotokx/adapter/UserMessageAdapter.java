/*
 * Lists stored user messages from MessageProvider.getMessageList(false), one row per message,
 * showing sender, send time and text. The constructor calls reload, so the list is filled before
 * the first getView. Each row's delete link opens DeleteMessageDialog, and confirming deletes the
 * message by its _id and reloads the whole list from the provider.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.controltool.DeleteMessageDialog;
import com.example.MobilePhotokx.database.MessageProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class UserMessageAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<HashMap<String, Object>> mMsgList;
	private MessageProvider mMessageProvider;

	public UserMessageAdapter(Context context) {
		mContext = context;
		// Null until reload returns; getCount treats null as an empty list.
		mMsgList = null;
		mMessageProvider = new MessageProvider(context);
		reload();
	}

	public void reload() {
		mMsgList = mMessageProvider.getMessageList(false);
		// Notifying here keeps any attached view in step after both the first load and later
		// deletions.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mMsgList == null) ? 0 : mMsgList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// No null check; the list view only asks for positions below getCount, which is 0 while
		// the list is null.
		return mMsgList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler holer;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.user_msg_item, null);
			holer = new ViewHoler();
			holer.tvSender = (TextView) convertView
					.findViewById(R.id.text_view_sender);
			holer.tvSendTime = (TextView) convertView
					.findViewById(R.id.text_view_send_time);
			holer.tvContext = (TextView) convertView
					.findViewById(R.id.text_view_message_context);
			holer.tvDelete = (TextView) convertView
					.findViewById(R.id.text_view_delete);
			convertView.setTag(holer);
		} else {
			holer = (ViewHoler) convertView.getTag();
		}
		HashMap<String, Object> data = mMsgList.get(position);
		// A null row leaves the recycled view showing whatever it showed before.
		if (data != null) {
			String sender = (String) data.get("sender_name");
			// An empty or missing sender_name falls back to sender_no; if both are empty the label
			// is cleared.
			if (sender == null || sender.length() == 0) {
				sender = (String) data.get("sender_no");
			}
			if (sender != null && sender.length() != 0) {
				holer.tvSender.setText(sender);
			} else {
				holer.tvSender.setText("");
			}

			String sendTime = (String) data.get("send_time");
			if (sendTime != null && sendTime.length() != 0) {
				holer.tvSendTime.setText(sendTime);
			} else {
				holer.tvSendTime.setText("");
			}
			final String context = (String) data.get("msg_context");
			if (context != null && context.length() != 0) {
				holer.tvContext.setText(context);
			} else {
				holer.tvContext.setText("");
			}
			// The _id value must be a Long; a null or any other boxed type throws when it is cast
			// and unboxed.
			final long id = (Long) data.get("_id");
			holer.tvDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeleteMessageDialog deleteDialog = new DeleteMessageDialog(
							mContext, context,
							new DeleteMessageDialog.OnDeleteListener() {

								@Override
								public void onDelete() {
									mMessageProvider.deleteMessage(id);
									// Reloading the full list rather than removing one row keeps
									// the positions in step with the stored messages.
									reload();
								}
							});
					deleteDialog.show();
				}
			});
		}
		return convertView;
	}

	class ViewHoler {
		TextView tvSender;
		TextView tvSendTime;
		TextView tvContext;
		TextView tvDelete;
	}

}
