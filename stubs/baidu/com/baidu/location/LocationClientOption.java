/*
 * Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption). The
 * stand-in client uses the GPS switch, the priority and the scan span; it accepts the others, which
 * ask for what it does anyway (an address with every fix, no cache) or name the real service.
 */
package com.baidu.location;

public class LocationClientOption {
	/** GPS before the network */
	public static final int GpsFirst = 1;

	boolean openGps;
	int priority = GpsFirst;
	/** ms between fixes; under 1000 means a single fix */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setCoorType(String coorType) {
	}

	public void setServiceName(String serviceName) {
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
	}

	public void setAddrType(String addrType) {
	}

	public void setPoiNumber(int poiNumber) {
	}

	public void disableCache(boolean disable) {
	}
}
