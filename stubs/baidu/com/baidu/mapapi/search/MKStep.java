/*
 * Stand-in for the Baidu map SDK's route step (com.baidu.mapapi.search.MKStep): one instruction of
 * a walking or driving route.
 */
package com.baidu.mapapi.search;

public class MKStep {
	private final String content;

	MKStep(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
