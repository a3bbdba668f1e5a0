/*
 * Drives the settings dialog opened from ActivityMainEntry: nickname, friend management, password
 * set and verify, number change, the message switch, the FAQ and the web link. Each settings
 * screen opens as a new dialog, so a step clicks a view and then reads the dialog ShadowDialog
 * shows last. Toasts that follow a server reply are awaited by counting shown toasts. Server
 * effects are checked through server and call, and local effects through ImportListbase and
 * settings().
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.DeleteFriend;
import com.example.MobilePhotokx.soaptool.GetMyFriend;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	/**
	 * Holds the home activity so tests can read what it starts next through nextStarted.
	 */
	private ActivityMainEntry home;

	/** Opens the settings from the home screen's button, as a user does. */
	private Dialog openSettings() {
		// The home screen reads notice_list from its intent, so an empty list is supplied.
		Intent intent = new Intent().putExtra("notice_list", new ArrayList<HashMap<String, String>>());
		home = start(ActivityMainEntry.class, intent);
		home.findViewById(R.id.button_setting).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a view of the dialog and returns the dialog shown last. */
	private Dialog click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Idling the main looper runs work posted by the click, so a dialog it opens is recorded
		// before getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Clicks and returns the text of the toast this brings (at once or from a server reply). */
	private String clickForToast(Dialog dialog, int id) {
		// Counting toasts before the click tells a new toast apart from an earlier one with the
		// same text. Waiting on the count covers toasts that appear only after a server reply.
		int before = ShadowToast.shownToastCount();
		dialog.findViewById(id).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		Toast toast = ShadowToast.getLatestToast();
		View view = toast.getView();
		// App toasts carry info_txt in their custom view; a toast without a view falls back to the
		// shadow's text.
		return view != null ? ((TextView) view.findViewById(R.id.info_txt)).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The header shows the number and the current nickname. Confirming a new nickname changes the
	 * header, the server and the stored my_nickname, and closes the name dialog.
	 */
	@Test
	public void nicknameIsSentAndShownInTheHeader() {
		String number = register("老王");
		Dialog settings = openSettings();
		assertEquals("倍视亲号[" + number + "]", text(settings, R.id.txt_number));
		assertEquals("老王", text(settings, R.id.txt_nickname));
		Dialog nick = click(settings, R.id.txt_nickname);
		assertEquals("为自己设个昵称吧！", text(nick, R.id.title_txt));
		type(nick, R.id.name_textbox, "小李");
		click(nick, R.id.name_ok);
		waitFor(() -> "小李".equals(text(settings, R.id.txt_nickname)));
		assertFalse(nick.isShowing());
		assertEquals("小李", server.nickNameOf(number));
		assertEquals("小李", settings().getString("my_nickname", ""));
	}

	@Test
	public void nicknameRulesKeepTheDialogOpenAndSendNothing() {
		String number = register("老王");
		Dialog nick = click(openSettings(), R.id.txt_nickname);
		// Each case is refused by its own rule and toast while the dialog stays open: an empty
		// name, a comma, a quote, and either of the two bracketed suffixes.
		String[][] cases = { { "", "不能为空" }, { "王,五", "不能包含\"|,|'|;|等特殊字符}" },
				{ "王'五", "不能包含\"|,|'|;|等特殊字符}" }, { "王五(vip)", "不能以 (vip) 或 (V) 结尾}" },
				{ "王五(V)", "不能以 (vip) 或 (V) 结尾}" } };
		for (String[] c : cases) {
			type(nick, R.id.name_textbox, c[0]);
			assertEquals(c[1], clickForToast(nick, R.id.name_ok));
			assertTrue(nick.isShowing());
		}
		// No refused name may reach the server or the stored nickname.
		assertEquals("老王", server.nickNameOf(number));
		assertEquals("老王", settings().getString("my_nickname", ""));
	}

	@Test
	public void friendsAreAddedRemarkedAndDeleted() {
		String friend = numberFor("friend-machine");
		// A nickname is set for the friend's machine so that the row can show it under that
		// number.
		call(WebOperationAddress.commonService, "SetNickName", "MachineID", "friend-machine", "NickName", "阿明");
		String number = register("老王");
		Dialog friends = click(openSettings(), R.id.friend_manage);
		type(friends, R.id.buddy_id, friend);
		assertEquals("添加成功", clickForToast(friends, R.id.btn_add));
		ImportListbase base = new ImportListbase(context);
		assertTrue(base.IsExistFriend(friend));
		assertTrue(server.friendsOf(number).contains(friend));
		ListView list = (ListView) friends.findViewById(R.id.friend_list1);
		// populateItems lays out the rows so getChildAt returns real row views.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("阿明", ((TextView) row.findViewById(R.id.user_name)).getText().toString());

		row.findViewById(R.id.user_remark).performClick();
		Dialog remark = ShadowDialog.getLatestDialog();
		type(remark, R.id.name_textbox, "表哥");
		click(remark, R.id.name_ok);
		waitFor(() -> "表哥".equals(base.GetRemarkName(friend)));
		assertEquals("[表哥]", text(row, R.id.user_remark));
		new GetMyFriend(context, settings().getString("my_androidId", "")).run(); // the next launch's sync
		// The sync must keep the remark, which shows the remark reached the server and not only
		// the local list.
		assertEquals("表哥", base.GetRemarkName(friend));

		click(friends, R.id.btn_edit);
		shadowOf(list).populateItems();
		// a row made before the switch, given back for reuse, shows the edit mode's button
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, row, list).findViewById(R.id.user_delete).getVisibility());
		list.getChildAt(0).findViewById(R.id.user_delete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("删除该相框？", text(confirm, R.id.dialog_context));
		click(confirm, R.id.dialog_button_yes);
		waitFor(() -> !base.IsExistFriend(friend));
		assertFalse(server.friendsOf(number).contains(friend));
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * Three friends are added on the server and locally. In edit mode the first two rows are
	 * deleted one after the other, and the third must be the one left.
	 */
	@Test
	public void twoFriendsDeletedInARowAreTheTwoThatGo() {
		String number = register("老王");
		ImportListbase base = new ImportListbase(context);
		for (String machine : new String[] { "a-machine", "b-machine", "c-machine" }) {
			String friend = numberFor(machine);
			call(WebOperationAddress.friendService, "AddFriend", "MachineID", settings().getString("my_androidId", ""),
					"ToUserNumber", friend, "Remark", "");
			base.insertNewFriend("", friend, "1", "0", "");
		}
		Dialog friends = click(click(openSettings(), R.id.friend_manage), R.id.btn_edit);
		ListView list = (ListView) friends.findViewById(R.id.friend_list1);
		shadowOf(list).populateItems();
		// The kept number is read before any delete, since row positions shift as rows go.
		String kept = text(list.getChildAt(2), R.id.user_number);
		for (int i = 0; i < 2; i++) { // the second before the first one's reply is handled
			list.getChildAt(i).findViewById(R.id.user_delete).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_yes).performClick();
			ended(DeleteFriend.class);
		}
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, server.friendsOf(number).size());
		shadowOf(list).populateItems();
		assertEquals(kept, text(list.getChildAt(0), R.id.user_number));
	}

	@Test
	public void passwordIsSetVerifiedAndChangesTheNumber() {
		String number = register("老王");
		String androidId = settings().getString("my_androidId", "");
		Dialog settings = openSettings();
		// The password and number-change items stay hidden until the page title is clicked.
		assertEquals(View.GONE, settings.findViewById(R.id.password_protect).getVisibility());
		click(settings, R.id.page_title);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.password_protect).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.number_change).getVisibility());

		Dialog pwd = click(settings, R.id.password_protect);
		type(pwd, R.id.pwd1, "1234");
		type(pwd, R.id.pwd2, "1234");
		// A set password stores the set_password flag, and the server then accepts it, with
		// CheckPassword answering 1.
		assertEquals("密码设置成功", clickForToast(pwd, R.id.pwd_ok));
		assertTrue(settings().getBoolean("set_password", false));
		assertFalse(pwd.isShowing());
		assertEquals("1", call(WebOperationAddress.commonService, "CheckPassword", "MachineID", androidId, "UserNumber", number, "Password", "1234"));

		// With set_password true, the same item first asks for the current password. A right
		// answer closes that dialog and opens a new set dialog.
		Dialog verify = click(settings, R.id.password_protect);
		type(verify, R.id.pwd1, "1234");
		verify.findViewById(R.id.pwd_ok).performClick();
		waitFor(() -> !verify.isShowing());
		Dialog again = ShadowDialog.getLatestDialog();
		type(again, R.id.pwd1, "5678");
		type(again, R.id.pwd2, "5678");
		assertEquals("密码设置成功", clickForToast(again, R.id.pwd_ok));
		assertEquals("1", call(WebOperationAddress.commonService, "CheckPassword", "MachineID", androidId, "UserNumber", number, "Password", "5678"));

		String other = numberFor("other-machine");
		// The other account gets a nickname and password first, so that the switch can verify
		// against it and then load its name.
		call(WebOperationAddress.commonService, "SetNickName", "MachineID", "other-machine", "NickName", "老张");
		call(WebOperationAddress.commonService, "SetPassword", "MachineID", "other-machine", "UserNumber", other, "Password", "abc");
		Dialog change = click(settings, R.id.number_change);
		type(change, R.id.user_number, other);
		type(change, R.id.pwd1, "abc");
		// The switch binds this machine id to the other number on the server and loads its number
		// and nickname into settings and the header.
		assertEquals("切换成功", clickForToast(change, R.id.pwd_ok));
		assertEquals(other, server.numberOf(androidId));
		assertEquals(other, settings().getString("my_number", ""));
		assertEquals("老张", settings().getString("my_nickname", ""));
		assertEquals("倍视亲号[" + other + "]", text(settings, R.id.txt_number));
		assertEquals("老张", text(settings, R.id.txt_nickname));
	}

	/**
	 * Refusals come in a fixed order: empty fields, then an unknown number, then a wrong password.
	 * None of them may change the flag, the server's number or my_number.
	 */
	@Test
	public void emptyMismatchedOrWrongPasswordsAndUnknownNumbersAreRefused() {
		String number = register("老王");
		Dialog settings = openSettings();
		click(settings, R.id.page_title);
		Dialog pwd = click(settings, R.id.password_protect);
		assertEquals("密码不能为空", clickForToast(pwd, R.id.pwd_ok));
		type(pwd, R.id.pwd1, "1234");
		type(pwd, R.id.pwd2, "4321");
		assertEquals("两次输入的密码不一致", clickForToast(pwd, R.id.pwd_ok));
		assertFalse(settings().getBoolean("set_password", false));
		assertFalse(server.calls().contains("SetPassword"));

		String androidId = settings().getString("my_androidId", "");
		// The password is put on the server and the flag set directly, so the item asks to verify
		// instead of to set.
		call(WebOperationAddress.commonService, "SetPassword", "MachineID", androidId, "UserNumber", number, "Password", "1234");
		settings().edit().putBoolean("set_password", true).commit();
		Dialog verify = click(settings, R.id.password_protect);
		type(verify, R.id.pwd1, "0000");
		assertEquals("密码错误", clickForToast(verify, R.id.pwd_ok));
		assertTrue(verify.isShowing());

		String other = numberFor("other-machine");
		call(WebOperationAddress.commonService, "SetPassword", "MachineID", "other-machine", "UserNumber", other, "Password", "abc");
		Dialog change = click(settings, R.id.number_change);
		assertEquals("号码和密码不能为空", clickForToast(change, R.id.pwd_ok));
		type(change, R.id.user_number, "99999999");
		type(change, R.id.pwd1, "abc");
		assertEquals("此号不存在", clickForToast(change, R.id.pwd_ok));
		type(change, R.id.user_number, other);
		type(change, R.id.pwd1, "abd");
		assertEquals("密码错误", clickForToast(change, R.id.pwd_ok));
		assertEquals(number, server.numberOf(androidId));
		assertEquals(number, settings().getString("my_number", ""));
	}

	@Test
	public void serverUnreachableChangesNothing() {
		String number = register("老王");
		new ImportListbase(context).insertNewFriend("阿明", "10000009", "1", "0", "");
		Dialog settings = openSettings();
		click(settings, R.id.page_title);
		server.stop();
		// The row is made straight from the adapter with no parent or recycled view, because only
		// its remark view is needed.
		View remark = ((ListView) click(settings, R.id.friend_manage).findViewById(R.id.friend_list1)).getAdapter().getView(0, null, null);
		remark.findViewById(R.id.user_remark).performClick();
		type(ShadowDialog.getLatestDialog(), R.id.name_textbox, "表哥");
		// A failed remark must leave the local remark empty and the row's label on its
		// placeholder.
		assertEquals("设置失败", clickForToast(ShadowDialog.getLatestDialog(), R.id.name_ok));
		assertEquals("", new ImportListbase(context).GetRemarkName("10000009"));
		assertEquals("[备注]", text(remark, R.id.user_remark));
		Dialog pwd = click(settings, R.id.password_protect);
		type(pwd, R.id.pwd1, "1234");
		type(pwd, R.id.pwd2, "1234");
		assertEquals("密码设置失败", clickForToast(pwd, R.id.pwd_ok));
		assertFalse(settings().getBoolean("set_password", false));
		settings().edit().putBoolean("set_password", true).commit();
		Dialog verify = click(settings, R.id.password_protect);
		type(verify, R.id.pwd1, "1234");
		// Verify and number change report the network failure, not a wrong password, and the
		// stored number stays as it was.
		assertEquals("网络不给力", clickForToast(verify, R.id.pwd_ok));
		Dialog change = click(settings, R.id.number_change);
		type(change, R.id.user_number, "10000009");
		type(change, R.id.pwd1, "abc");
		assertEquals("网络不给力", clickForToast(change, R.id.pwd_ok));
		assertEquals(number, settings().getString("my_number", ""));
	}

	@Test
	public void messageSwitchFaqAndWebLink() {
		register("老王");
		Dialog settings = openSettings();
		View list = settings.findViewById(R.id.show_user_message);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Each click of user_message_enable flips set_user_msg. The message list item is hidden
		// with INVISIBLE and then shown again.
		click(settings, R.id.user_message_enable);
		assertFalse(settings().getBoolean("set_user_msg", true));
		assertEquals(View.INVISIBLE, list.getVisibility());
		click(settings, R.id.user_message_enable);
		assertTrue(settings().getBoolean("set_user_msg", false));
		assertEquals(View.VISIBLE, list.getVisibility());
		click(settings, R.id.show_user_message);
		assertEquals(UserMessageListActivity.class.getName(), nextStarted(home).getComponent().getClassName());

		Dialog faq = click(settings, R.id.ask_answer);
		ListView questions = (ListView) faq.findViewById(R.id.question_list);
		// The FAQ has one row per faq_list entry. The next check stops this comparison from
		// passing with an empty array.
		assertEquals(context.getResources().getStringArray(R.array.faq_list).length, questions.getAdapter().getCount());
		assertTrue(questions.getAdapter().getCount() > 0);
		click(faq, R.id.btn_back);
		assertFalse(faq.isShowing());

		// The web link item starts an ACTION_VIEW intent whose data is the site address.
		click(settings, R.id.bsq_url);
		Intent web = nextStarted(home);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.photoshare.example/"), web.getData());
	}
}
