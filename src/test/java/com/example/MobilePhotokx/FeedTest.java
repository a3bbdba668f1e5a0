/*
 * Drives the feed screen end to end against the test server from AppTestBase. Each test seeds
 * users, photos, messages and comments through server calls, opens MainActivity, then reads the
 * grid through its adapter and checks both what it shows and how many times each server method was
 * called. Replies come from background threads by way of the main looper, so every step that
 * depends on one goes through waitFor or settle before asserting. setUpUsers registers the phone's
 * user and two other machines before each test, and the helpers at the end build the server calls,
 * touch gestures and row text that the tests share.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowMessagebase;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.MessageProvider;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.GetMyFlowList;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * J6-J10: the feed, its picture viewer and photo actions, the message poll and card, the new-photo
 * notification. A tall screen, so that a short feed shows whole (pulling up needs its last row in view).
 */
@Config(qualifiers = "h1200dp")
public class FeedTest extends AppTestBase {

	/**
	 * Server numbers for the phone's own user and two other machines, assigned fresh by setUpUsers
	 * before every test.
	 */
	private String me, friend, stranger;

	@Before
	public void setUpUsers() {
		// Only the side effect matters here; the returned count is ignored.
		new ImportListbase(context).getCount(); // the launcher builds the shared tables first
		me = register("我");
		// user() gets a number for the machine and then sets its nickname, so the rows show that
		// nickname as the sender.
		friend = user("friend-machine", "小明");
		stranger = user("stranger-machine", "阿强");
	}

