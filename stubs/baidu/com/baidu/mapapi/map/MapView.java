/*
 * Stand-in for the Baidu map SDK's map view (com.baidu.mapapi.map.MapView): a plain View, inflatable
 * from a layout, that draws no map, only a plain background and its overlays' straight lines around
 * its centre at its zoom. Its state (centre, zoom) is kept in the activity's Bundle.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapView extends View {
	private static final int BACKGROUND = 0xFFEAE6DC;

	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	GeoPoint center;
	float zoom = 12;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	/** Accepted; the stand-in map shows no zoom buttons. */
	public void setBuiltInZoomControls(boolean show) {
	}

	/** The live list: what is added or removed is drawn after refresh(). */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	public Projection getProjection() {
		return projection;
	}

	/** Nothing runs in the background to pause. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		overlays.clear();
	}

	public void onSaveInstanceState(Bundle state) {
		if (center != null) {
			state.putIntArray("MapView.center", new int[] { center.getLatitudeE6(), center.getLongitudeE6() });
		}
		state.putFloat("MapView.zoom", zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		int[] saved = state.getIntArray("MapView.center");
		if (saved != null) {
			setCenter(new GeoPoint(saved[0], saved[1]));
		}
		setZoom(state.getFloat("MapView.zoom", zoom));
	}

	void setCenter(GeoPoint center) {
		this.center = center;
		invalidate();
	}

	void setZoom(float zoom) {
		this.zoom = zoom;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		if (center != null) {
			for (Overlay overlay : overlays) {
				overlay.draw(canvas, this);
			}
		}
	}
}
