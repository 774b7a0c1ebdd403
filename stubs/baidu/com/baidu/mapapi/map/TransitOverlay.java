/*
 * Stand-in for the Baidu map SDK's transit overlay (com.baidu.mapapi.map.TransitOverlay): draws a
 * transit plan on the plain MapView as its straight line.
 */
package com.baidu.mapapi.map;

import android.content.Context;

import com.baidu.mapapi.search.MKTransitRoutePlan;

public class TransitOverlay extends Overlay {

	public TransitOverlay(Context context, MapView view) {
	}

	public void setData(MKTransitRoutePlan plan) {
		start = plan.getStart();
		end = plan.getEnd();
	}
}
