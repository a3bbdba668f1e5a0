/*
 * Adds pull-to-refresh to a GridView. It builds the inner grid from the layout's attributes and
 * reports whether the grid is at its top or bottom, so the base class can start a pull. It also
 * forwards scroll events to a listener set later, and places an empty view over the grid area.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.example.MobilePhotokx.R;

/** 可下拉/上拉刷新的 GridView；布局里写在本控件上的 GridView 属性（列数、间距等）交给内部的 GridView。 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	private View emptyView;
	private AbsListView.OnScrollListener scrollListener;

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		// The same AttributeSet goes to the inner GridView, so grid attributes set on this control
		// in XML take effect there.
		GridView gridView = new GridView(context, attrs);
		gridView.setId(R.id.gridview);
		// Attached once at creation. It forwards to whatever scrollListener holds at the time, so
		// a listener set later still gets events.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, first, visibleCount, totalCount);
				}
			}
		});
		return gridView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		GridView g = getRefreshableView();
		ListAdapter a = g.getAdapter();
		// A grid with no adapter or no items counts as being at both ends, so an empty grid can
		// still be pulled to load.
		if (a == null || a.isEmpty()) {
			return true;
		}
		View first = g.getChildAt(0);
		// At the top means position 0 is the first visible item and its top edge is not above the
		// top padding.
		return g.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= g.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		GridView g = getRefreshableView();
		ListAdapter a = g.getAdapter();
		if (a == null || a.isEmpty()) {
			return true;
		}
		View last = g.getChildAt(g.getChildCount() - 1);
		// At the end means the last adapter item is visible and its bottom edge is not below the
		// bottom padding. A grid with no child views yet counts as not ready.
		return last != null && g.getLastVisiblePosition() == a.getCount() - 1
				&& last.getBottom() <= g.getHeight() - g.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	/** 只记下监听；不像 GridView 那样设下时立即回调 onScroll（调用方那时可能还没设适配器）。 */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
	}

	/** 列表为空时在网格位置显示 view（替换之前设的空视图），有数据时 GridView 自己把它藏起来。 */
	public void setEmptyView(View view) {
		FrameLayout wrapper = getRefreshableViewWrapper();
		// Removes the earlier empty view, if any, so repeated calls leave only one in the wrapper.
		wrapper.removeView(emptyView);
		wrapper.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// GridView itself switches between the grid and this view as the adapter empties or fills.
		getRefreshableView().setEmptyView(view);
		emptyView = view;
	}
}
