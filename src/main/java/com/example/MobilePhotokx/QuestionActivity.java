/*
 * Wraps a full-screen dialog in the view_dialog style that lists every faq_list entry in its own
 * question_line row.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The FAQ: one line per question and answer (string-array faq_list). btn_back or the back key
 * closes it.
 */
public class QuestionActivity {
	private Dialog dialog;

	public QuestionActivity(Context context) {
		// Touch-outside cancelling is not set here, unlike the other dialogs, so it is left to the
		// dialog's style.
		dialog = new Dialog(context, R.style.view_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.qlist_layout, null);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ListView list = (ListView) popView.findViewById(R.id.question_list);
		// ArrayAdapter puts each string into the TextView R.id.question, so question_line must
		// contain it.
		list.setAdapter(new ArrayAdapter<String>(context, R.layout.question_line, R.id.question,
				context.getResources().getStringArray(R.array.faq_list)));
		popView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void showDialog() {
		dialog.show();
	}
}
