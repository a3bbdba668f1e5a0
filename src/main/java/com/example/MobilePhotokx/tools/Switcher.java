/*
 * An image view that acts as an on/off switch: each click flips the state, swaps the drawable,
 * then calls the listener with the name given when it was registered. It starts off; setChecked
 * changes the state and image without calling the listener.
 */
package com.example.MobilePhotokx.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.example.MobilePhotokx.R;

/**
 * 开关按钮：点击切换开/关（图片 on_btn / off_btn），并通知监听器。
 */
public class Switcher extends ImageView implements View.OnClickListener {

	public interface OnChangedListener {
		void OnChanged(String strName, boolean CheckState);
	}

	private boolean checked;
	private String name;
	private OnChangedListener listener;

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.off_btn);
		setOnClickListener(this);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		setImageResource(checked ? R.drawable.on_btn : R.drawable.off_btn);
	}

	public void SetOnChangedListener(String name, OnChangedListener listener) {
		this.name = name;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		setChecked(!checked);
		// The listener gets the new state, read after setChecked has flipped it.
		if (listener != null)
			listener.OnChanged(name, checked);
	}
}
