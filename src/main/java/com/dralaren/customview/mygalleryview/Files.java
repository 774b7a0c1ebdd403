/*
 * Maps each image url to one cache file named by the url's MD5 in lowercase hex. The existence
 * check, the save and the read all derive the same path from the same url.
 */
package com.dralaren.customview.mygalleryview;

import com.dralaren.util.FileUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 图库图片的本地缓存：SDPath/MapShopUser/ImageCache/ 下，文件名为图片url的MD5
 */
public class Files {

	/**
	 * url的图片是否已保存在本地
	 */
	public static boolean compare(String url) {
		return cacheFile(url).exists();
	}

	/**
	 * 把下载到的图片数据保存到本地
	 */
	public static void saveImage(String url, byte[] data) throws IOException {
		File file = cacheFile(url);
		// Creates the cache folder on the first save. An existing file for the url is overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * 读取本地保存的图片数据
	 */
	public static byte[] readImage(String url) throws IOException {
		File file = cacheFile(url);
		// The buffer is sized from the file's length. readFully throws EOFException if fewer bytes
		// can be read.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	private static File cacheFile(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// %032x zero-pads to 32 digits, because BigInteger drops leading zero bytes. Signum 1
			// keeps the digest unsigned.
			String name = String.format("%032x", new BigInteger(1, digest));
			return new File(FileUtil.SDPath + "/MapShopUser/ImageCache/" + name);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
