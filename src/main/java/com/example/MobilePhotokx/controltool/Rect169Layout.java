/*
 * An ImageView whose height is always forced to 0.55 times the width its parent allows, whatever
 * height the parent offers or the image would need.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class Rect169Layout extends ImageView {

	public Rect169Layout(Context context) {
		super(context);
	}

	public Rect169Layout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Rect169Layout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The first setMeasuredDimension only records the spec sizes, so the width can be read back
	 * before the real measure.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 用原本的measureSpec算出原宽高，注意！！只是算出最大值，并不是layout的实际宽高
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		// 得到原宽度
		int childWidthSize = getMeasuredWidth();
		// 高度设为宽度的0.55倍
		int childHeightSize = getMeasuredHeight();
		// The cast truncates, so a width of 1080 gives 594, and a width of 0 from an UNSPECIFIED
		// spec gives a height of 0.
		childHeightSize = (int) (childWidthSize * 0.55);

		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childWidthSize,
				View.MeasureSpec.EXACTLY);
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(childHeightSize,
				View.MeasureSpec.EXACTLY);
		// EXACTLY specs make ImageView take these sizes regardless of its drawable.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
