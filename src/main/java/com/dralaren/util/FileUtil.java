/*
 * Locates the app's folders on external storage and offers file helpers. makeFolder joins SDPath
 * with a folder constant and creates the folder on demand; creatFolder does this for all five
 * folders. readAll drains and closes a stream, and DeleteFile removes a file or a whole directory
 * tree.
 */
package com.dralaren.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * SD卡上的应用目录：SDPath/MapShopUser/（缓存、语音、图片、升级包）与 SDPath/MapShop/Camera/（拍照）
 */
public class FileUtil {
	// SD卡根目录，结尾不带"/"
	public static String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();

	// 应用用到的文件夹
	static final String APP_FOLDER = "/MapShopUser/";
	static final String SOUND_FOLDER = "/MapShopUser/TransferSound/";
	static final String IMAGE_FOLDER = "/MapShopUser/TransferImage/";
	static final String CACHE_FOLDER = "/MapShopUser/ImageCache/";
	static final String CAMERA_FOLDER = "/MapShop/Camera/";

	public FileUtil() {
	}

	/**
	 * 读出流中的全部字节，读完后关闭流
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				data.write(buffer, 0, len);
			}
			return data.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * 删除文件；文件夹连同其中的内容一起删除
	 */
	public static void DeleteFile(File f) {
		// Children go first because File.delete fails on a non-empty directory; listFiles may
		// return null on an I/O error, and that case is skipped.
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					DeleteFile(child);
				}
			}
		}
		f.delete();
	}

	/**
	 * SD卡是否存在
	 */
	public boolean checkExistSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 创建应用的文件夹（已存在的不变）
	 */
	public void creatFolder() {
		String[] folders = { APP_FOLDER, SOUND_FOLDER, IMAGE_FOLDER, CACHE_FOLDER, CAMERA_FOLDER };
		for (String folder : folders) {
			makeFolder(folder);
		}
	}

	/**
	 * 返回SD卡上的文件夹，不存在时创建
	 */
	static File makeFolder(String folder) {
		File dir = new File(SDPath + folder);
		// The mkdirs result is ignored: it returns false both when the folder already exists and
		// when creation fails, so a failure only shows up when writing.
		dir.mkdirs();
		return dir;
	}
}
