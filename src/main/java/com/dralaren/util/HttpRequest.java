/*
 * Checks connectivity and sends blocking form POSTs. sendPostRequestBackString encodes each
 * parameter with the caller's charset and sends the body with an explicit content type and length.
 * It then reads the whole response through FileUtil.readAll and decodes it with the same charset,
 * so it cannot run on the Android main thread.
 */
package com.dralaren.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络状态与同步的HTTP POST请求
 */
public class HttpRequest {

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isNetworkConnected(Context c) {
		ConnectivityManager manager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 以表单方式POST参数到path，返回服务器的应答文本
	 */
	public static String sendPostRequestBackString(String path,
			Map<String, String> params, String encoding) throws Exception {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// An ampersand goes only between pairs, so {a=1, b=x y} becomes a=1&b=x+y; pair
				// order follows the map's iteration order.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), encoding));
			}
		}
		byte[] data = body.toString().getBytes(encoding);
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + encoding);
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.flush();
			out.close();
			// A bad encoding name, a timeout or an error status propagates as an exception, and
			// the finally block still releases the connection.
			return new String(FileUtil.readAll(conn.getInputStream()), encoding);
		} finally {
			conn.disconnect();
		}
	}
}
