/*
 * Robolectric tests of the more tab. more logs in, keeps the menu in a field and opens the tab. It
 * then waits until the service telephone number from the server is shown, so each test starts with
 * that info loaded. Tests tap an entry and check the started activity or intent, a toast, the
 * downloaded package file or the cache folder.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dralaren.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The "more" page: feedback, about, share, update, call service, clean cache (the rating page: MenuAndPagesTest). */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
	private MenuActivity menu;

	/** Logs in and opens the "more" tab once the server's company info has come. */
	private Activity more() {
		// Kept in a field because started intents are read from the menu, the activity that hosts
		// the tab.
		menu = login();
		menu.findViewById(R.id.ivBtnMore).performClick();
		Activity more = menu.getLocalActivityManager().getCurrentActivity();
		TextView tel = (TextView) more.findViewById(R.id.tvTelNum);
		waitFor(() -> tel.getText().toString().equals("4008001234"));
		return more;
	}

	@Test
	public void feedbackIsSentAndEmptyRefused() {
		more().findViewById(R.id.tvAdvice).performClick();
		AdviceActivity advice = follow(menu, AdviceActivity.class);
		// Sending with an empty field shows a prompt toast and keeps the screen open.
		advice.findViewById(R.id.ivBtnFinish).performClick();
		assertEquals(advice.getString(R.string.msg_input_advice), ShadowToast.getTextOfLatestToast());
		((EditText) advice.findViewById(R.id.etAdvice)).setText("希望能按人均价格筛选商家");
		advice.findViewById(R.id.ivBtnFinish).performClick();
		// Sent advice finishes the screen once the server answers, and then the success toast
		// shows.
		waitFor(advice::isFinishing);
		assertEquals(advice.getString(R.string.msg_send_advice_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsTheServersText() {
		more().findViewById(R.id.tvAbout).performClick();
		AboutActivity about = follow(menu, AboutActivity.class);
		assertTrue(((TextView) about.findViewById(R.id.tvAbout)).getText().toString().startsWith("附近找店帮你发现身边的好店"));
	}

	@Test
	public void shareOffersTheServersText() {
		more().findViewById(R.id.tvShareFriends).performClick();
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual ACTION_SEND intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("我在用附近找店"));
	}

	@Test
	public void updateDownloadsButAnUnsignedPackageIsNotInstalled() {
		Activity more = more();
		File apk = new File(FileUtil.SDPath + "/MapShopUser/MapShopUser.apk");
		// The package must be absent before the tap, so the length check below proves this update
		// wrote it.
		assertFalse(apk.exists());
		more.findViewById(R.id.tvUpdate).performClick();
		waitFor(() -> more.getString(R.string.msg_server_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(apk.length() > 0);
		// The download ends in the server-error toast; the file is non-empty, yet no activity is
		// started for it.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void leavingDuringTheUpdateClosesItsProgressDialog() {
		Activity more = more();
		more.findViewById(R.id.tvUpdate).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Destroying the hosted activities while the download runs must dismiss the dialog at
		// once.
		menu.getLocalActivityManager().dispatchDestroy(true);
		assertFalse(progress.isShowing());
		// the download still runs to its end; its package is not left behind
		waitFor(() -> more.getString(R.string.msg_server_error).equals(ShadowToast.getTextOfLatestToast()));
		// Deletes the package so that updateDownloadsButAnUnsignedPackageIsNotInstalled finds it
		// absent.
		new File(FileUtil.SDPath + "/MapShopUser/MapShopUser.apk").delete();
	}

	@Test
	public void callServiceDialsTheServersNumber() {
		more().findViewById(R.id.tvService).performClick();
		Intent call = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call dials the number that more() waited for.
		assertEquals("tel:4008001234", call.getDataString());
	}

	@Test
	public void cleanCacheEmptiesTheAppFolder() throws Exception {
		Activity more = more();
		File cached = new File(FileUtil.SDPath + "/MapShopUser/ImageCache/old.png");
		assertTrue(cached.createNewFile());
		more.findViewById(R.id.tvCleanCache).performClick();
		assertFalse(cached.exists());
		// The cached file is removed but its folder is kept.
		assertTrue(cached.getParentFile().isDirectory());
		assertEquals(more.getString(R.string.msg_clean_cache_success), ShadowToast.getTextOfLatestToast());
	}
}
