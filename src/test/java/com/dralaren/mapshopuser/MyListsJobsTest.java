/*
 * Robolectric tests of the favourites and recently viewed lists, built on ShopJobsTest's helpers
 * to open a shop, find and tap list rows, wait for toasts and read what the server keeps. fromMe
 * opens the me tab and one of its entries; confirm checks and accepts the delete dialog. Each test
 * first adds an entry by favouriting or visiting a shop. It then opens that shop from the list and
 * deletes the entry.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static com.dralaren.mapshopuser.ShopJobsTest.openShop;
import static com.dralaren.mapshopuser.ShopJobsTest.row;
import static com.dralaren.mapshopuser.ShopJobsTest.rowShowing;
import static com.dralaren.mapshopuser.ShopJobsTest.serverKept;
import static com.dralaren.mapshopuser.ShopJobsTest.tapRow;
import static com.dralaren.mapshopuser.ShopJobsTest.text;
import static com.dralaren.mapshopuser.ShopJobsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The favourites and recently viewed lists of the "me" page. */
@RunWith(RobolectricTestRunner.class)
public class MyListsJobsTest {

	/** The "me" tab, then one of its entries. */
	private static <T extends Activity> T fromMe(MenuActivity menu, int entry, Class<T> screen) {
		menu.findViewById(R.id.ivBtnMsg).performClick();
		// After the tab click, the me page is the activity the menu hosts.
		Activity me = menu.getLocalActivityManager().getCurrentActivity();
		me.findViewById(entry).performClick();
		return follow(me, screen);
	}

	/** Answers the confirm dialog shown last: "确定删除吗？". */
	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog is used, so the delete dialog must be the last one shown; its message is
		// read through the decor view before OK is clicked.
		assertEquals("确定删除吗？", text(dialog.getWindow().getDecorView(), R.id.tvMsg));
		dialog.findViewById(R.id.dialog_button_ok).performClick();
	}

	@Test
	public void favouriteOpensItsShopAndIsDeleted() {
		MenuActivity menu = login();
		// Clears earlier toasts so waitForToast sees the one from this favourite.
		ShadowToast.reset();
		openShop(menu, "影城", "天河影城").findViewById(R.id.collectBtn).performClick();
		waitForToast("收藏成功");
		CollectActivity favourites = fromMe(menu, R.id.tvCollect, CollectActivity.class);
		ListView rows = (ListView) favourites.findViewById(R.id.lvCollect);
		tapRow(rows, "天河影城");
		ShopDetailActivity shop = follow(favourites, ShopDetailActivity.class);
		waitFor(() -> text(shop, R.id.tvAddress).equals("地址 天河区天河路383号"));
		// After the finish button is tapped, a tap on the same row asks to delete it instead of
		// opening the shop.
		favourites.findViewById(R.id.ivBtnFinish).performClick();
		tapRow(rows, "天河影城");
		confirm();
		waitForToast("删除成功");
		assertNull(row(rows, "天河影城"));
		// The favourite is gone both from the list and from the server's collects.
		assertFalse(serverKept("collects").contains("天河影城"));
	}

	@Test
	public void visitedShopIsKeptUntilCleared() {
		MenuActivity menu = login();
		ShopDetailActivity visited = openShop(menu, "虾饺", "岭南茶餐厅");
		// The shop page has loaded its details before the recent list is opened.
		waitFor(() -> text(visited, R.id.tvBusyTime).equals("营业时间 8:00-22:00"));
		NearSeeActivity recent = fromMe(menu, R.id.tvNearSee, NearSeeActivity.class);
		ListView rows = (ListView) recent.findViewById(R.id.lvNearSee);
		// The row shows the shop's telephone number.
		assertTrue(rowShowing(rows, "岭南茶餐厅").contains("020-38880001"));
		tapRow(rows, "岭南茶餐厅");
		ShopDetailActivity shop = follow(recent, ShopDetailActivity.class);
		waitFor(() -> text(shop, R.id.tvAddress).equals("地址 广东省广州市天河区体育西路101号"));
		ShadowToast.reset();
		// Here the finish button asks once and then clears the whole list, leaving no rows.
		recent.findViewById(R.id.ivBtnFinish).performClick();
		confirm();
		waitForToast("删除成功");
		assertEquals(0, rows.getAdapter().getCount());
	}
}
