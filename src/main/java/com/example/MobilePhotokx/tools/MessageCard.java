/*
 * Shows unread messages from MessageProvider one at a time in a card inside a container view, and
 * updates each message's state as the user clicks. One static instance is reused for the same
 * activity and container. showCard loads the list and resets the position, onClick advances it,
 * and showCurrent redraws or hides the card based on msgList and index.
 */
package com.example.MobilePhotokx.tools;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.database.MessageProvider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息卡片：在指定容器里逐条显示未读的用户消息。
 * "下一条" 标记当前消息已读并显示下一条，"删除" 删除当前消息，"关闭" 把其余消息标记已读并隐藏卡片。
 */
public class MessageCard implements View.OnClickListener {

	private static MessageCard instance;

	private Activity activity;
	private int containerId;
	private ViewGroup container;
	private View card;
	private TextView tvSender, tvSendTime, tvContext;
	private MessageProvider messageProvider;
	private ArrayList<HashMap<String, Object>> msgList;
	private int index;

	private MessageCard(Activity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		container = (ViewGroup) activity.findViewById(containerId);
		messageProvider = new MessageProvider(activity);
	}

	public static MessageCard getInstance(Activity activity, int containerId) {
		// A different activity or container gets a fresh instance, so the cached views always
		// belong to the container that asked; release drops the reference.
		if (instance == null || instance.activity != activity || instance.containerId != containerId)
			instance = new MessageCard(activity, containerId);
		return instance;
	}

	public static void release() {
		instance = null;
	}

	public void showCard() {
		msgList = messageProvider.getMessageList(true);
		index = 0;
		showCurrent();
	}

	public void clearMessageList() {
		msgList = null;
		showCurrent();
	}

	private void showCurrent() {
		if (msgList == null || index >= msgList.size()) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
			return;
		}
		// The card is inflated and wired once per instance and then reused; clicks on all three of
		// its buttons come back to onClick.
		if (card == null) {
			card = LayoutInflater.from(activity).inflate(R.layout.user_msg_card, container, false);
			tvSender = (TextView) card.findViewById(R.id.text_view_sender);
			tvSendTime = (TextView) card.findViewById(R.id.text_view_send_time);
			tvContext = (TextView) card.findViewById(R.id.text_view_message_context);
			card.findViewById(R.id.text_view_next).setOnClickListener(this);
			card.findViewById(R.id.text_view_delete).setOnClickListener(this);
			card.findViewById(R.id.text_view_exit).setOnClickListener(this);
		}
		// The card is added back here after the empty state's removeAllViews took it out of the
		// container.
		if (card.getParent() == null)
			container.addView(card);
		HashMap<String, Object> msg = msgList.get(index);
		String sender = (String) msg.get(MessageProvider.COLUMN_SENDER_NAME);
		if (sender == null || sender.length() == 0)
			sender = (String) msg.get(MessageProvider.COLUMN_SENDER_NO);
		tvSender.setText(sender);
		tvSendTime.setText((String) msg.get(MessageProvider.COLUMN_SEND_TIME));
		tvContext.setText((String) msg.get(MessageProvider.COLUMN_CONTEXT));
		container.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive after the list is finished or cleared are ignored, so index is never
		// used past the end of the list.
		if (msgList == null || index >= msgList.size())
			return;
		long id = ((Number) msgList.get(index).get("_id")).longValue();
		switch (v.getId()) {
		case R.id.text_view_next:
			messageProvider.clearUnReadFlag(id);
			index++;
			break;
		case R.id.text_view_delete:
			messageProvider.deleteMessage(id);
			index++;
			break;
		case R.id.text_view_exit:
			// Closing marks the current message and all remaining ones as read and leaves index at
			// the list size, so showCurrent below hides the card.
			for (; index < msgList.size(); index++)
				messageProvider.clearUnReadFlag(((Number) msgList.get(index).get("_id")).longValue());
			break;
		}
		showCurrent();
	}
}
