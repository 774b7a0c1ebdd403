/*
 * Stand-in for the Baidu map SDK's transit line (com.baidu.mapapi.search.MKLine): one ride of a
 * transit plan.
 */
package com.baidu.mapapi.search;

public class MKLine {
	/** 公交车 */
	static final int BUS = 0;

	private final int type;
	private final String tip;

	MKLine(int type, String tip) {
		this.type = type;
		this.tip = tip;
	}

	public int getType() {
		return type;
	}

	public String getTip() {
		return tip;
	}
}
