package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Yes/no confirmation. Yes closes the dialog, then calls finishEditing(). No closes it.
 */
public class ExitConfirmDialog {
	private Dialog dialog;
	private ExitListener listener;

	public ExitConfirmDialog(Context context, String text) {
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.delete_message_dialog, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		((TextView) popView.findViewById(R.id.dialog_context)).setText(text);
		popView.findViewById(R.id.dialog_button_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.finishEditing();
			}
		});
		popView.findViewById(R.id.dialog_button_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void setDialogListener(ExitListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		dialog.show();
	}
}
