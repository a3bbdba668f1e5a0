/*
 * Starts ActivityThread instances and keeps them in a list, refusing a new one whose id matches a
 * thread that is still alive. As a Handler it also runs a repeating monitor. monitorStart posts
 * message 0 after mMonitorTime ms. Each handled tick drops dead threads, recounts the live ones,
 * reposts itself and calls the weakly held listener. The listener can then check isEmpty and call
 * monitorStop.
 */
package com.example.MobilePhotokx.activityThread;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class ThreadManager extends Handler {
	
    private static final String LOG_TAG = "ThreadManager";
    
	private WeakReference<ThreadListener> mListener;
    private int mMonitorTime;
    
	public ThreadManager(ThreadListener listener, int monitor_time) {
		super();
		mListener = new WeakReference<ThreadListener>(listener);
		mMonitorTime = monitor_time;
	}
	
	/**
	 * Each tick prunes finished threads, reschedules itself, then notifies the listener, so
	 * monitoring repeats every mMonitorTime ms until monitorStop, also one called by the listener.
	 */
	public void handleMessage(Message msg) {
        super.handleMessage(msg);
        removeReleaseThread();
        sendEmptyMessageDelayed(0, mMonitorTime);
        ThreadListener listener = mListener.get();
        if (listener != null) {
            listener.onThreadMonitor(this);
        }
    }

	public interface ThreadListener {
        void onThreadMonitor(ThreadManager thread_manager);
    }
	
	private ArrayList<ActivityThread> mThreadList = null;
	private int mThreadCount = 0;

	/**    开启新的线程
	 *     相同threadId的新线程若已存在则不执行
	 */
	public boolean threadRun(ActivityThread thread) {
		
		int id = thread.getThreadId();
		ActivityThread tempThread;
		if (mThreadList != null) {
			for (Iterator<ActivityThread> iterator = mThreadList.iterator(); iterator.hasNext();) {
				tempThread = iterator.next();
				if (id == tempThread.getThreadId()) {
					if (tempThread.isAlive()) {
						//说明该线程已在运行
						return false;
					} else {
						// The break right after this is required: calling next() again after
						// removing through the list would throw ConcurrentModificationException.
						mThreadList.remove(tempThread);
						break;
					}
				}
			}
		}
		// Provisional count; the next monitor tick recomputes it from the threads that are
		// actually alive.
		mThreadCount++;
		if (mThreadList == null) {
			mThreadList = new ArrayList<ActivityThread>();
		}
		mThreadList.add(thread);
		thread.start();
		
        return true;
	}
	
    public void monitorStart() {
		// Clears any pending tick first, so that repeated starts do not run parallel tick chains.
		removeMessages(0);
    	sendEmptyMessageDelayed(0, mMonitorTime);
    }
    
    public void monitorStop() {
    	removeMessages(0);
    }
    
    private void removeReleaseThread() {
		if (mThreadList != null) {
			mThreadCount = 0;
			int cnt = mThreadList.size();
			// Walks from the end so that removing an element never shifts one not yet visited;
			// with three threads and index 1 dead, index 0 is still at 0 when it is reached.
			int i = cnt - 1;
			ActivityThread thread;
			try {
				while (i >= 0) {
					thread = mThreadList.get(i);
					if (thread.isAlive()) {
						mThreadCount++;
					} else {
						mThreadList.remove(thread);
					}
					i--;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mThreadCount  = 0;
		}
    }

    /**    判断目前线程列表是否为空
     *     为空的话停止监听任务
     */
	public boolean isEmpty() {
		return (mThreadCount == 0);
	}

}
