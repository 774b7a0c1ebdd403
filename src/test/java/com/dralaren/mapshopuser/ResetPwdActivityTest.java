/*
 * Exercises the password-reset screen. fill sets the four fields without pressing anything. after
 * presses one button and returns the toast shown right away, which suits only the refusals the app
 * makes before any request. One test resets a known number, checks that the new password is stored
 * through UserMsgUtil, and logs in through to MenuActivity. The other walks the screen's checks
 * one by one and ends with a number no account uses.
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
public class ResetPwdActivityTest {
	private ResetPwdActivity activity;

	@Before
	public void setUp() {
		servers();
		activity = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
	}

	private void fill(String mobile, String code, String pwd, String repeat) {
		((EditText) activity.findViewById(R.id.etMobile)).setText(mobile);
		((EditText) activity.findViewById(R.id.etVerity)).setText(code);
		((EditText) activity.findViewById(R.id.etPwdOne)).setText(pwd);
		((EditText) activity.findViewById(R.id.etPwdTwo)).setText(repeat);
	}

	/**
	 * Reads the latest toast immediately after the click, so a refusal that needed a server reply
	 * would not be seen here yet.
	 */
	private String after(int button) {
		activity.findViewById(button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void resetByMobileThenLogIn() {
		fill("13900139000", "4321", "newpass1", "newpass1");
		activity.findViewById(R.id.ivBtnYes).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals(activity.getString(R.string.reset_pwd_success), ShadowToast.getTextOfLatestToast());
		// The new password must already be saved in the user store by the time the screen
		// finishes.
		assertEquals("newpass1", new UserMsgUtil(activity).getUserPwd());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUser)).setText("guest@example.com");
		// Only the user field is overwritten before the click; the password field is left as the
		// login screen set it up.
		login.findViewById(R.id.ivLoginBtn).performClick();
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void appRules() {
		fill("", "", "", "");
		// With every field empty, the get-code button reports the missing mobile number first.
		assertEquals(activity.getString(R.string.reset_pwd_mobile), after(R.id.ivBtnGetVerity));
		fill("12345", "", "", "");
		// "12345" is present but malformed, so the get-code button gives the format error instead.
		assertEquals(activity.getString(R.string.reset_pwd_pwd_mobile_error), after(R.id.ivBtnGetVerity));
		// With the same fill, the confirm button reports the empty code rather than the bad
		// number, so on this button the code check wins.
		assertEquals(activity.getString(R.string.reset_pwd_verity), after(R.id.ivBtnYes));
		fill("13800138000", "4321", "abc123", "abc124");
		assertEquals(activity.getString(R.string.reset_pwd_pwd_no_same), after(R.id.ivBtnYes));
		fill("13800138000", "4321", "abc", "abc");
		// A three-character password is refused as too short even though both entries match.
		assertEquals(activity.getString(R.string.reset_pwd_pwd_pwd_small), after(R.id.ivBtnYes));
		fill("13800138000", "4321", "abcdefghijklmnopq", "abcdefghijklmnopq");
		// A seventeen-character password is refused as too long.
		assertEquals(activity.getString(R.string.reset_pwd_pwd_pwd_big), after(R.id.ivBtnYes));
		// a number nobody registered: the app still says "changed", but stays and keeps nothing
		fill("13012345678", "4321", "abc123", "abc123");
		activity.findViewById(R.id.ivBtnYes).performClick();
		// Here the reply decides, so the test waits for the success text before checking what
		// happened.
		waitFor(() -> activity.getString(R.string.reset_pwd_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		// The stored password stays the empty string, so nothing was saved for the unknown number.
		assertEquals("", new UserMsgUtil(activity).getUserPwd());
	}
}
