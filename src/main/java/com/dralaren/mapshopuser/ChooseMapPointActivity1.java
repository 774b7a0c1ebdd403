/*
 * Starts the Baidu map manager if the application has none, centres the map on the saved search
 * location or a fixed default, and reverse-geocodes that point. Each tap replaces the chosen
 * point, clears the address and starts a new lookup; ChoosePointListener fills the address in when
 * the result arrives. The confirm button saves nothing until an address is known. It then writes
 * the name and the coordinates to the start or end fields of UserMsgUtil, depending on whether the
 * title extra contains 起点.
 */
package com.dralaren.mapshopuser;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dralaren.util.SharedPreferenceUtil;
import com.dralaren.util.UserMsgUtil;

/**
 * 在地图上选取自定义路线的起点或终点：点击地图移动中心点，反地理编码得到地址，确定后保存，
 * CustomLinesActivity在onStart中读取
 */
public class ChooseMapPointActivity1 extends MyActivity {
	private static final String TAG = "ChooseMapPointActivity1";

	private MapView mMapView;
	private TextView tvAddress;
	private MKSearch mMKSearch;
	private GeoPoint point;
	private String address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication app = (MyApplication) getApplication();
		// 地图控件创建前需要BMapManager
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new MyApplication.MyGeneralListener());
		}
		setContentView(R.layout.activity_choose_map_point);
		((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.getController().setZoom(15);
		mMKSearch = new MKSearch();
		mMKSearch.init(app.mBMapManager, new ChoosePointListener());

		// 以当前定位点为中心，没有定位时为默认中心
		SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
		// Saved coordinates are strings in degrees. An empty string means nothing was saved, and
		// the fixed default centre is used instead.
		double lat = setting.getSearcLatitude().equals("") ? 23.120049 : Double.parseDouble(setting.getSearcLatitude());
		double lng = setting.getSearchLongitude().equals("") ? 113.30765 : Double.parseDouble(setting.getSearchLongitude());
		// GeoPoint takes microdegrees, so 23.120049 becomes 23120049. The cast truncates any
		// further digits.
		choosePoint(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)));

		// 点击地图选取该点
		mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Only lifting the finger picks a point, converting the screen pixel to map
					// coordinates. Returning true consumes every touch, so the map itself is not
					// dragged or zoomed by gestures.
					choosePoint(mMapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()));
				}
				return true;
			}
		});

		((Button) findViewById(R.id.ivBtnYes)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every choosePoint empties address. A confirm during a pending lookup or after a
				// failed one is therefore refused.
				if (address.equals("")) {
					showToast(R.string.choose_point_no_address);
					return;
				}
				UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
				// Converts back to a degree string, so 23120049 gives "23.120049".
				String lat = point.getLatitudeE6() / 1e6 + "";
				String lng = point.getLongitudeE6() / 1e6 + "";
				if (getIntent().getStringExtra("title").indexOf("起点") != -1) {
					userMsg.setPointStartName(address);
					userMsg.setPointStartLatitude(lat);
					userMsg.setPointStartLongitude(lng);
				} else {
					userMsg.setPointEndName(address);
					userMsg.setPointEndLatitude(lat);
					userMsg.setPointEndLongitude(lng);
				}
				finish();
			}
		});
	}

	/**
	 * 地图中心移到该点，并查询其地址
	 */
	private void choosePoint(GeoPoint p) {
		point = p;
		// Clears the old address so it cannot be saved with the new point.
		address = "";
		tvAddress.setText(R.string.choose_point_searching);
		mMapView.getController().setCenter(p);
		// The result comes back asynchronously in ChoosePointListener.onGetAddrResult.
		mMKSearch.reverseGeocode(p);
	}

	@Override
	protected void onPause() {
		// The map's own pause, resume and destroy are forwarded around the activity's lifecycle.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}

	private class ChoosePointListener implements MKSearchListener {
		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// 1：反地理编码，坐标->地址
			if (error != 0 || res == null || res.type != MKAddrInfo.MK_REVERSEGEOCODE) {
				Log.e(TAG, "反地理编码失败，错误号：" + error);
				tvAddress.setText(R.string.choose_point_no_address);
				return;
			}
			address = res.strAddr;
			tvAddress.setText(address);
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
		}
	}

	@Override
	public void getMessage(String serverMsg) {
	}
}
