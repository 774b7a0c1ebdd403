/*
 * Robolectric tests that drive the account screens through their views against a local server on
 * port 8090. Each test registers its own user by a direct HTTP post, logs in through
 * LoginActivity, then reaches MeActivity through the menu's message button. Server replies arrive
 * on the main looper, so each step that waits on the network goes through waitFor, and screens
 * started by intent are built from the recorded intent with follow. The refusal test starts no
 * server: each toast it checks is read right after the click, without waiting.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.servers;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Change password and change nickname, from the "me" page; each test has its own user. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/** The user's own account on the server, then logged in through the login screen. */
	private ActivityController<MenuActivity> logIn(String user, String pwd, String nick) throws Exception {
		// Sets up the server and the device before the register post, which needs the server
		// listening.
		servers();
		// The nickname is URL-encoded as UTF-8 because it holds non-ASCII text; the other fields
		// go in as given.
		post("register", "username=" + user + "&userPwd=" + pwd + "&otherName=" + URLEncoder.encode(nick, "UTF-8"));
		LoginActivity login = loginScreen(user, pwd);
		// Login finishes only after the server's reply is handled, so the started intent is read
		// only after that.
		waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MenuActivity.class, next).setup();
	}

	/** A request to the server from elsewhere than this phone. */
	private static void post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8090/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response is what sends the request and waits for it; an error status makes
		// getInputStream throw, which fails the test.
		c.getInputStream().close();
	}

	private static LoginActivity loginScreen(String user, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUser)).setText(user);
		((EditText) login.findViewById(R.id.etPwd)).setText(pwd);
		login.findViewById(R.id.ivLoginBtn).performClick();
		return login;
	}

	private static MeActivity mePage(MenuActivity menu) {
		menu.findViewById(R.id.ivBtnMsg).performClick();
		// MenuActivity hosts its pages as child activities, so the me page is taken from its
		// LocalActivityManager instead of from a started intent.
		return (MeActivity) menu.getLocalActivityManager().getCurrentActivity();
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void changePasswordThenLogInWithIt() throws Exception {
		MeActivity me = mePage(logIn("pwd@example.com", "abc123", "改密码").get());
		me.findViewById(R.id.tvAlterPwd).performClick();
		AlterPwdActivity alter = follow(me, AlterPwdActivity.class);
		type(alter, R.id.etOriginalPwd, "abc124");
		type(alter, R.id.etNewPwd, "newpwd7");
		type(alter, R.id.etNewPwdRepeat, "newpwd7");
		alter.findViewById(R.id.btnYes).performClick();
		// Read without waiting, so the wrong original password (abc124 against the login's abc123)
		// is refused on the phone itself and the screen stays open.
		assertEquals(alter.getString(R.string.original_pwd_and_login_pwd_no_same), ShadowToast.getTextOfLatestToast());
		assertFalse(alter.isFinishing());
		type(alter, R.id.etOriginalPwd, "abc123");
		alter.findViewById(R.id.btnYes).performClick();
		waitFor(alter::isFinishing);
		assertEquals(alter.getString(R.string.reset_pwd_success), ShadowToast.getTextOfLatestToast());
		// the old password no longer opens the account, the new one does
		LoginActivity old = loginScreen("pwd@example.com", "abc123");
		// A failed login leaves only the toast to wait on, so the wait polls for the failure text.
		waitFor(() -> old.getString(R.string.msg_login_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(old.isFinishing());
		LoginActivity login = loginScreen("pwd@example.com", "newpwd7");
		waitFor(login::isFinishing);
		assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** The server checks the original password too: one this phone still keeps after a change elsewhere is refused. */
	@Test
	public void changePasswordNeedsTheCurrentOne() throws Exception {
		MeActivity me = mePage(logIn("stale@example.com", "abc123", "旧密码").get());
		// Changes the password from outside, so the app's stored original, abc123, passes its own
		// check but is refused by the server.
		post("alter_pwd", "username=stale@example.com&originalPwd=abc123&userPwd=other99");
		me.findViewById(R.id.tvAlterPwd).performClick();
		AlterPwdActivity alter = follow(me, AlterPwdActivity.class);
		type(alter, R.id.etOriginalPwd, "abc123");
		type(alter, R.id.etNewPwd, "newpwd7");
		type(alter, R.id.etNewPwdRepeat, "newpwd7");
		alter.findViewById(R.id.btnYes).performClick();
		waitFor(() -> alter.getString(R.string.reset_pwd_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(alter.isFinishing());
		// Logging in with the password set from outside shows the app's refused request left it
		// unchanged.
		LoginActivity login = loginScreen("stale@example.com", "other99");
		waitFor(login::isFinishing);
	}

	@Test
	public void changeNicknameShownOnMePageAndNextLogin() throws Exception {
		ActivityController<MenuActivity> menu = logIn("nick@example.com", "abc123", "旧名字");
		MeActivity me = mePage(menu.get());
		TextView name = me.findViewById(R.id.tvUserName);
		assertEquals("旧名字（nick@example.com）", name.getText().toString());
		me.findViewById(R.id.tvAlterNick).performClick();
		AlterNickActivity alter = follow(me, AlterNickActivity.class);
		assertEquals("旧名字", ((EditText) alter.findViewById(R.id.etNick)).getText().toString());
		type(alter, R.id.etNick, "新名字");
		// The menu is paused before the change and resumed after it, and the name shown afterwards
		// must already be the new one.
		menu.pause();
		alter.findViewById(R.id.ivBtnFinish).performClick();
		waitFor(alter::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		menu.resume();
		assertEquals("新名字（nick@example.com）", name.getText().toString());
		// a new login takes the nickname from the server
		LoginActivity login = loginScreen("nick@example.com", "abc123");
		waitFor(login::isFinishing);
		MenuActivity next = Robolectric.buildActivity(MenuActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// A menu built from a fresh login shows the new nickname, so it was saved on the server
		// and not only on the phone.
		assertEquals("新名字（nick@example.com）", ((TextView) mePage(next).findViewById(R.id.tvUserName)).getText().toString());
	}

	/**
	 * Fills the three password fields, taps confirm, and returns the latest toast, read at once
	 * because each of these refusals happens on the phone.
	 */
	private static String refusal(AlterPwdActivity a, String original, String pwd, String repeat) {
		type(a, R.id.etOriginalPwd, original);
		type(a, R.id.etNewPwd, pwd);
		type(a, R.id.etNewPwdRepeat, repeat);
		a.findViewById(R.id.btnYes).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void refusals() {
		AlterPwdActivity a = Robolectric.buildActivity(AlterPwdActivity.class).setup().get();
		assertEquals(a.getString(R.string.alter_pwd_original_pwd), refusal(a, "", "abc123", "abc123"));
		assertEquals(a.getString(R.string.alter_pwd_new_pwd), refusal(a, "abc123", "", "abc123"));
		assertEquals(a.getString(R.string.alter_pwd_new_pwd_repeat), refusal(a, "abc123", "abc123", ""));
		// abc12, five characters, is refused as too short and the seventeen-letter entry as too
		// long, while newpwd7, seven characters, is accepted in the other tests.
		assertEquals(a.getString(R.string.reset_pwd_pwd_pwd_small), refusal(a, "abc123", "abc12", "abc12"));
		assertEquals(a.getString(R.string.reset_pwd_pwd_pwd_big), refusal(a, "abc123", "abcdefghijklmnopq", "abcdefghijklmnopq"));
		// Both new entries have a valid length but differ, so the repeat check refuses them.
		assertEquals(a.getString(R.string.reset_pwd_pwd_no_same), refusal(a, "abc123", "abc124", "abc125"));
		AlterNickActivity nick = Robolectric.buildActivity(AlterNickActivity.class).setup().get();
		nick.findViewById(R.id.ivBtnFinish).performClick();
		assertEquals("请输入新昵称", ShadowToast.getTextOfLatestToast());
	}
}
