/*
 * Shrinks a photo before it is sent in chat. It first reads only the image bounds, then decodes
 * with a power-of-two sample size. If the long side still exceeds the level's limit it scales the
 * bitmap down, and it writes the result as a JPEG with a unique name in the image folder. The
 * constructor keeps no state.
 */
package com.dralaren.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 压缩聊天要发送的照片：级别越高越清晰，文件也越大
 */
public class CompressImages {
	private static final String TAG = "CompressImages";

	public CompressImages(Context c) {
	}

	/**
	 * 把srcPath的图片按级别压缩成新的JPEG文件，返回新文件的路径；图片读不出时返回""。
	 * 级别0：长边不超过480像素，质量60；每高一级长边加400像素、质量加15（最高95）
	 */
	public String CompressPicture(Context c, String srcPath, int level) {
		// Level 1 gives a long side of 880 and quality 75; level 3 gives 1680 and 95, because
		// 60+45=105 is capped.
		int maxSide = 480 + level * 400;
		int quality = Math.min(60 + level * 15, 95);

		// 先只读尺寸，按2的幂缩小采样，避免读入整张大图
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int side = Math.max(options.outWidth, options.outHeight);
		if (side <= 0) {
			Log.e(TAG, "图片读取失败:" + srcPath);
			return "";
		}
		int sample = 1;
		// Sample doubles only while the sampled side still reaches maxSide, so the decode never
		// falls below the target. A 4000-pixel side at level 0 stops at 8 (500 px), and scaling
		// then brings it to 480.
		while (side / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			Log.e(TAG, "图片读取失败:" + srcPath);
			return "";
		}
		// 采样后仍超出时按比例缩放到长边maxSide
		side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (side > maxSide) {
			// Both sides are multiplied before dividing by side, which keeps the aspect ratio in
			// integer math: 500x375 becomes 480x360.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / side,
					bitmap.getHeight() * maxSide / side, true);
			bitmap.recycle();
			bitmap = scaled;
		}
		String path = "";
		try {
			File file = File.createTempFile("compress" + level + "_", ".jpg",
					FileUtil.makeFolder(FileUtil.IMAGE_FOLDER));
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
			path = file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "保存压缩图片失败");
		}
		bitmap.recycle();
		return path;
	}
}
