/*
 * Takes up to five product name and count pairs plus an address, phone and note, checks them, and
 * geocodes the address with the Baidu map search. It then posts the order and its coordinates to
 * the server. Control runs from the finish button through checkIndent and searchAddress to the
 * geocode callback, which calls addIndentMsgToServer, whose response handler shows the outcome.
 * The joined name and count strings wait in globalProductName and globalProductCount while the
 * geocode runs. The progress dialog and HTTP client are created in goWork during onCreate, so they
 * exist before any click can reach them.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.dralaren.util.SharedPreferenceUtil;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下订单界面<br>
 * -> 实现布局<br>
 * -> 检查数据<br>
 * -> 提交后台<br>
 */
public class IndentMeActivity extends MyActivity {
	private static final String TAG = "IndentActivity";
	
	// 布局 
	private TextView tvTitle = null;
	private ImageView ivBtnBack = null;
	private Button ivBtnFinish = null;
	/**
	 * Shared hint shown whenever a filled name row has an empty count.
	 */
	private String strHintCount = "请输入订单数量";
	/**
	 * Name fields pair with the count fields below by position: etNameOne goes with etCountOne,
	 * and so on.
	 */
	private EditText etNameOne = null;		// 订单名字 
	private EditText etNameTwo = null;
	private EditText etNameThree = null;
	private EditText etNameFour = null;
	private EditText etNameFive = null;
	
	private EditText etCountOne = null;		// 订单数量 
	private EditText etCountTwo = null;
	private EditText etCountThree = null;
	private EditText etCountFour = null;
	private EditText etCountFive = null;
	
	private EditText etAddress = null;		// 地址 
	private EditText etTel = null;			// 电话 
	private EditText etNote = null;			// 备注
	
	// 网络请求
	private AsyncHttpClient asyncHttpClient = null;
	
	// 等待进度条  
	private ProgressDialog progressDialog = null;
	
	// 百度地图模块 
	private MKSearch mMKSearch = null;	// 搜索 
	
