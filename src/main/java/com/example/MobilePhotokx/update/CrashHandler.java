/*
 * A singleton default handler for uncaught exceptions. It logs the package name, the crashing
 * thread's name and the stack trace, then passes the exception to the handler that was installed
 * before it. init must run before any crash, since the logging uses the context that init stores.
 */
package com.example.MobilePhotokx.update;

import android.content.Context;
import android.util.Log;

import com.example.MobilePhotokx.tools.Logger;

/**
 * 未捕获异常处理：记录崩溃信息，再交给系统默认的处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// a second init must not make this handler its own successor
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.e("CrashHandler", context.getPackageName() + " crashed in thread "
				+ thread.getName() + "\n" + Log.getStackTraceString(ex));
		// With no previous handler, the exception stops here once it has been logged.
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}
