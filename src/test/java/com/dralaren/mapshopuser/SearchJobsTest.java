package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.settle;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static com.dralaren.mapshopuser.HomeJobsTest.home;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.HomeJobsTest.subCategory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.dralaren.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import standin.ChatClient;

/** Search results from the own server, Dianping and AiBang, and the four filter panels. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/** The results of the home page's category search for 美食 / 火锅. */
	private static SearchActivity hotPot() {
		IndexInnerDetailViewActivity home = home(login());
		TextView city = home.findViewById(R.id.tvAddress);
		waitFor(() -> city.getText().length() > 0);
		subCategory(home, R.id.btnCate, R.id.DetailLayoutOne, 0);
		return follow(home, SearchActivity.class);
	}

	/** Each result row as "name distance" (ratings change as other tests grade shops). */
	private static List<String> rows(SearchActivity search) {
		ListView list = search.findViewById(R.id.lvShop);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.tvShopName) + " " + text(row, R.id.tvDistance));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The rows once the given number of them has come and no more come, in the order they came. */
	private static List<String> results(SearchActivity search, int count) {
		waitFor(() -> rows(search).size() >= count);
		settle(300);
		return rows(search);
	}

	/** The same, where the sources answer in any order. */
	private static Set<String> anyOrder(SearchActivity search, int count) {
		return new TreeSet<String>(results(search, count));
	}

	private static Set<String> set(String... rows) {
		return new TreeSet<String>(List.of(rows));
	}

	private static void pick(SearchActivity search, int list, int position) {
		((ListView) search.findViewById(list)).performItemClick(null, position, 0);
	}

	@Test
	public void categorySearchMergesTheThreeSources() {
		SearchActivity search = hotPot();
		// own shop first, then Dianping by the category's name in the located city
		assertEquals(List.of("川渝火锅城 563.0m", "渝香火锅 424.0m"), results(search, 2));
		pick(search, R.id.lvShop, 1);
		Intent shop = shadowOf(search).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("dazhong_3001001", shop.getStringExtra("shopId"));
		assertEquals("80%", shop.getStringExtra("shopScore"));
		search.findViewById(R.id.tvProductType).performClick();
		pick(search, R.id.lvProductType, 3); // 购物
		pick(search, R.id.lvProductTypeDetail, 0); // 超市
		assertEquals(List.of("天河便民超市 2.621km", "石牌桥超市 649.0m"), results(search, 2));
	}

	@Test
	public void areaDistanceAndOptionFilters() throws Exception {
		SearchActivity search = hotPot();
		results(search, 2);
		// area: own shops in the district, Dianping around its geocoded centre, AiBang in the city
		search.findViewById(R.id.tvAddressType).performClick();
		pick(search, R.id.lvProvince, 3); // 广州
		pick(search, R.id.lvCity, 1); // 天河区
		assertEquals(set("川渝火锅城 563.0m", "岭南茶餐厅 2.025km", "天河便民超市 2.621km",
				"天河影城 3.716km", "渝香火锅 3.952km", "石牌桥超市 2.968km",
				"天河干洗店 3.39km", "体育西快餐 5.04km"), anyOrder(search, 8));

		search.findViewById(R.id.tvDistanceType).performClick();
		pick(search, R.id.lvDistanceType, 1); // 附近1000米
		assertEquals(set("川渝火锅城 563.0m", "渝香火锅 424.0m", "天河影城 446.0m",
				"石牌桥超市 649.0m", "天河干洗店 724.0m"), anyOrder(search, 5));

		try (ChatClient shop = ChatClient.login("shop2")) {
			search.findViewById(R.id.tvChoose).performClick();
			search.findViewById(R.id.tvOnLine).performClick();
			search.findViewById(R.id.tvChoose).performClick();
			assertEquals(List.of("川渝火锅城 1.731km"), results(search, 1));
			// online and home delivery: no shop has both
			search.findViewById(R.id.tvChoose).performClick();
			search.findViewById(R.id.tvOnLine).performClick();
			search.findViewById(R.id.tvServerToHome).performClick();
			search.findViewById(R.id.tvChoose).performClick();
			waitFor(() -> search.getString(R.string.search_query_shop_null).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(List.of(), rows(search));
		}
	}

	/** The shop names of rows. */
	private static Set<String> names(Iterable<String> rows) {
		Set<String> names = new TreeSet<String>();
		for (String row : rows) {
			names.add(row.substring(0, row.lastIndexOf(' ')));
		}
		return names;
	}

	/** Sets an own shop's opening hours on the stand-in server; gives the hours it had. */
	private static String serverShopHours(String name, String hours) {
		try {
			Object db = ShopJobsTest.serverStore();
			java.lang.reflect.Field shops = db.getClass().getDeclaredField("shops");
			shops.setAccessible(true);
			synchronized (db) {
				for (Object shop : (List<?>) shops.get(db)) {
					java.lang.reflect.Method optString = shop.getClass().getMethod("optString", String.class);
					if (name.equals(optString.invoke(shop, "shopName"))) {
						String was = (String) optString.invoke(shop, "shopOpenTime");
						shop.getClass().getMethod("put", String.class, Object.class).invoke(shop, "shopOpenTime", hours);
						return was;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no shop " + name);
	}

	@Test
	public void farthestDistanceRowAndOpenNowFilter() {
		SearchActivity search = hotPot();
		results(search, 2);
		// the located point 4.6 to 4.8 km from 江南快捷酒店, 北京路小吃店 and 越秀洁净洗衣
		new SharedPreferenceUtil(search).setSearchLongitude("113.315");
		search.findViewById(R.id.tvDistanceType).performClick();
		pick(search, R.id.lvDistanceType, 4); // 附近4500米
		assertEquals(set("岭南茶餐厅", "川渝火锅城", "天河便民超市", "海珠欢唱KTV", "珠江早茶楼", "渝香火锅",
				"天河影城", "天河干洗店", "体育西快餐", "石牌桥超市"), names(anyOrder(search, 10)));

		// 营业中: one shop open all day, one that opens in two hours
		int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).get(Calendar.HOUR_OF_DAY);
		String allDay = serverShopHours("岭南茶餐厅", "0:00-24:00");
		String later = serverShopHours("川渝火锅城", (hour + 2) % 24 + ":00-" + (hour + 3) % 24 + ":00");
		try {
			search.findViewById(R.id.tvChoose).performClick();
			search.findViewById(R.id.tvBusy).performClick();
			search.findViewById(R.id.tvChoose).performClick();
			// own shops alone come back
			waitFor(() -> !names(rows(search)).contains("渝香火锅"));
			settle(300);
			assertTrue(names(rows(search)).contains("岭南茶餐厅"));
			assertFalse(names(rows(search)).contains("川渝火锅城"));
		} finally {
			serverShopHours("岭南茶餐厅", allDay);
			serverShopHours("川渝火锅城", later);
		}
	}
}
