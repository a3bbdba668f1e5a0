/*
 * An ImageView that always measures as a square as wide as its width spec allows.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/** 正方形 ImageView：高度始终等于测得的宽度（与 Rect169Layout 同样做法，比例为 1）。 */
public class SquareLayout extends ImageView {

	public SquareLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize(0, spec) gives the spec's size for AT_MOST and EXACTLY, and 0 for
		// UNSPECIFIED. The same exact spec is then used for both width and height.
		int size = View.MeasureSpec.makeMeasureSpec(getDefaultSize(0, widthMeasureSpec), View.MeasureSpec.EXACTLY);
		super.onMeasure(size, size);
	}
}
