/*
 * Turns a fling that is mostly horizontal and longer than 100 pixels, in either direction, into
 * empty message 0 for the handler. Other flings are reported as not handled.
 */
package com.example.MobilePhotokx.tools;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A horizontal fling sends an empty message to the handler.
 */
public class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

	private static final int MIN_DISTANCE = 100;

	private Handler handler;

	public MyOnGestureListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling can arrive without its down event, and then there is no start point to measure
		// from.
		if (e1 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) > MIN_DISTANCE && Math.abs(dx) > Math.abs(dy)) {
			handler.sendEmptyMessage(0);
			return true;
		}
		return false;
	}
}
