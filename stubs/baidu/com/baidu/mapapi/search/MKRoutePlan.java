/*
 * Stand-in for the Baidu map SDK's walking or driving plan (com.baidu.mapapi.search.MKRoutePlan):
 * the routes one after another from the start to the end.
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKRoutePlan {
	private final List<MKRoute> routes;

	MKRoutePlan(List<MKRoute> routes) {
		this.routes = routes;
	}

	public int getNumRoutes() {
		return routes.size();
	}

	public MKRoute getRoute(int i) {
		return routes.get(i);
	}
}
