/*
 * Drives the shop detail page under Robolectric for shops of three sources (the app's own server,
 * Dianping and AiBang), reaching each page as a user would: through the home search box or a home
 * category, then a tap on the shop's row in the results. The static helpers read a screen by
 * walking its view tree for texts, and poll with AppTestSupport.waitFor until rows or fields that
 * load later appear. tapRow relies on row() having stored the matched position in the list's tag,
 * so the two must be used in that order. Reviews, favourites and orders are checked twice: through
 * toasts raised after ShadowToast.reset(), and through the server's Store, which is read by
 * reflection.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The shop page for each source, opened from the search results as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	/** Every text shown under a view, one per line. */
	static String texts(View v) {
		// Depth-first walk. A TextView, which includes subclasses such as Button and EditText,
		// gives its own text plus a newline and ends the walk. A ViewGroup gives its children's
		// texts in child order. Any other view gives an empty string.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder all = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return all.toString();
	}

	static String text(Activity a, int id) {
		// Searching from the decor view finds ids anywhere in the activity's window, not only
		// inside the content layout.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		// An id that is missing throws NullPointerException, and a view that is not a TextView
		// throws ClassCastException; either one fails the test.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts of the first row of a list or grid that shows the text, once one does. */
	static String rowShowing(AdapterView<?> list, String shown) {
		// The one-element array lets the lambda hand back the match, because a lambda can only
		// capture effectively final locals.
		String[] row = { null };
		waitFor(() -> (row[0] = row(list, shown)) != null);
		return row[0];
	}

	/** The texts of the first row that shows the text, or null. */
	static String row(AdapterView<?> list, String shown) {
		// Each row is built from the adapter with a null convertView, so the texts come from the
		// adapter's data, and rows scrolled off screen are searched too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String texts = texts(list.getAdapter().getView(i, null, list));
			if (texts.contains(shown)) {
				// The matched position overwrites the list's tag so that tapRow can click it. A
				// call that matches nothing leaves the earlier tag in place.
				list.setTag(i);
				return texts;
			}
		}
		return null;
	}

	/** Taps the first row of a list or grid that shows the text, once one does. */
	static void tapRow(AdapterView<?> list, String shown) {
		// Called only so the matched position is tagged; the returned texts are ignored.
		rowShowing(list, shown);
		// Fires the list's OnItemClickListener at the tagged position, passing a null view and id
		// 0.
		list.performItemClick(null, (Integer) list.getTag(), 0);
	}

	/** The popup window the screen showed last. */
	static View popup() {
		// The shadow application keeps only the most recent popup, so call this straight after the
		// click that opens the popup you want.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Fails if the popup has already been dismissed.
		assertTrue(p.isShowing());
		return p.getContentView();
	}

	/** Home page search box, a keyword, then the shop's row of the results. */
	static ShopDetailActivity openShop(MenuActivity menu, String keyword, String shopName) {
		// The home page is a child activity hosted by MenuActivity's LocalActivityManager, so its
		// views are looked up there and not on the menu itself.
		Activity home = menu.getLocalActivityManager().getCurrentActivity();
		home.findViewById(R.id.queryLayout).performClick();
		SearchDetailActivity input = follow(home, SearchDetailActivity.class);
		((EditText) input.findViewById(R.id.etQuery)).setText(keyword);
		input.findViewById(R.id.ivBtnFinish).performClick();
		SearchActivity results = follow(input, SearchActivity.class);
		// The results list fills asynchronously, so tapRow waits until the shop's row shows before
		// it clicks.
		tapRow((ListView) results.findViewById(R.id.lvShop), shopName);
		return follow(results, ShopDetailActivity.class);
	}

	/** The grid or list under a view that shows the text in one of its rows, once there is one. */
	static AdapterView<?> listShowing(View root, String shown) {
		AdapterView<?>[] found = { null };
		// Same array trick as rowShowing. Polls the whole tree until some list or grid has a
		// matching row.
		waitFor(() -> (found[0] = find(root, shown)) != null);
		return found[0];
	}

	private static AdapterView<?> find(View v, String shown) {
		// An AdapterView counts only if it has an adapter and one of its rows matches. Otherwise
		// it is searched like any other group, because AdapterView extends ViewGroup.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null && row((AdapterView<?>) v, shown) != null) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			// Children are tried in order, so the first match in depth-first order wins.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> list = find(((ViewGroup) v).getChildAt(i), shown);
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** A home page category, one of its kinds, then the shop's row of the results. */
	static ShopDetailActivity openShopOfKind(MenuActivity menu, int category, String kind, String shopName) {
		Activity home = menu.getLocalActivityManager().getCurrentActivity();
		home.findViewById(category).performClick();
		// The list of kinds that the category shows is located by its contents, not by an id, so
		// the whole home window is searched.
		tapRow(listShowing(home.getWindow().getDecorView(), kind), kind);
		// The results screen is followed from home, the activity whose list tap started it.
		SearchActivity results = follow(home, SearchActivity.class);
		tapRow((ListView) results.findViewById(R.id.lvShop), shopName);
		return follow(results, ShopDetailActivity.class);
	}

	/** Opens the rating popup with the button, gives the stars and the words and sends them. */
	static void review(Activity page, int button, int stars, String words) {
		// Clearing recorded toasts first means waitForToast can match only toasts raised by this
		// submission.
		ShadowToast.reset();
		page.findViewById(button).performClick();
		// Read right after the button click, while the rating form is the latest popup.
		View form = popup();
		((RatingBar) form.findViewById(R.id.ratingBar1)).setRating(stars);
		((EditText) form.findViewById(R.id.etReview)).setText(words);
		// Sending gives no immediate result here; callers wait for the toast that reports the
		// outcome.
		form.findViewById(R.id.tvYes).performClick();
	}

	/** Waits for a toast shown since the last ShadowToast.reset(). */
	static void waitForToast(String text) {
		// showedToast checks every toast recorded since the reset, not just the latest, so a toast
		// shown later does not hide the one awaited.
		waitFor(() -> ShadowToast.showedToast(text));
	}

	/** The running stand-in server's Store (it lives in the system class loader, outside Robolectric's). */
	static Object serverStore() throws ReflectiveOperationException {
		// Loading through the system class loader yields the class whose static fields hold the
		// running server. A copy loaded by Robolectric's loader would be a different Class with
		// its own statics.
		Class<?> server = ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer");
		java.lang.reflect.Field running = server.getDeclaredField("running"), store = server.getDeclaredField("store");
		running.setAccessible(true);
		store.setAccessible(true);
		// running is static, so it is read with a null target; store is an instance field read
		// from that object. If running holds null, this read throws NullPointerException.
		return store.get(running.get(null));
	}

	/** A list the stand-in server keeps (Store), as JSON text. */
	static String serverKept(String list) {
		try {
			Object db = serverStore();
			java.lang.reflect.Field kept = db.getClass().getDeclaredField(list);
			kept.setAccessible(true);
			// Holding the Store's monitor keeps out any code that also synchronizes on it while
			// the field is read. String.valueOf gives the text that callers search with contains.
			synchronized (db) {
				return String.valueOf(kept.get(db));
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures become an AssertionError, so callers fail the test without
			// declaring checked exceptions.
			throw new AssertionError(e);
		}
	}

	@Test
	public void ownShopShowsInfoPhotosProductsAndPagedReviews() {
		ShopDetailActivity shop = openShop(login(), "虾饺", "岭南茶餐厅");
		// Details arrive after the page opens, so only the first field is awaited; once it shows,
		// the others are asserted directly.
		waitFor(() -> text(shop, R.id.tvBusyTime).equals("营业时间 8:00-22:00"));
		assertEquals("电话 020-38880001", text(shop, R.id.tvTel));
		assertEquals("地址 广东省广州市天河区体育西路101号", text(shop, R.id.tvAddress));
		assertTrue(text(shop, R.id.tvRecommend).startsWith("商家推荐 招牌虾饺"));
		GridView photos = (GridView) shop.findViewById(R.id.gridView);
		waitFor(() -> photos.getCount() == 2);
		// Position 1 is the second of the two photos, so the viewer's pager must open on item 1.
		photos.performItemClick(null, 1, 1);
		ViewPager pager = (ViewPager) follow(shop, MyViewPager.class).findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		shop.findViewById(R.id.ivShopImage).performClick();
		assertEquals("http://127.0.0.1:8090/upload/shop_1.png",
				follow(shop, GestureScaleImageActivity.class).getIntent().getStringExtra("imageURL"));
		GridView products = (GridView) shop.findViewById(R.id.gridViewProduct);
		waitFor(() -> products.getCount() == 2);
		// the three newest reviews first, the rest under "more"
		View reviews = shop.findViewById(R.id.reviewListLayout);
		// Before "more" is tapped, the older review must be missing; after the tap it appears
		// together with the shop's reply to it.
		waitFor(() -> texts(reviews).contains("早茶性价比很高"));
		assertFalse(texts(reviews).contains("虾饺很鲜"));
		shop.findViewById(R.id.btnReviewMore).performClick();
		waitFor(() -> texts(reviews).contains("虾饺很鲜"));
		assertTrue(texts(reviews).contains("谢谢支持，欢迎再来！"));
		// the call popup dials the shop's number
		shop.findViewById(R.id.callBtn).performClick();
		// Tapping the number in the call popup starts a call intent. getNextStartedActivity takes
		// that intent from the shadow's queue of started activities.
		popup().findViewById(R.id.tvTelNumber).performClick();
		Intent call = shadowOf(shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:020-38880001", call.getDataString());
	}

	@Test
	public void dianpingShopShowsItsDetailReviewsDealAndImage() {
		ShopDetailActivity shop = openShop(login(), "早茶", "珠江早茶楼");
		waitFor(() -> text(shop, R.id.tvRecommend).equals("商家推荐 双人早茶套餐，仅售68元"));
		assertEquals("地址 天河区体育东路118号", text(shop, R.id.tvAddress));
		View reviews = shop.findViewById(R.id.reviewListLayout);
		waitFor(() -> texts(reviews).contains("周末人多，建议提前订位。"));
		shop.findViewById(R.id.btnReviewMore).performClick();
		waitFor(() -> texts(reviews).contains("早茶点心种类多，虾饺推荐。"));
		// For this source the recommendation line is a link: it opens the deal page, whose WebView
		// URL is read through its shadow.
		shop.findViewById(R.id.tvRecommend).performClick();
		GroupBuyActivity deal = follow(shop, GroupBuyActivity.class);
		assertEquals("http://127.0.0.1:8090/dianping/deal/1-2951611",
				shadowOf((WebView) deal.findViewById(R.id.webView)).getLastLoadedUrl());
		shop.findViewById(R.id.ivShopImage).performClick();
		GestureScaleImageActivity image = follow(shop, GestureScaleImageActivity.class);
		assertEquals("http://127.0.0.1:8090/upload/dp_2951611.png", image.getIntent().getStringExtra("imageURL"));
	}

	@Test
	public void aiBangShopShowsItsDetailReviewsAndPage() {
		// Reached through the cleaning category and one of its kinds, not through the search box.
		ShopDetailActivity shop = openShopOfKind(login(), R.id.btnClean, "洗衣", "天河干洗店");
		waitFor(() -> text(shop, R.id.tvBusyTime).equals("营业时间 8:30-21:00"));
		assertEquals("地址 广州市天河区龙口西路12号", text(shop, R.id.tvAddress));
		View reviews = shop.findViewById(R.id.reviewListLayout);
		waitFor(() -> texts(reviews).contains("还不错，下次再来。"));
		shop.findViewById(R.id.btnReviewMore).performClick();
		waitFor(() -> texts(reviews).contains("洗得很干净，取件准时。"));
		shop.findViewById(R.id.tvRecommend).performClick();
		GroupBuyActivity page = follow(shop, GroupBuyActivity.class);
		assertEquals("http://127.0.0.1:8090/aibang/wap/880001",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void ownShopTakesOneReviewOfTenWordsOrMore() {
		ShopDetailActivity shop = openShop(login(), "超市", "天河便民超市");
		// A text shorter than ten characters is refused with a toast. The longer text is accepted,
		// and a second review by the same user is refused even though its text is long enough.
		review(shop, R.id.gradeBtn, 4, "送货很快");
		waitForToast("评论最少要10个字哦");
		review(shop, R.id.gradeBtn, 4, "送货上门很快，东西也新鲜。");
		waitForToast("评论成功");
		review(shop, R.id.gradeBtn, 2, "再评一次看看行不行呢。");
		waitForToast("已评论过该商店");
		// The server's stored comments hold the accepted text but not the refused one.
		assertTrue(serverKept("shopComments").contains("送货上门很快，东西也新鲜。"));
		assertFalse(serverKept("shopComments").contains("再评一次看看行不行呢。"));
	}

	@Test
	public void dianpingAndAiBangShopsTakeOneReviewEach() {
		// One login serves both shops, so the second shop is opened from the same home page.
		MenuActivity menu = login();
		ShopDetailActivity dianping = openShop(menu, "火锅", "渝香火锅");
		// For both sources the first review is accepted and the second refused; the accepted text
		// then shows in the full review list.
		review(dianping, R.id.gradeBtn, 5, "锅底很香，服务员很热情。");
		waitForToast("评论成功");
		review(dianping, R.id.gradeBtn, 1, "第二次评论应该不行的。");
		waitForToast("已评论过该商店");
		dianping.findViewById(R.id.btnReviewMore).performClick();
		waitFor(() -> texts(dianping.findViewById(R.id.reviewListLayout)).contains("锅底很香，服务员很热情。"));
		ShopDetailActivity aiBang = openShopOfKind(menu, R.id.btnShopping, "超市", "石牌桥超市");
		review(aiBang, R.id.gradeBtn, 3, "会员日打折，很划算的。");
		waitForToast("评论成功");
		review(aiBang, R.id.gradeBtn, 1, "第二次评论应该不行的。");
		waitForToast("已评论过该商店");
		aiBang.findViewById(R.id.btnReviewMore).performClick();
		waitFor(() -> texts(aiBang.findViewById(R.id.reviewListLayout)).contains("会员日打折，很划算的。"));
	}

	@Test
	public void favouriteGoesOnAndOff() {
		ShopDetailActivity shop = openShop(login(), "KTV", "海珠欢唱KTV");
		ShadowToast.reset();
		// The same button toggles the favourite: the first tap stores it and the second removes
		// it, and each state is checked in the server's kept list.
		shop.findViewById(R.id.collectBtn).performClick();
		waitForToast("收藏成功");
		assertTrue(serverKept("collects").contains("海珠欢唱KTV"));
		shop.findViewById(R.id.collectBtn).performClick();
		waitForToast("删除成功");
		assertFalse(serverKept("collects").contains("海珠欢唱KTV"));
	}

	@Test
	public void orderReachesTheShopWithTheGeocodedAddressOrTheLocatedPosition() {
		ShopDetailActivity shop = openShop(login(), "火锅", "川渝火锅城");
		shop.findViewById(R.id.IndentBtn).performClick();
		IndentActivity order = follow(shop, IndentActivity.class);
		order.findViewById(R.id.ivBtnFinish).performClick();
		// Each failed submission shows one toast, read as the latest. Checks come in this order:
		// at least one item, then a count for every named item, then an address, then a telephone.
		assertEquals("请至少输入一个订单", ShadowToast.getTextOfLatestToast());
		((EditText) order.findViewById(R.id.etNameOne)).setText("鲜切毛肚");
		((EditText) order.findViewById(R.id.etNameTwo)).setText("麻辣锅底");
		((EditText) order.findViewById(R.id.etCountOne)).setText("2");
		order.findViewById(R.id.ivBtnFinish).performClick();
		// The second item has a name but no count, so the count check fails even though the first
		// item is complete.
		assertEquals("请输入订单数量", ShadowToast.getTextOfLatestToast());
		((EditText) order.findViewById(R.id.etCountTwo)).setText("1");
		order.findViewById(R.id.ivBtnFinish).performClick();
		assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
		((EditText) order.findViewById(R.id.etAddress)).setText("广州市天河区体育西路1号");
		order.findViewById(R.id.ivBtnFinish).performClick();
		assertEquals("请输入电话", ShadowToast.getTextOfLatestToast());
		((EditText) order.findViewById(R.id.etTel)).setText("13800138000");
		order.findViewById(R.id.ivBtnFinish).performClick();
		waitForToast("下订单成功");
		// Item names and counts are stored joined by commas, in field order. A full address is
		// geocoded, so the order carries its coordinates rather than the device position.
		String orders = serverKept("orders");
		assertTrue(orders.contains("\"productName\":\"鲜切毛肚,麻辣锅底\""));
		assertTrue(orders.contains("\"productCount\":\"2,1\""));
		assertTrue(orders.contains("\"userLat\":\"23.1247\""));
		assertTrue(orders.contains("\"userLng\":\"113.3612\""));

		// An address the map can't place: the order goes with the located position.
		ShadowToast.reset();
		((EditText) order.findViewById(R.id.etNameOne)).setText("手工虾滑");
		((EditText) order.findViewById(R.id.etNameTwo)).setText("");
		((EditText) order.findViewById(R.id.etAddress)).setText("体育西路1号");
		// Clearing the second name leaves one item. The counts, telephone and address fields keep
		// their earlier contents except where reset above.
		order.findViewById(R.id.ivBtnFinish).performClick();
		waitForToast("下订单成功");
		// The kept list holds both orders, so each check looks for a value only the second order
		// has, the located AppTestSupport coordinates among them.
		orders = serverKept("orders");
		assertTrue(orders.contains("\"productName\":\"手工虾滑\""));
		assertTrue(orders.contains("\"userLat\":\"" + AppTestSupport.LATITUDE + "\""));
		assertTrue(orders.contains("\"userLng\":\"" + AppTestSupport.LONGITUDE + "\""));
	}
}
