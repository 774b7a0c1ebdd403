/*
 * Robolectric tests of the screens reached after login. The tab container swaps the page its
 * LocalActivityManager hosts, and page reads whichever page is current. Other tests cover the me
 * page's entries, the chat service's connection and the agreement and rating web pages. touch and
 * pinch build MotionEvents and dispatch them to a view, so drag and two-finger zoom in the image
 * viewer are checked through the image matrix.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.AppTestSupport.runStartedService;
import static com.dralaren.mapshopuser.AppTestSupport.servers;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaren.util.SocketStatusUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The screens joined after login: the tab container, the "me" page, web pages, the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndPagesTest {

	private static Activity page(MenuActivity menu) {
		// The result changes after each tab click, so it is read again after every click.
		return menu.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void tabsPutTheirPagesIntoTheMenu() {
		MenuActivity menu = login();
		assertTrue(page(menu) instanceof IndexInnerDetailViewActivity);
		menu.findViewById(R.id.ivBtnMsg).performClick();
		assertTrue(page(menu) instanceof MeActivity);
		// The me page shows the nickname followed by the account name in full-width brackets, both
		// from the stored login.
		assertEquals("小明（user@example.com）", ((TextView) page(menu).findViewById(R.id.tvUserName)).getText().toString());
		menu.findViewById(R.id.ivBtnMore).performClick();
		assertTrue(page(menu) instanceof MoreActivity);
		menu.findViewById(R.id.ivBtnIndex).performClick();
		assertTrue(page(menu) instanceof IndexInnerDetailViewActivity);
	}

	@Test
	public void meEntriesOpenTheirScreens() {
		MenuActivity menu = login();
		menu.findViewById(R.id.ivBtnMsg).performClick();
		Activity me = page(menu);
		int[] entries = { R.id.tvMyReview, R.id.tvNote, R.id.tvCollect, R.id.tvNearSee, R.id.tvAlterPwd, R.id.tvAlterNick };
		Class<?>[] screens = { MeReviewListActivity.class, NoteActivity.class, CollectActivity.class,
				NearSeeActivity.class, AlterPwdActivity.class, AlterNickActivity.class };
		for (int i = 0; i < entries.length; i++) {
			me.findViewById(entries[i]).performClick();
			// entries and screens are paired by index, so the two arrays must stay in the same
			// order.
			follow(me, screens[i].asSubclass(Activity.class));
		}
	}

	@Test
	public void menuStartsTheChatConnection() {
		MenuActivity menu = login();
		// The menu has started MyService, and runStartedService runs it; the connection state
		// stored in SocketStatusUtil reaching 1 is the sign it connected, and onDestroy stops the
		// service at the end.
		MyService service = runStartedService(menu);
		waitFor(() -> new SocketStatusUtil(menu).getConnState() == 1);
		service.onDestroy();
	}

	@Test
	public void agreementAndRatingPagesShowTheServersPages() {
		servers();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.tvAgreement).performClick();
		AgreementActivity agreement = follow(register, AgreementActivity.class);
		// The agreement page is loaded from the local test server.
		assertEquals("http://127.0.0.1:8090/agreement",
				shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl());

		MenuActivity menu = login();
		menu.findViewById(R.id.ivBtnMore).performClick();
		page(menu).findViewById(R.id.tvGrade).performClick();
		GradeActivity grade = follow(menu, GradeActivity.class);
		// The rating page carries the logged-in account name as the username query parameter.
		assertEquals("http://127.0.0.1:8090/app_grade?username=user@example.com",
				shadowOf((WebView) grade.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void imageViewerDragsAndZooms() throws Exception {
		servers();
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat.png");
		// A 40 by 40 PNG is written to the cache folder and passed as imageURL, so the viewer
		// loads a local file path.
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GestureScaleImageActivity.class)
				.putExtra("imageURL", image.getAbsolutePath());
		GestureScaleImageActivity viewer = Robolectric.buildActivity(GestureScaleImageActivity.class, intent).setup().get();
		ImageView imag = (ImageView) viewer.findViewById(R.id.imag);
		// The image is set asynchronously, so touches start only once a drawable is present.
		waitFor(() -> imag.getDrawable() != null);

		touch(imag, MotionEvent.ACTION_DOWN, 100, 100);
		touch(imag, MotionEvent.ACTION_MOVE, 130, 140);
		touch(imag, MotionEvent.ACTION_UP, 130, 140);
		float[] v = new float[9];
		imag.getImageMatrix().getValues(v);
		// A drag from (100,100) to (130,140) translates the matrix by the difference, 30 on x and
		// 40 on y.
		assertEquals(30f, v[Matrix.MTRANS_X], 0.01f);
		assertEquals(40f, v[Matrix.MTRANS_Y], 0.01f);

		pinch(imag, MotionEvent.ACTION_POINTER_DOWN, 100);
		pinch(imag, MotionEvent.ACTION_MOVE, 200);
		imag.getImageMatrix().getValues(v);
		// Fingers 100 apart, then 200 apart, give a scale of 200/100 = 2, and the translation must
		// no longer be the dragged 30.
		assertEquals(2f, v[Matrix.MSCALE_X], 0.01f);
		assertNotEquals(30f, v[Matrix.MTRANS_X], 0.01f);
	}

	private static void touch(ImageView v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Two fingers, the given distance apart on the x axis. */
	private static void pinch(ImageView v, int action, float distance) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 100;
		at[0].y = 100;
		at[1].x = 100 + distance;
		at[1].y = 100;
		// For ACTION_POINTER_DOWN the index of the second pointer, 1, is packed above
		// ACTION_POINTER_INDEX_SHIFT so the second finger goes down; MOVE is sent unchanged with
		// both pointers.
		int a = action == MotionEvent.ACTION_POINTER_DOWN ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
		// The arguments after the coordinates are meta state 0, button state 0, x and y precision
		// 1, device 0, edge flags 0, source 0 and flags 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
