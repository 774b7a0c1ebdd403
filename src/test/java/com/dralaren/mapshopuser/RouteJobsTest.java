/*
 * Checks routes drawn on MapActivity. A shop page offers walking, driving and bus through a popup.
 * The custom-route screen, reached from the home page's grid, takes typed places or a point picked
 * on the map. The helpers find each screen and then wait on visible results: a step list with
 * rows, a plan list with one row, or a toast. Later tests build MapActivity straight from intent
 * extras to check the failure cases. Each opened screen is taken over with follow from the intent
 * its caller started.
 */
package com.dralaren.mapshopuser;

import static com.dralaren.mapshopuser.AppTestSupport.follow;
import static com.dralaren.mapshopuser.AppTestSupport.login;
import static com.dralaren.mapshopuser.AppTestSupport.servers;
import static com.dralaren.mapshopuser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Routes: from a shop page on foot, by car and by bus; the custom route, typed or picked on the map. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

	/**
	 * Builds a fresh row view for position i and reads one TextView in it, so the value comes from
	 * the adapter rather than from whatever row is currently laid out.
	 */
	private static String text(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	/** Logs in and opens the shop found by that name. */
	private static ShopDetailActivity openShop(String name) {
		// The same name serves as both the search term and the shop to open.
		ShopDetailActivity shopPage = ShopJobsTest.openShop(login(), name, name);
		TextView busy = (TextView) shopPage.findViewById(R.id.tvBusyTime);
		// The opening-hours label fills in only once shop details have loaded, which is taken as
		// the sign that the page is ready for the route popup.
		waitFor(() -> busy.getText().toString().startsWith("营业时间"));
		return shopPage;
	}

	private static MapActivity route(ShopDetailActivity shopPage, int way) {
		shopPage.findViewById(R.id.goShopBtn).performClick();
		// The travel-mode menu is a PopupWindow, not an activity, so it is fetched as the
		// application's latest popup.
		PopupWindow ways = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ways.getContentView().findViewById(way).performClick();
		return follow(shopPage, MapActivity.class);
	}

	private static ListView steps(MapActivity map) {
		ListView steps = (ListView) map.findViewById(R.id.lvLineDetail);
		// Route steps arrive asynchronously; returning only once there is at least one row lets
		// callers read row 0 directly.
		waitFor(() -> steps.getCount() > 0);
		return steps;
	}

	@Test
	public void fromTheShopPageOnFootByCarAndByBus() {
		ShopDetailActivity shopPage = openShop("岭南茶餐厅");
		MapActivity walk = route(shopPage, R.id.tvWalk);
		assertEquals("我的位置", ((TextView) walk.findViewById(R.id.tvStartPoint)).getText().toString());
		assertEquals("岭南茶餐厅", ((TextView) walk.findViewById(R.id.tvEndPoint)).getText().toString());
		// The first step reads "从起点向", then a direction, then the walking verb, so only the
		// direction and distance may vary.
		assertTrue(text(steps(walk), 0, R.id.tvBusLines).matches("从起点向.+步行.+"));

		assertTrue(text(steps(route(shopPage, R.id.tvCar)), 0, R.id.tvBusLines).matches("从起点向.+行驶.+"));

		MapActivity bus = route(shopPage, R.id.tvBus);
		ListView plans = (ListView) bus.findViewById(R.id.lvLineList);
		waitFor(() -> plans.getCount() == 1);
		assertTrue(text(plans, 0, R.id.tvBus).startsWith("公交：天河区→"));
		// The distance must have exactly two decimals before "千米": "12.30千米" matches and "12.3千米"
		// does not.
		assertTrue(text(plans, 0, R.id.tvDistance).matches("\\d+\\.\\d\\d千米"));
		// Choosing a plan switches the same MapActivity into its details view, which the changed
		// title shows, instead of starting a new screen.
		plans.performItemClick(null, 0, 0);
		assertEquals("路线详情", ((TextView) bus.findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(text(steps(bus), 0, R.id.tvBusLines).startsWith("在起点乘公交车"));
	}

	/** The custom route screen as the home page's "自定义路线" entry opens it, with its controller. */
	private static ActivityController<CustomLinesActivity> customLines() {
		MenuActivity menu = login();
		// The home page is the menu's current embedded activity, so its button is found there.
		Activity index = menu.getLocalActivityManager().getCurrentActivity();
		index.findViewById(R.id.btnOtherServer).performClick();
		// The grid appears only after the click takes effect, so the test waits until grid finds
		// it.
		waitFor(() -> grid(index.getWindow().getDecorView()) != null);
		// Position 1 of the two-item grid is the custom-route entry.
		grid(index.getWindow().getDecorView()).performItemClick(null, 1, 1);
		// The embedded page's start request is read from the menu's shadow, and that intent is
		// used to build the custom screen with a controller that later tests need for lifecycle
		// steps.
		ActivityController<CustomLinesActivity> custom = Robolectric.buildActivity(CustomLinesActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup();
		// the located city comes first
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return custom;
	}

	/**
	 * Depth-first search for the first GridView whose adapter holds exactly two items, which sets
	 * the wanted grid apart from other grids. It returns null when none is found, which the
	 * waitFor in customLines relies on.
	 */
	private static GridView grid(View v) {
		if (v instanceof GridView && ((GridView) v).getAdapter().getCount() == 2) {
			return (GridView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = grid(((ViewGroup) v).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	private static void type(Activity custom, String start, String end) {
		((EditText) custom.findViewById(R.id.etStartPoint)).setText(start);
		((EditText) custom.findViewById(R.id.etEndPoint)).setText(end);
	}

	@Test
	public void customRouteWithTypedPlaces() {
		CustomLinesActivity custom = customLines().get();
		type(custom, "天河区", "越秀区");
		custom.findViewById(R.id.walkLayout).performClick();
		// Places are resolved before the map screen starts. peek leaves the intent in place so
		// follow can still take it.
		waitFor(() -> shadowOf(custom).peekNextStartedActivity() != null);
		MapActivity map = follow(custom, MapActivity.class);
		assertEquals("步行方案", ((TextView) map.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("越秀区", ((TextView) map.findViewById(R.id.tvEndPoint)).getText().toString());
		// For these two districts, the first walking step heads west.
		assertTrue(text(steps(map), 0, R.id.tvBusLines).matches("从起点向西步行.+"));
	}

	@Test
	public void customRouteWithPointsPickedOnTheMap() {
		ActivityController<CustomLinesActivity> controller = customLines();
		CustomLinesActivity custom = controller.get();
		custom.findViewById(R.id.tvStartPoint).performClick();
		ChooseMapPointActivity1 pick = follow(custom, ChooseMapPointActivity1.class);
		// Pausing and stopping the custom screen mirrors it going behind the picker, so that its
		// return path runs for real later on.
		controller.pause().stop();
		View map = pick.findViewById(R.id.bmapView);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap at (10, 10) on the map view.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		TextView address = (TextView) pick.findViewById(R.id.tvAddress);
		// The address label fills in after the tapped point is looked up, and the result starts
		// with the province name.
		waitFor(() -> address.getText().toString().startsWith("广东省"));
		pick.findViewById(R.id.ivBtnYes).performClick();
		assertTrue(pick.isFinishing());
		// Bringing the custom screen back through restart, start and resume lets its return code
		// copy the picked address before the field is read.
		controller.restart().start().resume();
		assertEquals(address.getText().toString(), ((EditText) custom.findViewById(R.id.etStartPoint)).getText().toString());

		((EditText) custom.findViewById(R.id.etEndPoint)).setText("海珠区");
		custom.findViewById(R.id.busLayout).performClick();
		waitFor(() -> shadowOf(custom).peekNextStartedActivity() != null);
		MapActivity bus = follow(custom, MapActivity.class);
		ListView plans = (ListView) bus.findViewById(R.id.lvLineList);
		waitFor(() -> plans.getCount() == 1);
		assertTrue(text(plans, 0, R.id.tvBus).startsWith("公交："));
	}

	@Test
	public void noResultWhenAPlaceCannotBeFound() {
		ActivityController<CustomLinesActivity> controller = customLines();
		CustomLinesActivity custom = controller.get();
		type(custom, "天河区", "火星基地");
		custom.findViewById(R.id.carLayout).performClick();
		// The test settles for a fixed time rather than waiting on a condition, because success
		// here means that nothing new starts.
		AppTestSupport.settle(500);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertEquals("获取地址信息出错", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity also consumes the intent; null shows that the car search started
		// no screen.
		assertNull(shadowOf(custom).getNextStartedActivity());

		// a bus does not run between two cities
		type(custom, "天河区", "深圳福田区");
		custom.findViewById(R.id.busLayout).performClick();
		waitFor(() -> shadowOf(custom).peekNextStartedActivity() != null);
		MapActivity bus = follow(custom, MapActivity.class);
		ListView plans = (ListView) bus.findViewById(R.id.lvLineList);
		waitFor(() -> plans.getCount() == 1);
		// A failed search still yields one plan row, which carries the no-result text.
		assertEquals("没有找到结果", text(plans, 0, R.id.tvBus));
		assertEquals("抱歉，未找到结果", ShadowToast.getTextOfLatestToast());
		// the row that says so has no route to show
		plans.performItemClick(null, 0, 0);
		// Tapping that row leaves the title unchanged, so the screen never switched to a details
		// view.
		assertEquals("公交方案", ((TextView) bus.findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void failedBusSearchTellsTheListOfItsRow() {
		// servers() is called directly because this test skips login().
		servers();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.putExtra("goType1", "custom").putExtra("goType", "bus").putExtra("title", "公交方案")
				.putExtra("startLatitude", 23.1247).putExtra("startLongitude", 113.3612) // 广州天河区
				.putExtra("endLatitude", 22.541).putExtra("endLongitude", 114.055); // 深圳福田区
		// Only create() runs here, so the observer can be attached before start and resume set off
		// the search.
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).create();
		ListView plans = (ListView) controller.get().findViewById(R.id.lvLineList);
		// A one-element array lets the anonymous observer record the call, since a local boolean
		// could not be assigned from inside it.
		boolean[] told = { false };
		plans.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0] = true;
			}
		});
		controller.start().resume().visible();
		waitFor(() -> "抱歉，未找到结果".equals(ShadowToast.getTextOfLatestToast()));
		// The failed search must notify the plan list's adapter, not only show a toast.
		assertTrue(told[0]);
	}

	@Test
	public void routeWithoutAWayOfTravelFindsNothing() {
		servers();
		Intent custom = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.putExtra("goType1", "custom").putExtra("title", "自定义方案");
		// With no goType extra, setup alone produces the no-information toast.
		Robolectric.buildActivity(MapActivity.class, custom).setup();
		assertEquals("没有找到相关信息", ShadowToast.getTextOfLatestToast());

		// Clearing the toasts makes the count below start from zero for the second screen.
		ShadowToast.reset();
		Intent fromShop = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.putExtra("goType1", "walk").putExtra("title", "步行方案").putExtra("position", "岭南茶餐厅")
				.putExtra("shopLatitude", 23.1215).putExtra("shopLongitude", 113.309);
		MapActivity map = Robolectric.buildActivity(MapActivity.class, fromShop).setup().get();
		assertEquals("我的位置", ((TextView) map.findViewById(R.id.tvStartPoint)).getText().toString());
		// and again once located
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("没有找到相关信息", ShadowToast.getTextOfLatestToast());
	}
}
