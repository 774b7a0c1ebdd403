/*
 * Shows a full-screen, swipeable gallery of images whose URLs arrive in the starting intent.
 * onCreate configures the window and finds the ViewPager, then goWork reads the imgUrl list,
 * attaches a MyViewPagerAdapter and jumps to the requested position. The adapter reads the
 * activity's URL list for its page count and builds each page on demand, loading the image through
 * Universal Image Loader while a spinner shows progress.
 */
package com.dralaren.mapshopuser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MyViewPager extends Activity {

	private ViewPager viewPager;
	private static final String TAG = "MyViewPager";
	private ArrayList<String> arrayListImageURL;// 参数
	DisplayMetrics dm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which is why the window
		// is set up first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_myviewpager);

		initParam();
		setListener();
		goWork();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initParam() {

		// 界面初始化
		viewPager = (ViewPager) findViewById(R.id.viewPager);
	}

	private void setListener() {

	}

	private void goWork() {
		// The intent must carry the imgUrl list; without it this is null and the size() call below
		// throws.
		arrayListImageURL = getIntent().getStringArrayListExtra("imgUrl");
		for (int i = 0; i < arrayListImageURL.size(); i++) {
			Log.i(TAG, arrayListImageURL.get(i).toString());
		}
		viewPager.setAdapter(new MyViewPagerAdapter());

		// Set after the adapter so the pager has pages to move to; position defaults to the first
		// page, and the pager clamps values past the last one.
		viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}

	/**
	 * Inner class so it can read arrayListImageURL directly; each page object is the inflated
	 * layout itself, which isViewFromObject and destroyItem rely on.
	 */
	class MyViewPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		public MyViewPagerAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return arrayListImageURL.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated without attaching so the pager can add it explicitly below; the returned
			// layout becomes this page's key object.
			View imageLayout = inflater.inflate(R.layout.item_viewpager_image,
					view, false);
			assert imageLayout != null;
			final ImageView imgView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			ImageLoader.getInstance().displayImage(arrayListImageURL.get(position),
					imgView, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Log.e(TAG, message);

							// The spinner is hidden on failure as well as on completion, so it
							// disappears whether the load succeeds or fails.
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
	}
}
