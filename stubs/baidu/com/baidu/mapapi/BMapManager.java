/*
 * Stand-in for the Baidu map SDK's engine manager (com.baidu.mapapi.BMapManager), which no
 * registry serves. The map SDK is a renderer and a device: this plain stand-in lets the app's
 * code run. It holds the context that the stand-in searches answer through.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context context;

	public BMapManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Accepts any key; the stand-in engine needs no authorisation. */
	public boolean init(String key, MKGeneralListener listener) {
		return key != null;
	}

	public Context getContext() {
		return context;
	}
}
