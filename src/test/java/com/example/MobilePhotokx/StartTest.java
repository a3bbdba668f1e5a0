package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import org.junit.Test;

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
}
