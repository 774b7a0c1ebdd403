/*
 * Builds a signed query string for the DaZhong API. The key is first split into app key and
 * secret, and the parameters are then walked in name order to build both the signing text and the
 * URL-encoded query. The uppercase SHA-1 hex of the signing text is sent as the sign parameter.
 */
package com.dralaren.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 大众点评API的签名查询串。
 * key 为 "appkey:secret"（没有":"时整个key是appkey，secret为空）；
 * sign = SHA1(appkey + 按参数名排序的 k1v1k2v2... + secret) 的大写十六进制
 */
public class DaZhongEncodeTool {

	/**
	 * 返回以"?"开头的查询串：appkey、sign，以及按参数名排序、UTF-8编码的参数
	 */
	public static String getQueryString(Map<String, String> params, String key) {
		String appKey = key;
		String secret = "";
		int split = key.indexOf(':');
		if (split != -1) {
			appKey = key.substring(0, split);
			secret = key.substring(split + 1);
		}
		StringBuilder signText = new StringBuilder(appKey);
		StringBuilder query = new StringBuilder();
		// The TreeMap sorts by name, so signature and query use the same order whatever map is
		// passed in. Values are signed raw but sent URL-encoded, so a value with a space signs
		// with the space and is sent as +.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			signText.append(entry.getKey()).append(entry.getValue());
			query.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		signText.append(secret);
		return "?appkey=" + encode(appKey) + "&sign=" + sha1(signText.toString()) + query;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes a negative byte such as -1 print as FF, so the digest is
				// always 40 uppercase hex characters.
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
