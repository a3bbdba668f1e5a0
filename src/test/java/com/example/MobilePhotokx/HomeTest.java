/*
 * Tests the home screen, ActivityMainEntry, together with what feeds it: the launcher's intent,
 * the slideshow of downloaded pictures, the notices dialog, the announcement banner and subtitle,
 * and the version checks. Each test seeds the AppTestBase server and local settings, starts home
 * either with the intent LoadingActivity produced or with an empty one from plainHome, and then
 * waits for background work to show on screen or in files. The last test checks what application
 * start installs.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.MobilePhotokx.activityThread.ThreadManager;
import com.example.MobilePhotokx.controltool.MarqueueTextView;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.LocalSettings;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.update.CrashHandler;
import com.example.MobilePhotokx.update.CrashReportTool;
import com.example.MobilePhotokx.update.UpdateVersion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

	/** A small real JPEG of one colour. */
	private static byte[] jpeg(int rgb) {
		// A 40x30 image filled with one colour and encoded by ImageIO, so different colours give
		// pictures with different bytes.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	/** A friend's machine sends a picture to number, as the send-photo screen does. */
	private void sendPicture(String machineId, String to, byte[] picture) {
		// The upload must answer "1", so a failed seed fails here rather than later.
		assertEquals("1", call(WebOperationAddress.uploadService, "FileUploadImage", "MachineID", machineId, "ToUserNumber", to,
				"Picname", "a.jpg", "PicByte", Base64.getEncoder().encodeToString(picture), "Message", ""));
	}

	/** Runs the launcher and returns the intent it opens home with. */
	private Intent launch() {
		LoadingActivity loading = start(LoadingActivity.class, new Intent());
		// The launcher finishes itself once its checks are done. The activity it started is the
		// one home is opened with.
		waitFor(() -> loading.isFinishing());
		return nextStarted(loading);
	}

	/** The intent the launcher gives home when it got nothing (no notices, no version). */
	private Intent plainHome() {
		// Every extra home reads is present but empty, so home starts with no launcher run and no
		// server data.
		return new Intent(context, ActivityMainEntry.class).putExtra("notice_list", new ArrayList<HashMap<String, String>>())
				.putExtra("is_update", false).putExtra("VersionCode", "").putExtra("VersionName", "")
				.putExtra("description", "").putExtra("downUrl", "").putExtra("subtitle", "");
	}

	private static String infoToast() {
		return text(ShadowToast.getLatestToast().getView(), R.id.info_txt);
	}

	private File[] localPictures(Activity home) {
		// Only .jpg files, sorted by name, so that index i can be compared with the server's list
		// of photos sent to me.
		File[] files = home.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".jpg"));
		Arrays.sort(files);
		return files;
	}

	/** Waits until home holds n local pictures, each whole. */
	private File[] downloaded(Activity home, int n) {
		// Waits for both the file count and each length to match the server's copy, so a download
		// that is still being written does not pass.
		waitFor(() -> localPictures(home).length == n && Arrays.stream(localPictures(home))
				.allMatch(f -> f.length() == server.picture(f.getName()).length));
		return localPictures(home);
	}

	private Bitmap shown(ActivityMainEntry home) {
		ImageView view = (ImageView) home.findViewById(R.id.main_flow_thumbnail);
		// null whenever the thumbnail holds no BitmapDrawable, such as before the first picture
		// loads.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** Waits until the slideshow moves from the picture now shown to another one, and returns it. */
	private Bitmap nextShown(ActivityMainEntry home) {
		Bitmap now = shown(home);
		// Compared by identity: the slideshow must put a different Bitmap object in place.
		waitFor(() -> shown(home) != null && shown(home) != now);
		return shown(home);
	}

	private Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void homeShowsLastSendsFirstNoticeAndUpdateTagAndOpensEveryScreen() throws Exception {
		numberFor("friend-machine");
		call(WebOperationAddress.commonService, "SetNickName", "MachineID", "friend-machine", "NickName", "Ann");
		String me = register("me");
		sendPicture("friend-machine", me, jpeg(0xff0000));
		server.setVersion(2, "1.1", false, "新功能");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		LocalSettings local = new LocalSettings(context);
		// These settings feed the home lines about photos and messages sent. setMsgSendTotal takes
		// no count and adds one, which shows as 1.
		local.setPhotoSendTime(day.parse("2020-03-04 12:00").getTime());
		local.setPhotoSendTotal(3);
		local.setMsgSendTime(day.parse("2021-05-06 12:00").getTime());
		local.setMsgSendTotal();

		ActivityMainEntry home = start(ActivityMainEntry.class, launch());
		assertEquals("您在2020-03-04发了3张照片", text(home.getWindow().getDecorView(), R.id.main_entry_text_send_photo));
		assertEquals("您在2021-05-06发了1条留言", text(home.getWindow().getDecorView(), R.id.main_entry_text_send_msg));
		assertEquals("Ann 分享给你1张新照片", text(home.getWindow().getDecorView(), R.id.main_entry_text_sys_msg));
		assertEquals("有新版可以更新", text(home.getWindow().getDecorView(), R.id.main_entry_text_setting_msg));

		// Each button is paired with the activity class it opens or the link it opens. The compare
		// below uses the class when the intent has a component, and the data string otherwise.
		Object[][] buttons = { { R.id.button_main_activity, MainActivity.class.getName() },
				{ R.id.button_send_photo, ListActivity.class.getName() },
				{ R.id.button_send_message, SendMessageActivity.class.getName() },
				{ R.id.button_bsq_url, "http://www.framehost.example/" },
				{ R.id.button_share1, "http://ad.framehost.example/APP/download.html" },
				{ R.id.button_share2, "http://game.framehost.example/wgt/download.html" } };
		for (Object[] b : buttons) {
			home.findViewById((Integer) b[0]).performClick();
			Intent next = nextStarted(home);
			assertEquals(b[1], next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
		}
		home.findViewById(R.id.button_setting).performClick();
		// The settings button opens a dialog showing my number.
		assertEquals("倍视亲号[" + me + "]", text(shownDialog(), R.id.txt_number));
	}

	@Test
	public void slideshowDownloadsPicturesSentToMeAndShowsThemInTurn() throws Exception {
		numberFor("friend-machine");
		String me = register("me");
		sendPicture("friend-machine", me, jpeg(0xff0000));
		sendPicture("friend-machine", me, jpeg(0x0000ff));
		ActivityMainEntry home = start(ActivityMainEntry.class, launch());
		File[] files = downloaded(home, 2);
		for (int i = 0; i < 2; i++) {
			assertEquals(server.photosSentTo(me).get(i), files[i].getName());
			assertArrayEquals(server.picture(files[i].getName()), Files.readAllBytes(files[i].toPath()));
		}
		// With two pictures the slideshow alternates. The third picture shown is the very Bitmap
		// of the first, so decoded pictures are kept and reused.
		Bitmap first = nextShown(home);
		Bitmap second = nextShown(home);
		assertNotSame(first, second);
		assertSame(first, nextShown(home));

		// a listener that stops the monitor once no thread runs gets one tick, not one a second
		int[] ticks = { 0 };
		// Counts ticks and stops the monitor the first time it finds no thread.
		ThreadManager.ThreadListener stopWhenIdle = m -> {
			ticks[0]++;
			if (m.isEmpty()) m.monitorStop();
		};
		// A period of 1000 ms with five seconds of idling would give five ticks. Stopping on the
		// first idle tick must leave only one.
		new ThreadManager(stopWhenIdle, 1000).monitorStart();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, ticks[0]);
		// Keeps stopWhenIdle reachable until after the idling above.
		Reference.reachabilityFence(stopWhenIdle);
	}

	@Test
	public void slideshowDropsPicturesGoneFromTheServerAndKeepsTheRestWhenItIsDown() {
		String friend = numberFor("friend-machine");
		String me = register("me");
		sendPicture("friend-machine", me, jpeg(0xff0000));
		sendPicture("friend-machine", me, jpeg(0x0000ff));
		ActivityMainEntry home = start(ActivityMainEntry.class, plainHome());
		downloaded(home, 2);
		String gone = server.photosSentTo(me).get(0);
		String kept = server.photosSentTo(me).get(1);
		// Deletes the first picture on the server as me, leaving only the second.
		assertEquals("1", call(WebOperationAddress.uploadService, "DeletePicture", "MachineID", settings().getString("my_androidId", ""),
				"PicUrl", gone, "pxqNameID", friend, "types", "1"));
		ActivityMainEntry again = start(ActivityMainEntry.class, plainHome());
		// A new home drops the local copy of the picture the server no longer has.
		waitFor(() -> localPictures(again).length == 1);
		assertEquals(kept, localPictures(again)[0].getName());

		server.stop();
		ActivityMainEntry offline = start(ActivityMainEntry.class, launch());
		// With the server down, loading still ends, the kept picture still shows, and the notice
		// and version lines fall back to their no-data texts.
		waitFor(() -> offline.findViewById(R.id.main_flow_progress).getVisibility() == View.GONE);
		assertNotNull(shown(offline));
		assertEquals(kept, localPictures(offline)[0].getName());
		assertEquals("没有新消息", text(offline.getWindow().getDecorView(), R.id.main_entry_text_sys_msg));
		assertEquals("已是最新版本", text(offline.getWindow().getDecorView(), R.id.main_entry_text_setting_msg));
	}

	@Test
	public void noticesDialogListsEachNoticeWithRemarkOrName() {
		String ann = numberFor("ann-machine");
		call(WebOperationAddress.commonService, "SetNickName", "MachineID", "ann-machine", "NickName", "Ann");
		String me = register("me");
		call(WebOperationAddress.friendService, "AddFriend", "MachineID", settings().getString("my_androidId", ""), "ToUserNumber", ann, "Remark", "阿姨");
		sendPicture("ann-machine", me, jpeg(0xff0000));
		numberFor("bob-machine");
		call(WebOperationAddress.friendService, "AddFriend", "MachineID", "bob-machine", "ToUserNumber", me, "Remark", "");
		Intent intent = launch();
		ImportListbase friends = new ImportListbase(context);
		// The launcher stores friends in the background, so the test waits until the remark is
		// stored before starting home.
		waitFor(() -> friends.GetRemarkName(ann).equals("阿姨"));

		ActivityMainEntry home = start(ActivityMainEntry.class, intent);
		// The home line shows the first notice, bob's friend request. bob set no nickname, so the
		// placeholder name appears.
		assertEquals("佚名 添加你为好友", text(home.getWindow().getDecorView(), R.id.main_entry_text_sys_msg));
		home.findViewById(R.id.button_notice_list).performClick();
		Dialog dialog = shownDialog();
		ListView list = (ListView) dialog.findViewById(R.id.notice_list);
		assertEquals(2, list.getAdapter().getCount());
		// Friend requests come first, and a picture from a friend shows that friend's remark in
		// brackets.
		String[][] lines = { { "佚名", "添加你为好友" }, { "[阿姨]", "分享给你1张新照片" } };
		for (int i = 0; i < 2; i++) {
			Map<?, ?> line = (Map<?, ?>) list.getAdapter().getItem(i);
			assertEquals(lines[i][0], line.get("name"));
			assertEquals(lines[i][1], line.get("text"));
		}
		dialog.findViewById(R.id.btn_know).performClick();
		assertFalse(dialog.isShowing());

		ActivityMainEntry empty = start(ActivityMainEntry.class, plainHome());
		empty.findViewById(R.id.button_notice_list).performClick();
		// With no notices, the button shows a toast instead of a dialog.
		assertEquals("没有新消息", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shownDialog());
	}

	@Test
	public void announcementShowsBannerOnceOnHomeAndScrollsSubtitleOnRewardWall() {
		register("me");
		StringBuilder subtitle = new StringBuilder();
		// Forty repeats make the subtitle much wider than its view, so it has to scroll.
		for (int i = 0; i < 40; i++) {
			subtitle.append("新春活动开始啦，");
		}
		server.setBanner(subtitle.toString(), "2024-02-01", true, "http://router.example/spring", jpeg(0x00ff00));
		Intent intent = launch();
		Robolectric.buildService(GetBannerService.class).create().startCommand(0, 1);
		// registerReceiver with a null receiver returns the sticky subtitle broadcast once the
		// service has sent it.
		waitFor(() -> context.registerReceiver(null, new IntentFilter(ACTION.boardcast_subtitle)) != null);

		ActivityMainEntry home = start(ActivityMainEntry.class, intent);
		waitFor(() -> shownDialog() != null);
		Dialog banner = shownDialog();
		assertNotNull(((ImageView) banner.findViewById(R.id.banner)).getDrawable());
		// The banner's date is stored, which is what keeps the banner from showing again.
		assertEquals("2024-02-01", settings().getString("annonce_date_main", ""));
		banner.findViewById(R.id.banner).performClick();
		assertFalse(banner.isShowing());
		// Tapping the banner closes it and opens the link.
		assertEquals("http://router.example/spring", nextStarted(home).getDataString());

		RewardActivity reward = start(RewardActivity.class, new Intent());
		waitFor(() -> reward.findViewById(R.id.banner).getVisibility() == View.VISIBLE);
		MarqueueTextView line = (MarqueueTextView) reward.findViewById(R.id.subtitle);
		assertEquals(subtitle.toString(), line.getText().toString());
		Canvas before = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
		line.draw(before);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Canvas after = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
		line.draw(after);
		// After 600 ms the first drawn text starts further left, so the subtitle is scrolling.
		assertTrue(shadowOf(after).getDrawnTextEvent(0).x < shadowOf(before).getDrawnTextEvent(0).x);

		start(ActivityMainEntry.class, plainHome());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Opening home again with the same stored date shows no new dialog: the latest dialog is
		// still the banner.
		assertSame(banner, ShadowDialog.getLatestDialog());
	}

	@Test
	public void manualUpdateCheckConfirmsAndDownloadsThePackage() throws Exception {
		register("me");
		server.setVersion(2, "1.1", false, "修复问题");
		ActivityMainEntry home = start(ActivityMainEntry.class, plainHome());
		home.findViewById(R.id.button_setting).performClick();
		Dialog settingsDialog = shownDialog();
		settingsDialog.findViewById(R.id.btn_update).performClick();
		// Waits for a dialog other than the settings dialog. The settings dialog itself must
		// close.
		waitFor(() -> shownDialog() != settingsDialog && shownDialog() != null);
		assertFalse(settingsDialog.isShowing());
		Dialog confirm = shownDialog();
		// The confirm dialog shows the version name and description, followed by its two buttons.
		assertEquals("照片快享1.1新版发布\n修复问题 取消 确定 ", texts(confirm.findViewById(R.id.dialog_context).getRootView()));
		confirm.findViewById(R.id.dialog_button_yes).performClick();
		assertFalse(confirm.isShowing());
		// After the confirm, the package is downloaded and then an install intent is started. That
		// intent has the package MIME type, and the downloaded file holds the server's package
		// text.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent install = nextStarted(home);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("stand-in update package, versionCode 2",
				new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	/** Runs the launcher's version check and returns what it reports. */
	private Bundle launchCheck(Activity activity) {
		Bundle[] got = new Bundle[1];
		// The Handler with no argument is tied to the calling thread's looper. The report
		// therefore arrives on the main looper, which waitFor keeps running.
		new UpdateVersion(activity, new Handler() {
			public void handleMessage(Message msg) {
				got[0] = msg.getData();
			}
		}).start();
		waitFor(() -> got[0] != null);
		return got[0];
	}

	@Test
	public void versionFileRulesForLaunchAndManualChecks() throws IOException {
		register("me");
		ActivityMainEntry home = start(ActivityMainEntry.class, plainHome());
		server.setVersion(2, "1.1", false, "");
		// When the third argument is false, Update is false, but the newer VersionCode is still
		// reported.
		Bundle b = launchCheck(home);
		assertFalse(b.getBoolean("Update"));
		assertEquals("2", b.getString("VersionCode"));
		server.setVersion(2, "1.1", true, "");
		b = launchCheck(home);
		// With the third argument true and a higher code, Update is true and downUrl points at the
		// server's package.
		assertTrue(b.getBoolean("Update"));
		assertEquals(server.getRootUrl() + "download/MobilePhotokx.apk", b.getString("downUrl"));
		server.setVersion(1, "1.0", true, "");
		// A version code that is not higher never asks for an update, whatever the third argument
		// says.
		assertFalse(launchCheck(home).getBoolean("Update"));

		home.findViewById(R.id.button_setting).performClick();
		Dialog settingsDialog = shownDialog();
		settingsDialog.findViewById(R.id.btn_update).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// A manual check that finds nothing newer shows a toast and keeps the settings dialog
		// open.
		assertEquals("当前已是最新版本", infoToast());
		assertTrue(settingsDialog.isShowing());

		// a version file that lacks a field still gets an answer
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", x -> {
			byte[] v = "<update><versionName>1.1</versionName></update>".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, v.length);
			x.getResponseBody().write(v);
			x.close();
		});
		other.start();
		System.setProperty("photokx.versionUrl", "http://127.0.0.1:" + other.getAddress().getPort() + "/");
		assertFalse(launchCheck(home).getBoolean("Update"));
		other.stop(0);

		server.stop();
		// With no server, the launch check reports no update and an empty VersionCode, and the
		// manual check shows the same up-to-date toast.
		b = launchCheck(home);
		assertFalse(b.getBoolean("Update"));
		assertEquals("", b.getString("VersionCode"));
		ShadowToast.reset();
		settingsDialog.findViewById(R.id.btn_update).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("当前已是最新版本", infoToast());
	}

	@Test
	public void applicationStartInstallsCrashHandlerAndImageLoader() {
		// The application itself is the CrashReportTool. Starting it installs CrashHandler as the
		// default handler and initialises the image loader.
		assertTrue(context instanceof CrashReportTool);
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(ImageLoader.getInstance().isInited());
	}
}
