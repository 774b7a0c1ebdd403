/*
 * Follows review threads from two entry points. From a shop page, the grade popup opens the shop's
 * review list, and a tapped row opens a MeReplayReviewActivity thread. From the menu's me tab, the
 * test first posts a shop review and a product review, then opens my review list and a thread for
 * each. reply is shared by both paths: it posts text in a thread and checks that the new row shows
 * the sender's nickname. The helpers come from ShopJobsTest, ProductJobsTest and AppTestSupport.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.ProductJobsTest.openProduct;
import static com.dralaren.mapshopuser.ShopJobsTest.openShop;
import static com.dralaren.mapshopuser.ShopJobsTest.popup;
import static com.dralaren.mapshopuser.ShopJobsTest.review;
import static com.dralaren.mapshopuser.ShopJobsTest.rowShowing;
import static com.dralaren.mapshopuser.ShopJobsTest.tapRow;
import static com.dralaren.mapshopuser.ShopJobsTest.texts;
import static com.dralaren.mapshopuser.ShopJobsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shop's review list and my reviews, each with the thread of replies to a review. */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {

	/** Sends a reply from a review thread; it then shows in the thread under my nickname. */
	private static void reply(MeReplayReviewActivity thread, String words) {
		((EditText) thread.findViewById(R.id.etShopReplay)).setText(words);
		// The click sends whatever text was set just above, so the text must be in place first.
		thread.findViewById(R.id.btnReplay).performClick();
		// Finding the words alone is not enough; the row holding them must also carry my nickname,
		// so the reply is shown as mine.
		assertTrue(rowShowing((ListView) thread.findViewById(R.id.lvReviewReplay), words).contains("小明"));
	}

	@Test
	public void shopReviewListOpensAThreadToReplyTo() {
		ShopDetailActivity shop = openShop(login(), "火锅", "川渝火锅城");
		// The grade button opens a popup, and the review list entry is reached through popup()
		// rather than through the shop page's own views.
		shop.findViewById(R.id.gradeBtn).performClick();
		popup().findViewById(R.id.tvCheckReviewList).performClick();
		// follow turns the intent the shop page started into a running ReviewListShopActivity.
		ReviewListShopActivity list = follow(shop, ReviewListShopActivity.class);
		tapRow((ListView) list.findViewById(R.id.lvReview), "锅底够辣，毛肚新鲜。");
		MeReplayReviewActivity thread = follow(list, MeReplayReviewActivity.class);
		ListView replies = (ListView) thread.findViewById(R.id.lvReviewReplay);
		rowShowing(replies, "欢迎下次再来挑战特辣！");
		// Row 0 is built fresh with getView and a null convertView, so the check reads the
		// adapter's data whatever is on screen.
		assertTrue(texts(replies.getAdapter().getView(0, null, replies)).contains("阿强"));
		reply(thread, "同意，毛肚真的很新鲜。");
	}

	@Test
	public void myReviewsListShopsAndProductsWithTheirThreads() {
		MenuActivity menu = login();
		ShopDetailActivity shop = openShop(menu, "干洗", "越秀洁净洗衣");
		// Each review waits for its success toast before the next step, so both exist before my
		// list is opened.
		review(shop, R.id.gradeBtn, 5, "西装洗得很挺括，推荐。");
		waitForToast("评论成功");
		review(openProduct(shop, 0), R.id.tvProductDetailReview, 4, "两天取件，熨得很平整。");
		waitForToast("评论成功");
		menu.findViewById(R.id.ivBtnMsg).performClick();
		// The me page lives as an embedded activity inside the menu's LocalActivityManager, so its
		// views are looked up there.
		Activity me = menu.getLocalActivityManager().getCurrentActivity();
		me.findViewById(R.id.tvMyReview).performClick();
		MeReviewListActivity mine = follow(me, MeReviewListActivity.class);
		ListView rows = (ListView) mine.findViewById(R.id.lvReview);
		tapRow(rows, "西装洗得很挺括，推荐。");
		reply(follow(mine, MeReplayReviewActivity.class), "补充：价格也公道。");
		// Switching to the product tab empties the shop rows at once, before any product rows
		// arrive, as the next assertion checks.
		mine.findViewById(R.id.productReviewLayout).performClick();
		assertEquals("the shop rows go as the tab opens, none left to tap", 0, rows.getCount());
		tapRow(rows, "两天取件，熨得很平整。");
		reply(follow(mine, MeReplayReviewActivity.class), "下次还来。");
	}
}
