/*
 * Robolectric tests of chat between the logged-in user and shops. Each logs in through the login
 * screen, runs the service the menu starts, waits for the stored connection state 1, then opens a
 * shop page and its chat. A second client logged in under a shop's account sends and receives JSON
 * chat lines, so what the app sends is checked as the shop gets it, and shop messages are checked
 * as rows of the chat list. tearDown destroys the service and closes the shop client after each
 * test.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.AppTestSupport.runStartedService;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dralaren.db.ChatDB;
import com.dralaren.util.FileUtil;
import com.dralaren.util.SocketStatusUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.ChatClient;

/** Chat with a shop: text, picture, voice, the online mark, messages from the shop side. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	private MyService service;
	private ChatClient shop;

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.onDestroy();
		}
		if (shop != null) {
			shop.close();
		}
	}

	/** Logs in, connects to the chat server and opens the shop found by that name. */
	private ShopDetailActivity openShop(String name) {
		MenuActivity menu = login();
		service = runStartedService(menu);
		// State 1 is what the service stores once it has logged in to the chat server.
		waitFor(() -> new SocketStatusUtil(menu).getConnState() == 1);
		ShopDetailActivity shopPage = ShopJobsTest.openShop(menu, name, name);
		TextView busy = (TextView) shopPage.findViewById(R.id.tvBusyTime);
		// The shop details load after the page opens; waiting on the opening-hours text keeps the
		// chat button from being used before they arrive.
		waitFor(() -> busy.getText().toString().startsWith("营业时间"));
		return shopPage;
	}

	/** The chat with that shop, from its page's chat button. */
	private ChatActivity openChat(String shopName) {
		ShopDetailActivity shopPage = openShop(shopName);
		shopPage.findViewById(R.id.chatBtn).performClick();
		return follow(shopPage, ChatActivity.class);
	}

	/** The next chat message the shop gets with that field filled (lines other tests left for the shop are passed over). */
	private JSONObject received(String field) throws Exception {
		// receive waits up to five seconds for each line; a null ends the loop, so the test fails
		// once the shop hears nothing for that long.
		for (JSONObject got = shop.receive(5000); got != null; got = shop.receive(5000)) {
			// Only message-level lines with this field non-empty match, so status lines, or a text
			// message during a wait for an image, are passed over.
			if (got.optString("level").equals("message") && !got.optString(field).isEmpty()) {
				return got;
			}
		}
		throw new AssertionError("the shop got no " + field);
	}

	private static int rows(ChatActivity chat) {
		return ((ListView) chat.findViewById(R.id.lvChat)).getCount();
	}

	private static View chatRow(ChatActivity chat, int i) {
		ListView lv = (ListView) chat.findViewById(R.id.lvChat);
		// Asks the adapter for a fresh row view at that position, so its contents are read as the
		// adapter binds them, whether or not the list has drawn that row.
		return lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void textChatWithAShop() throws Exception {
		AppTestSupport.servers();
		shop = ChatClient.login("shop1");
		ChatActivity chat = openChat("岭南茶餐厅");
		TextView online = (TextView) chat.findViewById(R.id.tvOnlineStatus);
		// The online mark appears only after the app learns the shop's status, so its text is read
		// after the wait.
		waitFor(() -> online.getVisibility() == View.VISIBLE);
		assertEquals("在线", online.getText().toString());

		((EditText) chat.findViewById(R.id.etSendMsg)).setText("请问今天营业吗？");
		chat.findViewById(R.id.bSend).performClick();
		JSONObject got = received("content");
		assertEquals("请问今天营业吗？", got.getString("content"));
		assertEquals("user@example.com", got.getString("fromUser"));
		waitFor(() -> rows(chat) == 1);

		// The shop's reply to the user becomes the second row, index 1, after the user's own
		// message at index 0.
		shop.message("user@example.com", "营业到晚上十点", "岭南茶餐厅", "");
		waitFor(() -> rows(chat) == 2);
		assertEquals("营业到晚上十点", ((TextView) chatRow(chat, 1).findViewById(R.id.tvContent)).getText().toString());
	}

	@Test
	public void pictureFromTheCameraInTwoSizes() throws Exception {
		AppTestSupport.servers();
		shop = ChatClient.login("shop2");
		ChatActivity chat = openChat("川渝火锅城");
		chat.findViewById(R.id.ivFunction).performClick();
		PopupWindow choose = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		choose.getContentView().findViewById(R.id.tvTakeAPicture).performClick();
		// The camera intent is only recorded, so the test acts as the camera: it writes a 1600 by
		// 1200 JPEG at the output URI and returns RESULT_OK.
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo where the app asked
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream photo = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		// Delivers the result with a null data intent, as the photo is already at the URI given in
		// EXTRA_OUTPUT.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		PopupWindow sizes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView clear = (TextView) sizes.getContentView().findViewById(R.id.tvDistinctMiddle);
		TextView sharp = (TextView) sizes.getContentView().findViewById(R.id.tvDistinctHeight);
		assertTrue(sizes.isShowing());
		// Each size option shows its encoded size in whole KB, so both sizes were produced before
		// the user chooses.
		assertTrue(clear.getText().toString().matches("清晰\\(\\d+KB\\)"));
		assertTrue(sharp.getText().toString().matches("高清\\(\\d+KB\\)"));
		sharp.performClick();

		JSONObject got = received("image");
		// Choosing the sharper size scales 1600 by 1200 down to 1280 by 960, keeping the 4:3
		// ratio; width and height are sent as strings.
		assertEquals("1280", got.getString("imgWidth"));
		assertEquals("960", got.getString("imgHeight"));
		assertTrue(Base64.decode(got.getString("image"), Base64.DEFAULT).length > 0);
		waitFor(() -> rows(chat) == 1);
		View image = chatRow(chat, 0).findViewById(R.id.ivImage);
		assertEquals(View.VISIBLE, image.getVisibility());
		image.performClick();
		GestureScaleImageActivity zoomed = follow(chat, GestureScaleImageActivity.class);
		// The zoom screen is given a local file path, so the sent picture was also saved on the
		// phone.
		assertTrue(new File(zoomed.getIntent().getStringExtra("imageURL")).isFile());
	}

	@Test
	public void voiceNoteRecordedSentAndPlayed() throws Exception {
		AppTestSupport.servers();
		shop = ChatClient.login("shop3");
		ChatActivity chat = openChat("天河便民超市");
		chat.findViewById(R.id.ivBtnSound).performClick();
		View hold = chat.findViewById(R.id.sendSoundWrap);
		assertEquals(View.VISIBLE, hold.getVisibility());
		// The folder's files before recording are kept, so the new recording is found by
		// difference.
		File folder = new File(FileUtil.SDPath + "/MapShopUser/TransferSound/");
		List<File> before = Arrays.asList(folder.listFiles());
		// recorded at three in the afternoon: the file is named on the 24-hour clock
		TimeZone zone = TimeZone.getDefault();
		// The offset is fifteen hours minus the current UTC hour, so local time reads 15:xx; at
		// 20:xx UTC it is -5 hours, at 09:xx UTC +6. If the UTC hour turns before the file is
		// named the local hour reads 16, which the name pattern also accepts.
		TimeZone.setDefault(new SimpleTimeZone((15 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) * 3600000, "afternoon"));
		try {
			hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		} finally {
			TimeZone.setDefault(zone);
		}
		// the microphone fills the file the recorder was given
		List<File> recorded = new ArrayList<File>(Arrays.asList(folder.listFiles()));
		recorded.removeAll(before);
		assertEquals(1, recorded.size());
		// Eight date digits, an underscore, then HHmmss with the hour 15 or 16, and an .aac
		// extension.
		assertTrue(recorded.get(0).getName(), recorded.get(0).getName().matches("\\d{8}_1[56]\\d{4}\\.aac"));
		byte[] voice = "AAC voice data".getBytes("UTF-8");
		// The recorder in the test writes no audio, so known bytes go into the file; the release
		// then sends them, and the shop must get the same bytes back after Base64 decoding.
		Files.write(recorded.get(0).toPath(), voice);
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));

		JSONObject got = received("recordStr");
		assertArrayEquals(voice, Base64.decode(got.getString("recordStr"), Base64.DEFAULT));
		waitFor(() -> rows(chat) == 1);
		View sound = chatRow(chat, 0).findViewById(R.id.ivSound);
		assertEquals(View.VISIBLE, sound.getVisibility());
		sound.performClick();
		// The second tap, while the first note plays, shows the playing toast instead of starting
		// again.
		sound.performClick();
		assertEquals("正在播放...", ShadowToast.getTextOfLatestToast());

		// leaving the screen while it plays and coming back: a tap plays the note again
		chat.onPause();
		chat.onResume();
		ShadowToast.reset();
		sound.performClick();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void voiceNoteWithNoFileToRecordIntoIsNotSent() throws Exception {
		AppTestSupport.servers();
		ChatActivity chat = openChat("天河便民超市");
		chat.findViewById(R.id.ivBtnSound).performClick();
		View hold = chat.findViewById(R.id.sendSoundWrap);
		// the sound folder can't be written: a file stands in its place
		File folder = new File(FileUtil.SDPath + "/MapShopUser/TransferSound");
		File kept = new File(FileUtil.SDPath + "/MapShopUser/TransferSound.kept");
		// Renaming keeps the folder's files aside and frees its path for a plain file, so the
		// recorder's file can't be created; the finally block puts the folder back.
		assertTrue(folder.renameTo(kept));
		try {
			assertTrue(folder.createNewFile());
			hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			// The failure toast comes on the press itself; after the release and 300 ms of looper
			// time there is still no row, so nothing was sent.
			assertEquals("录音失败", ShadowToast.getTextOfLatestToast());
			hold.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
			AppTestSupport.settle(300);
			assertEquals(0, rows(chat));
		} finally {
			folder.delete();
			kept.renameTo(folder);
		}
	}

	@Test
	public void serverClosingTheConnectionIsReported() throws Exception {
		MenuActivity menu = login();
		service = runStartedService(menu);
		waitFor(() -> new SocketStatusUtil(menu).getConnState() == 1);
		// once the server has this login, the same user logging in elsewhere closes it
		waitFor(() -> {
			// Polls the server's online check until it lists this user, so the second login below
			// replaces a login the server already has.
			try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:8090/check_is_online?username=user@example.com").openStream()) {
				return new String(in.readAllBytes(), "UTF-8").contains("true");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		shop = ChatClient.login("user@example.com");
		// State -1 is stored when the server closes the connection.
		waitFor(() -> new SocketStatusUtil(menu).getConnState() == -1);
	}

	@Test
	public void messageOnADroppedConnectionIsNotShownAsSent() throws Exception {
		ShopDetailActivity shopPage = openShop("岭南茶餐厅");
		// a connection the other end has dropped, while the socket here is still open
		InetAddress here = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 1, here); Socket dropped = new Socket(here, server.getLocalPort())) {
			Socket end = server.accept();
			// Linger on with a timeout of 0 makes close send a TCP reset instead of a normal
			// close, so the client end sees a broken connection.
			end.setSoLinger(true, 0);
			end.close();
			try {
				// The read returns or throws only once the reset has arrived, so the socket is
				// known dead before the app is given it.
				dropped.getInputStream().read();
			} catch (SocketException reset) {
				// the reset has come
			}
			((MyApplication) shopPage.getApplication()).setSocket(dropped);
			// With the dead socket in place the send must fail with the disconnected toast and add
			// no row.
			shopPage.findViewById(R.id.chatBtn).performClick();
			ChatActivity chat = follow(shopPage, ChatActivity.class);
			((EditText) chat.findViewById(R.id.etSendMsg)).setText("请问今天营业吗？");
			chat.findViewById(R.id.bSend).performClick();
			assertEquals("与服务器断开连接，请重新登录", ShadowToast.getTextOfLatestToast());
			AppTestSupport.settle(300);
			assertEquals(0, rows(chat));
		}
	}

	/** Two messages that wait for the screen together, from its shop and from another: its shop's is marked read. */
	@Test
	public void messagesArrivingTogetherAreEachHandled() throws Exception {
		AppTestSupport.servers();
		shop = ChatClient.login("shop1");
		ChatActivity chat = openChat("岭南茶餐厅");
		// Reads unread counts straight from the app's chat database, keyed by the sending account.
		ChatDB db = new ChatDB(chat);
		try (ChatClient other = ChatClient.login("shop4")) {
			shop.message("user@example.com", "新菜上市", "岭南茶餐厅", "");
			other.message("user@example.com", "您的衣服已经洗好了", "越秀洁净洗衣", "");
			// both stored by the service before the screen's looper runs
			for (long end = System.currentTimeMillis() + 10000; (db.queryFromUserUnReadCount("shop1") == 0
					|| db.queryFromUserUnReadCount("shop4") == 0) && System.currentTimeMillis() < end;) {
				Thread.sleep(20);
			}
			// Only the open shop's message becomes a row; its count drops to 0 as it is marked
			// read, while the other shop's stays at 1.
			waitFor(() -> rows(chat) == 1);
			assertEquals(0, db.queryFromUserUnReadCount("shop1"));
			assertEquals(1, db.queryFromUserUnReadCount("shop4"));
		}
	}

	@Test
	public void shopMessageCountsAsUnreadOnTheMenu() throws Exception {
		MenuActivity menu = login();
		service = runStartedService(menu);
		waitFor(() -> new SocketStatusUtil(menu).getConnState() == 1);
		shop = ChatClient.login("shop4");
		// A message from a shop whose chat isn't open raises the menu's unread badge to 1.
		shop.message("user@example.com", "您的衣服已经洗好了", "越秀洁净洗衣", "");
		TextView unread = (TextView) menu.findViewById(R.id.tvNewMsg);
		waitFor(() -> unread.getVisibility() == View.VISIBLE);
		assertEquals("1", unread.getText().toString());
	}
}
