/*
 * Downloads a URL into a file in an SD card folder over a blocking HttpURLConnection, copying 8 KB
 * at a time. The connect timeout is 5 s and the read timeout 30 s. Any IOException, including an
 * error status raised from getInputStream, returns -1.
 */
package com.dralaren.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到SD卡
 */
public class HttpDownFileUtil {
	private static final String TAG = "HttpDownFileUtil";

	public HttpDownFileUtil() {
	}

	/**
	 * 下载url到 SDPath+dir+fileName（已有的文件被覆盖），阻塞直到完成。
	 * 返回0为成功，-1为失败（失败时不留下不完整的文件）
	 */
	public int downFile(String url, String dir, String fileName) {
		File file = new File(FileUtil.makeFolder(dir), fileName);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(30000);
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "下载失败:" + url);
			// The file object is created before the try so a partly written download can be
			// removed here.
			file.delete();
			return -1;
		}
	}
}
