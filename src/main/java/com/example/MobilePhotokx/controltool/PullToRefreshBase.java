/*
 * A vertical container for pull-to-refresh. Its content is a header LoadingView, a FrameLayout
 * wrapper holding the subclass's view, and a footer LoadingView. Touch events are first watched in
 * onInterceptTouchEvent. Once a vertical drag past the touch slop starts at an edge the subclass
 * reports as ready, the container takes the gesture and handles it in onTouchEvent. pullTo moves
 * between PULL_TO_REFRESH and RELEASE_TO_REFRESH by distance. release either resets or enters
 * REFRESHING and calls the listener. setState is the single place that stores the state and
 * redraws both ends.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.MobilePhotokx.R;

/**
 * 下拉/上拉刷新容器：竖直的 LinearLayout，依次放头部提示、可刷新的 View（外包一层 FrameLayout，空视图放在里面）、
 * 底部提示。在可刷新 View 顶部向下拉（或底部向上拉）超过阈值后松手，进入刷新状态并回调监听；
 * onRefreshComplete() 复位。状态：RESET → PULL_TO_REFRESH ⇄ RELEASE_TO_REFRESH → REFRESHING → RESET。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 只能下拉，或上下都能拉。 */
	public static enum Mode {
		PULL_FROM_START, BOTH;

		/**
		 * Pulling from the start is always allowed. Pulling from the end is allowed only in BOTH.
		 */
		boolean permitsPull(boolean fromStart) {
			return fromStart || this == BOTH;
		}
	}

	static enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public static interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** 松手即刷新所需的拉动距离 */
	private static final int PULL_THRESHOLD_DP = 60;

	private final T refreshableView;
	private final FrameLayout wrapper;
	private final LoadingView header, footer;
	/**
	 * touchSlop is the system distance before a move counts as a drag. threshold is the pull
	 * distance in pixels needed before releasing starts a refresh.
	 */
	private final int touchSlop, threshold;
	private Mode mode = Mode.PULL_FROM_START;
	private State state = State.RESET;
	/**
	 * Says whether the current or most recent pull started at the top (true) or the bottom. It
	 * decides which of header and footer setState shows and which listener method runs.
	 */
	private boolean fromStart = true;
	private boolean dragging;
	private float initialY;
	private OnRefreshListener2<T> listener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Converts dp to pixels. At density 2.0, the 60 dp threshold becomes 120 px.
		threshold = (int) (PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density);

		header = new LoadingView(true);
		// createRefreshableView runs from this superclass constructor, before the subclass's own
		// field initializers and constructor body. The subclass's version must not rely on its own
		// fields being set.
		refreshableView = createRefreshableView(context, attrs);
		wrapper = new FrameLayout(context);
		wrapper.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		footer = new LoadingView(false);
		addView(header.root);
		// A zero height with weight 1 makes the wrapper fill all space left between header and
		// footer. When a header or footer becomes visible, it shrinks the content rather than
		// pushing it off screen.
		addView(wrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer.root);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 可刷新 View 已在最顶端，可以下拉 */
	protected abstract boolean isReadyForPullStart();

	/** 可刷新 View 已在最底端，可以上拉 */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	protected final FrameLayout getRefreshableViewWrapper() {
		return wrapper;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	/** 只显示头部“正在刷新”，不回调监听（调用方自己去取数据）。 */
	public final void setRefreshing() {
		// Does nothing if already refreshing. Otherwise it forces the top side so the header, not
		// the footer, shows the spinner. No listener is called.
		if (state != State.REFRESHING) {
			fromStart = true;
			setState(State.REFRESHING);
		}
	}

	public final void onRefreshComplete() {
		// Ends any drag as well, so a finger still down after completion must start a new drag
		// past the slop.
		dragging = false;
		setState(State.RESET);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				startDrag(ev.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 子 View 没接住（如列表为空时），由这里接住以便拉动
			initialY = ev.getY();
			dragging = false;
			// Accepts the down only if a pull is possible at either end. Otherwise the event goes
			// on to other views.
			return state != State.REFRESHING && (canPull(true) || canPull(false));
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				pullTo(ev.getY());
			} else {
				startDrag(ev.getY());
			}
			return dragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				release();
				return true;
			}
			break;
		}
		return false;
	}

	private boolean canPull(boolean start) {
		return mode.permitsPull(start) && (start ? isReadyForPullStart() : isReadyForPullEnd());
	}

	private void startDrag(float y) {
		float diff = y - initialY;
		// A move is ignored while refreshing, while it is still within the slop, or if its
		// direction is not allowed. For example, with slop 8 and a down at y=100, a move to 105 is
		// ignored. A move to 115 with the list at its top starts a pull from the start.
		if (state == State.REFRESHING || Math.abs(diff) <= touchSlop || !canPull(diff > 0)) {
			return;
		}
		dragging = true;
		fromStart = diff > 0;
		pullTo(y);
	}

	private void pullTo(float y) {
		// The distance is measured from the down point in the pull's own direction. Moving back
		// past the start makes it negative, which still gives PULL_TO_REFRESH until the finger
		// lifts.
		float distance = fromStart ? y - initialY : initialY - y;
		// With threshold 120, a pull of 130 px shows "release". Dragging back to 100 px returns to
		// "pull".
		setState(distance >= threshold ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
	}

	private void release() {
		// Releasing short of the threshold simply resets, and no listener is called.
		if (state != State.RELEASE_TO_REFRESH) {
			setState(State.RESET);
			return;
		}
		// The state is set before the listener runs, so a listener that calls onRefreshComplete
		// right away ends in RESET.
		setState(State.REFRESHING);
		if (listener != null) {
			if (fromStart) {
				listener.onPullDownToRefresh(this);
			} else {
				listener.onPullUpToRefresh(this);
			}
		}
	}

	private void setState(State s) {
		state = s;
		// Only the end being pulled gets the real state. The other end always gets RESET and is
		// hidden.
		header.show(fromStart ? s : State.RESET);
		footer.show(fromStart ? State.RESET : s);
	}

	/** 头部/底部提示：箭头、进度圈、文字 */
	private class LoadingView {
		final View root;
		final ImageView arrow;
		final ProgressBar progress;
		final TextView text;
		final boolean start;

		LoadingView(boolean start) {
			this.start = start;
			root = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header_vertical,
					PullToRefreshBase.this, false);
			arrow = (ImageView) root.findViewById(R.id.pull_to_refresh_image);
			progress = (ProgressBar) root.findViewById(R.id.pull_to_refresh_progress);
			text = (TextView) root.findViewById(R.id.pull_to_refresh_text);
			root.setVisibility(View.GONE);
		}

		void show(State s) {
			// RESET hides the whole view. Its text is left as it was, since nothing else shows it.
			root.setVisibility(s == State.RESET ? View.GONE : View.VISIBLE);
			boolean refreshing = s == State.REFRESHING;
			progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
			arrow.setVisibility(refreshing ? View.GONE : View.VISIBLE);
			// 箭头朝拉动方向，可松手时掉头
			arrow.setRotation((start ? 0 : 180) + (s == State.RELEASE_TO_REFRESH ? 180 : 0));
			if (s == State.PULL_TO_REFRESH) {
				text.setText(start ? R.string.pull_to_refresh_pull_label : R.string.pull_to_refresh_from_bottom_pull_label);
			} else if (s == State.RELEASE_TO_REFRESH) {
				text.setText(start ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_from_bottom_release_label);
			} else if (refreshing) {
				text.setText(start ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh_from_bottom_refreshing_label);
			}
		}
	}
}
