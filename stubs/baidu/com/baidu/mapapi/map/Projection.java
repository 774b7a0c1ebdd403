/*
 * Stand-in for the Baidu map SDK's projection (com.baidu.mapapi.map.Projection, from
 * MapView.getProjection()): turns the plain MapView's pixels into points and back, as a flat map
 * around its centre at its zoom (256 dp for the whole world at zoom 0, doubling each level).
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Projection {
	private final MapView view;

	Projection(MapView view) {
		this.view = view;
	}

	/** The point under a pixel of the view; null while the map has no centre. */
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = view.center;
		if (center == null) {
			return null;
		}
		return new GeoPoint(center.getLatitudeE6() - (int) ((y - view.getHeight() / 2f) / scale() * 1e6),
				center.getLongitudeE6() + (int) ((x - view.getWidth() / 2f) / scaleX() * 1e6));
	}

	float x(GeoPoint point) {
		return view.getWidth() / 2f + (point.getLongitudeE6() - view.center.getLongitudeE6()) / 1e6f * scaleX();
	}

	float y(GeoPoint point) {
		return view.getHeight() / 2f - (point.getLatitudeE6() - view.center.getLatitudeE6()) / 1e6f * scale();
	}

	/** Pixels per degree of latitude. */
	private float scale() {
		return (float) (256 * Math.pow(2, view.zoom) / 360 * view.getResources().getDisplayMetrics().density);
	}

	/** Pixels per degree of longitude, which shrink away from the equator. */
	private float scaleX() {
		return (float) (scale() * Math.cos(Math.toRadians(view.center.getLatitudeE6() / 1e6)));
	}
}
