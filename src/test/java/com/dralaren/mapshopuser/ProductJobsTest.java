/*
 * Robolectric tests of the product page, reached through ShopJobsTest's openShop and then
 * openProduct. They check its name, price, image gallery and pager, and its review list and intro.
 * They also send a review that must reach the shop over the chat connection, and reply to a review
 * from the review list. review, popup, tapRow, rowShowing and the text helpers come from
 * ShopJobsTest.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.AppTestSupport.runStartedService;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static com.dralaren.mapshopuser.ShopJobsTest.openShop;
import static com.dralaren.mapshopuser.ShopJobsTest.popup;
import static com.dralaren.mapshopuser.ShopJobsTest.review;
import static com.dralaren.mapshopuser.ShopJobsTest.rowShowing;
import static com.dralaren.mapshopuser.ShopJobsTest.tapRow;
import static com.dralaren.mapshopuser.ShopJobsTest.text;
import static com.dralaren.mapshopuser.ShopJobsTest.texts;
import static com.dralaren.mapshopuser.ShopJobsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dralaren.util.SocketStatusUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatClient;

/** The product page, opened from a shop page's product grid. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

	/** The shop page's product grid, then the product at the position. */
	static ProductDetailActivity openProduct(ShopDetailActivity shop, int position) {
		GridView products = (GridView) shop.findViewById(R.id.gridViewProduct);
		// The grid fills asynchronously, so it must hold more than position items before the
		// click.
		waitFor(() -> products.getCount() > position);
		// The item id passed is the position as well.
		products.performItemClick(null, position, position);
		return follow(shop, ProductDetailActivity.class);
	}

	@Test
	public void productShowsImagesReviewsAndIntro() {
		ProductDetailActivity product = openProduct(openShop(login(), "虾饺", "岭南茶餐厅"), 0);
		assertEquals("虾饺皇", text(product, R.id.tvShopName));
		assertEquals("商品价格 28 元", text(product, R.id.tvProductDetailPrice));
		AdapterView<?> gallery = (AdapterView<?>) product.findViewById(R.id.gallery);
		waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
		// with two or more images the gallery opens on the second
		assertEquals(1, gallery.getSelectedItemPosition());
		gallery.performItemClick(null, 1, 1);
		ViewPager pager = (ViewPager) follow(product, MyViewPager.class).findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// the newest review first, all of them under "more"
		View reviews = product.findViewById(R.id.reviewListLayout);
		waitFor(() -> texts(reviews).contains("味道正宗，分量可以再多点。"));
		// Only the newest review is listed at first; the older one appears after more is tapped.
		assertFalse(texts(reviews).contains("虾饺一口一个，太好吃了！"));
		product.findViewById(R.id.btnReviewMore).performClick();
		waitFor(() -> texts(reviews).contains("虾饺一口一个，太好吃了！"));
		product.findViewById(R.id.tvProductDetailIntro).performClick();
		ProductDetailIntroActivity intro = follow(product, ProductDetailIntroActivity.class);
		assertEquals("鲜虾现包，皮薄馅靓", text(intro, R.id.tvProductIntro));
	}

	@Test
	public void productReviewReachesTheShopOverChat() throws Exception {
		MenuActivity menu = login();
		MyService service = runStartedService(menu);
		waitFor(() -> new SocketStatusUtil(menu).getConnState() == 1);
		try (ChatClient shopSide = ChatClient.login("shop2")) {
			ProductDetailActivity product = openProduct(openShop(menu, "火锅", "川渝火锅城"), 1);
			// A review under 10 characters is refused with a toast.
			review(product, R.id.tvProductDetailReview, 5, "太短了");
			waitForToast("评论最少要10个字哦");
			review(product, R.id.tvProductDetailReview, 5, "毛肚很新鲜，涮八秒刚刚好。");
			waitForToast("评论成功");
			JSONObject notice;
			// Messages of other levels may arrive first and are skipped; the loop ends when a
			// comment arrives or receive gives null within its 5000 ms wait.
			do {
				notice = shopSide.receive(5000);
			} while (notice != null && !notice.optString("level").equals("comment"));
			assertNotNull(notice);
			// The comment notice names the reviewing account as its sender.
			assertEquals("user@example.com", notice.getString("fromUser"));
			assertEquals("4", notice.getString("content"));
			product.findViewById(R.id.btnReviewMore).performClick();
			// The new review is listed once more is tapped.
			waitFor(() -> texts(product.findViewById(R.id.reviewListLayout)).contains("毛肚很新鲜，涮八秒刚刚好。"));
		} finally {
			service.onDestroy();
		}
	}

	@Test
	public void reviewListOpensAReviewToReplyTo() {
		ProductDetailActivity product = openProduct(openShop(login(), "火锅", "川渝火锅城"), 0);
		product.findViewById(R.id.tvProductDetailReview).performClick();
		// The review action opens a popup whose review-list entry leads to ReviewListActivity.
		popup().findViewById(R.id.tvCheckReviewList).performClick();
		ReviewListActivity list = follow(product, ReviewListActivity.class);
		tapRow((ListView) list.findViewById(R.id.lvReview), "对我来说有点太辣了。");
		ReviewReplayProductActivity thread = follow(list, ReviewReplayProductActivity.class);
		ListView replies = (ListView) thread.findViewById(R.id.lvReviewReplay);
		// The chosen review has no replies yet, which the thread screen reports in a toast.
		waitForToast("亲，还没有评论信息呐");
		((EditText) thread.findViewById(R.id.etShopReplay)).setText("可以点微辣的试试。");
		thread.findViewById(R.id.btnReplay).performClick();
		rowShowing(replies, "可以点微辣的试试。");
		// The reply shows in the thread without leaving the screen.
		assertEquals(2, replies.getAdapter().getCount());
	}
}
