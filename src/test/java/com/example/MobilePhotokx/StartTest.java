/*
 * Drives LoadingActivity under Robolectric through three launches: a normal start, a start over a
 * version 1 database file, and a start with both Wi-Fi and mobile reported disconnected. Each test
 * first sets up state through the AppTestBase helpers and then starts the activity. It waits until
 * the activity is finishing and then checks the intent it started next. The two online tests call
 * register and AddFriend beforehand, so the launch has a friend to download from the server. The
 * offline test checks that the server saw no call at all.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

	@Test
	public void launcherGetsNumberFriendsAndNoticesThenOpensHome() {
		String friend = numberFor("friend-machine");
		register("");
		// AddFriend is sent with this device's stored machine id, so the friend exists only on the
		// server until the launch copies it into the local ImportListbase.
		call(WebOperationAddress.friendService, "AddFriend", "MachineID", settings().getString("my_androidId", ""), "ToUserNumber", friend, "Remark", "");
		LoadingActivity activity = start(LoadingActivity.class, new Intent());
		waitFor(() -> activity.isFinishing());
		String androidId = settings().getString("my_androidId", "");
		String number = settings().getString("my_number", "");
		assertFalse(androidId.isEmpty());
		// The number saved in settings must be the one the server links to this device's machine
		// id.
		assertEquals(server.numberOf(androidId), number);
		Intent home = nextStarted(activity);
		assertEquals(ActivityMainEntry.class.getName(), home.getComponent().getClassName());
		assertTrue(home.hasExtra("notice_list"));
		// Together with the notice_list extra, this shows the notices were fetched before home
		// opened.
		assertTrue(server.calls().contains("GetMessageInfo"));
		assertTrue(new ImportListbase(context).IsExistFriend(friend));
	}

	@Test
	public void launcherUpgradesTheDatabaseOfAnOlderVersion() {
		// a version 1 file: recv_list has no user_type or is_selected yet
		SQLiteDatabase old = context.openOrCreateDatabase("picture_bsq4.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE recv_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_number varchar(11) not null,"
				+ " user_name varchar(100) not null, remark varchar(100), pic_count INTEGER DEFAULT '0', last_get varchar(100),"
				+ " machine_id varchar(100), has_new boolean DEFAULT '0', is_refused boolean DEFAULT '0', is_friend boolean DEFAULT '0')");
		old.execSQL("CREATE TABLE flow_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, pic_id INTEGER not null, pic_url text not null)");
		old.execSQL("CREATE TABLE hottest_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, pic_id INTEGER not null, pic_url text not null)");
		// The file's user_version of 1 is what marks it as the older schema that the launch has to
		// upgrade.
		old.setVersion(1);
		old.close();
		String friend = numberFor("friend-machine");
		register("");
		call(WebOperationAddress.friendService, "AddFriend", "MachineID", settings().getString("my_androidId", ""), "ToUserNumber", friend, "Remark", "");
		LoadingActivity activity = start(LoadingActivity.class, new Intent());
		waitFor(() -> activity.isFinishing());
		assertTrue(new ImportListbase(context).IsExistFriend(friend));
		// Reading user_number back through GetFriendList shows that the upgraded recv_list both
		// stores and returns the downloaded friend.
		assertEquals(friend, new ImportListbase(context).GetFriendList().get(0).get("user_number"));
	}

	@Test
	public void offlineLauncherSaysSoAndStillOpensHome() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are marked disconnected, so the activity sees no usable connection at
		// all.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		LoadingActivity activity = start(LoadingActivity.class, new Intent());
		// The offline text must appear in a custom toast, in its view with id info_txt.
		assertTrue(ShadowToast.showedCustomToast("网络不给力！", R.id.info_txt));
		waitFor(() -> activity.isFinishing());
		assertEquals(ActivityMainEntry.class.getName(), nextStarted(activity).getComponent().getClassName());
		// An empty call log shows the offline launch sent no SOAP request.
		assertTrue(server.calls().isEmpty());
	}
}
