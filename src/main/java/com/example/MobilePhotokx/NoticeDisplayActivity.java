/*
 * Turns each notice map into one display line and binds them with a SimpleAdapter. The name column
 * comes from ImportListbase's remark or the notice's name, and the text column from the type code.
 * It is a plain dialog holder, not an Activity: the caller creates and shows it, and nothing is
 * read again after construction.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.example.MobilePhotokx.database.ImportListbase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists notices (keys type, name, number, count), one line each, worded as on the home screen: the
 * sender's remark in brackets, else the name ("佚名" when empty), then what happened. btn_know
 * closes it.
 */
public class NoticeDisplayActivity {
	private Dialog dialog;

	public NoticeDisplayActivity(Activity activity, ArrayList<HashMap<String, String>> notices) {
		dialog = new Dialog(activity, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.downhistory_layout, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		ImportListbase importListbase = new ImportListbase(activity);
		ArrayList<HashMap<String, String>> lines = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> notice : notices) {
			String name = notice.get("name");
			String type = notice.get("type");
			String count = notice.get("count");
			// The remark is used with length() directly, so GetRemarkName must give non-null, and
			// name must be non-null when there is no remark.
			String remark = importListbase.GetRemarkName(notice.get("number"));
			// Example: remark Li gives [Li]. No remark and an empty name gives 佚名. No remark and
			// the name Wang keeps Wang.
			if (remark.length() > 0) {
				name = "[" + remark + "]";
			} else if (name.length() == 0) {
				name = "佚名";
			}
			String text;
			// type must be present; unknown codes fall through to the last branch.
			if (type.equals("1")) {// 有新照片添加
				// Example: count 3 gives 分享给你3张新照片.
				text = "分享给你" + count + "张新照片";
			} else if (type.equals("2")) {// 添加好友
				text = "添加你为好友";
			} else if (type.equals("3")) {// 被他人收藏
				text = "收藏了你分享的" + count + "张照片";
			} else if (type.equals("4")) {// 闪信提示
				// For type 4 the count field carries the message itself, shown as is.
				text = count;
			} else {
				text = "没有新消息";
			}
			HashMap<String, String> line = new HashMap<String, String>();
			line.put("name", name);
			line.put("text", text);
			lines.add(line);
		}
		((ListView) popView.findViewById(R.id.notice_list)).setAdapter(new SimpleAdapter(activity,
				lines, R.layout.notice_line_layout, new String[] { "name", "text" },
				new int[] { R.id.notice_name, R.id.notice_text }));
		popView.findViewById(R.id.btn_know).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
	}
}
