/*
 * A list view that measures itself at full content height, so it can sit inside another scrolling
 * container.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/** 评论列表：量出全部行的高度，放在网格/滚动视图的条目里时所有评论都显示出来，自身不滚动。 */
public class MyCommendListView extends ListView {

	public MyCommendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size a MeasureSpec can carry is used, because the mode takes its top two
		// bits. AT_MOST then lets ListView add up every row's height instead of limiting itself to
		// one row.
		super.onMeasure(widthMeasureSpec,
				View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
	}
}
