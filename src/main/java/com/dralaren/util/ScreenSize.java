/*
 * Looks up the platform's status bar height dimension by name and returns it in pixels, or 0.
 */
package com.dralaren.util;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class ScreenSize {

	/**
	 * 状态栏高度（像素），取不到时为0
	 */
	public static int getStatusBarHeight(Context c) {
		int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? c.getResources().getDimensionPixelSize(id) : 0;
	}
}
