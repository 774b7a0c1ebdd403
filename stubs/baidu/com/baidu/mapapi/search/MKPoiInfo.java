/*
 * Stand-in for the Baidu map SDK's point of interest (com.baidu.mapapi.search.MKPoiInfo). The
 * stand-in searches name no candidate points, so they never fill one.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPoiInfo {
	public GeoPoint pt;
	public String name;
	public String city;
	public String address;
	public String phoneNum;
}