	// 临时存储订单内容 
	private String globalProductName;
	/**
	 * Filled only after checkIndent passes all checks, then read later by addIndentMsgToServer
	 * after the asynchronous geocode returns.
	 */
	private String globalProductCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 百度地图 
		MyApplication app = (MyApplication)this.getApplication();
		// The map manager lives on the application object and is created and initialised only when
		// absent, so later activities reuse the same instance that searchAddress hands to
		// MKSearch.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);	// 初始化BMapManager
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", 
					new MyApplication.MyGeneralListener());
		}
		
		// 设置布局
		setContentView(R.layout.activity_indent_me);
	
		// initParam must run before setListener, because the listeners are attached to the views
		// it looks up.
		initParam();
		setListener();
		
		// Creates the progress dialog and HTTP client that checkIndent and searchAddress depend
		// on.
		goWork();
	}
	
	/** 初始化各个控件和变量 */
	private void initParam() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		ivBtnFinish = (Button) findViewById(R.id.ivBtnFinish);
		etNameOne = (EditText) findViewById(R.id.etNameOne);
		etNameTwo = (EditText) findViewById(R.id.etNameTwo);
		etNameThree = (EditText) findViewById(R.id.etNameThree);
		etNameFour = (EditText) findViewById(R.id.etNameFour);
		etNameFive = (EditText) findViewById(R.id.etNameFive);
		
		etCountOne = (EditText) findViewById(R.id.etCountOne);
		etCountTwo = (EditText) findViewById(R.id.etCountTwo);
		etCountThree = (EditText) findViewById(R.id.etCountThree);
		etCountFour = (EditText) findViewById(R.id.etCountFour);
		etCountFive = (EditText) findViewById(R.id.etCountFive);
		
		etAddress = (EditText) findViewById(R.id.etAddress);
		etTel = (EditText) findViewById(R.id.etTel);
		etNote = (EditText) findViewById(R.id.etNote);
	}
	
	/** 设置监听器 */
	private void setListener() {
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IndentMeActivity.this.finish();
			}
		});
		
		// Finish starts validation; a successful check leads on to geocoding and the upload.
		ivBtnFinish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkIndent();
			}
		});
	}
	
	/** 根据完成Activity工作 */
	private void goWork() {
		initProgressBar();
		
		tvTitle.setText("下订单");
		ivBtnFinish.setVisibility(View.VISIBLE);
		
		asyncHttpClient = new AsyncHttpClient();
	}

	/**
	 * Declared by MyActivity; this screen does nothing with server messages.
	 */
	@Override
	public void getMessage(String serverMsg) {
	}
	
	
	/** 检查输入订单格式 
	 * 成功后 -> 搜索订单坐标 */
	private void checkIndent() {
		// 获取各项值 
		String productName = "";
		String productCount = "";
		
		// Cleared first, so a failed check never leaves an earlier order's values behind.
		globalProductName  = "";
		globalProductCount = "";
		
		// 检查订单 
		if (etNameOne.getText().toString().equals("") && 
			etNameTwo.getText().toString().equals("") && 
			etNameThree.getText().toString().equals("") && 
			etNameFour.getText().toString().equals("") && 
			etNameFive.getText().toString().equals("")) {
			// Reached only when all five name fields are empty; count fields alone never make an
			// order.
			showToast("请至少输入一个订单");
			return;
		} 
		
		// 根据订单信息获取订单名称和数量 
		if (!etNameOne.getText().toString().equals("")) {
			// Row one uses plain assignment because it is the first piece of the string. Rows
			// whose name is empty are skipped even if a count was typed.
			productName = etNameOne.getText().toString() + ",";
			// A filled name requires its count. The method returns before address and phone are
			// checked, so the user sees one message at a time.
			if (etCountOne.getText().toString().equals("")) {
				showToast(strHintCount);
				return;
			}
			productCount = etCountOne.getText().toString() + ",";
		}
				
		if (!etNameTwo.getText().toString().equals("")) {
			productName += etNameTwo.getText().toString() + ",";
			if (etCountTwo.getText().toString().equals("")) {
				showToast(strHintCount);
				return;
			}
			productCount += etCountTwo.getText().toString() + ",";
		}
				
		if (!etNameThree.getText().toString().equals("")) {
			productName += etNameThree.getText().toString() + ",";
			if (etCountThree.getText().toString().equals("")) {
				showToast(strHintCount);
				return;
			}
			productCount += etCountThree.getText().toString() + ",";
		}
		
		if (!etNameFour.getText().toString().equals("")) {
			productName += etNameFour.getText().toString() + ",";
			if (etCountFour.getText().toString().equals("")) {
				showToast(strHintCount);
				return;
			}
			productCount += etCountFour.getText().toString() + ",";
		}
		
		if (!etNameFive.getText().toString().equals("")) {
			productName += etNameFive.getText().toString() + ",";
			if (etCountFive.getText().toString().equals("")) {
				showToast(strHintCount);
				return;
			}
			productCount += etCountFive.getText().toString() + ",";
		}
		
		// 获取地址等信息 
		if (etAddress.getText().toString().equals("")) {
			// Address is checked before phone; the address text is also what gets geocoded.
			showToast("请输入地址");
			return;
		}
		if (etTel.getText().toString().equals("")) {
			showToast("请输入电话");
			return;
		}
		
		// 去掉末尾的逗号
		if (!productName.trim().equals("")) {
			// Drops the trailing comma from each list. Example: names A and C in rows one and
			// three with counts 2 and 5 give "A,C," and "2,5,", which become "A,C" and "2,5".
			productName = productName.substring(0, productName.length() - 1);
			if (!productCount.trim().equals("")) {
				productCount = productCount.substring(0, productCount.length() - 1);
			}
		}
		
		// 保存字段 
		globalProductName = productName;
		globalProductCount = productCount;
		
		// The geocode needs the network, so without a connection the order stops here after only a
		// toast.
		if (HttpRequest.isNetworkConnected(getApplicationContext())) {
			// 搜索地址
			searchAddress();
		} else {
			showToast(R.string.msg_no_conn);
		}
	}
	
	/** 添加订单信息到服务器 
	 * lng->订单所在经度 lat->订单所在纬度 */
	private void addIndentMsgToServer(String lat, String lng) {
		// 请求地址
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_add_placing_order);
		
		// 请求参数
		RequestParams params = new RequestParams();
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
		
		// Name and count lists stay comma-separated and aligned by position, so the server pairs
		// the nth name with the nth count.
		params.put("productOrder.productName", globalProductName);
		params.put("productOrder.productCount", globalProductCount);
		params.put("productOrder.shopId", "test");				// 商家ID 
		params.put("productOrder.username", userMsg.getUserName());
		params.put("productOrder.userAddress", etAddress.getText().toString());
		params.put("productOrder.userTel", etTel.getText().toString());
		params.put("productOrder.remarks", etNote.getText().toString());
		
		// 地址坐标，详情地址坐标优先 
		if (!lng.equals("") && !lat.equals("")) {
			// Geocoded coordinates are used only when both are non-empty.
			params.put("productOrder.userLng", lng);
			params.put("productOrder.userLat", lat);
		} else {
			// If either geocoded value is empty, the device location saved in preferences is sent
			// instead.
			params.put("productOrder.userLng", setting.getLocationLongitude());
			params.put("productOrder.userLat", setting.getLocationLatitude());
		}
		
		// 执行Post方法
		asyncHttpClient.post(IndentMeActivity.this, url, params, new JsonHttpResponseHandler() {
			// 失败函数 
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable error) {
				// Status 408 gets a timeout message; every other failure shows the generic server
				// error.
				if(statusCode == 408){
					IndentMeActivity.this.showToast("连接超时");
				}else{
					IndentMeActivity.this.showToast(R.string.msg_server_error);
				}
				
				// 记录Log
				Log.e(TAG, "addIndentMsgToServer结果异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
					
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	        	
	        	// 获取Json字段
	        	try {
					// The server reports the result in a boolean field named flag. If flag is
					// missing, a JSONException is logged and no toast is shown.
					if (response.getBoolean("flag")) {
						IndentMeActivity.this.showToast("下订单成功");
					} else {
						IndentMeActivity.this.showToast("下订单失败");
					}
				} catch (JSONException e) {
					// 解析异常
					Log.e(TAG, "addIndentMsgToServer解析Json异常");
					e.printStackTrace();
				}
	        	
	        	// Runs after both the success and parse-error paths, so the dialog opened in
	        	// searchAddress is closed either way.
	        	dimssProgressBar();
	        }
	    });
	}
	
	/** 初始化进度条 */
	public void initProgressBar() {
		// Touches outside the dialog do not dismiss it while a search or upload is running.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	/** 显示进度条 */
	public void showProgressBar() {
		// Dismissing first means a second call does not stack a new show on a dialog that is
		// already visible.
		progressDialog.dismiss();
		progressDialog.show();
	}
	
	/** 取消进度条 */
	public void dimssProgressBar() {
		progressDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 释放资源
		if (asyncHttpClient != null) {
			// The post was tied to this activity's context, so cancelling by context stops its
			// callbacks from reaching a destroyed screen.
			asyncHttpClient.cancelRequests(this, true);
		}
	}
	
	/**
	 * Shows the progress dialog, builds a new MKSearch on the shared map manager, and geocodes the
	 * typed address within the city stored in preferences. The listener only handles address
	 * results; all other callbacks are empty.
	 */
	private void searchAddress() {
		// 搜索地址
		showProgressBar();
		
		// 搜索器 
		mMKSearch = new MKSearch();
		
		// 获取城市 
		SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
		
		MyApplication app = (MyApplication)this.getApplication();
		mMKSearch.init(app.mBMapManager, new MKSearchListener() {

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// The dialog is closed at once, but on a geocode result addIndentMsgToServer keeps
				// the upload running without reopening it, and its handler dismisses again.
				dimssProgressBar();
				
				// A non-zero error code means the search failed; the order is not sent and the
				// user is asked to re-enter the address.
				if (error != 0) {
					String str = String.format("错误号：%d", error);
					Log.e(TAG, "获取地址信息异常，错误号：" + str);
					showToast("获取地址信息异常，请重新输入");
				} else {
					// The E6 values are degrees times one million, so 39915000 becomes 39.915.
					// Adding "" turns each double into the string passed on, with latitude first
					// to match the method's parameter order.
					if (res.type == MKAddrInfo.MK_GEOCODE) {
						// 经纬度地址
						String strInfo = String.format("纬度：%f 经度：%f",
						res.geoPt.getLatitudeE6() / 1e6, res.geoPt.getLongitudeE6() / 1e6);
						
						// 添加信息到服务器
						addIndentMsgToServer(res.geoPt.getLatitudeE6() / 1e6 + "", 
								res.geoPt.getLongitudeE6() / 1e6 + "");
					}
					// A reverse-geocode result does not lead to an upload; it shows the same
					// re-enter message as an error.
					if (res.type == MKAddrInfo.MK_REVERSEGEOCODE) {
						// 反地址信息
						String strInfo = res.strAddr;
						showToast("获取地址信息异常，请重新输入");
					}
				}
			}
			
			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			}
			
			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {
			}
			
			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
			}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
			}
			
			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
			}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
			}
			
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
			}
		});
		
		// The city from preferences narrows the search; the result arrives later in
		// onGetAddrResult.
		mMKSearch.geocode(etAddress.getText().toString(), setting.getCity());
	}
}
