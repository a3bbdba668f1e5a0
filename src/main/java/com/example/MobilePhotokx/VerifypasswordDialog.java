/*
 * Builds a masked dialog from motify_pwd_layout. Its OK button sends the typed password to the
 * server on a PasswordRequest thread, and the reply is handled back on the UI thread. Call
 * setDialogListener before showDialog, because a correct password calls listener directly. Cancel,
 * or a touch outside the dialog, closes it with no request.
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

import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.PasswordRequest;

/**
 * Asks for the password of number and checks it with the server (CheckPassword). A right password
 * closes the dialog and is handed to the listener. mode is not used (the only caller passes 0).
 */
public class VerifypasswordDialog implements View.OnClickListener {
	private Dialog dialog;
	private Context mcontext;
	private EditText pwd1;
	private String number, androidId;
	private VerifypwdListener listener;

	public VerifypasswordDialog(Context context, String number, String androidId, int mode) {
		mcontext = context;
		this.number = number;
		this.androidId = androidId;
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.motify_pwd_layout, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		pwd1 = (EditText) popView.findViewById(R.id.pwd1);
		// Both buttons share onClick, which tells them apart by view id.
		popView.findViewById(R.id.pwd_ok).setOnClickListener(this);
		popView.findViewById(R.id.pwd_cancel).setOnClickListener(this);
	}

	public void setDialogListener(VerifypwdListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Any click other than pwd_cancel counts as submit.
		if (v.getId() == R.id.pwd_cancel) {
			dialog.dismiss();
			return;
		}
		final String pwd = pwd1.getText().toString();
		// An empty field is rejected locally, and no request is sent.
		if (pwd.length() == 0) {
			UIToast.showToast(mcontext, "请输入密码");
			return;
		}
		// A new Handler is made on each submit, on the UI thread, so the reply runs there. pwd is
		// captured, so the listener gets exactly the text that was checked, even if the field
		// changes meanwhile.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				String result = msg.getData().getString("result");
				// "1" means correct and "0" means wrong. Any other value, including a missing
				// result, is shown as a network failure. On failure the dialog stays open for
				// another try.
				if ("1".equals(result)) {
					dialog.dismiss();
					listener.verifypwd(pwd);
				} else if ("0".equals(result)) {
					UIToast.showToast(mcontext, "密码错误");
				} else {
					UIToast.showToast(mcontext, "网络不给力");
				}
			}
		};
		new PasswordRequest("CheckPassword", androidId, number, pwd, handler).start();
	}
}
