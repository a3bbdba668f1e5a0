/*
 * A single-line text view that draws its text at a moving horizontal offset while scrolling is on.
 * Between start and stop, it reposts itself as a Runnable on its own message queue. Each run
 * advances the offset and invalidates the view, and onDraw paints the text shifted left by that
 * offset. When scrolling is off, onDraw falls back to normal TextView drawing.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 单行走马灯文字：startScroll 后每 period 毫秒左移 STEP 像素，文字从屏幕右边进入、左边移出后从头再来；
 * stopScroll 停下并按普通 TextView 显示。
 */
public class MarqueueTextView extends TextView implements Runnable {

	private static final int STEP = 3;
	private int period;
	private int screenWidth;
	private int offset;
	private boolean scrolling;

	public MarqueueTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
	}

	/** 整行文字的像素宽度 */
	public int getTextWidth() {
		return (int) getPaint().measureText(getText().toString());
	}

	public void startScroll(int period, int screenWidth) {
		this.period = period;
		this.screenWidth = screenWidth;
		// Clears any loop already posted, so calling startScroll twice never runs two loops that
		// each add STEP.
		removeCallbacks(this);
		// A negative offset draws the text at paddingLeft + screenWidth, just past the right edge.
		// From there it slides in.
		offset = -screenWidth;
		scrolling = true;
		post(this);
	}

	public void scrollToStart() {
		// Resets only the position and leaves scrolling and any posted loop as they are.
		offset = 0;
		invalidate();
	}

	public void stopScroll() {
		scrolling = false;
		removeCallbacks(this);
		invalidate();
	}

	@Override
	public void run() {
		offset += STEP;
		// The text leaves on the left once the offset passes its width. For example, with width
		// 200, screenWidth 480 and STEP 3, it takes (200 + 1 + 480) / 3 = 227 ticks from start to
		// wrap.
		if (offset > getTextWidth()) {
			offset = -screenWidth;
		}
		invalidate();
		postDelayed(this, period);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!scrolling) {
			super.onDraw(canvas);
			return;
		}
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		canvas.drawText(getText().toString(), getPaddingLeft() - offset, getBaseline(), paint);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops the pending callback so a detached view stops reposting itself.
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}
}
