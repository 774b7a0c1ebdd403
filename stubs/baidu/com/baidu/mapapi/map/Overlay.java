/*
 * Stand-in for the Baidu map SDK's overlay (what com.baidu.mapapi.map.MapView.getOverlays() holds):
 * here a straight line from a start point to an end point, drawn by the plain MapView.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public abstract class Overlay {
	private static final int LINE = 0xFF2F6FD6; // 路线：蓝
	private static final int START = 0xFF2E9E44; // 起点：绿
	private static final int END = 0xFFD83A34; // 终点：红

	GeoPoint start;
	GeoPoint end;

	void draw(Canvas canvas, MapView view) {
		if (start == null || end == null) {
			return;
		}
		Projection p = view.getProjection();
		float density = view.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(5 * density);
		paint.setColor(LINE);
		canvas.drawLine(p.x(start), p.y(start), p.x(end), p.y(end), paint);
		paint.setColor(START);
		canvas.drawCircle(p.x(start), p.y(start), 7 * density, paint);
		paint.setColor(END);
		canvas.drawCircle(p.x(end), p.y(end), 7 * density, paint);
	}
}
