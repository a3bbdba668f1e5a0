/*
 * Builds toasts that use the app's own layout instead of the system look.
 */
package com.example.MobilePhotokx.contants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.R;

/**
 * A toast with the app's own look (layout toast_layout), shown at the gravity given.
 */
public class InfoToast extends Toast {

	public InfoToast(Context context) {
		super(context);
	}

	/**
	 * Each call inflates a fresh toast_layout view with no parent and sets the text on info_txt.
	 * The gravity is applied with zero x and y offsets. The toast is returned unshown, so the
	 * caller must call show().
	 */
	public static Toast makeText(Context context, CharSequence text, int gravity, int duration) {
		InfoToast toast = new InfoToast(context);
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		((TextView) view.findViewById(R.id.info_txt)).setText(text);
		toast.setView(view);
		toast.setGravity(gravity, 0, 0);
		toast.setDuration(duration);
		return toast;
	}
}
