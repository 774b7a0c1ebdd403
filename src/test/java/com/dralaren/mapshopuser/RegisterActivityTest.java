/*
 * Drives the registration screen the way a user would. A fresh RegisterActivity is built after
 * servers() for each test. submit fills the four fields and taps submit, and the tests judge the
 * outcome from the latest toast and whether the activity finishes. The success test then builds a
 * LoginActivity to see the new account carry over into a login that reaches MenuActivity. The
 * refusal test tries several bad submissions on one running screen, toggling the agreement item
 * between attempts.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.servers;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dralaren.util.UserMsgUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	private RegisterActivity activity;

	@Before
	public void setUp() {
		servers();
		// setup() runs the activity through create, start and resume, so its views exist before
		// any findViewById call.
		activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	private void submit(String user, String pwd, String repeat, String nick) {
		((EditText) activity.findViewById(R.id.etUser)).setText(user);
		((EditText) activity.findViewById(R.id.etPwd)).setText(pwd);
		((EditText) activity.findViewById(R.id.etPwdRepeat)).setText(repeat);
		((EditText) activity.findViewById(R.id.etNick)).setText(nick);
		// All four fields are set before the click because the submit handler reads them at click
		// time.
		activity.findViewById(R.id.ivBtnSubmit).performClick();
	}

	@Test
	public void registeredUserLogsIn() {
		submit("newcomer@example.com", "abc123", "abc123", "新朋友");
		// Registration completes only after an asynchronous reply, so the test waits for the
		// activity to finish before it checks the toast.
		waitFor(() -> activity.isFinishing());
		assertEquals("恭喜你注册成功", ShadowToast.getTextOfLatestToast());
		// back on the login screen the new account is filled in
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("newcomer@example.com", ((EditText) login.findViewById(R.id.etUser)).getText().toString());
		login.findViewById(R.id.ivLoginBtn).performClick();
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		// The nickname is read through UserMsgUtil on the login context, so this passes only if
		// logging in stored it.
		assertEquals("新朋友", new UserMsgUtil(login).getUserNickName());
	}

	@Test
	public void refusals() {
		submit("someone@example.com", "abc123", "abc124", "某人");
		// The password mismatch is caught before any request, so the toast can be asserted right
		// after the click with no waiting.
		assertEquals(activity.getString(R.string.register_input_pwd_no_same), ShadowToast.getTextOfLatestToast());
		// Tapping the agreement item toggles it off, which makes the next, otherwise valid,
		// submission fail on the agreement check.
		activity.findViewById(R.id.ivAgreementItem).performClick();
		submit("someone@example.com", "abc123", "abc123", "某人");
		assertEquals("请阅读协议", ShadowToast.getTextOfLatestToast());
		// A second tap toggles the agreement back on.
		activity.findViewById(R.id.ivAgreementItem).performClick();
		submit("user@example.com", "abc123", "abc123", "某人");
		// A duplicate account is known only from the reply, so the test waits for that toast text
		// and then checks that the screen stays open.
		waitFor(() -> "该用户已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}
}
