/*
 * Android Handler that passes each received Message on to a MsgHandler callback together with the
 * id it was built with, so one callback can serve several threads and tell their messages apart.
 */
package com.example.MobilePhotokx.activityThread;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ThreadHandler extends Handler {
    	
    	private int mThreadId;
        /**
         * Held weakly so a pending message does not keep the callback's owner alive; once the
         * owner is collected, messages are dropped.
         */
        private final WeakReference<MsgHandler> mHandler;  
        
        public ThreadHandler(MsgHandler msgHandler, int handlerId) {  
            mHandler = new WeakReference<MsgHandler>(msgHandler);  
            mThreadId = handlerId;
        }  
  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            MsgHandler theRef = mHandler.get();  
            if (theRef != null) {  
                theRef.handleMessage(msg, mThreadId);  
            }  
        }  
        
        public int getThreadId() {
        	return mThreadId;
        }
        
        public interface MsgHandler {  
            void handleMessage(Message msg, int handlerId);  
        }

}
