/*
 * Downloads a url with a plain HttpURLConnection and returns the whole body through
 * FileUtil.readAll. The finally block always disconnects, and any failure reaches the caller as
 * IOException.
 */
package com.dralaren.customview.mygalleryview;

import android.content.Context;

import com.dralaren.util.FileUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步下载网络资源（图库图片）
 */
public class Net {

	public Net() {
	}

	/**
	 * GET请求url，返回应答的全部字节
	 */
	public byte[] downloadResource(Context c, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Gives up after 5 s trying to connect or 10 s waiting for data.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			return FileUtil.readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
