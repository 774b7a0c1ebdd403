/*
 * Stand-in for the Baidu map SDK's point-of-interest search result (com.baidu.mapapi.search.MKPoiResult).
 * The stand-in makes no such search and so never answers with one; the type is here for the listeners.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

	public int getCityListNum() {
		return 0;
	}

	public int getNumPois() {
		return pois.size();
	}

	public MKPoiInfo getPoi(int i) {
		return pois.get(i);
	}
}
