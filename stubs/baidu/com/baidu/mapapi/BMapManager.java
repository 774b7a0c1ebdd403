/*
 * Stand-in for the Baidu map SDK's engine manager (com.baidu.mapapi.BMapManager), which no
 * registry serves. The map SDK is a renderer and a device: this plain stand-in lets the app's
 * code run. Its engine needs no start-up: the stand-in searches answer on the main thread by
 * themselves.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	/** Accepts any key; the stand-in engine needs no authorisation. */
	public boolean init(String key, MKGeneralListener listener) {
		return key != null;
	}
}
