/*
 * Stand-in for the Baidu map SDK's transit search result (com.baidu.mapapi.search.MKTransitRouteResult).
 */
package com.baidu.mapapi.search;

import java.util.List;

public class MKTransitRouteResult {
	private final MKPlanNode start;
	private final List<MKTransitRoutePlan> plans;
	private final MKRouteAddrResult addrResult = new MKRouteAddrResult();

	MKTransitRouteResult(MKPlanNode start, List<MKTransitRoutePlan> plans) {
		this.start = start;
		this.plans = plans;
	}

	public int getNumPlan() {
		return plans.size();
	}

	public MKTransitRoutePlan getPlan(int i) {
		return plans.get(i);
	}

	/** The start node the search was given. */
	public MKPlanNode getStart() {
		return start;
	}

	public MKRouteAddrResult getAddrResult() {
		return addrResult;
	}
}
