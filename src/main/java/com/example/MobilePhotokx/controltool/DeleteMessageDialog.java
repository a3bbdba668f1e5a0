/*
 * Builds a full-screen confirmation dialog from the delete_message_dialog layout with a message
 * and yes/no buttons. The constructor wires everything, and show() must be called to display it.
 * Only the yes button calls OnDeleteListener.onDelete, and both buttons then dismiss the dialog.
 */
package com.example.MobilePhotokx.controltool;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.MobilePhotokx.R;

public class DeleteMessageDialog {
	private OnDeleteListener mListener;
	private Context mContext;
	private Dialog dialog;

	public DeleteMessageDialog(Context context, String message_context,
                               OnDeleteListener listener) {
		mContext = context;
		mListener = listener;
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context) 
				.inflate(R.layout.delete_message_dialog, null); 
		
		// Tapping outside closes the dialog like the no button, without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		dialog.setFeatureDrawableAlpha(0, 0);
		
		TextView dialog_context=(TextView) popView.findViewById(R.id.dialog_context);
		
		// A null message is shown as empty text rather than passed on to setText.
		dialog_context.setText(message_context==null?"":message_context);
		
		View btn_yes = popView.findViewById(R.id.dialog_button_yes);
		View btn_no = popView.findViewById(R.id.dialog_button_no);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener may be null, in which case yes simply closes the dialog.
				if (mListener != null) {
					mListener.onDelete();
				}
				// Dismissal runs after onDelete returns, so the dialog stays up while the callback
				// runs.
				dialog.dismiss();
			}
		});
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				dialog.dismiss();
			}
		});

	}

	public void show() {
		dialog.show();
	}

	public interface OnDeleteListener {
		void onDelete();

	}

}
