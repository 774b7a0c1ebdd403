/*
 * Stand-in for the Baidu map SDK's driving search result (com.baidu.mapapi.search.MKDrivingRouteResult).
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKDrivingRouteResult {
	private final List<MKRoutePlan> plans;

	MKDrivingRouteResult(List<MKRoutePlan> plans) {
		this.plans = plans;
	}

	public MKRoutePlan getPlan(int i) {
		return plans.get(i);
	}
}
