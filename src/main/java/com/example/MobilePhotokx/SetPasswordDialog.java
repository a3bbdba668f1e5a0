/*
 * On OK, validates the two password boxes, then sends SetPassword on a PasswordRequest thread with
 * the device id and number from Setting_Pref. The Handler is created on the UI thread during the
 * click and treats only the result "1" as success. Any other value, or none, keeps the dialog open
 * with a failure toast so the user can retry.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.PasswordRequest;

/**
 * Sets the password of this device's number (prefs my_androidId, my_number). The two entries must
 * be equal and not empty. On the server's "1" the pref set_password becomes true and the dialog
 * closes.
 */
public class SetPasswordDialog implements View.OnClickListener {
	private Dialog dialog;
	private Context mcontext;
	private EditText pwd1, pwd2;
	private SharedPreferences sharedPreferences;

	public SetPasswordDialog(Context context) {
		mcontext = context;
		sharedPreferences = context.getSharedPreferences("Setting_Pref", Context.MODE_PRIVATE);
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.setpassword_layout, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		pwd1 = (EditText) popView.findViewById(R.id.pwd1);
		pwd2 = (EditText) popView.findViewById(R.id.pwd2);
		popView.findViewById(R.id.pwd_ok).setOnClickListener(this);
		popView.findViewById(R.id.pwd_cancel).setOnClickListener(this);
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
		// Only the first box is tested for emptiness, which is enough because the second must
		// equal it. Neither box is trimmed.
		String pwd = pwd1.getText().toString();
		if (pwd.length() == 0) {
			UIToast.showToast(mcontext, "密码不能为空");
		} else if (!pwd.equals(pwd2.getText().toString())) {
			UIToast.showToast(mcontext, "两次输入的密码不一致");
		} else {
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if ("1".equals(msg.getData().getString("result"))) {
						// commit writes the flag synchronously before the toast and the dismiss.
						sharedPreferences.edit().putBoolean("set_password", true).commit();
						UIToast.showToast(mcontext, "密码设置成功");
						dialog.dismiss();
					} else {
						UIToast.showToast(mcontext, "密码设置失败");
					}
				}
			};
			// Prefs are read at click time, so a number changed after the dialog opened is the one
			// sent. A missing pref is sent as an empty string.
			new PasswordRequest("SetPassword", sharedPreferences.getString("my_androidId", ""),
					sharedPreferences.getString("my_number", ""), pwd, handler).start();
		}
	}
}
