/*
 * Drives the app's real launch path under Robolectric against a PhotoFrameServer started in this
 * process, then prints what the home screen shows. The server's root URL goes into
 * WebOperationAddress.rootUrl and the photokx.versionUrl property, and a fixed ANDROID_ID is
 * stored. All of this happens before LoadingActivity is built, so the launcher sees these values.
 * The launcher runs until it finishes. The intent it started is replayed into ActivityMainEntry,
 * and print walks that window's views.
 */
package com.example.MobilePhotokx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PhotoFrameServer;

/**
 * Does the host's part of starting the app: starts the stand-in server, points the app at it,
 * opens the launcher (LoadingActivity) under Robolectric, follows it to the home screen and prints
 * what that screen shows. Not part of the test run (see the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		PhotoFrameServer server = new PhotoFrameServer();
		server.start(0);
		WebOperationAddress.rootUrl = server.getRootUrl();
		System.setProperty("photokx.versionUrl", server.getRootUrl() + "XM/MPKversion.xml");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "launch-phone");
		Activity launcher = Robolectric.buildActivity(LoadingActivity.class, new Intent()).setup().get();
		// The main looper is advanced by hand in 100 ms steps, and the short real sleep gives
		// background threads time to post results. The loop has no limit and ends only once
		// LoadingActivity calls finish.
		while (!launcher.isFinishing()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// Replays the intent LoadingActivity started, so ActivityMainEntry gets the same extras it
		// would on a device.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity home = Robolectric.buildActivity(ActivityMainEntry.class, next).setup().get();
		// Lets a second of posted work from the home screen's setup run before anything is read
		// from it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("screen: " + home.getClass().getSimpleName());
		System.out.println("number: " + home.getSharedPreferences("Setting_Pref", 0).getString("my_number", ""));
		print(home.getWindow().getDecorView());
		server.stop();
	}

	/**
	 * Depth-first walk that prints visible TextViews with text, including Button and EditText
	 * subclasses, and recurses only into ViewGroups.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
