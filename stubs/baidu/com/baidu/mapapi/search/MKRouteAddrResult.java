/*
 * Stand-in for the Baidu map SDK's candidate points of a transit search whose start or end is
 * ambiguous (what com.baidu.mapapi.search.MKTransitRouteResult.getAddrResult() returns). The
 * stand-in searches go by points, which are never ambiguous, so both lists stay empty.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKRouteAddrResult {
	public ArrayList<MKPoiInfo> mStartPoiList = new ArrayList<MKPoiInfo>();
	public ArrayList<MKPoiInfo> mEndPoiList = new ArrayList<MKPoiInfo>();
}