	@Test
	public void feedShowsAllMineAndFollowedLists() {
		sendPhoto("friend-machine", me, "你好");
		share(stranger, "风景");
		share(me, "我的");
		// Makes me follow stranger, so stranger's flow photo belongs in the followed list opened
		// later in this test.
		call(WebOperationAddress.driftService, "SaveAttention", "json",
				"{\"UserNumber\":\"" + me + "\",\"ToUserNumber\":\"" + stranger + "\"}");
		server.setVip(stranger, true); // only VIP comments are kept on the phone
		String view = server.flowOf(stranger).get(0);
		// before and after bracket the comment call, so assertCommentTime can require the stored
		// time to fall between them.
		long before = System.currentTimeMillis();
		call(WebOperationAddress.driftService, "SaveMessage", "json",
				"{\"ID\":\"" + view + "\",\"UserNumber\":\"" + stranger + "\",\"Contents\":\"好天气\"}");
		long after = System.currentTimeMillis();
		MainActivity activity = open();
		String all = rows(activity);
		// The pattern fixes the order of the sections: the friends heading with the photo sent to
		// me, then the shared-works heading with my photo ahead of stranger's, then the
		// end-of-list row. (?s) lets .* run across row text.
		assertTrue(all, all.matches("(?s)来自好友.*\\|小明.*你好.*\\|摄友佳作.*\\|我.*我的.*\\|阿强.*风景.*\\|已经到底了 "));
		assertEquals("来自好友", ((TextView) activity.findViewById(R.id.btn_title)).getText().toString());

		View menu = activity.findViewById(R.id.main_list_type);
		activity.findViewById(R.id.toolbar_title).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		activity.findViewById(R.id.main_list_type_self_img).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		// The opening load already made one GetMyPictureList call, so the self list makes it 2.
		// Waiting for the caption as well keeps the asserts from running before the reply is
		// drawn.
		waitFor(() -> count("GetMyPictureList") == 2 && rows(activity).contains("我的"));
		assertEquals("我的分享", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
		String mine = rows(activity);
		assertFalse(mine, mine.contains("风景") || mine.contains("小明"));
		// My own row hides its more button.
		assertEquals(View.GONE, row(activity, find(activity, "我的")).findViewById(R.id.btn_more).getVisibility());
		// Lets any late reply from the self list land before the menu is switched again.
		settle();

		activity.findViewById(R.id.toolbar_title).performClick();
		activity.findViewById(R.id.main_list_type_concern).performClick();
		// The followed list loads through GetMyFriendList. By the time it shows, the VIP's comment
		// on view must be in FlowMessagebase's message_list table, with a time between before and
		// after.
		waitFor(() -> count("GetMyFriendList") == 1 && rows(activity).contains("风景"));
		assertCommentTime(new FlowMessagebase(context), "message_list", view, before, after);
		assertEquals("我的关注", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
		assertFalse(rows(activity).contains("我的"));
	}

	@Test
	public void pullDownPastTheThresholdReloads() {
		share(stranger, "风景");
		MainActivity activity = open();
		PullToRefreshGridView ptr = (PullToRefreshGridView) activity.findViewById(R.id.mainList);
		// threshold is 60dp in pixels. Half of it must not trigger a reload, and threshold plus
		// 20px must.
		float threshold = 60 * activity.getResources().getDisplayMetrics().density;
		// Child 0 of the pull-to-refresh view is its header, which holds the hint text.
		TextView header = (TextView) ((ViewGroup) ptr.getChildAt(0)).findViewById(R.id.pull_to_refresh_text);

		touch(ptr, MotionEvent.ACTION_DOWN, 100);
		touch(ptr, MotionEvent.ACTION_MOVE, 100 + threshold / 2);
		assertEquals("下拉刷新", header.getText().toString());
		// Releasing at half the threshold only hides the header, so GetMyPhotos stays at the
		// single call made on opening.
		touch(ptr, MotionEvent.ACTION_UP, 100 + threshold / 2);
		settle();
		assertEquals(1, count("GetMyPhotos"));
		assertEquals(View.GONE, ptr.getChildAt(0).getVisibility());

		touch(ptr, MotionEvent.ACTION_DOWN, 100);
		touch(ptr, MotionEvent.ACTION_MOVE, 100 + threshold / 2);
		// Moving past the threshold switches the header to the release hint.
		touch(ptr, MotionEvent.ACTION_MOVE, 120 + threshold);
		assertEquals("松开刷新", header.getText().toString());
		// Shared mid-gesture, so only a real reload can bring this photo into the rows.
		share(stranger, "日落");
		touch(ptr, MotionEvent.ACTION_UP, 120 + threshold);
		// A release past the threshold reloads both lists: GetMyPictureList and GetMyPhotos each
		// reach 2.
		waitFor(() -> count("GetMyPictureList") == 2 && rows(activity).contains("日落"));
		assertEquals(2, count("GetMyPhotos"));
	}

	@Test
	public void pullUpLoadsTheNextPageOnlyWhereAllowedAndStopsAtTheTotal() {
		// All 25 photos come from one sender.
		for (int i = 1; i <= 25; i++) {
			share(stranger, "第" + i + "张");
		}
		MainActivity activity = open();
		PullToRefreshGridView ptr = (PullToRefreshGridView) activity.findViewById(R.id.mainList);
		// pull is 80dp. A drag from y=400 up by that much is a pull from the end.
		float pull = 80 * activity.getResources().getDisplayMetrics().density;
		// Child 2 is the footer that shows while a page is loading.
		View footer = ptr.getChildAt(2);

		// With only PULL_FROM_START allowed, a pull-up hides the footer and makes no second list
		// call.
		ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		drag(ptr, 400, 400 - pull);
		settle();
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(1, count("GetMyPictureList"));

		ptr.setMode(PullToRefreshBase.Mode.BOTH);
		// While this thread holds the server's lock, the ten seconds let the message check start,
		// and the pull-up lands while that check is outstanding. That pull must leave the footer
		// hidden.
		synchronized (server) { // the ten-second new-message check is still out while pulling up
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			drag(ptr, 400, 400 - pull);
		}
		settle();
		assertEquals(View.GONE, footer.getVisibility());
		// Once the check has answered, a pull-up loads the next page, and GetMyPictureList reaches
		// 2.
		drag(ptr, 400, 400 - pull);
		waitFor(() -> count("GetMyPictureList") == 2);
		settle();
		assertEquals(View.GONE, footer.getVisibility());
		// one row for each sender: the newest of his 25 photos
		assertTrue(rows(activity).contains("第25张"));

		// After the total is reached, another pull-up loads nothing, and the count stays at 2.
		drag(ptr, 400, 400 - pull);
		settle();
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(2, count("GetMyPictureList"));
	}

	@Test
	public void pictureViewerSavesAndDeletes() {
		sendPhoto("friend-machine", me, "你好");
		String id = share(stranger, "风景");
		MainActivity activity = open();
		// Tapping the image starts the viewer. nextStarted captures that intent and start builds
		// the viewer from it.
		row(activity, find(activity, "你好")).findViewById(R.id.gridImageView).performClick();
		Intent intent = nextStarted(activity);
		ViewWebPictureActivity viewer = start(ViewWebPictureActivity.class, intent);
		assertEquals("小明", ((TextView) viewer.findViewById(R.id.page_title)).getText().toString());
		viewer.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "已保存到本地".equals(toast()));
		// Saving writes under Pictures/MobilePhotokx with the server's file name. The length must
		// match the server's bytes.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MobilePhotokx/p1.jpg");
		assertEquals(server.picture("p1.jpg").length, saved.length());

		viewer.findViewById(R.id.btn_delete).performClick();
		waitFor(viewer::isFinishing);
		// Deleting finishes the viewer with RESULT_OK and removes the photo from the server's list
		// of photos sent to me.
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertTrue(server.photosSentTo(me).isEmpty());
		// The viewer's result is passed to the feed by hand. The feed then reloads GetMyPhotos,
		// which becomes its second call, and the sender's row disappears.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> count("GetMyPhotos") == 2 && !rows(activity).contains("小明"));

		// someone else's flow photo: no save, and deleting hides it from me only
		settle();
		row(activity, find(activity, "风景")).findViewById(R.id.gridImageView).performClick();
		Intent flowIntent = nextStarted(activity);
		ViewWebPictureActivity flowViewer = start(ViewWebPictureActivity.class, flowIntent);
		assertEquals("阿强", ((TextView) flowViewer.findViewById(R.id.page_title)).getText().toString());
		assertEquals(View.GONE, flowViewer.findViewById(R.id.btn_save).getVisibility());
		flowViewer.findViewById(R.id.btn_delete).performClick();
		waitFor(flowViewer::isFinishing);
		// The stranger's photo is still the only one in the whole flow, so deleting it from the
		// viewer hid it from me only.
		assertEquals(Collections.singletonList(id), server.flowOf(null));
		shadowOf(activity).receiveResult(flowIntent, Activity.RESULT_OK, null);
		// The reload leaves nothing to show, so the empty-list row appears.
		waitFor(() -> count("GetMyPictureList") == 3 && rows(activity).contains("没有新照片"));
	}

	@Test
	public void feedPhotoActions() {
		sendPhoto("friend-machine", me, "你好");
		String id = share(stranger, "风景");
		String mineId = share(me, "我的");
		MainActivity activity = open();
		View panel = activity.findViewById(R.id.reply_panel);

		// praise: the count goes up once; a second praise is refused by the server
		row(activity, find(activity, "风景")).findViewById(R.id.btn_praise).performClick();
		// The first praise raises the count shown on the button to 1.
		waitFor(() -> praiseText(activity).endsWith(" 1"));
		row(activity, find(activity, "风景")).findViewById(R.id.btn_praise).performClick();
		// Waits until the second praise reaches the server, then settles so any reply is drawn
		// before the count is checked.
		waitFor(() -> count("SavePraise") == 2);
		settle();
		assertEquals(1, server.praiseCount(id));
		assertTrue(praiseText(activity).endsWith(" 1"));

		// private reply to a friend's photo; an empty one is refused
		row(activity, find(activity, "你好")).findViewById(R.id.btn_commend).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Sending with an empty box shows a toast and closes the panel. The panel has to be opened
		// again before the real reply.
		activity.findViewById(R.id.btn_reply).performClick();
		assertEquals("输入不能为空", toast());
		assertEquals(View.GONE, panel.getVisibility());
		row(activity, find(activity, "你好")).findViewById(R.id.btn_commend).performClick();
		((EditText) activity.findViewById(R.id.reply_box)).setText("谢谢");
		activity.findViewById(R.id.btn_reply).performClick();
		waitFor(() -> "发送成功".equals(toast()));
		// A reply to a photo sent by a friend reaches that friend as a message.
		assertEquals(Collections.singletonList("谢谢"), server.messagesTo(friend));

		// a comment on someone's flow photo; none on my own (not VIP)
		assertEquals(View.GONE, row(activity, find(activity, "我的")).findViewById(R.id.btn_commend).getVisibility());
		// Cleared so that waitFor sees a new toast, not the earlier one with the same text.
		ShadowToast.reset();
		row(activity, find(activity, "风景")).findViewById(R.id.btn_commend).performClick();
		((EditText) activity.findViewById(R.id.reply_box)).setText("好看");
		activity.findViewById(R.id.btn_reply).performClick();
		waitFor(() -> "发送成功".equals(toast()));
		assertEquals(Collections.singletonList("好看"), server.commentsOn(id));

		// the action sheet: save a friend's photo, delete my flow photo
		View sheet = activity.findViewById(R.id.action_button_panel);
		// A long click opens the action sheet for that row.
		row(activity, find(activity, "你好")).findViewById(R.id.gridImageView).performLongClick();
		assertEquals(View.VISIBLE, sheet.getVisibility());
		ShadowToast.reset();
		activity.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "已保存到本地".equals(toast()));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MobilePhotokx/p1.jpg").exists());
		row(activity, find(activity, "我的")).findViewById(R.id.gridImageView).performLongClick();
		// For my own flow photo the sheet hides save, and delete removes the photo from the
		// server's flow.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_save).getVisibility());
		activity.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> !rows(activity).contains("我的"));
		assertFalse(server.flowOf(null).contains(mineId));
	}

	@Test
	public void newMessagesShowOnTheMessageCard() {
		message(friend, "晚上好");
		// Built through a controller rather than open(), so this activity can be paused, stopped
		// and destroyed later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity activity = controller.get();
		View card = activity.findViewById(R.id.msg_card_dialog);
		waitFor(() -> card.getVisibility() == View.VISIBLE);
		assertEquals("小明", ((TextView) card.findViewById(R.id.text_view_sender)).getText().toString());
		assertEquals("晚上好", ((TextView) card.findViewById(R.id.text_view_message_context)).getText().toString());
		// next hides the card and marks the message read, so there is no unread list left.
		card.findViewById(R.id.text_view_next).performClick();
		assertEquals(View.GONE, card.getVisibility());
		MessageProvider messages = new MessageProvider(context);
		assertNull(messages.getMessageList(true)); // none unread

		// the ten-second poll brings the next one, a whisper on my flow photo; deleting it leaves only the first
		String mine = share(me, "我的");
		// A friend's comment on my flow photo arrives through the ten-second poll as a message.
		comment(friend, mine, "还在吗");
		waitFor(() -> card.getVisibility() == View.VISIBLE);
		assertEquals("还在吗", ((TextView) card.findViewById(R.id.text_view_message_context)).getText().toString());
		// Deleting from the card leaves only the first message in the full list.
		card.findViewById(R.id.text_view_delete).performClick();
		assertEquals(View.GONE, card.getVisibility());
		assertEquals(1, messages.getMessageList(false).size());
		controller.pause().stop().destroy();

		// with the card switched off the message is kept unread and not shown
		settings().edit().putBoolean("set_user_msg", false).commit();
		message(friend, "第三条");
		MainActivity quiet = open();
		// GetMessage reaches 3 only after the new activity has polled, and its message is then
		// shown nowhere.
		waitFor(() -> count("GetMessage") == 3);
		settle();
		assertEquals(View.GONE, quiet.findViewById(R.id.msg_card_dialog).getVisibility());
		assertEquals("第三条", messages.getMessageList(true).get(0).get(MessageProvider.COLUMN_CONTEXT));

		// once its author is VIP his comments are public, the earlier whisper stays private
		server.setVip(friend, true);
		// A comment from a VIP shows on the row as "name: text". The earlier comment made before
		// VIP stays off the feed.
		comment(friend, mine, "公开");
		String rows = rows(open());
		assertTrue(rows, rows.contains("小明: 公开") && !rows.contains("还在吗"));
	}

	@Test
	public void serviceNotifiesNewPhotos() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		sendPhoto("friend-machine", me, "你好");
		// The service's own timer runs on the main looper. Idling a minute lets one check for new
		// pictures run.
		Robolectric.buildService(MyService.class).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitFor(() -> shadowOf(manager).size() == 1);
		// The notice uses id 1000, and its content intent opens the feed.
		Notification n = shadowOf(manager).getNotification(1000);
		assertEquals("您有新的照片", n.tickerText.toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// nothing new: no notification; the next photo brings one again
		manager.cancelAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// The second check finds nothing new, and after settling no notification has been posted.
		waitFor(() -> count("GetNewPicture") == 2);
		settle();
		assertEquals(0, shadowOf(manager).size());
		sendPhoto("friend-machine", me, "再来一张");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitFor(() -> shadowOf(manager).size() == 1);
	}

	@Test
	public void serverUnreachable() {
		server.stop();
		MainActivity activity = start(MainActivity.class, new Intent());
		// With the server stopped, the feed still opens and shows its empty-list row.
		waitFor(() -> rows(activity).contains("没有新照片"));
		int[] what = { -1 };
		// run() executes the fetch on the test thread, and its result is posted to the main-looper
		// handler. The idle below delivers it, and only the error code may arrive.
		new GetMyFlowList(context, me, 0, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				what[0] = msg.what;
			}
		}).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GetMyFlowList.MSG_ID_GET_FLOW_LIST_ERROR, what[0]);
		assertNotEquals(GetMyFlowList.MSG_ID_GET_FLOW_LIST_SUCCESS, what[0]);

		// The intent carries every extra the viewer reads: a flow photo with both save and delete
		// enabled.
		Intent intent = new Intent().putExtra("url", WebOperationAddress.rootUrl + "pic/p1.jpg").putExtra("sender", "阿强")
				.putExtra("sender_number", stranger).putExtra("id", "1").putExtra("from_flow", true)
				.putExtra("en_save", true).putExtra("en_del", true);
		ViewWebPictureActivity viewer = start(ViewWebPictureActivity.class, intent);
		viewer.findViewById(R.id.btn_save).performClick();
		// Save and delete each fail with a toast. The viewer stays open and delete is enabled
		// again for a retry.
		waitFor(() -> "服务器工作异常".equals(toast()));
		viewer.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> "删除失败".equals(toast()));
		assertFalse(viewer.isFinishing());
		assertTrue(viewer.findViewById(R.id.btn_delete).isEnabled());
	}

	@Test
	public void deletingAFlowPhotoWithTheServerGoneKeepsIt() {
		share(me, "我的");
		MainActivity activity = open();
		row(activity, find(activity, "我的")).findViewById(R.id.gridImageView).performLongClick();
		// The server stops after the sheet is open but before delete is pressed.
		server.stop();
		activity.findViewById(R.id.btn_delete).performClick();
		// its thread's answer is handled once the thread has ended
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DeleteFlowPicbyID));
		// The failed delete keeps the row.
		assertTrue(rows(activity).contains("我的"));
	}

	@Test
	public void deletingTwoPhotosInARowDeletesThoseTwo() {
		for (String n : new String[] { "一", "二", "三" }) {
			sendPhoto("friend-machine", me, "收" + n);
		}
		share(me, "发一");
		share(stranger, "发二");
		share(friend, "发三");
		MainActivity activity = open();
		for (String kind : new String[] { "收", "发" }) {
			List<String> captions = new ArrayList<String>(List.of(kind + "一", kind + "二", kind + "三"));
			// Sorting by current row position puts the upper row first, so the first click deletes
			// the upper row and the second the one below it.
			captions.sort(Comparator.comparingInt(c -> find(activity, c)));
			for (int i = 0; i < 2; i++) { // the lower row while the upper one's reply waits
				row(activity, find(activity, captions.get(i))).findViewById(R.id.gridImageView).performLongClick();
				activity.findViewById(R.id.btn_delete).performClick();
				// After each delete thread ends, its reply still waits on the main looper. The
				// next long click therefore finds its row in a list that has not changed yet.
				ended(kind.equals("收") ? DeletePictureOrDownload.class : DeleteFlowPicbyID.class);
			}
			// Idling delivers both replies. The third caption must survive, and exactly the two
			// clicked rows must go.
			shadowOf(Looper.getMainLooper()).idle();
			String rows = rows(activity);
			assertTrue(rows, rows.contains(captions.get(2)) && !rows.contains(captions.get(0)) && !rows.contains(captions.get(1)));
		}
	}

	@Test
	public void aCommentAnsweredAfterADeleteStaysOnItsPhoto() {
		// With my_vip set, my comment is stored locally and shows on the row as "我: 好看".
		settings().edit().putBoolean("my_vip", true).commit(); // a VIP's comments are kept on the phone
		share(me, "发一");
		share(stranger, "发二");
		share(friend, "发三");
		MainActivity activity = open();
		List<String> captions = new ArrayList<String>(List.of("发一", "发二", "发三"));
		captions.sort(Comparator.comparingInt(c -> find(activity, c)));
		// the upper photo's delete is answered first, then the comment on the one below it
		row(activity, find(activity, captions.get(0))).findViewById(R.id.gridImageView).performLongClick();
		activity.findViewById(R.id.btn_delete).performClick();
		// The delete's reply is queued before the comment's reply, so it reaches the main looper
		// first.
		ended(DeleteFlowPicbyID.class);
		row(activity, find(activity, captions.get(1))).findViewById(R.id.btn_commend).performClick();
		((EditText) activity.findViewById(R.id.reply_box)).setText("好看");
		activity.findViewById(R.id.btn_reply).performClick();
		ended(AddFlowCommend.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The comment must stay on the photo it was made on, even though the delete above has
		// shifted the positions. The next row must not receive it.
		assertTrue(texts(row(activity, find(activity, captions.get(1)))).contains("我: 好看"));
		assertFalse(texts(row(activity, find(activity, captions.get(2)))).contains("好看"));
	}

	// ---- helpers ----

	private String user(String machine, String nick) {
		// numberFor creates the machine's number before the nickname is set for that machine.
		String number = numberFor(machine);
		call(WebOperationAddress.commonService, "SetNickName", "MachineID", machine, "NickName", nick);
		return number;
	}

	/** A 2x2 grey JPEG. */
	private static final String JPEG = "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAFA3PEY8MlBGQUZaVVBfeMiCeG5uePWvuZHI////////////////////////////////////////////////////wAALCAACAAIBAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/AKVf/9k=";

	/** Shares a photo to the public flow; returns its id. */
	private String share(String number, String caption) {
		// Posts the caption in a JSON string and the picture as base64 in PicByte. The server's
		// answer is returned as the photo id.
		return call(WebOperationAddress.driftService, "SavePhoto", "json",
				"{\"UserNumber\":\"" + number + "\",\"Messages\":\"" + caption + "\"}", "PicByte", JPEG);
	}

	private void sendPhoto(String machine, String to, String text) {
		// Uploads as another machine would. Orientation 0 and the file name are fixed.
		call(WebOperationAddress.uploadService, "FileUploadImage", "MachineID", machine, "ToUserNumber", to,
				"Picname", "a.jpg", "PicByte", JPEG, "Orientation", 0, "Message", text);
	}

	private void message(String from, String text) {
		// Always addressed to me, so every message lands on the phone's user.
		call(WebOperationAddress.message, "AddMessage", "UserNumber", from, "ToUserNumber", me, "Content", text);
	}

	private void comment(String from, String photoId, String text) {
		call(WebOperationAddress.driftService, "SaveMessage", "json",
				"{\"ID\":\"" + photoId + "\",\"UserNumber\":\"" + from + "\",\"Contents\":\"" + text + "\"}");
	}

	private int count(String method) {
		// The server records calls by method name, so these counts add up over the whole test,
		// including calls made by earlier activities.
		return Collections.frequency(server.calls(), method);
	}

	/** Opens the feed as home does and waits until its first list has loaded. */
	private MainActivity open() {
		// Counting first means the wait is for this activity's own GetNewPhoto, even when another
		// activity already made one.
		int before = count("GetNewPhoto");
		MainActivity activity = start(MainActivity.class, new Intent());
		waitFor(() -> count("GetNewPhoto") > before);
		settle();
		return activity;
	}

	/** Lets the threads' replies reach the main looper. */
	private void settle() {
		// A fixed half second of real time spent inside waitFor, so its loop keeps running until
		// the deadline passes.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	private View row(MainActivity activity, int position) {
		GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.mainList)).getRefreshableView();
		// Asks the adapter for a fresh view each time, with no view to reuse. A changed value is
		// only seen by calling row again, as praiseText does.
		return grid.getAdapter().getView(position, null, grid);
	}

	/** The rows of the feed as shown, "|" between rows. */
	private String rows(MainActivity activity) {
		GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.mainList)).getRefreshableView();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Joins each row's texts with "|", so a pattern or split can address single rows.
			s.append(i == 0 ? "" : "|").append(texts(row(activity, i)));
		}
		return s.toString();
	}

	private int find(MainActivity activity, String text) {
		// Returns the first row containing the text. If none does, it fails with the whole feed in
		// the message.
		String[] rows = rows(activity).split("\\|");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in " + rows(activity));
	}

	private String praiseText(MainActivity activity) {
		return ((TextView) row(activity, find(activity, "风景")).findViewById(R.id.btn_praise)).getText().toString();
	}

	private static String toast() {
		// Reads the custom toast's info_txt, or returns null when no toast has been shown.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.info_txt)).getText().toString();
	}

	/**
	 * Set on ACTION_DOWN and reused by the following MOVE and UP events, so that they form one
	 * gesture.
	 */
	private static long downTime;

	private static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		// x is fixed at 100, and only y moves.
		MotionEvent e = MotionEvent.obtain(downTime, now, action, 100, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void drag(View v, float from, float to) {
		touch(v, MotionEvent.ACTION_DOWN, from);
		// Four equal steps. For example, 400 to 400-pull passes through 400-pull/4, 400-pull/2 and
		// 400-3pull/4 before UP.
		for (int i = 1; i <= 4; i++) {
			touch(v, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4);
		}
		touch(v, MotionEvent.ACTION_UP, to);
	}
}
