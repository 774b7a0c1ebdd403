/*
 * Fixes the exact output of DaZhongEncodeTool.getQueryString. The key string is split at the
 * colon: the part before it is the appkey, and both parts wrap the text of the sorted parameters
 * that the SHA-1 sign is taken over. The parameters follow in key order, UTF-8 URL-encoded, with a
 * space as plus and an ampersand as %26.
 */
package com.dralaren.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * 大众点评查询串的签名与编码
 */
public class DaZhongEncodeToolTest {

	@Test
	public void signsSortedParamsWithKeyAndSecret() {
		// A HashMap's order is arbitrary, so a match shows that the tool sorts the keys itself.
		Map<String, String> params = new HashMap<String, String>();
		params.put("limit", "30");
		params.put("keyword", "火锅 &店");
		params.put("format", "json");
		params.put("city", "上海");
		// sign = SHA1("demoKey" + "city上海formatjsonkeyword火锅 &店limit30" + "demoSecret")
		assertEquals("?appkey=demoKey&sign=4B936700B67C6614FDE628CD027DCA31837106B1"
				+ "&city=%E4%B8%8A%E6%B5%B7&format=json&keyword=%E7%81%AB%E9%94%85+%26%E5%BA%97&limit=30",
				DaZhongEncodeTool.getQueryString(params, "demoKey:demoSecret"));
	}

	@Test
	public void emptyKeyStillSignsTheParams() {
		// With an empty key string, the appkey is empty and the sign covers the parameter text
		// alone.
		Map<String, String> params = new HashMap<String, String>();
		params.put("format", "json");
		params.put("city", "x");
		// sign = SHA1("cityxformatjson")
		assertEquals("?appkey=&sign=D37EE2F1DFC259E3C4D35624750AF0385CEBF2C8&city=x&format=json",
				DaZhongEncodeTool.getQueryString(params, ""));
	}
}
