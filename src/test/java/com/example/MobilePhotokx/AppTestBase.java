/*
 * Base class for Robolectric tests that run the app against PhotoFrameServer on the loopback
 * interface. Before each test it starts the server, points WebOperationAddress.rootUrl and the
 * version-file property at it, and fixes ANDROID_ID; after each test it stops the server. Helpers
 * register a device, make SOAP calls, run the main looper until a condition holds, wait for worker
 * threads to end, and read texts out of views.
 */
package com.example.MobilePhotokx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.GetAndroidId;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.PhotoFrameServer;

/** Starts the stand-in server on a free loopback port and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PhotoFrameServer server;
	protected Context context;

	/** One port for the whole run: some soaptool classes keep the address from their first use. */
	private static int port = 0;

	@Before
	public void startServer() {
		server = new PhotoFrameServer();
		// The first test starts on port 0, meaning any free port; later tests reuse that port so
		// the address stays the same for the whole run.
		server.start(port);
		port = server.getPort();
		WebOperationAddress.rootUrl = server.getRootUrl();
		// UpdateManualVersion reads this property on every run, so setting it here sends version
		// checks to the test server.
		System.setProperty("photokx.versionUrl", server.getRootUrl() + "XM/MPKversion.xml");
		context = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID makes GetAndroidId return the same machine ID in every test.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "test-phone-id");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper (its clock moving with real time) until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		// Waits at most 15 seconds of real time. Each round advances the looper clock by 100 ms,
		// running any messages that fall due, then sleeps 20 ms so worker threads can make
		// progress.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until no thread of the kind is left, without running the main looper: its answer waits there. */
	protected static void ended(Class<? extends Thread> kind) {
		long end = System.currentTimeMillis() + 15000;
		// Checks all live threads every 20 ms, so a thread that is still sending counts as
		// running; the wait fails after 15 seconds.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(kind::isInstance)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected SharedPreferences settings() {
		return context.getSharedPreferences("Setting_Pref", Context.MODE_PRIVATE);
	}

	/** One SOAP call to the stand-in, as the app's threads make it; returns the result text. */
	protected String call(String service, String method, Object... namesAndValues) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Arguments alternate between name and value, so an odd count throws
			// ArrayIndexOutOfBoundsException at the last name.
			params.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return SendRequest.connectWebService(params, WebOperationAddress.rootUrl + service, method).getProperty(0).toString();
	}

	/** Gives a machine its number from the stand-in and returns it. */
	protected String numberFor(String machineId) {
		try {
			return new JSONObject(call(WebOperationAddress.commonService, "GetTheNumber", "MachineID", machineId, "TypesID", 2)).getString("P");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Registers this device with the stand-in, as the launcher does, and returns its number. */
	protected String register(String nickname) {
		String androidId = new GetAndroidId(context).getDeviceId();
		String number = numberFor(androidId);
		call(WebOperationAddress.commonService, "SetNickName", "MachineID", androidId, "NickName", nickname);
		// commit writes synchronously, so an activity started straight after this sees all three
		// settings.
		settings().edit().putString("my_androidId", androidId).putString("my_number", number)
				.putString("my_nickname", nickname).commit();
		return number;
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// setup takes the activity through create, start, post-create, resume and visible before
		// returning it.
		return controller.setup().get();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The visible texts under v in order, each followed by a space. */
	protected static String texts(View v) {
		// Any view that is not VISIBLE, including INVISIBLE ones, is skipped along with its whole
		// subtree; a TextView subclass such as a Button counts as a text.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText() + " ";
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				s.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return s.toString();
	}

	/** Asserts that the phone keeps the comment on picId, in table of db's database, with a create_time in before..after. */
	protected static void assertCommentTime(SQLiteOpenHelper db, String table, String picId, long before, long after) {
		try (Cursor c = db.getReadableDatabase().rawQuery("select create_time from " + table + " where pic_id=?", new String[] { picId })) {
			if (!c.moveToFirst()) throw new AssertionError("no comment on " + picId + " in " + table);
			long time = c.getLong(0);
			// Both bounds are inclusive, so a test can pass clock readings taken just before and
			// just after the action.
			if (time < before || time > after) throw new AssertionError(time + " not in " + before + ".." + after);
		}
	}

	protected Intent nextStarted(Activity activity) {
		// Returns and removes the next intent the activity started, or null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}
}
