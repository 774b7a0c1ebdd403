/*
 * Robolectric tests of the home tab hosted inside MenuActivity. Each test logs in through
 * AppTestSupport and takes the tab's current activity with home. Most tests then wait until the
 * located city text has arrived before clicking. subCategory and find reach a category grid nested
 * below a layout, and the tests check the intent the home screen starts from it. searchBox, search
 * and history drive the keyword box and read its rows back. The history is stored across
 * SearchDetailActivity instances, so each check depends on the order of the searches before it,
 * and keywordSearchKeepsHistory expects it empty at its start.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.AppTestSupport.loginMenu;
import static com.dralaren.mapshopuser.AppTestSupport.settle;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaren.util.SharedPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The home tab: located city, another city, categories, keyword search with its history. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * The cast succeeds only while the index tab is the one hosted, so call this right after login
	 * or after tapping the index tab; any other tab's page throws ClassCastException.
	 */
	static IndexInnerDetailViewActivity home(MenuActivity menu) {
		return (IndexInnerDetailViewActivity) menu.getLocalActivityManager().getCurrentActivity();
	}

	/** Opens a category button and taps one of its sub-categories (the first page). */
	static void subCategory(Activity home, int button, int row, int position) {
		home.findViewById(button).performClick();
		// Waits 300 ms through settle so the panel opened by the click is in place before its grid
		// is searched; find returns null if no GridView lies under row yet.
		settle(300);
		GridView grid = find((ViewGroup) home.findViewById(row), GridView.class);
		// Clicking with a null view and id 0 calls the grid's item listener directly, so position
		// is an adapter index on the first page; for example, 1 picks the second sub-category.
		grid.performItemClick(null, position, 0);
	}

	/**
	 * Depth-first search below parent: a child that is a ViewGroup is searched fully before its
	 * next sibling, so the first match in that order wins; parent itself is never tested, and null
	 * comes back when no descendant matches.
	 */
	private static <T extends View> T find(ViewGroup parent, Class<T> type) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof ViewGroup) {
				T found = find((ViewGroup) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The keywords the history list shows, newest first, and its last row. */
	private static List<String> history(SearchDetailActivity search) {
		ListView list = search.findViewById(R.id.lvHistory);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.tvName);
			// A row with a visible tvName holds a keyword; the other kind is the clear row, whose
			// label comes from tvDelHistory, so the returned list keeps adapter order with that
			// label wherever the adapter puts it.
			rows.add(name.getVisibility() == View.VISIBLE ? name.getText().toString()
					: ((TextView) row.findViewById(R.id.tvDelHistory)).getText().toString());
		}
		return rows;
	}

	private static SearchDetailActivity searchBox(Activity home) {
		// Tapping the query layout starts the search box, so each call gives a new
		// SearchDetailActivity that reads the stored history afresh.
		home.findViewById(R.id.queryLayout).performClick();
		return follow(home, SearchDetailActivity.class);
	}

	private static Intent search(SearchDetailActivity box, String keyword) {
		((EditText) box.findViewById(R.id.etQuery)).setText(keyword);
		box.findViewById(R.id.ivBtnFinish).performClick();
		assertTrue(box.isFinishing());
		// Submitting finishes the box, and the intent returned is the next one it started, which
		// callers check is for SearchActivity.
		return shadowOf(box).getNextStartedActivity();
	}

	@Test
	public void locatedCityThenAnotherCity() {
		ActivityController<MenuActivity> menu = loginMenu();
		IndexInnerDetailViewActivity home = home(menu.get());
		TextView city = home.findViewById(R.id.tvAddress);
		// The located city is filled in asynchronously, so the label is read only after it holds
		// text.
		waitFor(() -> city.getText().length() > 0);
		assertEquals("广州市", city.getText().toString());
		SharedPreferenceUtil setting = new SharedPreferenceUtil(home);
		// Locating also stores the search coordinates, which must equal AppTestSupport's fixed
		// position within 1e-6.
		assertEquals(AppTestSupport.LATITUDE, Double.parseDouble(setting.getSearcLatitude()), 1e-6);
		assertEquals(AppTestSupport.LONGITUDE, Double.parseDouble(setting.getSearchLongitude()), 1e-6);

		city.performClick();
		ShopAddressActivity cities = follow(home, ShopAddressActivity.class);
		// The menu is paused and stopped while the city list is on top, so the restart, start and
		// resume below run the lifecycle path that must show the new city.
		menu.pause().stop();
		ListView provinces = cities.findViewById(R.id.lvProvince);
		// Position 4 of the province list is a hot city entry; choosing it finishes the list.
		provinces.performItemClick(null, 4, 0); // 深圳, a hot city
		assertTrue(cities.isFinishing());
		menu.restart().start().resume();
		assertEquals("深圳", city.getText().toString());
	}

	@Test
	public void homeKeepsBackButLeavesOtherKeys() {
		IndexInnerDetailViewActivity home = home(login());
		// Back is consumed by the home tab (true), while other keys such as volume up are passed
		// on (false).
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void categoriesOpenSearchByTypeOrCustomRoute() {
		IndexInnerDetailViewActivity home = home(login());
		TextView city = home.findViewById(R.id.tvAddress);
		waitFor(() -> city.getText().length() > 0);
		// Position 1 of the first category's grid is a sub-category whose type id, name and the
		// located city travel as extras to SearchActivity.
		subCategory(home, R.id.btnCate, R.id.DetailLayoutOne, 1); // 美食 / 粤菜
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("typeId", search.getStringExtra("searchType"));
		assertEquals("202", search.getStringExtra("typeId"));
		assertEquals("粤菜", search.getStringExtra("detailItem"));
		assertEquals("广州市", search.getStringExtra("address"));

		// In the last category the same position opens the custom route screen instead of
		// SearchActivity.
		subCategory(home, R.id.btnOtherServer, R.id.DetailLayoutFour, 1); // 其他服务 / 自定义路线 (232)
		follow(home, CustomLinesActivity.class);
	}

	@Test
	public void keywordSearchKeepsHistory() {
		IndexInnerDetailViewActivity home = home(login());
		TextView city = home.findViewById(R.id.tvAddress);
		waitFor(() -> city.getText().length() > 0);
		SearchDetailActivity box = searchBox(home);
		assertEquals(List.of(), history(box));
		Intent results = search(box, "火锅");
		assertEquals(SearchActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("keyWord", results.getStringExtra("searchType"));
		assertEquals("火锅", results.getStringExtra("queryText"));
		assertEquals("广州市", results.getStringExtra("address"));
		// own shops and Dianping businesses that name the keyword
		SearchActivity found = Robolectric.buildActivity(SearchActivity.class, results).setup().get();
		ListView shops = found.findViewById(R.id.lvShop);
		// Results load asynchronously; two shops match the keyword.
		waitFor(() -> shops.getAdapter().getCount() == 2);
		search(searchBox(home), "粤菜");
		// After 火锅, 粤菜 and 火锅, each keyword is listed once, newest first, and the clear row comes
		// last.
		search(searchBox(home), "火锅"); // a keyword searched again moves to the top, once
		box = searchBox(home);
		assertEquals(List.of("火锅", "粤菜", "清除历史记录"), history(box));
		ListView list = box.findViewById(R.id.lvHistory);
		// Tapping a keyword row copies it into the query field instead of searching.
		list.performItemClick(null, 1, 0);
		assertEquals("粤菜", ((EditText) box.findViewById(R.id.etQuery)).getText().toString());
		list.performItemClick(null, 2, 0);
		assertEquals("清除历史记录", ShadowToast.getTextOfLatestToast());
		// The clear row empties the list, and a box opened afterwards is empty too, so the
		// clearing is stored and not only shown.
		assertEquals(List.of(), history(box));
		assertEquals(List.of(), history(searchBox(home)));
	}

	@Test
	public void historyRules() {
		IndexInnerDetailViewActivity home = home(login());
		SearchDetailActivity box = searchBox(home);
		box.findViewById(R.id.ivBtnFinish).performClick();
		// An empty query shows a toast and the box stays open.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		for (int i = 1; i <= 11; i++) {
			search(box, "词" + i);
			// Each search finishes the box, so a new one is opened for the next keyword.
			box = searchBox(home);
		}
		List<String> kept = history(box);
		// Eleven searches keep ten keywords: the oldest, 词1, is dropped, so index 0 is 词11 and
		// index 9, the last keyword row, is 词2.
		assertEquals(11, kept.size()); // ten keywords and the clear row
		assertEquals("词11", kept.get(0));
		assertEquals("词2", kept.get(9));
	}
}
