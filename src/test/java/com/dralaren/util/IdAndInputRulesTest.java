/*
 * Checks DelFlag and CheckUtil. Each DelFlag method strips only its own source's prefix and
 * returns any other id unchanged. CheckUtil's email and mobile checks accept or reject whole
 * strings.
 */
package com.dralaren.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 第三方商店id的标签去除，以及注册、找回密码时的输入检查
 */
public class IdAndInputRulesTest {

	@Test
	public void flagIsStrippedOnlyAsPrefix() {
		assertEquals("1234", DelFlag.delDaZhongFlag("dazhong_1234"));
		assertEquals("5678", DelFlag.delAiBangFlag("aibang_5678"));
		// 本服务器的商店id没有标签，原样返回
		assertEquals("42", DelFlag.delAiBangFlag("42"));
		assertEquals("42", DelFlag.delDaZhongFlag("42"));
		// 另一来源的标签不去
		assertEquals("aibang_5678", DelFlag.delDaZhongFlag("aibang_5678"));
	}

	@Test
	public void emailCheck() {
		assertTrue(CheckUtil.isEmail("user@example.com"));
		assertTrue(CheckUtil.isEmail("first.last+tag@mail.example.com.cn"));
		// Rejected: a domain without a dot, a missing @, a doubled @, a leading space and empty
		// text.
		assertFalse(CheckUtil.isEmail("user@example"));
		assertFalse(CheckUtil.isEmail("user.example.com"));
		assertFalse(CheckUtil.isEmail("user@@example.com"));
		assertFalse(CheckUtil.isEmail(" user@example.com"));
		assertFalse(CheckUtil.isEmail(""));
	}

	@Test
	public void mobileCheck() {
		assertTrue(CheckUtil.isMobile("13800138000"));
		assertTrue(CheckUtil.isMobile("19912345678"));
		// A number starting 12 fails while 13 and 19 pass. Ten or twelve digits, a letter or empty
		// text also fail.
		assertFalse(CheckUtil.isMobile("12800138000"));
		assertFalse(CheckUtil.isMobile("1380013800"));
		assertFalse(CheckUtil.isMobile("138001380001"));
		assertFalse(CheckUtil.isMobile("1380013800a"));
		assertFalse(CheckUtil.isMobile(""));
	}
}
