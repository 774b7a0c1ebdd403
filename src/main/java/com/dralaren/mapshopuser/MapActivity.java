/*
 * Shows a Baidu map and plans a walking, driving or transit route, chosen by the "goType" intent
 * extra, to a destination passed in the intent. With "goType1" equal to "custom", the start and
 * end coordinates come from intent extras and the search starts at once. Otherwise the location
 * client reports the device position, and the listener calls searchRoutePlan once a city is known,
 * with the shop coordinates as the end. Results arrive in MySearchListener: walking and driving
 * fill the step list and draw the first route, while transit fills one list row per plan and
 * builds per-plan segment texts that a row click copies into the detail list while drawing that
 * plan. The field backView, shared by the back button and the back key, records whether a transit
 * plan's detail is shown over the plan list.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKRoutePlan;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKStep;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dralaren.util.HttpRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 地图导航
 *
 */
public class MapActivity extends MyActivity {
	private MapView mMapView = null;
	private MapController mMapController = null;
	/**
	 * Registered with mLocClient only on the located path; its callback starts the route search.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Created only on the located path and only with a network connection, so it stays null
	 * otherwise; onDestroy checks for that.
	 */
	private LocationClient mLocClient;
	private RelativeLayout busLineLayout;
	private LinearLayout detailLineAndMapLayout;

	private ImageView ivBtnBack;// 导航栏－返回按钮
	private TextView tvTitle;// 导航栏－标题栏

	private static final String TAG = "MapActivity";
	private MKSearch mMKSearch;
	private ListView lvLine;
	private ListView lvDetailLine;
	private ArrayList<HashMap<String, Object>> lineListData;  // 路线信息
	private MyAdapterLine adapterLine;
	private Handler handler;
	/**
	 * 0 means back closes the screen; 1 means a transit plan's detail is open, and back returns to
	 * the plan list and resets this to 0.
	 */
	private int backView = 0;
	/**
	 * Index of the clicked transit plan, used both for showResultMap.getPlan and for the row of
	 * line_content.
	 */
	private int selectLines;// 选中的行路线
	private TextView tvBusLine;// 路线
	private TextView tvStartPoint;// 出发地
	private TextView tvEndPoint;// 目的地
	private ProgressDialog progressDialog;// 进度条dialog
	private MyAdapterDetailLine adapterDetailLine;// 详细路线适配器
	/**
	 * The detail adapter reads this field on every call, so the walking and driving callbacks can
	 * replace the whole list and then call notifyDataSetChanged.
	 */
	private ArrayList<String> arrayListDetailLine;// 详细路线
	/**
	 * Rebuilt for each plan by initTransitRoutePlan; each entry holds "type" (1 for a line, 0 for
	 * a walking route) and "index" into the plan's lines or routes, in travel order.
	 */
	private ArrayList<HashMap<String, Integer>> transitList;// 公交信息
	/**
	 * One row per transit plan and one tip text per segment, ordered as transitList was for that
	 * plan.
	 */
	private String[][] line_content;// 存储信息文本二维数组
	/**
	 * Drawable ids parallel to line_content, one per segment.
	 */
	private int[][] line_logo;// 存储信息图标二维数组
	/**
	 * Stays null until a transit search succeeds, which lets the plan list click handler ignore
	 * the placeholder row of a failed search.
	 */
	private MKTransitRouteResult showResultMap;//公交查询结果数据
	private MKDrivingRouteResult showResultMapCar;//驾车查询结果数据

