/*
 * Stand-in for the Baidu map SDK's search service (com.baidu.mapapi.search.MKSearch). It answers
 * later, on the main thread, through the listener given to init; a request made before init answers
 * nothing, as no listener is set:
 * - geocode / reverseGeocode through the small place table of com.baidu.standin.Places;
 * - walking, driving and transit routes as the straight line from the start point to the end point,
 *   with the distance (whole metres) and time (whole seconds) computed from the two points.
 * A search that finds nothing answers error NOT_FOUND with a null result.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.standin.Places;
import com.baidu.standin.Places.Place;

public class MKSearch {
	/** 未找到结果 */
	static final int NOT_FOUND = 1;

	// 平均速度（公里/小时）
	private static final int WALK_KMH = 5;
	private static final int DRIVE_KMH = 30;
	private static final int BUS_KMH = 20;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return manager != null;
	}

	/** Address to point. The address may be null: the city argument is then looked up. */
	public int geocode(String address, String city) {
		final Place place = Places.geocode(address, city);
		answer(new Runnable() {
			public void run() {
				if (place == null) {
					listener.onGetAddrResult(null, NOT_FOUND);
				} else {
					listener.onGetAddrResult(new MKAddrInfo(MKAddrInfo.MK_GEOCODE, place.point(),
							place.address()), 0);
				}
			}
		});
		return 0;
	}

	/** Point to address: the nearest place of the table. */
	public int reverseGeocode(final GeoPoint point) {
		final Place place = Places.nearest(point);
		answer(new Runnable() {
			public void run() {
				if (place == null) {
					listener.onGetAddrResult(null, NOT_FOUND);
				} else {
					listener.onGetAddrResult(new MKAddrInfo(MKAddrInfo.MK_REVERSEGEOCODE, point,
							place.address()), 0);
				}
			}
		});
		return 0;
	}

	/** The cities are not needed: the nodes' points decide. */
	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKRoutePlan plan = straightPlan(start, end, "步行", WALK_KMH);
		answer(new Runnable() {
			public void run() {
				if (plan == null) {
					listener.onGetWalkingRouteResult(null, NOT_FOUND);
				} else {
					listener.onGetWalkingRouteResult(new MKWalkingRouteResult(Collections.singletonList(plan)), 0);
				}
			}
		});
		return 0;
	}

	/** The cities are not needed: the nodes' points decide. */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKRoutePlan plan = straightPlan(start, end, "行驶", DRIVE_KMH);
		answer(new Runnable() {
			public void run() {
				if (plan == null) {
					listener.onGetDrivingRouteResult(null, NOT_FOUND);
				} else {
					listener.onGetDrivingRouteResult(new MKDrivingRouteResult(Collections.singletonList(plan)), 0);
				}
			}
		});
		return 0;
	}

	/** Accepted; a straight line is the same under every policy. */
	public int setDrivingPolicy(int policy) {
		return 0;
	}

	/**
	 * One plan: a bus along the straight line. Buses run within one city, so both points must lie
	 * nearest to places of the same city (the points decide, not the city argument).
	 */
	public int transitSearch(String city, final MKPlanNode start, MKPlanNode end) {
		final MKTransitRoutePlan plan = busPlan(start, end);
		answer(new Runnable() {
			public void run() {
				if (plan == null) {
					listener.onGetTransitRouteResult(null, NOT_FOUND);
				} else {
					listener.onGetTransitRouteResult(new MKTransitRouteResult(start, Collections.singletonList(plan)), 0);
				}
			}
		});
		return 0;
	}

	/** Posts an answer to the main thread for the listener given to init; none before init. */
	private void answer(final Runnable delivery) {
		if (listener != null) {
			handler.post(delivery);
		}
	}

	/** The straight line as one route of two steps, or null when a point is off the map. */
	private static MKRoutePlan straightPlan(MKPlanNode start, MKPlanNode end, String verb, int kmh) {
		if (start == null || end == null || !Places.onMap(start.pt) || !Places.onMap(end.pt)) {
			return null;
		}
		int distance = Places.distance(start.pt, end.pt);
		List<MKStep> steps = Arrays.asList(
				new MKStep("从起点向" + Places.direction(start.pt, end.pt) + verb + Places.length(distance)
						+ "（约" + Places.duration(seconds(distance, kmh)) + "）"),
				new MKStep("到达终点"));
		MKRoute route = new MKRoute(start.pt, end.pt, steps, verb + Places.length(distance), 0);
		return new MKRoutePlan(Collections.singletonList(route));
	}

	private static MKTransitRoutePlan busPlan(MKPlanNode start, MKPlanNode end) {
		if (start == null || end == null) {
			return null;
		}
		Place from = Places.nearest(start.pt);
		Place to = Places.nearest(end.pt);
		if (from == null || to == null || !from.city.equals(to.city)) {
			return null;
		}
		int distance = Places.distance(start.pt, end.pt);
		MKLine line = new MKLine(MKLine.BUS, "在起点乘公交车向" + Places.direction(start.pt, end.pt)
				+ "行驶" + Places.length(distance) + "，到终点下车");
		return new MKTransitRoutePlan("公交：" + from.name() + "→" + to.name(), distance,
				seconds(distance, BUS_KMH), start.pt, end.pt, Collections.singletonList(line),
				new ArrayList<MKRoute>());
	}

	/** Whole seconds to cover a distance at an average speed. */
	private static int seconds(int metres, int kmh) {
		return Math.round(metres * 3.6f / kmh);
	}
}
