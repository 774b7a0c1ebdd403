/*
 * Wraps the shared Universal-Image-Loader singleton: DisplayImage hands a URL and view to its
 * asynchronous display, and getBitmap blocks to fetch a bitmap cached in memory and on disk under
 * this class's own options.
 */
package com.dralaren.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 商店页、商品页的网络图片加载，交给MyApplication中初始化的Universal-Image-Loader（内存与SD卡缓存）
 */
public class ImageLoader {
	private com.nostra13.universalimageloader.core.ImageLoader loader;
	// 只下载缓存、不显示：不用默认配置里的圆角显示器（它只能用于ImageView）
	private DisplayImageOptions loadOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();

	public ImageLoader(Context c) {
		loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	}

	/**
	 * 异步加载url的图片，在主线程显示到iv
	 */
	public void DisplayImage(String url, ImageView iv) {
		loader.displayImage(url, iv);
	}

	/**
	 * 同步下载url的图片并缓存，返回图片；失败时返回null。不要在主线程调用
	 */
	public Bitmap getBitmap(String url) {
		// Passes loadOptions instead of the configured defaults, so no displayer is applied to the
		// returned bitmap.
		return loader.loadImageSync(url, loadOptions);
	}
}
