/*
 * Stand-in for the Baidu map SDK's route overlay (com.baidu.mapapi.map.RouteOverlay): draws a
 * walking or driving route on the plain MapView as its straight line.
 */
package com.baidu.mapapi.map;

import android.content.Context;

import com.baidu.mapapi.search.MKRoute;

public class RouteOverlay extends Overlay {

	public RouteOverlay(Context context, MapView view) {
	}

	public void setData(MKRoute route) {
		start = route.getStart();
		end = route.getEnd();
	}
}
