/*
 * Stand-in for the Baidu map SDK's address result (com.baidu.mapapi.search.MKAddrInfo): the answer
 * of a geocoding (address to point, type MK_GEOCODE) or reverse geocoding (point to address, type
 * MK_REVERSEGEOCODE) search.
 */
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {
	public static final int MK_GEOCODE = 0;
	public static final int MK_REVERSEGEOCODE = 1;

	public int type;
	public GeoPoint geoPt;
	/** "…省…市…区" (a municipality: "北京市…区") */
	public String strAddr;

	MKAddrInfo(int type, GeoPoint geoPt, String strAddr) {
		this.type = type;
		this.geoPt = geoPt;
		this.strAddr = strAddr;
	}
}
