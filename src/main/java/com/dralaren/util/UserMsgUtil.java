/*
 * Holds the logged-in user's profile and credentials, a route's start and end points, and several
 * flags in the private "userMsg" preferences file. Strings go through one put overload and flags
 * through the other, each committing at once; string getters return "" and flag getters false for
 * keys never written. The two key getters only read: no method here writes AiBangKey or
 * DaZhongKey, so they return "" unless those keys are stored in this file by other code.
 */
package com.dralaren.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录用户的资料，保存在手机本地配置文件中
 */
public class UserMsgUtil {
	private SharedPreferences settings;

	public UserMsgUtil(Context c) {
		settings = c.getSharedPreferences("userMsg", Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		settings.edit().putString(key, value).commit();
	}

	/**
	 * Overloaded on the value type, so put("Login", true) stores a boolean; SharedPreferences
	 * throws ClassCastException if a key is read with a getter of another type, so each key must
	 * keep a single type.
	 */
	private void put(String key, boolean value) {
		settings.edit().putBoolean(key, value).commit();
	}

	public void setUserName(String value) {
		put("UserName", value);
	}

	public String getUserName() {
		return settings.getString("UserName", "");
	}

	public void setUserPwd(String value) {
		put("UserPwd", value);
	}

	public String getUserPwd() {
		return settings.getString("UserPwd", "");
	}

	public void setServerUserName(String value) {
		put("ServerUserName", value);
	}

	public String getServerUserName() {
		return settings.getString("ServerUserName", "");
	}

	public void setUserId(String value) {
		put("UserId", value);
	}

	public String getUserId() {
		return settings.getString("UserId", "");
	}

	public void setUserImage(String value) {
		put("UserImage", value);
	}

	public String getUserImage() {
		return settings.getString("UserImage", "");
	}

	public void setUserNickName(String value) {
		put("UserNickName", value);
	}

	public String getUserNickName() {
		return settings.getString("UserNickName", "");
	}

	/**
	 * A point is kept in separate latitude, longitude and name keys, so a start or end point is
	 * only complete once each of its keys has been set.
	 */
	public void setPointStartLatitude(String value) {
		put("PointStartLatitude", value);
	}

	public String getPointStartLatitude() {
		return settings.getString("PointStartLatitude", "");
	}

	public void setPointStartLongitude(String value) {
		put("PointStartLongitude", value);
	}

	public String getPointStartLongitude() {
		return settings.getString("PointStartLongitude", "");
	}

	public void setPointEndLatitude(String value) {
		put("PointEndLatitude", value);
	}

	public String getPointEndLatitude() {
		return settings.getString("PointEndLatitude", "");
	}

	public void setPointEndLongitude(String value) {
		put("PointEndLongitude", value);
	}

	public String getPointEndLongitude() {
		return settings.getString("PointEndLongitude", "");
	}

	public void setPointStartName(String value) {
		put("PointStartName", value);
	}

	public String getPointStartName() {
		return settings.getString("PointStartName", "");
	}

	public void setPointEndName(String value) {
		put("PointEndName", value);
	}

	public String getPointEndName() {
		return settings.getString("PointEndName", "");
	}

	public void setUserAddress(String value) {
		put("UserAddress", value);
	}

	public void setUserLevelScore(String value) {
		put("UserLevelScore", value);
	}

	public void setLogin(boolean value) {
		put("Login", value);
	}

	/**
	 * False until setLogin(true) has been committed, so a fresh install reads as logged out.
	 */
	public boolean getLogin() {
		return settings.getBoolean("Login", false);
	}

	public void setIsCollect(boolean value) {
		put("IsCollect", value);
	}

	public boolean getIsCollect() {
		return settings.getBoolean("IsCollect", false);
	}

	/**
	 * Like every flag here it keeps its value until set again, also across app restarts.
	 */
	public void setIsReFreshShopProductReviewList(boolean value) {
		put("IsReFreshShopProductReviewList", value);
	}

	public boolean getIsReFreshShopProductReviewList() {
		return settings.getBoolean("IsReFreshShopProductReviewList", false);
	}

	public void setIsReFreshCollect(boolean value) {
		put("IsReFreshCollect", value);
	}

	// 爱帮、大众点评的开放接口key，未设置时为空
	public String getAiBangKey() {
		return settings.getString("AiBangKey", "");
	}

	public String getDaZhongKey() {
		return settings.getString("DaZhongKey", "");
	}
}
