/*
 * Edits the user's nickname in a masked dialog. On OK the text is checked on the device: it must
 * be non-empty, must not contain a comma, semicolon, single or double quote, and must not end with
 * "(vip)" or "(V)". Text that passes is sent by SendNickName together with the device's
 * ANDROID_ID, and the dialog closes at once. When the server reply arrives on the handler and
 * reports success, the name is handed back through SetNameListener.displayName; any other reply
 * leaves everything unchanged.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.SendNickName;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

/**
 * Like SetActivity, shows an inner dialog field through showDialog rather than itself.
 */
public class SetNickNameDialog extends Dialog implements View.OnClickListener {
	private Dialog dialog;
	private TextView title;
	private EditText editText;
	private Button btn_cancel;
	private Button btn_ok;
	private Context mcontext;
	private String androidId;

	private String nickname;

	// 回调监听器
	private SetNameListener setNameListener;

	/**
	 * Text is the current nickname; empty picks the first-time title, otherwise the other title is
	 * shown, and it also fills the edit box.
	 */
	public SetNickNameDialog(Context context, String Text) {
		super(context);

		// 实例化一个Dialog
		dialog = new Dialog(context, R.style.mask_dialog);
		// 加载布局文件
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.eidt_dialog_layout, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		dialog.setFeatureDrawableAlpha(0, 0);
		
		// 获取控件
		title = (TextView) popView.findViewById(R.id.title_txt);
		editText = (EditText) popView.findViewById(R.id.name_textbox);
		btn_cancel = (Button) popView.findViewById(R.id.name_cancel);
		btn_ok = (Button) popView.findViewById(R.id.name_ok);

		if (Text.length() <= 0) {
			title.setText("请输入您的昵称");
		} else {
			title.setText("为自己设个昵称吧！");
		}

		editText.setHint("");
		editText.setText(Text);

		btn_ok.setOnClickListener(this);
		btn_ok.setFocusable(true);
		btn_cancel.setOnClickListener(this);

		mcontext = context;
		// The id comes straight from Settings.Secure, not from the Setting_Pref file that
		// SetActivity keeps.
		androidId = Settings.Secure.getString(getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void setDialogListener(SetNameListener listener) {
		setNameListener = listener;
	}

	public void showDialog() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.name_cancel:
			dialog.dismiss();
			break;
		case R.id.name_ok:

			// The reply arrives later under AppConstants.SOAP_RESPONSE; setDialogListener must
			// have been called first, since the listener is used without a null check.
			Handler myHandler = new Handler() {
				public void handleMessage(Message msg) {

					Bundle b = msg.getData();// 将msg的内容取给b
					GetResponse response = (GetResponse) b
							.get(AppConstants.SOAP_RESPONSE);

					if (response.success) {
						// Hands back the nickname field as it was at send time.
						setNameListener.displayName(nickname);
					}
				}

			};

			// Kept in a field so the handler can pass the sent name back once the server answers.
			nickname = editText.getText().toString();
			// 检查特殊字符
			if (nickname.length() > 0) {
				// Any one of these characters is rejected, e.g. "a,b" shows a toast and the dialog
				// stays open for correction.
				if ((nickname.indexOf(",") >= 0) || (nickname.indexOf(";") >= 0)
						|| (nickname.indexOf("'") >= 0)
						|| (nickname.indexOf("\"") >= 0)) {
					Toast t = Toast.makeText(mcontext,
							"不能包含\"|,|'|;|等特殊字符}",
							Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else if (nickname.endsWith("(vip)")
						|| nickname.endsWith("(V)")) {
					Toast t = Toast.makeText(mcontext, "不能以 (vip) 或 (V) 结尾}",
							Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {

					SendNickName sendNickName = new SendNickName(androidId,
							nickname, myHandler);
					sendNickName.start();
					// Closed right after sending; the outcome only surfaces through the listener.
					dialog.dismiss();
				}
			} else {
				Toast t = Toast.makeText(mcontext, "不能为空",
						Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
			break;

		default:

			break;
		}
	}

}