	@Override
	public void getMessage(String serverMsg) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BMapManager is kept on the application object and created only once, before
		// setContentView inflates the layout holding the MapView; both search methods later reuse
		// it.
		MyApplication app = (MyApplication) getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this); // 如果BMapManager没有初始化则初始化
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new MyApplication.MyGeneralListener()); // 设置密钥和常用事件监听
		}

		setContentView(R.layout.activity_map);

		// Order matters: setListener and goWork use the views found in initParam, and goWork
		// creates the handler and adapters that the listeners use later.
		initParam(); // 初始化数据

		setListener(); // 设置监听器

		goWork(app);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null on the custom path and when there was no network, so location is stopped only if it
		// was started.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		mMapView.destroy();
	}

	@Override
	protected void onPause() {
		// The map view gets pause and resume along with the activity so it can suspend and resume
		// its own drawing.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 保存地图状态
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// 恢复地图状态
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 初始化变量
	 */
	private void initParam() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		mMapView = (MapView) findViewById(R.id.bmapView);
		lvLine = (ListView) findViewById(R.id.lvLineList);
		lvDetailLine = (ListView) findViewById(R.id.lvLineDetail);
		busLineLayout = (RelativeLayout) findViewById(R.id.busLineLayout);
		detailLineAndMapLayout = (LinearLayout) findViewById(R.id.detailLineAndMapLayout);
		tvBusLine = (TextView) findViewById(R.id.tvBusLine);
		tvStartPoint = (TextView) findViewById(R.id.tvStartPoint);
		tvEndPoint = (TextView) findViewById(R.id.tvEndPoint);
		// The dialog is created here because goWork may show it right after.
		initProgressBar();
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		// 设置返回按钮监听器
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Case 1 shows the plan list at once and hides the detail view 500 ms later;
				// handler is created in goWork, which runs before any click can arrive.
				switch (backView) {
				case 0:       // 关闭当前界面
					finish();
					break;
				case 1:       // 从路线详情返回路线列表
					tvTitle.setText(getIntent().getStringExtra("title"));
					backView = 0;
					busLineLayout.setVisibility(View.VISIBLE);

					handler.postDelayed(new Runnable() {
						public void run() {
							detailLineAndMapLayout.setVisibility(View.INVISIBLE);
						}
					}, 500);
					break;
				}
			}
		});

		// 设置路线列表的点击监听器
		lvLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// The placeholder row of a failed search has no plan to show.
				if (showResultMap == null) {
					return;
				}
				// Row arg2 matches plan arg2 because rows were added in plan order in
				// onGetTransitRouteResult.
				tvBusLine.setText(lineListData.get(arg2).get("bus").toString());// 路线
				tvTitle.setText("路线详情");// 导航栏标题

				selectLines = arg2;// 选中的路线

				backView = 1;

				// 把值转移到详细数据列表中
				arrayListDetailLine.clear();
				// Copies the segment texts that busLinesDetail built for this plan into the list
				// the detail adapter reads.
				for (int j = 0; j < line_content[arg2].length; j++) {
					arrayListDetailLine.add(line_content[arg2][j]);
				}
				// 画路线
				// 清除已有覆盖物以免重复叠加
				int size = mMapView.getOverlays().size();
				// Removes only the overlay at index 0; since each click adds one transit overlay
				// and removes one, only the latest plan stays drawn.
				if (size > 0) {
					mMapView.getOverlays().remove(0);
				}
				TransitOverlay transitOverlay = new TransitOverlay(
						MapActivity.this, mMapView);
				transitOverlay.setData(showResultMap.getPlan(selectLines));
				mMapView.getOverlays().add(transitOverlay);
				mMapView.refresh();
				// Centers the map on the search's start point, which is the same for every plan.
				mMapView.getController().animateTo(
						showResultMap.getStart().pt);
				detailLineAndMapLayout.setVisibility(View.VISIBLE);
				busLineLayout.setVisibility(View.INVISIBLE);

				adapterDetailLine.notifyDataSetChanged();// 通知数据改变了
			}
		});

		// 详细路线列表的点击监听器
		lvDetailLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
			}
		});

	}

	/**
	 * 程序主要工作
	 */
	private void goWork(MyApplication app) {
		// The title comes from the "title" extra; the back handlers restore the same value when
		// leaving a plan's detail.
		tvTitle.setText(getIntent().getStringExtra("title"));// 导航栏标题
		handler = new Handler();

		mMapView = (MapView) findViewById(R.id.bmapView);

		// 得到mMapView的控制权
		mMapController = mMapView.getController();

		mMapController.enableClick(true);

		// Zoom level 13, compass placed 50 by 50 pixels from the corner, and overlooking gestures
		// and built-in zoom buttons enabled.
		mMapController.setZoom(13);// 放大比例
		mMapController.setCompassMargin(50, 50);// 指南针位置
		mMapController.setOverlookingGesturesEnabled(true);// 设置是否允许俯视手势
		mMapView.setBuiltInZoomControls(true); // 启用内置ZOOM控件
		// 设置地图 m_mapView 中心
		GeoPoint p = new GeoPoint(23191049, 113332682);

		// Default center in the integer, latitude-first GeoPoint form that the search methods
		// build by scaling degrees by 1E6.
		mMapController.setCenter(p);

		// The "goType1" extra must be present, since equals is called on it; "custom" takes start
		// and end from the intent, anything else locates the device.
		if (getIntent().getStringExtra("goType1").equals("custom")) {
			// A missing coordinate extra defaults to 0.
			double startLongitude = getIntent().getDoubleExtra("startLongitude", 0);//出发经度
			double startLatitude = getIntent().getDoubleExtra("startLatitude", 0);//出发纬度
			double endLongitude = getIntent().getDoubleExtra("endLongitude", 0);//目的地经度
			double endLatitude = getIntent().getDoubleExtra("endLatitude", 0);//目的地纬度

			// 根据不同条件显示或影藏相应UI
			tvStartPoint.setText(getIntent().getStringExtra("startName"));// 出发地
			tvEndPoint.setText(getIntent().getStringExtra("endName"));// 目的地

			// Walk and car go straight to the step list with the map and hide the plan list; bus
			// shows the plan list; any other or missing goType only shows a toast, and
			// searchRoutePlanCustom then shows its own toast.
			if (getIntent().getStringExtra("goType") != null//步行
					&& getIntent().getStringExtra("goType").equals("walk")) {
				tvBusLine.setVisibility(View.GONE);
				detailLineAndMapLayout.setVisibility(View.VISIBLE);
				busLineLayout.setVisibility(View.INVISIBLE);

			} else if (getIntent().getStringExtra("goType") != null//开车
					&& getIntent().getStringExtra("goType").equals("car")) {
				tvBusLine.setVisibility(View.GONE);
				detailLineAndMapLayout.setVisibility(View.VISIBLE);
				busLineLayout.setVisibility(View.INVISIBLE);
			} else if (getIntent().getStringExtra("goType") != null//公交汽车
					&& getIntent().getStringExtra("goType").equals("bus")) {
				busLineLayout.setVisibility(View.VISIBLE);

			}else{
				showToast("没有找到相关信息");
			}

			// 搜索不同的路线（自行往目的地不同方式）
			searchRoutePlanCustom(getIntent().getStringExtra("city"),startLongitude,
					startLatitude, endLongitude, endLatitude);

		} else {// 不是自行显示“我的位置”

			// 1.判断是否联网
			if (HttpRequest.isNetworkConnected(getApplicationContext())) {
				// 2.展示等待界面
				showProgressBar();// 显示progressDialog

				// 3.开始定位
				mLocClient = new LocationClient(getApplicationContext());
				mLocClient.setAK("YOUR_BAIDU_LOCATION_KEY");
				mLocClient.registerLocationListener(myListener); // 注册监听函数
				// The client must exist before setLocationOption sets its options, and the options
				// are set before start so the first fix already uses them; without a network
				// connection none of this runs and no search is made.
				setLocationOption();
				mLocClient.start();

				// 根据不同条件显示或影藏相应UI
				tvStartPoint.setText("我的位置");// 出发地
				// The destination label comes from the "position" extra, while the search itself
				// uses the shop coordinate extras.
				tvEndPoint.setText(getIntent().getStringExtra("position"));// 目的地

				if (getIntent().getStringExtra("goType") != null
						&& getIntent().getStringExtra("goType")
								.equals("walk")) {
					tvBusLine.setVisibility(View.GONE);
					detailLineAndMapLayout.setVisibility(View.VISIBLE);
					busLineLayout.setVisibility(View.INVISIBLE);

				} else if (getIntent().getStringExtra("goType") != null
						&& getIntent().getStringExtra("goType").equals("car")) {
					tvBusLine.setVisibility(View.GONE);
					detailLineAndMapLayout.setVisibility(View.VISIBLE);
					busLineLayout.setVisibility(View.INVISIBLE);
				} else if (getIntent().getStringExtra("goType") != null
						&& getIntent().getStringExtra("goType").equals("bus")) {
					busLineLayout.setVisibility(View.VISIBLE);

				}else{
					showToast("没有找到相关信息");
				}

			}
		}

		// The searches are issued above, but their callbacks write to these lists and adapters, so
		// they must exist by the time a result is delivered.
		lineListData = new ArrayList<HashMap<String, Object>>();
		adapterLine = new MyAdapterLine(this);
		lvLine.setAdapter(adapterLine);
		arrayListDetailLine = new ArrayList<String>();
		adapterDetailLine = new MyAdapterDetailLine(this);
		lvDetailLine.setAdapter(adapterDetailLine);
	}

	/**
	 * 默认定位参数设定
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		// bd09ll gives latitude and longitude in degrees, which the listener passes to
		// searchRoutePlan.
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		option.setAddrType("all");

		// A 3000 ms scan span repeats the fix every 3 seconds until the listener stops the client
		// once a city is known.
		option.setScanSpan(3000);
		option.setPriority(LocationClientOption.GpsFirst); // 设置定位模式
		option.setPoiNumber(10);
		option.disableCache(true);
		mLocClient.setLocOption(option);

	}

	// 生成每个公交方案的分段图标和文本
	private void busLinesDetail(MKTransitRouteResult res) {

		// One row per plan in each array; each row is sized once that plan's segment order is
		// known.
		line_logo = new int[res.getNumPlan()][];
		line_content = new String[res.getNumPlan()][];

		for (int i = 0; i < res.getNumPlan(); i++) {
			MKTransitRoutePlan plan = res.getPlan(i);
			// transitList is shared and rebuilt here for each plan, so the inner loop below always
			// reads the current plan's order.
			initTransitRoutePlan(plan, plan.getNumLines(), plan.getNumRoute());

			// Routes plus lines equals the size of transitList, so j covers every segment once.
			line_logo[i] = new int[plan.getNumRoute() + plan.getNumLines()];
			line_content[i] = new String[plan.getNumRoute() + plan.getNumLines()];
			for (int j = 0; j < plan.getNumRoute() + plan.getNumLines(); j++) {
				// Type 0 is a walking route: arrow icon and the route's tip. Otherwise it is a
				// line, whose icon depends on whether its getType is 0.
				if (transitList.get(j).get("type") == 0) {
					line_logo[i][j] = R.drawable.arrow;
					MKRoute transit = plan.getRoute(transitList.get(j).get(
							"index"));
					line_content[i][j] = transit.getTip();

				} else {
					// 按第index条线路的类型选择图标
					if (plan.getLine(transitList.get(j).get("index"))
							.getType() == 0) {
						line_logo[i][j] = R.drawable.ic_launcher;
					} else {

						line_logo[i][j] = R.drawable.icon_marka;
					}
					MKLine transit = plan.getLine(transitList.get(j)
							.get("index"));

					line_content[i][j] = transit.getTip();
				}
			}
		}
	}

	/**
	 * Lines fill positions 0..linenum-1 first, then each walking route is inserted at its
	 * getIndex()+1 plus the count of routes already inserted. For example, with 2 lines and route
	 * indexes -1, 0, 1: [L0,L1] → [R0,L0,L1] → [R0,L0,R1,L1] → [R0,L0,R1,L1,R2]. An insert
	 * position beyond the current size would make add throw.
	 */
	public void initTransitRoutePlan(MKTransitRoutePlan plan, int linenum,
			int routenum) {
		transitList = new ArrayList<HashMap<String, Integer>>();
		int i;
		for (i = 0; i < linenum; i++) {//公交路线
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put("index", i);
			map.put("type", 1);
			transitList.add(map);
		}
		int add = 0;
		for (i = 0; i < routenum; i++) {//步行路线
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put("index", i);
			map.put("type", 0);
			transitList.add(plan.getRoute(i).getIndex() + 1 + add, map);
			add++;
		}

	}

	// 获取驾车详细路线内容
	private ArrayList<String> carLinesDetail(MKDrivingRouteResult res) {
		// Uses only plan 0 and flattens the step texts of all its routes, in order, into one list.
		MKRoutePlan plan = res.getPlan(0);// 取第一个方案
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < plan.getNumRoutes(); i++) {
			// 获取路段的每一步信息
			MKRoute route = plan.getRoute(i);

			for (int j = 0; j < route.getNumSteps(); j++) {
				MKStep curStep = route.getStep(j);
				arrayList.add(curStep.getContent());
			}
		}
		return arrayList;
	}

	// 获取步行详细路线内容
	private ArrayList<String> walkLinesDetail(MKWalkingRouteResult res) {
		// Same flattening as carLinesDetail, for the first walking plan.
		MKRoutePlan plan = res.getPlan(0);// 取第一个方案
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < plan.getNumRoutes(); i++) {
			// 获取路段的每一步信息
			MKRoute route = plan.getRoute(i);

			for (int j = 0; j < route.getNumSteps(); j++) {
				MKStep curStep = route.getStep(j);
				arrayList.add(curStep.getContent());
			}
		}
		return arrayList;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The handling matches the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (backView) {
			case 0:
				finish();
				break;
			case 1:
				tvTitle.setText(getIntent().getStringExtra("title"));
				backView = 0;
				busLineLayout.setVisibility(View.VISIBLE);

				handler.postDelayed(new Runnable() {
					public void run() {
						detailLineAndMapLayout.setVisibility(View.INVISIBLE);
					}
				}, 500);
				break;
			}
		}
		return false;
	}

	// 自行搜索路线（多种方式，自行往目的地）
	private void searchRoutePlanCustom(String city,double startLongitude,
			double startLatitude, double endLongitude, double endLatitude) {
		MyApplication app = (MyApplication) this.getApplication();
		if (app.mBMapManager == null) {
			showToast("查找线路失败");
		} else {
			// 第一步，创建搜索对象
			mMKSearch = new MKSearch();
			// 第二步，创建监听类
			mMKSearch.init(app.mBMapManager, new MySearchListener());
			// 第三步，初始化成员列表
			MKPlanNode start = new MKPlanNode();
			// Degrees are scaled by 1E6 and truncated by the int cast, latitude first; for example
			// 12.3456789 becomes 12345678.
			start.pt = new GeoPoint((int) (1E6 * startLatitude),
					(int) (1E6 * startLongitude));// 经纬度
			MKPlanNode end = new MKPlanNode();
			end.pt = new GeoPoint((int) (1E6 * endLatitude),
					(int) (1E6 * endLongitude));// 经纬度
			Log.i(TAG, "start_lat:" + startLatitude + " long：" + startLongitude);
			Log.i(TAG, "end_lat:" + endLatitude + " long：" + endLongitude);

			// 第四步，发起检索
			if (getIntent().getStringExtra("goType") != null
					&& getIntent().getStringExtra("goType").equals("walk")) {//步行
				tvBusLine.setVisibility(View.GONE);
				busLineLayout.setVisibility(View.INVISIBLE);
				detailLineAndMapLayout.setVisibility(View.VISIBLE);
				// Start and end cities are passed as null, so the search relies on the points in
				// the plan nodes.
				mMKSearch.walkingSearch(null, start, null, end);

			} else if (getIntent().getStringExtra("goType") != null
					&& getIntent().getStringExtra("goType").equals("car")) {//开车
				tvBusLine.setVisibility(View.GONE);
				busLineLayout.setVisibility(View.INVISIBLE);
				detailLineAndMapLayout.setVisibility(View.VISIBLE);
				mMKSearch.setDrivingPolicy(0);
				mMKSearch.drivingSearch(null, start, null, end);
			} else if (getIntent().getStringExtra("goType") != null
					&& getIntent().getStringExtra("goType").equals("bus")) {//公交
				// The transit search needs a city; here it comes from the "city" extra.
				mMKSearch.transitSearch(city, start, end);
			}else{
				showToast("没有找到相关信息");
			}

		}

	}

	// 搜索路线
	private void searchRoutePlan(double longitude, double latitude, String city) {
		// Called from the location listener with the device position and its city; the end point
		// comes from the "shopLatitude" and "shopLongitude" extras, defaulting to 0.
		MyApplication app = (MyApplication) this.getApplication();
		if (app.mBMapManager == null) {
			showToast("查找线路失败");
		} else {
			// 第一步，创建搜索对象
			mMKSearch = new MKSearch();
			// 第二步，创建监听类
			mMKSearch.init(app.mBMapManager, new MySearchListener());
			// 第三步，初始化成员列表
			MKPlanNode start = new MKPlanNode();
			start.pt = new GeoPoint((int) (1E6 * latitude),
					(int) (1E6 * longitude));// 经纬度
			MKPlanNode end = new MKPlanNode();
			end.pt = new GeoPoint(
					(int) (1E6 * getIntent().getDoubleExtra("shopLatitude", 0)),
					(int) (1E6 * getIntent().getDoubleExtra("shopLongitude", 0)));// 经纬度
			Log.i(TAG, "start_lat:" + latitude + " long：" + longitude);
			Log.i(TAG,
					"end_lat:" + getIntent().getDoubleExtra("shopLatitude", 0)
							+ " long："
							+ getIntent().getDoubleExtra("shopLongitude", 0));

			// 第四步，发起检索
			if (getIntent().getStringExtra("goType") != null
					&& getIntent().getStringExtra("goType").equals("walk")) {
				tvBusLine.setVisibility(View.GONE);
				busLineLayout.setVisibility(View.INVISIBLE);
				detailLineAndMapLayout.setVisibility(View.VISIBLE);
				mMKSearch.walkingSearch(null, start, null, end);

			} else if (getIntent().getStringExtra("goType") != null
					&& getIntent().getStringExtra("goType").equals("car")) {
				tvBusLine.setVisibility(View.GONE);
				busLineLayout.setVisibility(View.INVISIBLE);
				detailLineAndMapLayout.setVisibility(View.VISIBLE);
				mMKSearch.setDrivingPolicy(0);
				mMKSearch.drivingSearch(null, start, null, end);
			} else if (getIntent().getStringExtra("goType") != null
					&& getIntent().getStringExtra("goType").equals("bus")) {
				mMKSearch.transitSearch(city, start, end);
			} else {
				showToast("没有找到相关信息");
			}

		}
	}

	/**
	 * 初始化等待dialog
	 */
	public void initProgressBar() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);// 设置点击屏幕其他地方是否有效
	}

	/**
	 * 显示进度条dialog
	 */
	public void showProgressBar() {
		// Dismissing first means repeated calls leave a single dialog showing.
		progressDialog.dismiss();
		progressDialog.show();
	}

	/**
	 * 取消进度条dialog
	 */
	public void dimssProgressBar() {
		progressDialog.dismiss();
	}

	/**
	 * 路线适配器
	 *
	 */
	private class MyAdapterLine extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapterLine(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the field on each call, so clearing and refilling lineListData followed by
			// notifyDataSetChanged updates the list.
			return lineListData.size();
		}

		@Override
		public Object getItem(int position) {
			// The click handlers use the row position directly, so item and id are not needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.listview_item_line_list, null);
				holder = new ViewHolder();
				holder.tvBus = (TextView) convertView.findViewById(R.id.tvBus);
				holder.tvDistance = (TextView) convertView
						.findViewById(R.id.tvDistance);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				holder.tvLineCount = (TextView) convertView
						.findViewById(R.id.tvLineCount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvLineCount.setText((position + 1) + "");// 顺序
			holder.tvBus.setText(lineListData.get(position).get("bus")
					.toString());// 路线

			// An empty "time" marks the placeholder row written after a failed search.
			if (lineListData.get(position).get("time").toString().equals("")) {//没有耗时信息
				holder.tvTime.setText("");// 耗时
			} else {
				// Integer division happens before the conversion to double, so "1250" gives 20 and
				// shows "20分".
				double time = (Integer.parseInt(lineListData.get(position)
						.get("time").toString())) / 60;
				DecimalFormat dfTime = new DecimalFormat("#");
				holder.tvTime.setText(dfTime.format(time) + "分");// 耗时

			}
			if (lineListData.get(position).get("distance").toString()
					.equals("")) {
				holder.tvDistance.setText("");// 距离
			} else {
				// The value is scaled by 0.001; "#.00" drops the leading zero below 1, so 850
				// gives ".85" and is shown as "0.85千米", while 2500 shows "2.50千米".
				double distance = (Integer.parseInt(lineListData.get(position)
						.get("distance").toString())) * (0.001);// 换算单位并四舍五入
				DecimalFormat df = new DecimalFormat("#.00");
				if (distance < 1) {// 不足1千米时补上前导0
					holder.tvDistance.setText("0" + df.format(distance) + "千米");// 距离

				} else {
					holder.tvDistance.setText(df.format(distance) + "千米");// 距离
				}

			}

			return convertView;
		}
	}

	/**
	 * 详细路线适配器
	 *
	 */
	private class MyAdapterDetailLine extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapterDetailLine(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the field on each call, so it follows a list replaced by the walking or
			// driving callback.
			return arrayListDetailLine.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewDetailHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.listview_item_detail_line_list, null);
				holder = new ViewDetailHolder();
				holder.tvBusLines = (TextView) convertView
						.findViewById(R.id.tvBusLines);
				holder.tvLineCount = (TextView) convertView
						.findViewById(R.id.tvLineCount);
				convertView.setTag(holder);
			} else {
				holder = (ViewDetailHolder) convertView.getTag();
			}

			// Rows are numbered from 1 in list order.
			holder.tvBusLines.setText(arrayListDetailLine.get(position));// 详细路线
			holder.tvLineCount.setText((position + 1) + "");

			return convertView;
		}
	}

	// 自定义ViewHolder
	public final class ViewHolder {
		/**
		 * Cached on each plan-list row view through setTag.
		 */
		public TextView tvBus;
		public TextView tvDistance;
		public TextView tvTime;
		public TextView tvLineCount;// 顺序
	}

	// 自定义详细路线ViewHolder
	public final class ViewDetailHolder {
		public TextView tvBusLines;
		public TextView tvLineCount;
	}

	/**
	 * 获取定位信息监听器
	 *
	 */
	class MyLocationListenner implements BDLocationListener {// 定位监听器
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is skipped; the client keeps reporting until a city is known.
			if (location == null) {
				return;
			}
			// Receive Location
			StringBuffer sb = new StringBuffer(256);
			sb.append("\n纬度 : ");
			sb.append(location.getLatitude());
			sb.append("\n经度 : ");
			sb.append(location.getLongitude());

			// The search starts only once the fix carries a non-empty city, which transitSearch
			// needs; the client is then stopped, so later fixes do not start more searches.
			if (location.getCity() != null && !location.getCity().equals("")) {
				searchRoutePlan(location.getLongitude(),
						location.getLatitude(), location.getCity()); // 定位成功后搜索路线
				mLocClient.stop();
				Log.i(TAG, "gps定位停止");
			}

			Log.i(TAG, "定位信息：" + sb.toString());
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	class MySearchListener implements MKSearchListener {// 搜索结果监听器

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {

		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			// Only a null result is treated as failure here; the step list is replaced and route 0
			// of plan 0 is drawn without removing existing overlays.
			Log.i(TAG, "onGetDrivingRouteResult返回驾乘路线搜索结果");
			dimssProgressBar();
			if (res == null) {
				showToast("抱歉！未找到结果！");
				return;
			}

			// 显示详细路线
			arrayListDetailLine = carLinesDetail(res);
			adapterDetailLine.notifyDataSetChanged();
			RouteOverlay routeOverlay = new RouteOverlay(MapActivity.this,
					mMapView);
			// 此处仅展示一个方案
			routeOverlay.setData(res.getPlan(0).getRoute(0));
			mMapView.getOverlays().add(routeOverlay);
			mMapView.refresh();
			// 路线绘制结束

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
			Log.i(TAG, "公交搜索结果onGetTransitRouteResult");
			dimssProgressBar();
			// 错误号为4时输出起终点的候选信息
			if (error == 4) {

				ArrayList<MKPoiInfo> stPois = res.getAddrResult().mStartPoiList;
				ArrayList<MKPoiInfo> enPois = res.getAddrResult().mEndPoiList;

				for (int i = 0; i < stPois.size(); i++) {
					MKPoiInfo mkPoiInfo = stPois.get(i);
					Log.i(TAG, "pt:" + mkPoiInfo.pt);
					Log.i(TAG, "pt_lat:" + mkPoiInfo.pt.getLatitudeE6());
					Log.i(TAG, "pt_lng:" + mkPoiInfo.pt.getLongitudeE6());
				}

				for (int i = 0; i < enPois.size(); i++) {
					MKPoiInfo mkPoiInfo = enPois.get(i);
					Log.i(TAG, "pt:" + mkPoiInfo.pt);
					Log.i(TAG, "pt_lat:" + mkPoiInfo.pt.getLatitudeE6());
					Log.i(TAG, "pt_lng:" + mkPoiInfo.pt.getLongitudeE6());
				}
				showToast("抱歉！未找到结果！");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("bus", "没有找到结果");// 路线
				map.put("distance", "");// 距离
				map.put("endPoint", "");// 目的地
				map.put("startPoint", "");// 出发地
				map.put("time", "");// 耗时
				lineListData.clear();// 清除数据
				lineListData.add(map);
				adapterLine.notifyDataSetChanged();
				return;
			}
			Log.i(TAG, "error:" + error);
			// Any other non-zero error or a null result gets the same placeholder row, whose empty
			// distance and time fields the adapter shows blank.
			if (error != 0 || res == null) {
				showToast("抱歉，未找到结果");

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("bus", "没有找到结果");// 路线
				map.put("distance", "");// 距离
				map.put("endPoint", "");// 目的地
				map.put("startPoint", "");// 出发地
				map.put("time", "");// 耗时
				lineListData.clear();// 清除数据
				lineListData.add(map);
				adapterLine.notifyDataSetChanged();
				return;
			}

			// Set before the rows are built so a click on any row can read its plan.
			showResultMap = res;
			// 显示公交线路

			int planNum = res.getNumPlan();
			lineListData.clear();

			// One row per plan, in the same order as getPlan(i), so a row's position selects its
			// plan.
			for (int i = 0; i < planNum; i++) {// 路线数目
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("bus", res.getPlan(i).getContent());// 路线
				map.put("distance", res.getPlan(i).getDistance());// 距离
				map.put("endPoint", res.getPlan(i).getEnd());// 目的地
				map.put("startPoint", res.getPlan(i).getEnd());
				map.put("time", res.getPlan(i).getTime());// 耗时
				lineListData.add(map);

			}

			// The list refresh is posted to the handler's thread, while busLinesDetail below runs
			// within this callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					adapterLine.notifyDataSetChanged();
				}

			});

			// Builds line_content and line_logo that the plan list click handler copies into the
			// detail list.
			busLinesDetail(res);// 获取详细路线内容，用于显示
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
			// As with driving, only a null result is treated as failure; otherwise the steps are
			// listed and route 0 of plan 0 is drawn.
			dimssProgressBar();
			if (res == null) {
				Log.w(TAG, "没有搜索到步行路线信息");
				showToast("抱歉！未找到结果！");
				return;
			} else {
				// 显示详细路线
				arrayListDetailLine = walkLinesDetail(res);
				adapterDetailLine.notifyDataSetChanged();
			}
			RouteOverlay routeOverlay = new RouteOverlay(MapActivity.this,
					mMapView);
			// 此处仅展示一个方案
			routeOverlay.setData(res.getPlan(0).getRoute(0));
			mMapView.getOverlays().add(routeOverlay);
			mMapView.refresh();
			// 路线绘制结束
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			Log.i(TAG, "公交车详情信息搜索结果onGetBusDetailResult");
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			Log.i(TAG, "联想词信息搜索结果onGetSuggestionResult");
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
			Log.i(TAG, "onGetPoiDetailSearchResult");
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
			// The POI callback only logs counts and the first entry's fields.
			Log.i(TAG, "返回poi搜索结果 onGetPoiResult");
			String msg = "城市列表页的结果数:" + res.getCityListNum() + "\n本次poi搜索的总结果数"
					+ res.getNumPois() + "\n第一个信息的名称："
					+ res.getPoi(0).name + "\n第一个信息的城市："
					+ res.getPoi(0).city + "\n第一个信息的地址："
					+ res.getPoi(0).address + "\n第一个信息的电话："
					+ res.getPoi(0).phoneNum;
			Log.i(TAG, "poi搜索结果:" + msg);
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int error) {
			Log.i(TAG, "此处理短串请求返回结果onGetShareUrlResult");
		}

	}
}
