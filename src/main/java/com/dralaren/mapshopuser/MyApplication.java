/*
 * Sets up process-wide services when the app starts. It stores itself in a static field, starts
 * the map manager with a listener for network and key errors, and configures the shared
 * ImageLoader. getInstance returns the stored object, so it is null until onCreate has run, and
 * the listener's toasts and its key flag rely on it. It also holds one Socket that other code can
 * store and fetch, and m_bKeyRight, which starts true and turns false only when the map SDK
 * reports a key error.
 */
package com.dralaren.mapshopuser;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.net.Socket;

public class MyApplication extends Application {
	private static final String TAG = "MyApplication";
	
	private static MyApplication mInstance = null;

	public boolean m_bKeyRight = true;
	public BMapManager mBMapManager = null;//定位
	private Socket socket;
	
	@Override
	public void onCreate() {//Application创建时候执行
		super.onCreate();
		
		// Set first, so that the listener callbacks and the failure toast in initEngineManager can
		// reach the application through getInstance.
		mInstance = this;
		
		//定位
		initEngineManager(this);
		
		//ImageLoader
		initImageloader();
		
	}
	
	/**
	 * Configures the global ImageLoader singleton. It must run before any screen displays an image
	 * through it, and these display options apply to every display call that passes none of its
	 * own.
	 */
	private void initImageloader() {
		//显示图片的配置项
		DisplayImageOptions options = new DisplayImageOptions.Builder()
								.cacheInMemory(true)//设置下载的图片缓存在内存中
								.cacheOnDisc(true)//设置从网络下载的图片缓存在SD卡中
								.imageScaleType(ImageScaleType.IN_SAMPLE_INT)//缩放图片
								.bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
								.showImageOnLoading(R.drawable.iv_shop_image)//设置图片在下载过程中的显示图片
								.showImageForEmptyUri(R.drawable.iv_shop_image)//设置图片地址为空时的显示图片
								.showImageOnFail(R.drawable.iv_shop_image)//设置图片在下载失败时的显示图片
								.displayer(new RoundedBitmapDisplayer(5))//设置圆角矩形
								.build();
		
		//ImageLoader配置项
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
								//定义缓存图片的大小和质量
				                .memoryCacheExtraOptions(480, 800)
				                .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.PNG, 70, null)
				                .memoryCache(new WeakMemoryCache()) 
				                .memoryCacheSize(2 * 1024 * 1024) //设置内存缓存的最大值 2M
				                .discCacheSize(50 * 1024 * 1024) //设置SD卡缓存的最大值 50M 
				                .discCacheFileCount(1000) //设置SD卡缓存中能够保存文件的数量
				                .defaultDisplayImageOptions(options)
				                .build();
		// Images are cached at up to 480 by 800 pixels, in a 2 MB weak memory cache and in a disc
		// cache of at most 50 MB or 1000 files, saved as PNG. The shop placeholder is shown while
		// loading, for an empty address and on failure, and images are drawn with 5-pixel rounded
		// corners.
		ImageLoader.getInstance().init(config);
		StorageUtils.getCacheDirectory(getApplicationContext());
	}
	
	//与服务器的Socket
	public Socket getSocket() {
		return socket;
	}
	
	public void setSocket(Socket socket) {
		this.socket = socket;
	}
	
	//定位
	public void initEngineManager(Context context){
		// An existing manager is reused, but init runs on every call. A false result only shows a
		// toast and writes a log line, and startup carries on.
		if (mBMapManager == null){
			mBMapManager = new BMapManager(context);
		}
		if (!mBMapManager.init("YOUR_BAIDU_MAP_KEY", new MyGeneralListener())){
			Toast.makeText(MyApplication.getInstance().getApplicationContext(), "定位异常", Toast.LENGTH_LONG).show();
			Log.e(TAG, "BMapManager  初始化错误!");
		}
	}

	public static MyApplication getInstance() {
		return mInstance;
	}
	
	/**
	 * 常用事件监听，用来处理通常的网络错误，授权验证错误等
	 */
	public static class MyGeneralListener implements MKGeneralListener {
		
		@Override
		public void onGetNetworkState(int iError) {
			// Code 2 warns the user with a toast; code 3 is only logged.
			if (iError == 2) {//网络连接错误
				Toast.makeText(MyApplication.getInstance().getApplicationContext(), "您的网络出错啦！",
				    Toast.LENGTH_LONG).show();
			} else if (iError == 3) {//网络数据错误
				Log.e(TAG, "输入正确的检索条件！");
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				// 授权Key错误：
				Toast.makeText(MyApplication.getInstance().getApplicationContext(), "请输入正确的授权Key！", Toast.LENGTH_LONG).show();
				// Only key error 300 clears this flag, and nothing here sets it back to true.
				MyApplication.getInstance().m_bKeyRight = false;
				Log.e(TAG, "请输入正确的授权Key！");
			}
		}
	}
}
