package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Edits the remark of one friend. OK closes the dialog and hands the text to the listener, which
 * stores it locally (no server method changes a remark, so number and machineId are not sent).
 */
public class SetRemarkNameActivity {
	private Dialog dialog;
	private EditText editText;
	private SetNameListener listener;

	public SetRemarkNameActivity(Context context, String remark, String number, String machineId) {
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.eidt_dialog_layout, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		((TextView) popView.findViewById(R.id.title_txt)).setText("设置备注名");
		editText = (EditText) popView.findViewById(R.id.name_textbox);
		editText.setText(remark);
		popView.findViewById(R.id.name_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.displayName(editText.getText().toString().trim());
			}
		});
		popView.findViewById(R.id.name_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void setDialogListener(SetNameListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		dialog.show();
	}
}
