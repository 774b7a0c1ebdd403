/*
 * Converts chat images and voice clips between files and single-line Base64 text. encodeFile reads
 * a whole file through FileUtil.readAll and encodes it without line breaks. decodeFile and
 * decodeAudioFile both pass the text to writeFile, which decodes it into a new file under the
 * image or sound folder. Every method reports failure by returning an empty string instead of
 * throwing.
 */
package com.dralaren.util;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 聊天中图片和语音的传输：文件与Base64文本互转。
 * 编码结果不换行，因为整条消息在socket上占一行
 */
public class Base64Util {
	private static final String TAG = "Base64Util";

	/**
	 * 文件内容编码为Base64（无换行），读取失败时返回""
	 */
	public static String encodeFile(String path) {
		try {
			return Base64.encodeToString(FileUtil.readAll(new FileInputStream(path)), Base64.NO_WRAP);
		} catch (IOException e) {
			Log.e(TAG, "读取文件失败:" + path);
			return "";
		}
	}

	/**
	 * 解码收到的图片，保存到SD卡，返回文件的绝对路径；失败时返回""
	 */
	public static String decodeFile(String base64) {
		return writeFile(base64, FileUtil.IMAGE_FOLDER, "img_", ".jpg");
	}

	/**
	 * 解码收到的语音，保存到SD卡，返回文件的绝对路径；失败时返回""
	 */
	public static String decodeAudioFile(String base64) {
		return writeFile(base64, FileUtil.SOUND_FOLDER, "sound_", ".aac");
	}

	private static String writeFile(String base64, String folder, String prefix, String suffix) {
		try {
			byte[] data = Base64.decode(base64, Base64.DEFAULT);
			// createTempFile adds random digits between prefix and suffix, as in img_123.jpg, so
			// two received files never share a name.
			File file = File.createTempFile(prefix, suffix, FileUtil.makeFolder(folder));
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "保存文件失败:" + folder);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Base64数据有误");
		}
		return "";
	}
}
