package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Yes/no confirmation. Yes calls deleteUser() and leaves the dialog open: the caller closes it
 * with hidDialog(). No closes it.
 */
public class DeleteConfirmDialog {
	private Dialog dialog;
	private DeleteListener listener;

	public DeleteConfirmDialog(Context context, String text) {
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
				listener.deleteUser();
			}
		});
		popView.findViewById(R.id.dialog_button_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void setDialogListener(DeleteListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		dialog.show();
	}

	public void hidDialog() {
		dialog.dismiss();
	}
}
