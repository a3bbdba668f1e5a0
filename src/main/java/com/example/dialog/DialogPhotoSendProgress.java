/*
 * A progress dialog built from dialog_send_progress that a touch outside cannot dismiss; callers
 * push status text to it through showProgress while a send runs.
 */
package com.example.dialog;

import android.content.Context;
import android.widget.TextView;

import com.example.MobilePhotokx.R;

public class DialogPhotoSendProgress extends UserDialog {

	public DialogPhotoSendProgress(Context context, int dialog_id, DialogListener listener) {
		super(context, dialog_id, listener, R.layout.dialog_send_progress, false);
	}
	
	/**
     * 更新进度
     * @param msg 更新的提示信息（"上行中 10%"）
     */
	public void showProgress(String msg) {
		// The null check skips the update whenever the view is not found, for example before the
		// layout has been set in onCreate.
		TextView text_view_send_progress = (TextView)findViewById(R.id.text_view_send_progress);
		if(text_view_send_progress != null) {
			text_view_send_progress.setText(msg);
		}
	}

	@Override
	public void onDialogCreate() {
	}

	@Override
	public void onDialogDismiss() {
	}

}
