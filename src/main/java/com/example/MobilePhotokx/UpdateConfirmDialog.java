package com.example.MobilePhotokx;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Yes/no confirmation of an update. Yes calls openUpdateDialog() and leaves the dialog open: the
 * caller closes it with hidDialog(). No closes it.
 */
public class UpdateConfirmDialog {
	private Dialog dialog;
	private UpdateListener listener;

	public UpdateConfirmDialog(Activity context, String text) {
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
				listener.openUpdateDialog();
			}
		});
		popView.findViewById(R.id.dialog_button_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void setDialogListener(UpdateListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		dialog.show();
	}

	public void hidDialog() {
		dialog.dismiss();
	}
}
