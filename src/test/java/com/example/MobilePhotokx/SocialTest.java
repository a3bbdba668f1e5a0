/*
 * Drives the social screens end to end under Robolectric against the `server` held by the base
 * class. The screens covered are the reward wall, one user's flow, my own flow wall with its
 * notices, the hottest wall, photos received per sender, the photo preview, and list time
 * formatting. Each test first seeds the server through the helpers (`register`, `user`, `share`,
 * `send`), then starts an activity and waits until its adapter has the expected row count. It then
 * clicks inside rows that the adapter builds afresh and checks toasts, started intents, local
 * tables and the server's state. The helpers at the end build small JPEGs, optionally with an
 * orientation block, fake a finger's pull up, and read texts from rebuilt rows.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.example.MobilePhotokx.adapter.FlowItemAdapter;
import com.example.MobilePhotokx.adapter.FlowSbDetailAdapter;
import com.example.MobilePhotokx.adapter.ImportDetailAdapter;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowHottestUserbase;
import com.example.MobilePhotokx.database.FlowHottestMessagebase;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.database.FlowMessagebase;
import com.example.MobilePhotokx.database.FlowSbMessagebase;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.FollowUser;
import com.example.MobilePhotokx.soaptool.GetHottestFlowPhoto;
import com.example.MobilePhotokx.soaptool.GetMyFriend;
import com.example.MobilePhotokx.soaptool.GetMyPhotos;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.webtool.GetEXIF;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SocialTest extends AppTestBase {

	/** The launcher opens ImportListbase first, which makes every table of the shared database. */
	@Before
	public void openDatabaseAsLauncherDoes() {
		// Runs before every test, so no activity below ever queries a table that does not exist
		// yet.
		new ImportListbase(context).getWritableDatabase();
	}

	@Test
	public void rewardWallShowsDailyWeeklyAndTopUsersThenCommentsAndSaves() throws InterruptedException {
		String me = register("我");
		String red = user("red-machine", "小红");
		String ming = user("ming-machine", "小明");
		String sea = share(red, "海边");
		// Ming praises red's photo once, so red ranks first among the top users and the photo's
		// praise button ends in 1.
		call(WebOperationAddress.driftService, "SavePraise", "json", "{\"ID\":\"" + sea + "\",\"UserNumber\":\"" + ming + "\"}");
		// The pause makes 山顶 strictly newer than 海边, so it comes first in each newest-first list.
		Thread.sleep(10);
		share(ming, "山顶");
		server.setVip(red, true); // only VIP comments are kept on the phone
		// `before` and `after` bracket the comment, so its stored create_time can be checked to be
		// the server's comment time.
		long before = System.currentTimeMillis();
		call(WebOperationAddress.driftService, "SaveMessage", "json",
				"{\"ID\":\"" + sea + "\",\"UserNumber\":\"" + red + "\",\"Contents\":\"我拍的\"}");
		long after = System.currentTimeMillis();
		// The list is fetched at least 5 ms after `after`, so a create_time taken at fetch time
		// would fall outside the bracket.
		Thread.sleep(5);
		RewardActivity activity = start(RewardActivity.class, new Intent());
		AdapterView<?> grid = grid(activity, R.id.rewardList);
		// 9 rows is three sections of a title plus two entries each: title 0, 山顶 1, 海边 2, title 3,
		// 山顶 4, 海边 5, title 6, red 7, ming 8.
		waitFor(() -> grid.getAdapter().getCount() == 9);
		assertCommentTime(new FlowHottestMessagebase(context), "hottest_message", sea, before, after);
		// newest first in each list; top users by praises
		assertEquals("今日奖励", text(row(grid, 0), R.id.tv_title));
		assertEquals("山顶", text(row(grid, 1), R.id.message_display));
		assertEquals("本周最热", text(row(grid, 3), R.id.tv_title));
		assertEquals("奖励达人", text(row(grid, 6), R.id.tv_title));
		// The rank line reads "第N名", two spaces, the nickname and the number in brackets; red
		// leads on the single praise.
		assertEquals("第1名  小红 [" + red + "]", text(row(grid, 7), R.id.app_name));
		assertEquals("第2名  小明 [" + ming + "]", text(row(grid, 8), R.id.app_name));
		View photo = row(grid, 5);
		assertEquals("小红", text(photo, R.id.from_sb));
		assertEquals("海边", text(photo, R.id.message_display));
		// The photo was shared moments ago, under the one-minute mark that
		// `listTimesAreRelativeAndServerTimeTextsAreRead` shows as 刚刚.
		assertEquals("刚刚", text(photo, R.id.send_time));
		assertTrue(text(photo, R.id.btn_praise).endsWith(" 1"));

		// The comment button opens the reply panel, and the reply then goes to the photo of row 5,
		// which is `sea`.
		photo.findViewById(R.id.btn_commend).performClick();
		assertTrue(activity.findViewById(R.id.reply_panel).isShown());
		((EditText) activity.findViewById(R.id.reply_box)).setText("真美");
		activity.findViewById(R.id.btn_reply).performClick();
		// The server must hold the comment, and only after that is the success toast awaited.
		waitFor(() -> server.commentsOn(sea).contains("真美"));
		waitFor(() -> "发送成功".equals(toast()));

		// A long click on the picture of row 1 (山顶) opens the action panel; saving downloads that
		// row's pic_url.
		row(grid, 1).findViewById(R.id.gridImageView).performLongClick();
		assertTrue(activity.findViewById(R.id.action_button_panel).isShown());
		activity.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "已保存到本地".equals(toast()));
		assertFalse(activity.findViewById(R.id.action_button_panel).isShown());
		// The file name is the part of pic_url after its last slash, as `saved` computes it.
		assertTrue(saved((String) ((FlowItemAdapter) grid.getAdapter()).getItem(1).get("pic_url")).length() > 0);

		// Clicking a top-user row opens that user's flow, passing the number as the "number"
		// extra.
		row(grid, 7).performClick();
		Intent next = nextStarted(activity);
		assertEquals(ViewSbFlowsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(red, next.getStringExtra("number"));
	}

	@Test
	public void oneUsersFlowFollowsCommentsPagesAndDeletes() {
		String me = register("我");
		// Both the server and the local "my_vip" setting mark me as VIP, so my comment below is
		// expected in the local table.
		server.setVip(me, true);
		settings().edit().putBoolean("my_vip", true).commit();
		String red = user("red-machine", "小红");
		for (int i = 1; i <= 25; i++) share(red, "照片" + i);
		String second = server.flowOf(red).get(1);
		long before = System.currentTimeMillis();
		call(WebOperationAddress.driftService, "SaveMessage", "json",
				"{\"ID\":\"" + second + "\",\"UserNumber\":\"" + me + "\",\"Contents\":\"不错\"}");
		long after = System.currentTimeMillis();
		ViewSbFlowsActivity activity = start(ViewSbFlowsActivity.class, new Intent()
				.putExtra("number", red).putExtra("name", "小红(vip)").putExtra("followed", false));
		assertEquals("小红", text(activity.getWindow().getDecorView(), R.id.page_title));
		AdapterView<?> grid = grid(activity, R.id.flow_list);
		FlowSbDetailAdapter adapter = (FlowSbDetailAdapter) grid.getAdapter();
		waitFor(() -> adapter.getCount() == 21); // a page of 20, then "load more"
		assertCommentTime(new FlowSbMessagebase(context), "message_sb_list", second, before, after);
		assertEquals("照片25", text(row(grid, 0), R.id.message_display));
		// View type 1 marks the load-more row that follows the first page of 20.
		assertEquals(1, adapter.getItemViewType(20));
		Button follow = (Button) activity.findViewById(R.id.btn_follow);
		assertEquals("关注", follow.getText().toString());
		// Clicking load-more and then follow before the page arrives checks that neither result is
		// lost.
		row(grid, 20).performClick();
		follow.performClick(); // while the page is on its way
		// 26 rows is 20 + 5 photos + the end marker.
		waitFor(() -> adapter.getCount() == 26 && "取消关注".equals(follow.getText().toString()));
		assertEquals("照片1", text(row(grid, 24), R.id.message_display));
		assertTrue(adapter.getLoadEnd());
		assertEquals(2, adapter.getItemViewType(25)); // the end marker
		pullUp((PullToRefreshGridView) activity.findViewById(R.id.flow_list));
		// Past the end marker, a pull up only shows the toast and loads nothing.
		assertEquals("已经拉到底部", toast());

		assertEquals(List.of(red), server.followsOf(me));
		// A second click on the same button unfollows.
		follow.performClick();
		waitFor(() -> "关注".equals(follow.getText().toString()));
		assertTrue(server.followsOf(me).isEmpty());

		// `first` is the id of the newest row, 照片25.
		String first = adapter.getPicId(0);
		row(grid, 0).findViewById(R.id.btn_commend).performClick();
		((EditText) activity.findViewById(R.id.reply_box)).setText("好看");
		activity.findViewById(R.id.btn_reply).performClick();
		// The reply shows on the row under my nickname 我, and the server holds it for the same
		// picture id.
		waitFor(() -> "我: 好看".equals(text(row(grid, 0), R.id.btn_commend2)));
		assertEquals(List.of("好看"), server.commentsOn(first));

		row(grid, 0).findViewById(R.id.gridImageView).performLongClick();
		assertTrue(activity.findViewById(R.id.action_button_panel).isShown());
		activity.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> adapter.getCount() == 25);
		// 26 − 1 = 25 rows, and 照片24 moves to the top.
		assertEquals("照片24", text(row(grid, 0), R.id.message_display));
		// removed for me only: the owner keeps it
		assertTrue(server.flowOf(red).contains(first));
		// The count the server gives me for red's pictures is 25 − 1 = 24.
		assertTrue(call(WebOperationAddress.driftService, "GetMyPictureList", "json",
				"{\"UserNumber\":\"" + me + "\",\"ToUserNumber\":\"" + red + "\"}").endsWith("[{\"count\":24}]"));

		for (int i = 0; i < 2; i++) { // the second before the first one's reply is handled
			row(grid, i).findViewById(R.id.gridImageView).performLongClick();
			activity.findViewById(R.id.btn_delete).performClick();
			ended(DeleteFlowPicbyID.class);
		}
		// Two more deletes leave 25 − 2 = 23 rows, with 照片22 first.
		waitFor(() -> adapter.getCount() == 23);
		assertEquals("照片22", text(row(grid, 0), R.id.message_display));
	}

	@Test
	public void noFollowingOneselfOrANumberNobodyHas() {
		String me = register("我");
		share(me, "我的");
		ViewSbFlowsActivity own = start(ViewSbFlowsActivity.class, new Intent()
				.putExtra("number", me).putExtra("name", "我").putExtra("followed", false));
		// On my own flow the follow button is hidden entirely.
		assertEquals(View.GONE, own.findViewById(R.id.btn_follow).getVisibility());

		ViewSbFlowsActivity unknown = start(ViewSbFlowsActivity.class, new Intent()
				.putExtra("number", "99999999").putExtra("name", "").putExtra("followed", false));
		// An empty name shows 佚名 as the title.
		assertEquals("佚名", text(unknown.getWindow().getDecorView(), R.id.page_title));
		Button follow = (Button) unknown.findViewById(R.id.btn_follow);
		// Clearing the flag first means `waitFor(FollowUser::getFollowFlag)` waits for this
		// click's request and not an earlier one.
		FollowUser.resetFollowFlag();
		follow.performClick();
		waitFor(FollowUser::getFollowFlag);
		// The button stays 关注 and nothing is recorded, since the number belongs to nobody.
		assertEquals("关注", follow.getText().toString());
		assertTrue(server.followsOf(me).isEmpty());
	}

	@Test
	public void myFlowWallFromAnIntentShowsNoticesAndLinksOn() {
		String me = register("我");
		String red = user("red-machine", "小红");
		share(red, "海边");
		send("red-machine", me, "送你");
		Intent intent = new Intent().setClassName(context, "com.example.MobilePhotokx.ViewFlowPhotoActivity");
		// The activity must be declared so it can be started by class name alone.
		assertTrue(context.getPackageManager().resolveActivity(intent, 0) != null);
		// A notice of type "2" is expected to read 添加你为好友.
		HashMap<String, String> notice = new HashMap<String, String>(Map.of("type", "2", "name", "小明", "number", "10000099", "count", "1"));
		intent.putExtra("notice_list", new ArrayList<HashMap<String, String>>(List.of(notice)));
		// A controller is kept so the test can pause and resume the same activity.
		ActivityController<ViewFlowPhotoActivity> controller = Robolectric.buildActivity(ViewFlowPhotoActivity.class, intent).setup();
		ViewFlowPhotoActivity activity = controller.get();
		assertEquals("添加你为好友", noticeLine(0));
		AdapterView<?> grid = grid(activity, R.id.flow_list);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("海边", text(row(grid, 0), R.id.message_display));
		assertEquals("小红", text(row(grid, 0), R.id.from_sb));
		assertEquals("刚刚", text(row(grid, 0), R.id.send_time));
		// coming back to the wall: the notices come from the server's download history
		controller.pause().resume();
		// The send at the top of the test is what makes this line, one new photo from red.
		waitFor(() -> "分享给你1张新照片".equals(noticeLine(0)));

		activity.findViewById(R.id.btn_hottest).performClick();
		// The hottest button starts ViewHottestFlowsActivity; the test starts it with the intent
		// the click produced.
		ViewHottestFlowsActivity hottest = start(ViewHottestFlowsActivity.class, nextStarted(activity));
		AdapterView<?> hotGrid = grid(hottest, R.id.flow_list);
		waitFor(() -> hotGrid.getAdapter().getCount() == 1);
		assertEquals("海边", text(row(hotGrid, 0), R.id.message_display));

		activity.findViewById(R.id.share_bar).performClick();
		Intent shared = nextStarted(activity);
		// The share bar passes the notice list on to the photos-sent-to-me screen.
		assertTrue(shared.hasExtra("notice_list"));
		GetMyPhotoActivity mine = start(GetMyPhotoActivity.class, shared);
		AdapterView<?> mineGrid = mine.findViewById(R.id.newest_list);
		waitFor(() -> mineGrid.getAdapter().getCount() == 1);
		assertEquals("送你", text(row(mineGrid, 0), R.id.message_display));

		activity.findViewById(R.id.blink_bar).performClick();
		ViewBlinkActivity blink = start(ViewBlinkActivity.class, nextStarted(activity));
		AdapterView<?> blinkGrid = grid(blink, R.id.blink_list);
		waitFor(() -> blinkGrid.getAdapter().getCount() == 1);
		assertEquals("小红", text(row(blinkGrid, 0), R.id.from_sb));
		assertEquals("刚刚", text(row(blinkGrid, 0), R.id.send_time));
	}

	@Test
	public void hottestWallDeletesTheTwoPhotosPickedInARow() {
		register("我");
		String red = user("red-machine", "小红");
		for (String caption : List.of("一", "二", "三")) share(red, caption);
		ViewHottestFlowsActivity activity = start(ViewHottestFlowsActivity.class, new Intent());
		AdapterView<?> grid = grid(activity, R.id.flow_list);
		// All three shared photos appear on the hottest wall.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		String kept = text(row(grid, 2), R.id.message_display);
		for (int i = 0; i < 2; i++) { // the second before the first one's reply is handled
			row(grid, i).findViewById(R.id.gridImageView).performLongClick();
			activity.findViewById(R.id.btn_delete).performClick();
			ended(DeleteFlowPicbyID.class);
		}
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals(kept, text(row(grid, 0), R.id.message_display));
		// The local hottest table keeps only the surviving photo too, not just the adapter.
		assertEquals(kept, new FlowHottestPhotobase(context).GetAllImageList().get(0).get("message"));
	}

	@Test
	public void oneSendersSharedPhotosAreListedSavedAnsweredAndDeleted() {
		String me = register("我");
		String red = user("red-machine", "小红");
		String androidId = settings().getString("my_androidId", "");
		// Red is added as my friend with the remark 红红, which the receive list shows instead of
		// red's nickname.
		call(WebOperationAddress.friendService, "AddFriend", "MachineID", androidId, "ToUserNumber", red, "Remark", "红红");
		// `run` is called on the test thread, so the friend list is stored before the receive
		// screen opens.
		new GetMyFriend(context, androidId).run(); // the launcher's friend sync
		String pic = send("red-machine", me, "送你");
		ReceiveActivity receive = start(ReceiveActivity.class, new Intent().putExtra("first_open", true));
		AdapterView<?> senders = receive.findViewById(R.id.import_list);
		waitFor(() -> senders.getAdapter().getCount() == 1);
		assertEquals("红红", text(row(senders, 0), R.id.source_name));
		// One photo from red is shown as "1张照片".
		assertEquals("1张照片", text(row(senders, 0), R.id.pic_count));
		senders.performItemClick(row(senders, 0), 0, 0);
		Intent intent = nextStarted(receive);
		// The detail screen learns my number through the "bsq_number" extra.
		assertEquals(me, intent.getStringExtra("bsq_number"));

		ImportDetailActivity activity = start(ImportDetailActivity.class, intent);
		// The title is the remark followed by red's number in brackets.
		assertEquals("红红[" + red + "]", text(activity.getWindow().getDecorView(), R.id.imprt_list_name));
		AdapterView<?> grid = activity.findViewById(R.id.detail_list);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("送你", text(row(grid, 0), R.id.message_display));
		assertEquals("刚刚", text(row(grid, 0), R.id.send_time));

		row(grid, 0).findViewById(R.id.gridImageView).performLongClick();
		assertTrue(activity.findViewById(R.id.action_button_panel).isShown());
		activity.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "已保存到本地".equals(toast()));
		assertTrue(saved(pic).length() > 0);

		row(grid, 0).findViewById(R.id.btn_commend).performClick();
		assertTrue(activity.findViewById(R.id.reply_panel).isShown());
		((EditText) activity.findViewById(R.id.reply_box)).setText("谢谢");
		activity.findViewById(R.id.btn_reply).performClick();
		waitFor(() -> "发送成功".equals(toast()));
		// A reply on a received photo reaches red as a message, not as a comment on the picture.
		assertEquals(List.of("谢谢"), server.messagesTo(red));

		row(grid, 0).findViewById(R.id.gridImageView).performLongClick();
		activity.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 0);
		// Deleting a received photo removes it on the server as well.
		assertTrue(server.photosSentTo(me).isEmpty());

		// each of two deletes made before either runs names its own sender
		String ming = user("ming-machine", "小明");
		String fromRed = send("red-machine", me, "一"), fromMing = send("ming-machine", me, "二");
		Handler h = new Handler(Looper.getMainLooper());
		// Both tasks are built before either runs. Building the second must not change what the
		// first deletes, so running only `first` has to remove red's photo and leave ming's.
		DeletePictureOrDownload first = new DeletePictureOrDownload(androidId, red, fromRed, 1, h);
		new DeletePictureOrDownload(androidId, ming, fromMing, 1, h);
		first.run();
		assertEquals(List.of(fromMing), server.photosSentTo(me));
	}

	@Test
	public void onePhotoIsTurnedByItsExifAndAnotherIsPickedFromTheGallery() throws IOException {
		// Both files are 40×20, wider than tall.
		File turned = jpegFile("turned.jpg", 6); // EXIF: turn 90 degrees to show
		File plain = jpegFile("plain.jpg", 0);
		DisplayPhotoActivity activity = start(DisplayPhotoActivity.class, new Intent()
				.putExtra("pic_path", turned.getPath()).putExtra("source", 1));
		ImageView preview = activity.findViewById(R.id.img_preview);
		waitFor(() -> preview.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The preview is taller than wide, so the EXIF orientation was applied before display.
		assertTrue(shown.getHeight() > shown.getWidth());

		// With the "source" extra set to 1, the back button reads 重选 and reopens the gallery
		// picker.
		Button again = activity.findViewById(R.id.btn_back);
		assertEquals("重选", again.getText().toString());
		again.performClick();
		Intent pick = nextStarted(activity);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plain)));
		shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The picked plain file is shown unturned, wider than tall.
		assertTrue(shown.getWidth() > shown.getHeight());
		// a gallery entry that the gallery no longer has leaves the picture shown
		new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
		// A media provider is registered so the content URI below can be queried.
		Robolectric.setupContentProvider(SendTest.Gallery.class, "media");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		assertTrue(shown.getWidth() > shown.getHeight());
		// a photo without an EXIF date keeps the take time it is given
		assertEquals("1400000000000", GetEXIF.getEXIF(plain.getPath(), 1400000000000L).get("create_time"));
	}

	@Test
	public void rewardWallSaysSoWhenTheServerIsGoneOrTheCommentEmpty() {
		register("我");
		share(user("red-machine", "小红"), "海边");
		RewardActivity activity = start(RewardActivity.class, new Intent());
		AdapterView<?> grid = grid(activity, R.id.rewardList);
		// 6 rows: the daily, weekly and top-user titles, plus 海边 twice and red once.
		waitFor(() -> grid.getAdapter().getCount() == 6);
		EditText box = activity.findViewById(R.id.reply_box);
		row(grid, 1).findViewById(R.id.btn_commend).performClick();
		activity.findViewById(R.id.btn_reply).performClick();
		// An empty reply box is refused with a toast and never reaches the server.
		assertEquals("输入不能为空", toast());

		// From here on every server call fails.
		server.stop();
		box.setText("真美");
		activity.findViewById(R.id.btn_reply).performClick();
		waitFor(() -> "发送失败".equals(toast()));
		row(grid, 1).findViewById(R.id.gridImageView).performLongClick();
		activity.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "服务器工作异常".equals(toast()));
		// A failed save leaves no file behind.
		assertFalse(saved((String) ((FlowItemAdapter) grid.getAdapter()).getItem(1).get("pic_url")).exists());

		// a refresh with the server gone keeps the wall as it was
		new GetHottestFlowPhoto(context, settings().getString("my_number", ""), new Handler(Looper.getMainLooper())).run();
		// A newly started wall still shows the 6 stored rows.
		assertEquals(6, grid(start(RewardActivity.class, new Intent()), R.id.rewardList).getAdapter().getCount());
	}

	@Test
	public void listTimesAreRelativeAndServerTimeTextsAreRead() {
		FormatterTime f = new FormatterTime();
		long now = System.currentTimeMillis(), minute = 60000L, hour = 60 * minute, day = 24 * hour;
		assertEquals("刚刚", f.GetDistance(now - 5000));
		// The extra 5 seconds keep each difference clear of a unit boundary: 5 min + 5 s still
		// counts as 5 minutes.
		assertEquals("5分钟前", f.GetDistance(now - 5 * minute - 5000));
		assertEquals("3小时前", f.GetDistance(now - 3 * hour - 5000));
		assertEquals("2天前", f.GetDistance(now - 2 * day - 5000));
		// The server's date text is shown as year.month.day without leading zeros, a comma, then
		// the time.
		assertEquals("2015.4.27,15:26:52", f.GetDistance("2015-04-27 15:26:52"));
		long old = FormatterTime.stringToLong("2015-04-27 15:26:52");
		// The "/Date(ms-0000)/" form yields the same milliseconds as the plain text form.
		assertEquals(old, FormatterTime.stringToLong("/Date(" + old + "-0000)/"));
		assertEquals("2015.4.27,15:26:52", f.GetDistance("/Date(" + old + "-0000)/"));
		// Text that cannot be parsed yields 0.
		assertEquals(0, FormatterTime.stringToLong("昨天"));
		assertEquals("刚刚", f.GetDistance("刚刚")); // shown text stays as it is
		String md = new SimpleDateFormat("MM dd HH:mm", Locale.CHINA).format(new Date(now - 3 * hour));
		// A "MM dd HH:mm" text without a year is still read as 3 hours ago.
		assertEquals("3小时前", f.GetDistance(md));
	}

	@Test
	@Config(qualifiers = "h1200dp") // a whole row in view, for the pull up
	public void myFlowWallPagesPastTwentyPhotos() {
		register("我");
		String red = user("red-machine", "小红");
		for (int i = 1; i <= 25; i++) share(red, "照片" + i);
		ActivityController<ViewFlowPhotoActivity> controller = Robolectric.buildActivity(ViewFlowPhotoActivity.class, new Intent()).setup();
		ViewFlowPhotoActivity activity = controller.get();
		AdapterView<?> grid = grid(activity, R.id.flow_list);
		// Only the first page of 20 arrives at first.
		waitFor(() -> grid.getAdapter().getCount() == 20);
		pullUp((PullToRefreshGridView) activity.findViewById(R.id.flow_list));
		// The pull up brings the remaining 5, with the oldest photo, 照片1, last.
		waitFor(() -> grid.getAdapter().getCount() == 25);
		assertEquals("照片1", text(row(grid, 24), R.id.message_display));
		// back from another screen the first page comes again, and the pull up still brings the rest
		controller.pause().resume();
		// Resuming reloads only the first page, so paging has to start over and not think it is at
		// the end.
		waitFor(() -> grid.getAdapter().getCount() == 20);
		pullUp((PullToRefreshGridView) activity.findViewById(R.id.flow_list));
		waitFor(() -> grid.getAdapter().getCount() == 25);
	}

	@Test
	public void myFlowWallKeepsCommentTimesAndMyCommentIsMine() throws InterruptedException {
		String me = register("我");
		String red = user("red-machine", "小红");
		server.setVip(red, true); // only VIP comments are kept on the phone
		String sea = share(red, "海边");
		long before = System.currentTimeMillis();
		call(WebOperationAddress.driftService, "SaveMessage", "json",
				"{\"ID\":\"" + sea + "\",\"UserNumber\":\"" + red + "\",\"Contents\":\"我拍的\"}");
		long after = System.currentTimeMillis();
		Thread.sleep(5); // the list is read later than the comment was made
		ViewFlowPhotoActivity activity = start(ViewFlowPhotoActivity.class, new Intent());
		AdapterView<?> grid = grid(activity, R.id.flow_list);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		try (Cursor c = new FlowMessagebase(context).getReadableDatabase()
				.rawQuery("select create_time from message_list where pic_id=?", new String[] { sea })) {
			assertTrue(c.moveToFirst());
			// The existing comment states what time means; the bracket check below is what proves
			// it.
			long time = c.getLong(0); // the server's time of the comment, not the time the list came
			assertTrue(time + " not in " + before + ".." + after, time >= before && time <= after);
		}

		row(grid, 0).findViewById(R.id.btn_commend).performClick();
		((EditText) activity.findViewById(R.id.reply_box)).setText("好看");
		activity.findViewById(R.id.btn_reply).performClick();
		// My reply is added as a second comment under the row.
		waitFor(() -> comments(row(grid, 0)).size() == 2);
		// My own comment appears under my number, after red's comment.
		assertEquals(List.of("小红: 我拍的", me + ": 好看"), comments(row(grid, 0)));
	}

	@Test
	public void aTopUserWithoutARankKeepsNumberAndName() {
		FlowHottestUserbase users = new FlowHottestUserbase(context);
		users.InsertItem(new HashMap<String, Object>(Map.of("UserNumber", "10000002", "UserName", "小红")));
		HashMap<String, Object> top = users.GetAllUserList().get(0);
		assertEquals("小红", top.get("UserName"));
		// A user stored without a ranking reads back an empty ranking and keeps the name.
		assertEquals("", top.get("ranking"));
	}

	@Test
	public void commentsAreKeptWhenTheTopUsersOpenedTheSharedFileFirst() {
		// The file is deleted so that FlowHottestUserbase is the first helper to create it.
		context.deleteDatabase("picture_bsq4.db");
		new FlowHottestUserbase(context).GetAllUserList(); // the top users make the shared file
		FlowMessagebase messages = new FlowMessagebase(context);
		// The message table must be usable even though another helper created the file; "7" is the
		// picture id.
		messages.ClearTable("7");
		messages.InsertItem(new HashMap<String, Object>(Map.of("message", "好看", "create_time", "" + System.currentTimeMillis(), "sender", "小红")), "7");
		assertEquals("好看", messages.GetMessageList("7").get(0).get("message"));
	}

	@Test
	public void aSendersCountArrivingTwiceKeepsOneRow() {
		ImportListbase senders = new ImportListbase(context);
		HashMap<String, String> count = new HashMap<String, String>(Map.of("fri_count", "2", "fri_num", "10000002",
				"fri_name", "小红", "fri_date", "2015-04-27 15:26:52", "fri_machineId", "red-machine"));
		assertTrue(senders.InsertIMGCount(count));
		// The same count with the same date adds nothing and returns false.
		assertFalse(senders.InsertIMGCount(count)); // same date: nothing new
		assertEquals(1, senders.GetSenderList().size());
	}

	@Test
	public void importDetailGivesThePhotosCaption() {
		String me = register("我");
		String red = user("red-machine", "小红");
		send("red-machine", me, "送你");
		// the receive list's refresh, then the sender's page as it opens it
		new GetMyPhotos(context, me, settings().getString("my_androidId", ""), new Handler(Looper.getMainLooper())).run();
		ImportDetailActivity activity = start(ImportDetailActivity.class, new Intent()
				.putExtra("name", "小红").putExtra("number", red).putExtra("bsq_number", me));
		AdapterView<?> grid = activity.findViewById(R.id.detail_list);
		assertEquals("送你", ((ImportDetailAdapter) grid.getAdapter()).getMessage(0));
	}

	// ---- helpers ----

	/** A machine with a number and nickname; returns the number. */
	private String user(String machine, String nick) {
		// The number is taken before the nickname is set, and the nickname call does not change
		// it.
		String number = numberFor(machine);
		call(WebOperationAddress.commonService, "SetNickName", "MachineID", machine, "NickName", nick);
		return number;
	}

	/** The machine sends a small photo with a message to the number; returns the stored picture name. */
	private String send(String machine, String to, String message) {
		// PicByte travels as Base64 text, which is why `jpeg` encodes the bytes.
		call(WebOperationAddress.uploadService, "FileUploadImage", "MachineID", machine, "PicByte", jpeg(40, 20),
				"ToUserNumber", to, "Message", message);
		// The new photo is taken to be the last name in the receiver's list, so sends to one
		// receiver must not overlap.
		List<String> names = server.photosSentTo(to);
		return names.get(names.size() - 1);
	}

	/** Where saving to the phone puts a picture (given by name or URL). */
	private static File saved(String url) {
		// With no slash, lastIndexOf gives −1 and the +1 makes the whole string the file name, so
		// a bare picture name works too.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MobilePhotokx/" + url.substring(url.lastIndexOf('/') + 1));
	}

	/** Line position of the notices dialog now shown. */
	private static String noticeLine(int position) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null while no dialog has been shown.
		return d == null ? null : text(row((AdapterView<?>) d.findViewById(R.id.notice_list), position), R.id.notice_text);
	}

	/** owner shares a small photo to the public flow; returns its ID. */
	private String share(String owner, String caption) {
		// The reply to SavePhoto is returned as the photo's id.
		return call(WebOperationAddress.driftService, "SavePhoto", "json",
				"{\"UserNumber\":\"" + owner + "\",\"Messages\":\"" + caption + "\"}", "PicByte", jpeg(40, 20));
	}

	private static String jpeg(int w, int h) {
		return Base64.getEncoder().encodeToString(jpegBytes(w, h, 0));
	}

	/** A 40x20 JPEG file; orientation, when not 0, goes into an EXIF block as a camera writes it. */
	private File jpegFile(String name, int orientation) throws IOException {
		// The file lives in the app's cache directory, which the preview can read by path.
		File f = new File(context.getCacheDir(), name);
		Files.write(f.toPath(), jpegBytes(40, 20, orientation));
		return f;
	}

	private static byte[] jpegBytes(int w, int h, int orientation) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A new BufferedImage is all black, so only the size and the orientation matter.
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
			byte[] jpeg = out.toByteArray();
			if (orientation == 0) return jpeg;
			// APP1 "Exif": big-endian TIFF header, one IFD entry 0x0112 (SHORT) = orientation
			byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
					0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0 };
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			// The first two bytes are the JPEG start marker. The APP1 block must follow it
			// directly, before every other segment, or the EXIF data would not be found.
			all.write(jpeg, 0, 2);
			all.write(app1);
			all.write(jpeg, 2, jpeg.length - 2);
			return all.toByteArray();
		} catch (IOException e) {
			// A write to an in-memory stream is not expected to fail, so it is rethrown unchecked
			// and callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** Scrolls the list to its end and drags it up past the threshold, as a finger does. */
	private static void pullUp(PullToRefreshGridView view) {
		GridView grid = view.getRefreshableView();
		// Selecting the last item and idling lets layout run, so the grid really sits at its end
		// before the drag.
		grid.setSelection(grid.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// The touch starts 10 px above the bottom and moves 300 dp, converted to pixels by
		// density; at density 2 that is 600 px.
		float y = view.getHeight() - 10, far = 300 * view.getResources().getDisplayMetrics().density;
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Two moves, half way and then the full distance, make the drag progress the way a
		// finger's would.
		view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y - far / 2, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y - far, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, y - far, 0));
		// Idling runs what the release posted, such as starting the next page's load.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AdapterView<?> grid(Activity activity, int id) {
		// The ids name the pull-to-refresh wrapper; the adapter belongs to the GridView inside it.
		return ((PullToRefreshGridView) activity.findViewById(id)).getRefreshableView();
	}

	/** The row the adapter builds for position, as the list shows it. */
	private static View row(AdapterView<?> list, int position) {
		// A null convertView makes the adapter build a new view each call, so a click acts on a
		// row bound to the adapter's current data. Two calls give two different views.
		return list.getAdapter().getView(position, null, list);
	}

	/** The comments under a flow wall row as shown, "sender: text" each. */
	private static List<String> comments(View row) {
		AdapterView<?> list = row.findViewById(R.id.commend_area);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View line = list.getAdapter().getView(i, null, list);
			// The name and reply texts are joined by a single space.
			out.add(text(line, R.id.userName) + " " + text(line, R.id.userReply));
		}
		return out;
	}

	/** Text of the latest toast (the app's own toast view). */
	private static String toast() {
		// The app's toasts use their own view, so the text is read from info_txt; null until a
		// toast has been shown.
		return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView(), R.id.info_txt);
	}
}
