/*
 * Stand-in for the Baidu map SDK's route (com.baidu.mapapi.search.MKRoute): a walked or driven
 * stretch, here always the straight line from its start to its end, with its steps.
 */
package com.baidu.mapapi.search;

import java.util.List;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKRoute {
	private final GeoPoint start;
	private final GeoPoint end;
	private final List<MKStep> steps;
	private final String tip;
	private final int index;

	/** index: in a transit plan, the number of the line this stretch follows (-1: before the first). */
	MKRoute(GeoPoint start, GeoPoint end, List<MKStep> steps, String tip, int index) {
		this.start = start;
		this.end = end;
		this.steps = steps;
		this.tip = tip;
		this.index = index;
	}

	public int getNumSteps() {
		return steps.size();
	}

	public MKStep getStep(int i) {
		return steps.get(i);
	}

	public String getTip() {
		return tip;
	}

	public int getIndex() {
		return index;
	}

	/** Where the stretch starts; the stand-in's RouteOverlay draws from here. */
	public GeoPoint getStart() {
		return start;
	}

	/** Where the stretch ends; the stand-in's RouteOverlay draws to here. */
	public GeoPoint getEnd() {
		return end;
	}
}
