/*
 * Robolectric tests of LoginActivity against the test servers started by servers() in setUp. login
 * fills both fields and taps the login button. Each test then checks a toast, whether the screen
 * finishes, the intent it started or the user data it stored. The last test reaches into four
 * screens by reflection to check their progress-dialog timeout.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.servers;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dralaren.util.UserMsgUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private LoginActivity activity;

	@Before
	public void setUp() {
		servers();
		// setup() runs create, start and resume, so the views exist before login fills them.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void login(String user, String pwd) {
		((EditText) activity.findViewById(R.id.etUser)).setText(user);
		((EditText) activity.findViewById(R.id.etPwd)).setText(pwd);
		activity.findViewById(R.id.ivLoginBtn).performClick();
	}

	@Test
	public void emptyFieldIsRefused() {
		login("user@example.com", "");
		// An empty password is refused with a toast at once, with no wait for a server answer.
		assertEquals(activity.getString(R.string.msg_login_input_null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordFailsAndStays() {
		login("user@example.com", "wrong1");
		// The server's answer arrives asynchronously, so any toast is waited for before its text
		// is compared.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.msg_login_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rightPasswordStoresUserAndOpensMenu() {
		login("user@example.com", "123456");
		// A successful login finishes the screen after starting MenuActivity and stores the login
		// flag, account name and nickname read back through UserMsgUtil.
		waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		UserMsgUtil user = new UserMsgUtil(activity);
		assertTrue(user.getLogin());
		assertEquals("user@example.com", user.getServerUserName());
		assertEquals("小明", user.getUserNickName());
	}

	@Test
	public void forgotPasswordOpensResetPassword() {
		activity.findViewById(R.id.tvLosePwd).performClick();
		AppTestSupport.follow(activity, ResetPwdActivity.class);
	}

	/** The progress dialog's timeout counts from each request, not on from the seconds earlier ones took. */
	@Test
	public void progressTimeoutCountsFromEachRequest() throws Exception {
		Activity[] screens = {activity, Robolectric.buildActivity(AlterPwdActivity.class).setup().get(),
				Robolectric.buildActivity(ResetPwdActivity.class).setup().get(),
				Robolectric.buildActivity(ManagePwdSetActivity.class).setup().get()};
		for (Activity a : screens) {
			// getDeclaredField does not search superclasses, so each of the four classes must
			// declare timeCount, progressDialog and showProgressBar itself.
			Field count = a.getClass().getDeclaredField("timeCount");
			count.setAccessible(true);
			// The dialog must still be showing 1.5 seconds later, which holds only if
			// showProgressBar restarts the count instead of going on from 60.
			count.setInt(a, 60); // a minute spent on earlier requests
			a.getClass().getMethod("showProgressBar").invoke(a);
		}
		AppTestSupport.settle(1500);
		for (Activity a : screens) {
			Field dialog = a.getClass().getDeclaredField("progressDialog");
			dialog.setAccessible(true);
			assertTrue(a.getClass().getSimpleName(), ((Dialog) dialog.get(a)).isShowing());
			Field shown = a.getClass().getDeclaredField("showProgressBar");
			shown.setAccessible(true);
			// Clearing the flag stops each screen's timer so it does not run past the test.
			shown.setBoolean(a, false); // ends the timer
		}
	}
}
