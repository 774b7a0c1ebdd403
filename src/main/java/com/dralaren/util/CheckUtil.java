/*
 * Validates email and mainland mobile input with precompiled patterns; null gives false, and a
 * mobile number needs eleven digits with 1 first and 3 to 9 second.
 */
package com.dralaren.util;

import java.util.regex.Pattern;

/**
 * 输入格式检查
 */
public class CheckUtil {
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	// 中国大陆手机号码：1开头的11位数字
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	public static boolean isMobile(String s) {
		return s != null && MOBILE.matcher(s).matches();
	}
}
