/*
 * Checks that both boxes are filled in, then sends ChangeNumber with androidId, the new number and
 * the password on a PasswordRequest thread. The reply comes to a Handler created on the UI thread
 * during the click, which reads the result string. "1" closes the dialog and reports the number,
 * "0" and "-2" each show their own toast, and any other value, including a missing one, is treated
 * as a network failure. setListener must be called before a success reply arrives, because the
 * listener is called without a check.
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
 * Moves this device (androidId) to another number, given that number's password (ChangeNumber).
 * On success the dialog closes and the listener gets the new number.
 */
public class ChangeNumberDialog implements View.OnClickListener {
	private Dialog dialog;
	private Context mcontext;
	private EditText numberBox, pwdBox;
	private String androidId;
	private RefreshNumberListener listener;

	public ChangeNumberDialog(Context context, String androidId) {
		mcontext = context;
		this.androidId = androidId;
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.input_new_number_layout, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		numberBox = (EditText) popView.findViewById(R.id.user_number);
		pwdBox = (EditText) popView.findViewById(R.id.pwd1);
		popView.findViewById(R.id.pwd_ok).setOnClickListener(this);
		popView.findViewById(R.id.pwd_cancel).setOnClickListener(this);
	}

	public void setListener(RefreshNumberListener listener) {
		this.listener = listener;
	}

	public void show() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pwd_cancel) {
			dialog.dismiss();
			return;
		}
		// The number is trimmed, but the password is sent exactly as typed, spaces included.
		final String newNumber = numberBox.getText().toString().trim();
		String pwd = pwdBox.getText().toString();
		if (newNumber.length() == 0 || pwd.length() == 0) {
			UIToast.showToast(mcontext, "号码和密码不能为空");
			return;
		}
		// A new Handler and request are made per OK tap, and the dialog stays open until a "1"
		// comes back, so repeated taps send repeated requests.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				String result = msg.getData().getString("result");
				if ("1".equals(result)) {
					dialog.dismiss();
					// newNumber is the trimmed value captured at click time, not what the box
					// holds when the reply arrives.
					listener.refreshNumber(newNumber);
				} else if ("0".equals(result)) {
					UIToast.showToast(mcontext, "密码错误");
				} else if ("-2".equals(result)) {
					UIToast.showToast(mcontext, "此号不存在");
				} else {
					UIToast.showToast(mcontext, "网络不给力");
				}
			}
		};
		new PasswordRequest("ChangeNumber", androidId, newNumber, pwd, handler).start();
	}
}
