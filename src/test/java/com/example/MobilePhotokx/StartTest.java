package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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
		call(WebOperationAddress.friendService, "AddFriend", "MachineID", settings().getString("my_androidId", ""), "ToUserNumber", friend, "Remark", "");
		LoadingActivity activity = start(LoadingActivity.class, new Intent());
		waitFor(() -> activity.isFinishing());
		String androidId = settings().getString("my_androidId", "");
		String number = settings().getString("my_number", "");
		assertFalse(androidId.isEmpty());
		assertEquals(server.numberOf(androidId), number);
		Intent home = nextStarted(activity);
		assertEquals(ActivityMainEntry.class.getName(), home.getComponent().getClassName());
		assertTrue(home.hasExtra("notice_list"));
		assertTrue(server.calls().contains("GetMessageInfo"));
		assertTrue(new ImportListbase(context).IsExistFriend(friend));
	}

	@Test
	public void offlineLauncherSaysSoAndStillOpensHome() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		LoadingActivity activity = start(LoadingActivity.class, new Intent());
		assertTrue(ShadowToast.showedCustomToast("网络不给力！", R.id.info_txt));
		waitFor(() -> activity.isFinishing());
		assertEquals(ActivityMainEntry.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertTrue(server.calls().isEmpty());
	}
}
