/*
 * Robolectric tests of notifications a shop sends over the chat connection. The menu's MyService
 * is run and connected, and a ChatClient logged in as a shop sends a notice. The first test
 * follows that notice to the unread badge, the me page's count, the note list and the detail, then
 * deletes it. The second test sends another notice while the delete dialog is open, so the list
 * changes under the dialog.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.AppTestSupport.runStartedService;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaren.util.SocketStatusUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ChatClient;

/** Notifications from the server side: listed unread, read in detail, deleted. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

	private static View row(ListView list, int i) {
		// Builds a new row view for position i from the adapter, so it reflects the list's current
		// data.
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void noticeIsListedReadAndDeleted() throws Exception {
		MenuActivity menu = login();
		MyService service = runStartedService(menu);
		// A notice can reach the app only once the connection is up, which the state value 1
		// shows.
		waitFor(() -> new SocketStatusUtil(menu).getConnState() == 1);
		try (ChatClient shop = ChatClient.login("shop5")) {
			shop.notice("user@example.com", "本周末全场八折");
			TextView unread = (TextView) menu.findViewById(R.id.tvNewMsg);
			waitFor(() -> unread.getVisibility() == View.VISIBLE);
		}
		// The service is stopped once the notice has arrived; the rest of the test reads the
		// stored note.
		service.onDestroy();

		menu.findViewById(R.id.ivBtnMsg).performClick();
		Activity me = menu.getLocalActivityManager().getCurrentActivity();
		assertEquals("1", ((TextView) me.findViewById(R.id.tvNoteCount)).getText().toString());
		me.findViewById(R.id.tvNote).performClick();
		NoteActivity notes = follow(menu, NoteActivity.class);
		ListView list = (ListView) notes.findViewById(R.id.lvNote);
		assertEquals(1, list.getCount());
		assertEquals("本周末全场八折", ((TextView) row(list, 0).findViewById(R.id.tvNoteContent)).getText().toString());
		// A new note is marked unread until it is opened.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvUnRead).getVisibility());

		list.performItemClick(null, 0, 0);
		NoteDetailActivity detail = follow(notes, NoteDetailActivity.class);
		assertEquals("本周末全场八折", ((TextView) detail.findViewById(R.id.tvNoteDetail)).getText().toString());
		// Opening the detail marks the note read, so its row's unread mark is gone.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.tvUnRead).getVisibility());

		notes.findViewById(R.id.ivBtnFinish).performClick();
		// After the finish button, a row tap asks to delete that note.
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());
	}

	@Test
	public void noticeArrivingWhileAskingToDeleteDoesNotChangeWhichIsDeleted() throws Exception {
		MenuActivity menu = login();
		MyService service = runStartedService(menu);
		waitFor(() -> new SocketStatusUtil(menu).getConnState() == 1);
		try (ChatClient shop = ChatClient.login("shop6")) {
			shop.notice("user@example.com", "会员日满百减二十");
			TextView unread = (TextView) menu.findViewById(R.id.tvNewMsg);
			waitFor(() -> unread.getVisibility() == View.VISIBLE);
			menu.findViewById(R.id.ivBtnMsg).performClick();
			menu.getLocalActivityManager().getCurrentActivity().findViewById(R.id.tvNote).performClick();
			NoteActivity notes = follow(menu, NoteActivity.class);
			ListView list = (ListView) notes.findViewById(R.id.lvNote);
			assertEquals(1, list.getCount());

			notes.findViewById(R.id.ivBtnFinish).performClick();
			list.performItemClick(null, 0, 0);
			Dialog ask = ShadowDialog.getLatestDialog();
			assertEquals("确定删除通知吗？", ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
			shop.notice("user@example.com", "新到一批时令水果");
			// The second notice reaches the list while the dialog is open, giving 2 rows.
			waitFor(() -> list.getCount() == 2);
			ask.findViewById(R.id.dialog_button_ok).performClick();
			// OK must delete the note tapped before the new one arrived, so only the new notice is
			// left.
			assertEquals(1, list.getCount());
			assertEquals("新到一批时令水果", ((TextView) row(list, 0).findViewById(R.id.tvNoteContent)).getText().toString());
		} finally {
			// The service is stopped even when an assertion fails, so its connection does not
			// carry into other tests.
			service.onDestroy();
		}
	}
}
