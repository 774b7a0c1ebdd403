/*
 * Stand-in for the Baidu map SDK's map controller (com.baidu.mapapi.map.MapController): sets the
 * plain MapView's centre and zoom. The stand-in map has no clicks, compass or tilt to set.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCenter(GeoPoint center) {
		view.setCenter(center);
	}

	/** Moves at once: the stand-in does not animate. */
	public void animateTo(GeoPoint center) {
		view.setCenter(center);
	}

	public void setZoom(float zoom) {
		view.setZoom(zoom);
	}

	public void enableClick(boolean enable) {
	}

	public void setCompassMargin(int x, int y) {
	}

	public void setOverlookingGesturesEnabled(boolean enable) {
	}
}
