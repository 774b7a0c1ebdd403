/*
 * Stores the chat connection state as one int in the private "socketStatus" file; getConnState
 * reads 0, not connected, until a state is first written.
 */
package com.dralaren.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 聊天服务器的连接状态，保存在手机本地配置文件中：1为已登录聊天服务器，-1为连接断开，0为未连接
 */
public class SocketStatusUtil {
	private SharedPreferences settings;

	public SocketStatusUtil(Context c) {
		settings = c.getSharedPreferences("socketStatus", Context.MODE_PRIVATE);
	}

	public void setConnState(int state) {
		settings.edit().putInt("ConnState", state).commit();
	}

	public int getConnState() {
		return settings.getInt("ConnState", 0);
	}
}
