package com.dralaren.mapshopuser;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看大图：imageURL为网络图片地址或本地图片路径，单指拖动，双指缩放
 */
public class GestureScaleImageActivity extends MyActivity implements View.OnTouchListener {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private int mode = NONE;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	// 拖动起点和缩放中点
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_scale_image);
		ImageView imag = (ImageView) findViewById(R.id.imag);
		String imageURL = getIntent().getStringExtra("imageURL");
		// 聊天图片是本地文件，店铺图片是网络地址
		if (!imageURL.startsWith("http://") && !imageURL.startsWith("https://")) {
			imageURL = "file://" + imageURL;
		}
		// 不用默认的圆角显示：圆角图片没有固有尺寸，矩阵变换对它无效
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().displayImage(imageURL, imag, options);
		imag.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 第一个手指按下：拖动
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		// 第二个手指按下：两指距离足够大才缩放
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Pairs closer than 10 px are ignored. This keeps oldDist from being tiny, so the
			// later ratio cannot jump.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Restoring the saved matrix first makes each offset absolute from the gesture's
				// start instead of adding up over events.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Example: fingers 100 px apart that move to 150 px give a scale of 1.5 around
					// mid.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
		return true;
	}

	/** 两根手指之间的距离 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** 两根手指的中间点 */
	private void midPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	@Override
	public void getMessage(String serverMsg) {
	}
}
