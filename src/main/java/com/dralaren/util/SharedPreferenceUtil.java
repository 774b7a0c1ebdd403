/*
 * Keeps the chosen city, the search centres and the last located position as strings in the
 * app-private "setting" preferences file, one key per value. Each setter goes through put, which
 * commits at once, and each getter returns an empty string for a key never written, so callers
 * must treat "" as not set. Coordinates are stored as text, so turning them into numbers is left
 * to the caller.
 */
package com.dralaren.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 搜索与定位的设置（所选城市、搜索中心、定位结果），保存在手机本地配置文件中
 */
public class SharedPreferenceUtil {
	private SharedPreferences settings;

	/**
	 * Every instance opens the same file by name, so a value written through one instance is read
	 * back through any other.
	 */
	public SharedPreferenceUtil(Context c) {
		settings = c.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		// commit() writes the file on the calling thread before returning, so a setter called from
		// the main thread does disk work there.
		settings.edit().putString(key, value).commit();
	}

	// 选择的城市
	public void setCity(String value) {
		put("City", value);
	}

	public String getCity() {
		return settings.getString("City", "");
	}

	public void setProvince(String value) {
		put("Province", value);
	}

	// 第三方（大众点评、爱帮）搜索用的城市名
	public void setCityToSearch(String value) {
		put("CityToSearch", value);
	}

	public String getCityToSearch() {
		return settings.getString("CityToSearch", "");
	}

	// 搜索中心（用户当前位置）
	public void setSearchLongitude(String value) {
		put("SearchLongitude", value);
	}

	public String getSearchLongitude() {
		return settings.getString("SearchLongitude", "");
	}

	public void setSearcLatitude(String value) {
		put("SearchLatitude", value);
	}

	public String getSearcLatitude() {
		return settings.getString("SearchLatitude", "");
	}

	// 区域搜索的中心
	public void setSearchRegionLongitude(String value) {
		put("SearchRegionLongitude", value);
	}

	public String getSearchRegionLongitude() {
		return settings.getString("SearchRegionLongitude", "");
	}

	public void setSearcRegionLatitude(String value) {
		put("SearchRegionLatitude", value);
	}

	public String getSearcRegionLatitude() {
		return settings.getString("SearchRegionLatitude", "");
	}

	// 最近一次定位结果
	public void setLocationLongitude(String value) {
		put("LocationLongitude", value);
	}

	public String getLocationLongitude() {
		return settings.getString("LocationLongitude", "");
	}

	public void setLocationLatitude(String value) {
		put("LocationLatitude", value);
	}

	public String getLocationLatitude() {
		return settings.getString("LocationLatitude", "");
	}

	public void setLocationCity(String value) {
		put("LocationCity", value);
	}
}
