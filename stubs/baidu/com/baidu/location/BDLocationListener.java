/*
 * Stand-in for the Baidu location SDK's listener (com.baidu.location.BDLocationListener). The
 * stand-in LocationClient calls onReceiveLocation on the main thread; onReceivePoi never.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
