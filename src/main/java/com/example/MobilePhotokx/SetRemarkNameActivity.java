/*
 * Holds a dialog prefilled with the current remark. The request runs on a SetRemark thread, and
 * its reply goes to a Handler created when OK is tapped. The dialog closes before the reply, so a
 * failure shows only a toast. setDialogListener must be called before a success reply arrives,
 * because the listener is called without a check.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.SetRemark;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

/**
 * Edits the remark of one friend. OK closes the dialog and sends the text to the server (SetRemark);
 * once the server has it the listener stores and shows it, otherwise the old remark stays.
 */
public class SetRemarkNameActivity {
	private Dialog dialog;
	private EditText editText;
	private SetNameListener listener;

	public SetRemarkNameActivity(final Context context, String remark, final String number, final String machineId) {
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
				// The trimmed text is captured before sending, so the listener gets exactly what
				// was sent. An empty remark is sent as well, since nothing checks for it.
				final String input = editText.getText().toString().trim();
				new SetRemark(machineId, number, input, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Only the success flag of the GetResponse stored under SOAP_RESPONSE is
						// read.
						if (((GetResponse) msg.getData().get(AppConstants.SOAP_RESPONSE)).success) {
							listener.displayName(input);
						} else {
							UIToast.showToast(context, "设置失败");
						}
					}
				}).start();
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
