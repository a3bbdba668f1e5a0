/*
 * Runs the photo and message sending screens under Robolectric against the test server from
 * AppTestBase, and checks both what the screens show and what the server records. Helpers build
 * real state before a screen opens: photo writes JPEG files into the camera folder, friend sets up
 * a friendship on the server and in the local ImportListbase, and Gallery answers MediaStore
 * queries from that same folder. Each test starts an activity and clicks its views. It uses
 * waitFor or settle until background threads and their posted answers have run. It then compares
 * toasts, dialog texts and list rows with what server.friendsOf, photosSentTo, flowOf or
 * messagesTo report.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.MessageProvider;
import com.example.MobilePhotokx.soaptool.AddFriend;
import com.example.MobilePhotokx.soaptool.DeleteFriend;
import com.example.MobilePhotokx.soaptool.VerificationFriend;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SendTest extends AppTestBase {

	/** The gallery as MediaStore answers it: every JPEG under external storage, newest first. */
	public static class Gallery extends ContentProvider {
		/**
		 * Holds every cursor handed out, in query order, so a test can count how many queries the
		 * activity made and check that it closed each one.
		 */
		final List<Cursor> given = new ArrayList<Cursor>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the DATA path and the datetaken column are filled, and the projection,
			// selection, arguments and order passed in are ignored, so every caller gets the same
			// rows whatever it asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, "datetaken" });
			File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
			// Sorts by modification time, largest first, so row 0 is the newest photo; photo()
			// sets those times itself, so the order follows creation order rather than the file
			// system's clock resolution.
			Arrays.sort(files, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
			for (File f : files) {
				cursor.addRow(new Object[] { f.getAbsolutePath(), f.lastModified() });
			}
			given.add(cursor);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A camera photo (a real JPEG of some 60 KB) in the gallery folder; later ones are newer. */
	private String photo(String name) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		// Random pixels keep JPEG compression from shrinking the file much. Seeding with the
		// name's hash makes the same name give the same bytes on every run.
		BufferedImage image = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(name.hashCode());
		for (int x = 0; x < 240; x++) {
			for (int y = 0; y < 180; y++) {
				image.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		File file = new File(dir, name);
		ImageIO.write(image, "jpg", file);
		// The time grows with the number of files in the folder, counted after this file is
		// written. The first photo gets 1000000 * (1 + 1) = 2000000 ms and the second 3000000 ms,
		// so a later photo always sorts as newer.
		file.setLastModified(1000000L * (dir.list().length + 1));
		return file.getAbsolutePath();
	}

	/** A number that is this phone's friend on the stand-in and in the local list. */
	private String friend(String machine, String nick) {
		// The friend's machine gets a nickname, then the add is made on the server under the
		// stored my_androidId, so register must already have run. The same row goes into the local
		// list, so the server check and the screen agree before any activity starts.
		String number = numberFor(machine);
		call(WebOperationAddress.commonService, "SetNickName", "MachineID", machine, "NickName", nick);
		call(WebOperationAddress.friendService, "AddFriend", "MachineID", settings().getString("my_androidId", ""),
				"ToUserNumber", number, "Remark", "");
		new ImportListbase(context).insertNewFriend(nick, number, "1", "0", "");
		return number;
	}

	/** The local friend list with every friend picked, as the pickers hand it on. */
	private ArrayList<HashMap<String, Object>> allFriends() {
		// Setting select to 1 on every row marks each friend as chosen, in the form the pickers
		// pass on in receiver_list.
		ArrayList<HashMap<String, Object>> list = new ImportListbase(context).GetFriendList();
		for (HashMap<String, Object> f : list) {
			f.put("select", 1);
		}
		return list;
	}

	/** Text of the latest toast, the app's own (InfoToast) or a plain one. */
	private String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		// The app's own toasts carry a custom view with info_txt. A plain toast has no view or no
		// such child and falls back to the shadow's recorded text.
		TextView info = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.info_txt);
		return info != null ? info.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The row at i of a list or grid once it is laid out. */
	private View row(AbsListView list, int i) {
		// Rows exist only after layout, so the loop waits for at least i+1 children and no pending
		// layout; before that, getChildAt could return null or a row that is about to be replaced.
		waitFor(() -> list.getChildCount() > i && !list.isLayoutRequested());
		return list.getChildAt(i);
	}

	/** Lets every thread of the kind end and its answer reach the screen. */
	private void settle(Class<? extends Thread> kind) {
		// All live threads are scanned, so this returns only once no instance of the class is
		// left, including threads started by earlier steps.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(kind::isInstance));
	}

	/**
	 * The result of the add arrives later as a toast or a list change, so callers wait for it
	 * rather than asserting at once.
	 */
	private void addNumber(Activity activity, String number) {
		((EditText) activity.findViewById(R.id.buddy_id)).setText(number);
		activity.findViewById(R.id.btn_add).performClick();
	}

	private void answer(String question, int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The text gathered from the dialog's root view must be the question followed by the two
		// button labels. This pins both the wording and the button set before the given button is
		// clicked.
		assertEquals(question + " 取消 确定 ", texts(dialog.findViewById(R.id.dialog_context).getRootView()));
		dialog.findViewById(button).performClick();
	}

	private Intent pickPhotos(List<String> photos, ArrayList<HashMap<String, Object>> receivers, boolean toFlow) {
		// Holds the extras the photo screens read. An empty receiver list with toFlow true sends
		// to this user's flow only, and reselect is always false here.
		return new Intent().putExtra("select_list", new ArrayList<String>(photos)).putExtra("reselect", false)
				.putExtra("receiver_list", receivers).putExtra("send_to_flow", toFlow);
	}

	/**
	 * Two numbers are added from ListActivity, the second is deleted by long click and confirm,
	 * and confirm then hands the one remaining friend on to MultiSelectPhotoActivity.
	 */
	@Test
	public void friendsAreAddedByNumberPickedAndDeleted() {
		String me = register("小明");
		String a = numberFor("machine-a");
		String b = numberFor("machine-b");
		ListActivity activity = start(ListActivity.class, new Intent());
		addNumber(activity, a);
		// The first add is checked by its toast. The second is checked through the server and the
		// local list, because a second identical success toast could not be told apart from the
		// first.
		waitFor(() -> "添加成功".equals(toast()));
		addNumber(activity, b);
		waitFor(() -> server.friendsOf(me).contains(b) && new ImportListbase(context).IsExistFriend(b));
		AbsListView list = activity.findViewById(R.id.friend_list);
		assertEquals(2, list.getAdapter().getCount());

		// A long click puts the rows in edit mode with user_delete visible. The row is fetched
		// again afterwards because the list may have redrawn.
		row(list, 1).performLongClick();
		View delete = row(list, 1).findViewById(R.id.user_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		answer("删除该相框？", R.id.dialog_button_yes);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList(a), server.friendsOf(me));
		assertFalse(new ImportListbase(context).IsExistFriend(b));

		// In edit mode, back only leaves edit mode; the activity must stay open.
		activity.findViewById(R.id.btn_back).performClick();
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.button_confirm).performClick();
		Intent next = nextStarted(activity);
		assertEquals(MultiSelectPhotoActivity.class.getName(), next.getComponent().getClassName());
		List<?> receivers = (List<?>) next.getSerializableExtra("receiver_list");
		assertEquals(a, ((HashMap<?, ?>) receivers.get(0)).get("user_number"));
		assertEquals(1, receivers.size());
		// The default of true makes this fail when the extra is missing, so it proves that false
		// was actually passed.
		assertFalse(next.getBooleanExtra("send_to_flow", true));

		// each of two adds made before either runs sends its own number
		String c = numberFor("machine-c");
		// Both AddFriend objects are built before either runs. Running only the first must add c
		// and not machine-d's number, which shows each instance keeps its own number.
		AddFriend first = new AddFriend(settings().getString("my_androidId", ""), c, "", new Handler(Looper.getMainLooper()));
		new AddFriend(settings().getString("my_androidId", ""), numberFor("machine-d"), "", new Handler(Looper.getMainLooper()));
		first.run();
		assertEquals(Arrays.asList(a, c), server.friendsOf(me));
	}

	/**
	 * The own number and an existing friend are refused at once, so their toasts are read
	 * directly. An unknown number is refused only after the server replies, so that toast is
	 * waited for. Neither refusal may change the server's list or the rows.
	 */
	@Test
	public void addingRefusesOwnKnownAndUnknownNumbersAndConfirmNeedsAReceiver() {
		String me = register("小明");
		String a = friend("machine-a", "阿亮");
		SendMessageActivity activity = start(SendMessageActivity.class, new Intent());
		addNumber(activity, me);
		assertEquals("你输入的是自己的倍视亲号。", toast());
		addNumber(activity, a);
		assertEquals("您已添加此人为好友", toast());
		addNumber(activity, "99999999");
		waitFor(() -> "此号不存在".equals(toast()));
		assertEquals(Arrays.asList(a), server.friendsOf(me));
		assertEquals(1, ((AbsListView) activity.findViewById(R.id.friend_list)).getAdapter().getCount());
		// Confirm with no friend picked is refused with a toast instead of moving on.
		activity.findViewById(R.id.button_confirm).performClick();
		assertEquals("未选用户", toast());
	}

	/**
	 * Two photos in one folder show as a single folder row with a count of 2. The grid lists
	 * newest first, so position 1 is the older photo and is the one sent on.
	 */
	@Test
	public void galleryShowsFoldersAndTheGridPicksPhotos() throws IOException {
		String older = photo("older.jpg");
		String newer = photo("newer.jpg");
		Gallery gallery = Robolectric.setupContentProvider(Gallery.class, "media");
		ActivityController<MultiSelectPhotoActivity> controller = Robolectric.buildActivity(MultiSelectPhotoActivity.class,
				pickPhotos(new ArrayList<String>(), new ArrayList<HashMap<String, Object>>(), false)).setup();
		MultiSelectPhotoActivity activity = controller.get();
		Button sure = activity.findViewById(R.id.btn_sure);
		sure.performClick();
		assertEquals("请选择图片", toast());

		AbsListView folders = activity.findViewById(R.id.fileListView);
		View folder = row(folders, 0);
		assertEquals("Camera(2)", ((TextView) folder.findViewById(R.id.thumb_file)).getText().toString());
		folders.performItemClick(folder, 0, 0);
		assertEquals("Camera", ((TextView) activity.findViewById(R.id.page_title)).getText().toString());
		AbsListView grid = activity.findViewById(R.id.gridImageView);
		assertEquals(newer, grid.getAdapter().getItem(0));
		// Pausing and resuming causes another folder scan, and the picking that follows must still
		// work on the grid.
		controller.pause().resume();
		grid.performItemClick(row(grid, 1), 1, 0);
		// The button label shows the picked count against a limit of 6.
		assertEquals("(1/6)确认", sure.getText().toString());
		assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.select_img).getVisibility());

		sure.performClick();
		Intent next = nextStarted(activity);
		assertEquals(DisplayMultiPhotoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Arrays.asList(older), next.getSerializableExtra("select_list"));
		assertTrue(activity.isFinishing());
		assertEquals(3, gallery.given.size()); // a folder scan on each resume and the folder's list
		assertTrue(gallery.given.stream().allMatch(Cursor::isClosed));
	}

	/**
	 * The preview's rotate rewrites the file itself, and delete removes the second photo. Only one
	 * photo, rotated, reaches the friend along with its message.
	 */
	@Test
	public void photosReachTheFriendAfterPreviewRotateAndRemove() throws IOException {
		register("小明");
		String a = friend("machine-a", "阿亮");
		String first = photo("first.jpg");
		String second = photo("second.jpg");
		DisplayMultiPhotoActivity activity = start(DisplayMultiPhotoActivity.class,
				pickPhotos(Arrays.asList(first, second), allFriends(), false));
		AbsListView grid = activity.findViewById(R.id.gridImageView);

		grid.performItemClick(row(grid, 0), 0, 0);
		Dialog preview = ShadowDialog.getLatestDialog();
		preview.findViewById(R.id.btn_rotate).performClick();
		preview.findViewById(R.id.btn_sure).performClick();
		assertFalse(preview.isShowing());
		// Only the bounds are decoded. The photo was written 240 wide and 180 high, so being
		// taller than wide proves the rotation was saved to the file.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(first, bounds);
		assertTrue(bounds.outHeight > bounds.outWidth);

		grid.performItemClick(row(grid, 1), 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
		// Deleting from the second photo's preview leaves one grid item, so exactly one photo must
		// be sent.
		assertEquals(1, grid.getAdapter().getCount());

		((EditText) activity.findViewById(R.id.edit_text_photo_msg1)).setText("看看");
		activity.findViewById(R.id.button_confirm).performClick();
		waitFor(activity::isFinishing);
		assertEquals("发送成功", toast());
		assertEquals(1, server.photosSentTo(a).size());
		assertTrue(server.picture(server.photosSentTo(a).get(0)).length > 0);
		// The server must have seen both the check call and the upload call.
		assertTrue(server.calls().containsAll(Arrays.asList("GetChecking", "FileUploadImage")));
	}

	/**
	 * Answering no to the leave question keeps the activity open. With no receivers and
	 * send_to_flow true, the one photo goes to this user's flow only.
	 */
	@Test
	public void aPhotoGoesToTheFlowOnceLeavingIsDeclined() throws IOException {
		String me = register("小明");
		String p = photo("sunset.jpg");
		DisplayMultiPhotoActivity activity = start(DisplayMultiPhotoActivity.class,
				pickPhotos(Arrays.asList(p), new ArrayList<HashMap<String, Object>>(), true));
		activity.findViewById(R.id.button_cancel).performClick();
		answer("是否放弃本次编辑？", R.id.dialog_button_no);
		assertFalse(activity.isFinishing());

		((EditText) activity.findViewById(R.id.edit_text_photo_msg2)).setText("晚霞");
		activity.findViewById(R.id.button_confirm).performClick();
		waitFor(activity::isFinishing);
		assertEquals("发送成功", toast());
		assertEquals(1, server.flowOf(me).size());
	}

	/**
	 * With a friend picked and send_to_flow true, a single confirm delivers the photo to both the
	 * friend and the flow.
	 */
	@Test
	public void aPhotoGoesToTheFriendAndToTheFlow() throws IOException {
		String me = register("小明");
		String a = friend("machine-a", "阿亮");
		DisplayMultiPhotoActivity activity = start(DisplayMultiPhotoActivity.class,
				pickPhotos(Arrays.asList(photo("both.jpg")), allFriends(), true));
		activity.findViewById(R.id.button_confirm).performClick();
		waitFor(activity::isFinishing);
		assertEquals("发送成功", toast());
		assertEquals(1, server.photosSentTo(a).size());
		assertEquals(1, server.flowOf(me).size());
	}

	/**
	 * b is in the local list but was never added on the server. Both rows are picked, yet only a
	 * gets the message.
	 */
	@Test
	public void aTextMessageReachesThePickedFriendButNotANonFriend() {
		register("小明");
		String a = friend("machine-a", "阿亮");
		String b = numberFor("machine-b");
		new ImportListbase(context).insertNewFriend("阿彬", b, "1", "0", "");
		SendMessageActivity activity = start(SendMessageActivity.class, new Intent());
		AbsListView list = activity.findViewById(R.id.friend_list);
		row(list, 0).findViewById(R.id.user_line).performClick();
		row(list, 1).findViewById(R.id.user_line).performClick();
		Button confirm = activity.findViewById(R.id.button_confirm);
		// The first confirm opens the message editor and relabels the button as send. The next
		// click with empty text is refused with a toast.
		confirm.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_message_editor).getVisibility());
		assertEquals("发  送", confirm.getText().toString());
		confirm.performClick();
		assertEquals("您还没输入任何内容喔", toast());

		((EditText) activity.findViewById(R.id.edit_message)).setText("今晚回家吃饭");
		confirm.performClick();
		waitFor(activity::isFinishing);
		assertEquals("发送成功", toast());
		assertEquals(Arrays.asList("今晚回家吃饭"), server.messagesTo(a));
		assertTrue(server.messagesTo(b).isEmpty());
	}

	/**
	 * With the server stopped, delete and add fail without changing the local list. Both send
	 * paths keep their screen open so the user can retry.
	 */
	@Test
	public void withTheServerUnreachableNothingIsDroppedOrSent() throws IOException {
		register("小明");
		String a = friend("machine-a", "阿亮");
		String p = photo("lost.jpg");
		server.stop();

		SendMessageActivity messages = start(SendMessageActivity.class, new Intent());
		AbsListView list = messages.findViewById(R.id.friend_list);
		row(list, 0).performLongClick();
		row(list, 0).findViewById(R.id.user_delete).performClick();
		answer("删除该相框？", R.id.dialog_button_yes);
		// Once the DeleteFriend thread has ended, the row and the local friend must still be
		// there.
		settle(DeleteFriend.class);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(new ImportListbase(context).IsExistFriend(a));
		addNumber(messages, "10000099");
		waitFor(() -> "添加失败".equals(toast()));

		messages.findViewById(R.id.btn_back).performClick();
		row(list, 0).findViewById(R.id.user_line).performClick();
		Button confirm = messages.findViewById(R.id.button_confirm);
		confirm.performClick();
		((EditText) messages.findViewById(R.id.edit_message)).setText("在吗");
		confirm.performClick();
		// While VerificationFriend runs, the button shows the sending label. After it ends, the
		// label returns to confirm and the activity stays open.
		assertEquals("正在发送...", confirm.getText().toString());
		settle(VerificationFriend.class);
		assertEquals("确  认", confirm.getText().toString());
		assertFalse(messages.isFinishing());

		DisplayMultiPhotoActivity photos = start(DisplayMultiPhotoActivity.class,
				pickPhotos(Arrays.asList(p), allFriends(), false));
		photos.findViewById(R.id.button_confirm).performClick();
		settle(VerificationFriend.class);
		// The photo screen stays open, its confirm is enabled again and the latest dialog is not
		// showing. Cancel with yes then still closes it.
		assertFalse(photos.isFinishing());
		assertTrue(photos.findViewById(R.id.button_confirm).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		photos.findViewById(R.id.button_cancel).performClick();
		answer("是否放弃本次编辑？", R.id.dialog_button_yes);
		assertTrue(photos.isFinishing());
	}

	/**
	 * Two messages are stored directly, one with an empty sender name, and the list may show them
	 * in either order. An empty name shows the sender number instead, which the accepted pairs
	 * reflect.
	 */
	@Test
	public void receivedMessagesAreListedAndDeleted() {
		MessageProvider store = new MessageProvider(context);
		String[][] received = { { "10000005", "阿亮", "早上好" }, { "10000006", "", "晚安" } };
		for (String[] m : received) {
			ContentValues values = new ContentValues();
			values.put("sender_no", m[0]);
			values.put("sender_name", m[1]);
			values.put("send_time", "2024-05-01 08:00");
			values.put("msg_context", m[2]);
			values.put("un_read", true);
			values.put("receive_time", System.currentTimeMillis());
			store.insertMessage(values, true);
		}
		UserMessageListActivity activity = start(UserMessageListActivity.class, new Intent());
		AbsListView grid = activity.findViewById(R.id.user_message_list);
		assertEquals(2, grid.getAdapter().getCount());
		View first = row(grid, 0);
		String text = ((TextView) first.findViewById(R.id.text_view_message_context)).getText().toString();
		String sender = ((TextView) first.findViewById(R.id.text_view_sender)).getText().toString();
		assertTrue(Arrays.asList("阿亮早上好", "10000006晚安").contains(sender + text));

		first.findViewById(R.id.text_view_delete).performClick();
		// Answering no must leave both messages stored.
		answer(text, R.id.dialog_button_no);
		assertEquals(2, store.getMessageList(false).size());
		// The row is looked up again, since the list may have redrawn after the dialog.
		row(grid, 0).findViewById(R.id.text_view_delete).performClick();
		answer(text, R.id.dialog_button_yes);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals(1, store.getMessageList(false).size());
		// The message that remains must be the other one, not the one just deleted.
		assertFalse(text.equals(store.getMessageList(false).get(0).get("msg_context")));
		row(grid, 0).findViewById(R.id.text_view_delete).performClick();
		answer(store.getMessageList(false).get(0).get("msg_context").toString(), R.id.dialog_button_yes);
		waitFor(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
		// With no messages left, getMessageList returns null rather than an empty list, and the
		// empty view shows.
		assertEquals(null, store.getMessageList(false));
	}
}
