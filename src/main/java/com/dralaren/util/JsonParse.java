package com.dralaren.util;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 解析服务器、资源文件及聊天服务器返回的JSON
 */
public class JsonParse {
	private Context context;

	public JsonParse() {
	}

	public JsonParse(Context c) {
		this.context = c;
	}

	/**
	 * 登录返回的用户资料
	 */
	public HashMap<String, Object> parseQueryUserMsg(String json) throws Exception {
		JSONObject user = new JSONObject(json);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", user.getString("id"));
		map.put("userName", user.getString("userName"));
		map.put("userImg", user.optString("userImg"));
		map.put("userAddress", user.optString("userAddress"));
		map.put("userLevelScore", user.optString("userLevelScore", "0"));
		map.put("otherName", user.optString("otherName"));
		return map;
	}

	/**
	 * 服务器返回的{"flag":true|false}
	 */
	public static boolean parseTrueOrFalse(String json) throws Exception {
		return new JSONObject(json).getBoolean("flag");
	}
}
