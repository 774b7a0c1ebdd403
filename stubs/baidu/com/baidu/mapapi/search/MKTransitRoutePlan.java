/*
 * Stand-in for the Baidu map SDK's transit plan (com.baidu.mapapi.search.MKTransitRoutePlan): the
 * rides (lines) and walks (routes) from the start to the end, with the whole distance and time.
 */
package com.baidu.mapapi.search;

import java.util.List;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKTransitRoutePlan {
	private final String content;
	private final int distance;
	private final int time;
	private final GeoPoint start;
	private final GeoPoint end;
	private final List<MKLine> lines;
	private final List<MKRoute> routes;

	MKTransitRoutePlan(String content, int distance, int time, GeoPoint start, GeoPoint end,
			List<MKLine> lines, List<MKRoute> routes) {
		this.content = content;
		this.distance = distance;
		this.time = time;
		this.start = start;
		this.end = end;
		this.lines = lines;
		this.routes = routes;
	}

	/** The plan's title, e.g. "公交：天河区→越秀区". */
	public String getContent() {
		return content;
	}

	/** Whole metres. */
	public int getDistance() {
		return distance;
	}

	/** Whole seconds. */
	public int getTime() {
		return time;
	}

	public int getNumLines() {
		return lines.size();
	}

	public MKLine getLine(int i) {
		return lines.get(i);
	}

	public int getNumRoute() {
		return routes.size();
	}

	public MKRoute getRoute(int i) {
		return routes.get(i);
	}

	/** Where the plan starts; the stand-in's TransitOverlay draws from here. */
	public GeoPoint getStart() {
		return start;
	}

	public GeoPoint getEnd() {
		return end;
	}
}
