/*
 * Strips a source prefix from shop ids through one shared helper; null comes back as null, and the
 * prefix is removed only when the id starts with it.
 */
package com.dralaren.util;

/**
 * 去掉第三方商店id的来源标签：ex:dazhong_1234 to 1234，aibang_5678 to 5678；
 * 没有标签的id（本服务器的商店）原样返回
 */
public class DelFlag {
	private static final String DAZHONG = "dazhong_";
	private static final String AIBANG = "aibang_";

	public static String delDaZhongFlag(String shopId) {
		return delFlag(shopId, DAZHONG);
	}

	public static String delAiBangFlag(String shopId) {
		return delFlag(shopId, AIBANG);
	}

	private static String delFlag(String shopId, String flag) {
		if (shopId != null && shopId.startsWith(flag)) {
			return shopId.substring(flag.length());
		}
		return shopId;
	}
}
