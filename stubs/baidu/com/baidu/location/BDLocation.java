/*
 * Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation): where the device is,
 * in degrees, named by the nearest place of the stand-in's place table.
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String city;
	private final String addrStr;

	/** city and addrStr are "" for a point off the map (never null). */
	BDLocation(double latitude, double longitude, String city, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** "广州市" */
	public String getCity() {
		return city;
	}

	/** "广东省广州市天河区" */
	public String getAddrStr() {
		return addrStr;
	}
}
