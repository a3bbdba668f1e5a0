/*
 * Thread base class carrying a ThreadHandler; its id, or -1 without one, lets ThreadManager spot
 * duplicates.
 */
package com.example.MobilePhotokx.activityThread;

public class ActivityThread extends Thread {

	protected ThreadHandler mHandler;

	public ActivityThread(ThreadHandler handler) {
		super();
		mHandler = handler;
	}
	
	public int getThreadId() {
	    return (mHandler == null) ? -1 : mHandler.getThreadId();
	}

}
