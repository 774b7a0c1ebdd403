/*
 * Lets the user enter a start and an end address, turns both into coordinates with Baidu
 * geocoding, and opens MapActivity with a bus, driving or walking plan. onCreate clears the stored
 * points and starts a location client whose listener fills the city fields, and onStart refills
 * the inputs and cities from the names kept in UserMsgUtil. A plan button records chooseType and
 * calls searchAddress. That geocodes the start and then, from its callback, the end, saving each
 * result through UserMsgUtil. queryPlan then checks the stored values and builds the intent.
 * getType carries the step of this chain from one callback to the next.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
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
import com.dralaren.util.HttpRequest;
import com.dralaren.util.UserMsgUtil;

public class CustomLinesActivity extends MyActivity {

	// 公共数据
	private TextView tvTitle;
	private static final String TAG = "CustomLinesActivity";
	private ImageView ivBtnBack;
	private ProgressDialog progressDialog; // 显示加载中
	private EditText etStartPoint;
	private EditText etEndPoint;
	/**
	 * City passed to the start geocode. onStart sets it from a name that holds a province and a
	 * city marker, and the location listener sets it from the device city.
	 */
	private String startCity = "";
	private String endCity = "";
	private String searchCity = "";
	/**
	 * Step marker read by the geocode callback: "起点" while the start is being resolved, "终点" once
	 * the end is being resolved.
	 */
	private String getType = ""; // 用来区分获取地址
	/**
	 * Each plan button sets this before searching, and the geocode callback reads it to pick the
	 * plan after both points resolve.
	 */
	private int chooseType=0; // 0:公交；1:自驾；2:步行  

	// 地图数据
	private LocationClient mLocClient;
	/**
	 * Created anew on every search. The callback uses this field to issue the second geocode.
	 */
	private MKSearch mMKSearch; // 地点查询
	public MyLocationListenner myListener = new MyLocationListenner();

	// 界面相关
	private TextView tvStartPoint;
	private TextView tvEndPoint;
	private LinearLayout busLayout;
	private LinearLayout carLayout;
	private LinearLayout walkLayout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_lines);

		// 定义地图
		MyApplication app = (MyApplication) this.getApplication();
		// The map manager lives on the application object and is created only once. searchAddress
		// passes it to MKSearch.init, so it must exist before any search.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new MyApplication.MyGeneralListener());
		}

		// The order matters: views must be found before listeners are attached, and goWork needs
		// the views and creates the progress dialog that later calls rely on.
		initParam();// 初始化变量
		setListener();// 设置监听
		goWork();// 开始操作
	}

	/**
	 * 从保存的起点和终点名称中取出城市，并回填到输入框
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// onCreate's goWork has just cleared both names, so on the first start both checks below
		// are false and the inputs stay empty.
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		String startPoint = userMsg.getPointStartName();
		String endPoint = userMsg.getPointEndName();

		// 赋值起点城市
		if (!userMsg.getPointStartName().equals("")) {
			// Worked example: for "广东省广州市天河区", shengIndex is 2 and chengshiIndex is 5, so
			// startCity becomes substring(3, 6), which is "广州市", keeping the city marker.
			int chengshiIndex = startPoint.indexOf("市");
			int shengIndex = startPoint.indexOf("省");
			if ((shengIndex != -1) & (chengshiIndex != -1)) {
				startCity = startPoint.substring(shengIndex + 1,
						chengshiIndex + 1);
			}
			// startPoint keeps only the text after the city marker, or after the province marker
			// if there is no city. The input box is still given the full stored name.
			if (chengshiIndex != -1) {
				startPoint = startPoint.substring(chengshiIndex + 1,
						startPoint.length());
			} else if (shengIndex != -1) {
				startPoint = startPoint.substring(shengIndex + 1,
						startPoint.length());
			}
			etStartPoint.setText(userMsg.getPointStartName());
		}

		// 赋值终点城市
		if (!userMsg.getPointEndName().equals("")) {
			int chengshiIndex = endPoint.indexOf("市");
			int shengIndex = endPoint.indexOf("省");
			if ((shengIndex != -1) & (chengshiIndex != -1)) {
				// Same extraction as for the start, e.g. "广东省深圳市南山区" gives endCity "深圳市".
				endCity = endPoint.substring(shengIndex + 1, chengshiIndex + 1);
			}
			if (chengshiIndex != -1) {
				endPoint = endPoint.substring(chengshiIndex + 1,
						endPoint.length());
			} else if (shengIndex != -1) {
				endPoint = endPoint.substring(shengIndex + 1, endPoint.length());
			}
			etEndPoint.setText(userMsg.getPointEndName());
		}

		Log.i(TAG, "startCity:" + startCity + "  endCity:" + endCity);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the repeating location requests while the screen is hidden. The listener also
		// stops the client once a city arrives.
		if (mLocClient != null)
			mLocClient.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocClient != null)
			mLocClient.stop();
	}

	@Override
	public void getMessage(String getSms) {

	}

	// 初始化变量
	private void initParam() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		tvStartPoint = (TextView) findViewById(R.id.tvStartPoint);
		tvEndPoint = (TextView) findViewById(R.id.tvEndPoint);
		busLayout = (LinearLayout) findViewById(R.id.busLayout);
		carLayout = (LinearLayout) findViewById(R.id.carLayout);
		walkLayout = (LinearLayout) findViewById(R.id.walkLayout);
		etStartPoint = (EditText) findViewById(R.id.etStartPoint);
		etEndPoint = (EditText) findViewById(R.id.etEndPoint);
	}

	// 设置监听
	private void setListener() {
		// 返回
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 按钮：公交方案
		busLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseType=0;
				// The argument is passed along, but the callback reads chooseType, set just above,
				// to choose the plan.
				searchAddress(0);
			}
		});

		// 按钮：自驾方案
		carLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseType=1;
				searchAddress(1);
			}
		});

		// 按钮：步行方案
		walkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseType=2;
				searchAddress(2);
			}
		});

		// 点击选取起点地址
		tvStartPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the point picker with the prompt as its title. When this screen comes back
				// to the front, onStart reads the stored names again.
				Intent toAddressActivity = new Intent(getApplicationContext(),
						ChooseMapPointActivity1.class);
				toAddressActivity.putExtra("title", "请选取起点");
				startActivity(toAddressActivity);
			}

		});

		// 点击选取终点地址
		tvEndPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent toAddressActivity = new Intent(getApplicationContext(),
						ChooseMapPointActivity1.class);
				toAddressActivity.putExtra("title", "请选取终点");
				startActivity(toAddressActivity);
			}
		});
	}

	// 地点查询
	private void searchAddress(int routeType) {
		// 寻到起点经纬度
		showProgressBar();
		mMKSearch = new MKSearch();
		// Tells the first callback that it is answering the start address.
		getType = "起点";

		// 初始化查询并设置回调，起点结果返回后继续查找终点经纬度
		MyApplication app = (MyApplication) this.getApplication();
		mMKSearch.init(app.mBMapManager, new MKSearchListener() {
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// Every callback, for the start and for the end, dismisses the dialog, so the end
				// lookup runs with no dialog showing.
				dimssProgressBar();
				// On any geocode error the chain stops here. The dialog is dismissed, the user is
				// told and no route is opened.
				if (error != 0) {
					String str = String.format("错误号：%d", error);
					Log.e(TAG, "获取地址信息异常，" + "错误号：" + str);
					showToast("获取地址信息出错");
				} else {
					if (res.type == MKAddrInfo.MK_GEOCODE) {
						// 地址->经纬度
						String strInfo = String.format("纬度：%f 经度：%f",
								res.geoPt.getLatitudeE6() / 1e6,
								res.geoPt.getLongitudeE6() / 1e6);

						UserMsgUtil userMsgUtil = new UserMsgUtil(
								getApplicationContext());

						// 获取起点地址经纬度
						if (getType.indexOf("起点") != -1) {
							// The E6 integer is divided by 1e6 to get degrees, e.g. 39915000
							// becomes 39.915. The value is stored as its string form.
							userMsgUtil.setPointStartLatitude(res.geoPt
									.getLatitudeE6()
									/ 1e6
									+ "");
							userMsgUtil.setPointStartLongitude(res.geoPt
									.getLongitudeE6()
									/ 1e6
									+ "");
							userMsgUtil
									.setPointStartName(etStartPoint.getText()
											.toString());
							getType = "终点";
							mMKSearch
									.geocode(etEndPoint.getText().toString(),endCity);
						}
						// 获取终点地址经纬度
						else if (getType.indexOf("终点") != -1) {
							userMsgUtil.setPointEndLatitude(res.geoPt
									.getLatitudeE6()
									/ 1e6
									+ "");
							userMsgUtil.setPointEndLongitude(res.geoPt
									.getLongitudeE6()
									/ 1e6
									+ "");
							userMsgUtil.setPointEndName(etEndPoint.getText()
									.toString());
							// Both points are now stored, so the plan chosen by the button decides
							// which route is opened.
							switch(chooseType){
							case 0:
								queryPlan(0);// 查询公交路线
								break;
							case 1:
								queryPlan(1);// 查询自驾路线
								break;
							case 2:
								queryPlan(2);// 查询步行路线
								break;
							}
						}
					}
					if (res.type == MKAddrInfo.MK_REVERSEGEOCODE) {
						// 经纬度->地址
						String strInfo = res.strAddr;
						

					}
				}
			}

			public void onGetPoiResult(MKPoiResult res, int type, int error) {
			}

			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
			}

			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
			}

			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
			}

			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

			}

			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {

			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
					int arg2) {

			}
		});
		// Starts the chain. Results arrive in onGetAddrResult above.
		mMKSearch.geocode(etStartPoint.getText().toString(), startCity);

	}

	private void goWork() {
		initProgressBar();// 等待提示框属性设置
		// 初始化页面
		tvTitle.setText("自定义方案");

		// 获取起点和终点信息,清空
		UserMsgUtil userMsgUtil = new UserMsgUtil(getApplicationContext());
		// With all six values cleared, queryPlan will not open a map unless both geocodes in this
		// session store values again.
		userMsgUtil.setPointStartLatitude("");
		userMsgUtil.setPointStartLongitude("");
		userMsgUtil.setPointEndLatitude("");
		userMsgUtil.setPointEndLongitude("");
		userMsgUtil.setPointStartName("");
		userMsgUtil.setPointEndName("");

		// 检查网络连接
		if (HttpRequest.isNetworkConnected(getApplicationContext())) {

			// 查询当前城市
			if (HttpRequest.isNetworkConnected(getApplicationContext())) {
				// The dialog stays up until the listener receives a location that carries a city.
				showProgressBar();
				mLocClient = new LocationClient(getApplicationContext());
				mLocClient.setAK("YOUR_BAIDU_MAP_KEY");
				mLocClient.registerLocationListener(myListener);
				this.setLocationOption();
				mLocClient.start();
			}

		} else {
			this.showToast(R.string.msg_no_conn);
		}
	}

	/**
	 * 设置相关参数到LocationClientOption中
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		// Requests repeat every 3000 ms until the listener receives a non-empty city and stops the
		// client.
		option.setScanSpan(3000);
		option.setPriority(LocationClientOption.GpsFirst);
		option.setPoiNumber(10);
		option.disableCache(true);
		mLocClient.setLocOption(option);
	}

	/**
	 * 
	 * 查询出行方案（公交、自驾、步行）
	 */
	private void queryPlan(int planType) {
		// In the shown code this is called only from the end-point geocode callback. It re-checks
		// the inputs, the network and every stored value before launching.
		dimssProgressBar();
		// 起点和终点不能为空
		if (etStartPoint.getText().toString().equals("")) {
			showToast("请输入起点");
		} else if (etEndPoint.getText().toString().equals("")) {
			showToast("请输入终点");
		} else {

			// 获取网络连接情况
			if (!HttpRequest.isNetworkConnected(getApplicationContext())) {
				showToast(R.string.msg_no_conn);
			} else {
				Intent toMapActivity = new Intent(getApplicationContext(),
						MapActivity.class);
				UserMsgUtil userMsgUtil = new UserMsgUtil(
						getApplicationContext());
				Log.i(TAG, "startPoint_lat:"
						+ userMsgUtil.getPointStartLatitude());
				Log.i(TAG, "startPoint_lng:"
						+ userMsgUtil.getPointStartLongitude());
				Log.i(TAG, "endPoint_lat:" + userMsgUtil.getPointEndLatitude());
				Log.i(TAG, "endPoint_lng:" + userMsgUtil.getPointEndLongitude());
				// If any stored coordinate is empty, the launch stops with a message. The
				// parseDouble calls below therefore never see an empty string.
				if (userMsgUtil.getPointStartLatitude().equals("")
						| userMsgUtil.getPointStartLongitude().equals("")
						| userMsgUtil.getPointEndLatitude().equals("")
						| userMsgUtil.getPointEndLongitude().equals("")) {
					this.showToast("获取地址信息出错");
					Log.w(TAG, "获取地址信息出错,经纬度为空");
				} else if(userMsgUtil.getPointStartName().equals("")|userMsgUtil.getPointEndName().equals("")){
					this.showToast("获取地址名称信息出错");
					Log.w(TAG, "获取地址名称出错,地址名为空");
				} else {
					// Only the bus plan sets a city. Driving and walking send an empty string.
					String city="";
					switch(planType){
					case 0: // 查询公交方案
						// 但凡始末地址有一个城市地址存在都替换
						if (startCity.equals("")) {
							if (endCity.equals("")) {
								// 给出错误提示
								this.showToast("获取地址信息出错，请重新获取");
								Log.w(TAG, "城市名为空");
								return;
							} else
								city = endCity;
						} else {
							city = startCity;
						}
						
						toMapActivity.putExtra("goType", "bus");
						toMapActivity.putExtra("title", "公交方案");
					break;
					case 1: // 查询自驾方案
						toMapActivity.putExtra("goType", "car");
						toMapActivity.putExtra("title", "驾车方案");
					break;
					case 2: // 查询步行方案
						toMapActivity.putExtra("goType", "walk");
						toMapActivity.putExtra("title", "步行方案");
					break;
					}
					// 设置跳转参数
					toMapActivity.putExtra("startLatitude",
							Double.parseDouble(userMsgUtil
									.getPointStartLatitude()));
					toMapActivity.putExtra("startLongitude",
							Double.parseDouble(userMsgUtil
									.getPointStartLongitude()));
					toMapActivity.putExtra("endLatitude", Double
							.parseDouble(userMsgUtil.getPointEndLatitude()));
					toMapActivity.putExtra("endLongitude", Double
							.parseDouble(userMsgUtil.getPointEndLongitude()));
					toMapActivity.putExtra("startName", etStartPoint.getText()
							.toString());
					toMapActivity.putExtra("endName", etEndPoint.getText()
							.toString());
					// Marks the request as a custom route. The shop coordinate extras are sent as
					// 0 and position as an empty string.
					toMapActivity.putExtra("goType1", "custom");

					toMapActivity.putExtra("city", city);

					toMapActivity.putExtra("shopLongitude", 0);
					toMapActivity.putExtra("shopLatitude", 0);
					toMapActivity.putExtra("position", "");

					Log.i(TAG, "查询城市为：" + city);
					Log.i(TAG, "startPoint_lat:"
							+ userMsgUtil.getPointStartLatitude());
					Log.i(TAG, "startPoint_lng:"
							+ userMsgUtil.getPointStartLongitude());
					Log.i(TAG, "endPoint_lat:"
							+ userMsgUtil.getPointEndLatitude());
					Log.i(TAG, "endPoint_lng:"
							+ userMsgUtil.getPointEndLongitude());
					startActivity(toMapActivity);
				}
			}
		}

	}

	/**
	 * 实现定位回调监听
	 */
	class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Receive Location
			if (location != null) {
				StringBuffer sb = new StringBuffer(256);
				sb.append("\n纬度 : ");
				sb.append(location.getLatitude());
				sb.append("\n经度 : ");
				sb.append(location.getLongitude());
				sb.append(location.getAddrStr());
				// Only a non-empty city ends locating. Until then the client keeps reporting every
				// 3 seconds and the dialog stays up.
				if (location.getCity() != null && !location.getCity().equals("")) {
					dimssProgressBar();
					mLocClient.stop();
					Log.i(TAG, "locationCity:" + location.getCity());
					// Drops the last character of the reported city, e.g. a three-character name
					// ending in 市 keeps its first two characters. The result is assigned to all
					// three city fields, so a location can overwrite a city onStart already set.
					startCity = searchCity = endCity = location.getCity()
							.substring(0, location.getCity().length() - 1);
					Log.i(TAG, "gps定位停止");
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	// 进度板
	public void initProgressBar() {
		// Must run before showProgressBar or dimssProgressBar, which use this dialog without a
		// null check. goWork calls it first.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	public void showProgressBar() {
		// Dismisses first so that repeated calls leave just one dialog showing.
		progressDialog.dismiss();
		progressDialog.show();
	}

	public void dimssProgressBar() {
		progressDialog.dismiss();
	}

}
