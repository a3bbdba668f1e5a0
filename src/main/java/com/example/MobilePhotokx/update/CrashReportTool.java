/*
 * Application subclass that, when the process starts, installs the crash handler only when
 * Global.isDev is false. It then gives the Universal Image Loader singleton its default
 * configuration before any component can ask it for images.
 */
package com.example.MobilePhotokx.update;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.example.MobilePhotokx.contants.Global;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CrashReportTool extends Application {

	@Override

	public void onCreate() {

		super.onCreate();

		CrashHandler crashHandler = CrashHandler.getInstance();

		if (!Global.isDev) {
			crashHandler.init(this);
		}
		initImageLoader(this);

	}

    /**
     * Static so other code can reuse it, but ImageLoader.getInstance() needs init to run once
     * before the first load, which onCreate provides.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
        ImageLoader.getInstance().init(config);
        ApplicationInfo appInfo = context.getApplicationInfo();
        int size = appInfo.flags;
    }


}
