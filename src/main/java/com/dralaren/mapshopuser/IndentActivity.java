/*
 * Takes an order of up to five product name and count rows, plus address, phone and note, and
 * posts it to the server with coordinates for the address. The finish button runs checkIndent,
 * which validates the form and joins the rows into comma-separated strings kept in
 * globalProductName and globalProductCount. If the network is up, searchAddress geocodes the typed
 * address with Baidu MKSearch. Its onGetAddrResult callback then calls addIndentMsgToServer, which
 * sends the form and reports the JSON "flag" as a toast. The progress dialog is shown before
 * geocoding and dismissed by the geocode callback and again by each HTTP callback.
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
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class IndentActivity extends MyActivity {
	private static final String TAG = "IndentActivity";
	private AsyncHttpClient asyncHttpClient;
	/**
	 * Comma-joined names and counts built by checkIndent and read later by addIndentMsgToServer;
	 * both are reset to empty at the start of every check and set only after the whole form passes
	 * validation.
	 */
	private String globalProductName;
	private String globalProductCount;
	private String strHintCount = "请输入订单数量";
	
	private TextView tvTitle;
	
	private ImageView ivBtnBack;
	private Button ivBtnFinish;
	
	private EditText etNameOne;
	private EditText etCountOne;
	private EditText etNameTwo;
	private EditText etCountTwo;
	private EditText etNameThree;
	private EditText etCountThree;
	private EditText etNameFour;
	private EditText etCountFour;
	private EditText etNameFive;
	private EditText etCountFive;
	private EditText etAddress;
	private EditText etTel;
	private EditText etNote;
	
	private MKSearch mMKSearch;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication app = (MyApplication)this.getApplication();
		// The map manager is created once and kept on the application object, so later visits
		// reuse it; searchAddress passes it to MKSearch.init.
		if(app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new MyApplication.MyGeneralListener());
		}
		setContentView(R.layout.activity_indent);
		// Order matters: initParam binds the views that setListener and goWork dereference, and
		// goWork creates the dialog and HTTP client used after a click.
		initParam();
		setListener();
		goWork();
	}
	/**
	 * 作用：初始化参数
	 */
	private void initParam()
	{
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		ivBtnBack = (ImageView)findViewById(R.id.ivBtnBack);
		ivBtnFinish = (Button)findViewById(R.id.ivBtnFinish);
		etNameOne = (EditText)findViewById(R.id.etNameOne);
		etNameTwo = (EditText)findViewById(R.id.etNameTwo);
		etNameThree = (EditText)findViewById(R.id.etNameThree);
		etNameFour = (EditText)findViewById(R.id.etNameFour);
		etNameFive = (EditText)findViewById(R.id.etNameFive);
		etCountOne = (EditText)findViewById(R.id.etCountOne);
		etCountTwo = (EditText)findViewById(R.id.etCountTwo);
		etCountThree = (EditText)findViewById(R.id.etCountThree);
		etCountFour = (EditText)findViewById(R.id.etCountFour);
		etCountFive = (EditText)findViewById(R.id.etCountFive);
		etAddress = (EditText)findViewById(R.id.etAddress);
		etTel = (EditText)findViewById(R.id.etTel);
		etNote = (EditText)findViewById(R.id.etNote);
	}
	/**
	 * 作用：设置监听器
	 */
	private void setListener()
	{
		ivBtnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		ivBtnFinish.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				checkIndent();
			}
		});
	}
	/**
	 * 作用：开始工作
	 */
	private void goWork()
	{
		initProgressBar();
		tvTitle.setText("下订单");
		ivBtnFinish.setVisibility(View.VISIBLE);
		// Requests are posted with this activity as context, so onDestroy can cancel them through
		// this client.
		asyncHttpClient = new AsyncHttpClient();
	}
	
	@Override
	public void getMessage(String serverMsg)
	{
		
	}
	
	/**
	 * 作用：检测所要下的订单。以进行一步判断
	 */
	private void checkIndent()
	{
		String pName = "",pCount = "";
		globalProductName = "";
		globalProductCount = "";
		// Rows are checked only by their name field; a row with a count but no name is ignored,
		// while a named row with an empty count stops the whole check with the count hint.
		if(etNameOne.getText().toString().equals("")
				&& etNameTwo.getText().toString().equals("")
				&& etNameThree.getText().toString().equals("")
				&& etNameFour.getText().toString().equals("")
				&& etNameFive.getText().toString().equals(""))
		{
			showToast("请至少输入一个订单");
		}
		else
		{
			// Example: row one "apple"/"2" and row three "pear"/"5" give pName "apple,pear," and
			// pCount "2,5,", trimmed below to "apple,pear" and "2,5". Names and counts stay
			// aligned by position.
			if(!etNameOne.getText().toString().equals(""))
			{
				//商品名称
				pName = etNameOne.getText().toString() + ",";
				//商品数量
				if(etCountOne.getText().toString().equals(""))
				{
					showToast(strHintCount);
					return;
				}
				pCount = etCountOne.getText().toString() + ",";
			}
			if(!etNameTwo.getText().toString().equals(""))
			{
				pName += etNameTwo.getText().toString() + ",";
				if(etCountTwo.getText().toString().equals(""))
				{
					showToast(strHintCount);
					return;
				}
				pCount += etCountTwo.getText().toString() + ",";
			}
			if(!etNameThree.getText().toString().equals(""))
			{
				pName += etNameThree.getText().toString() + ",";
				if(etCountThree.getText().toString().equals(""))
				{
					showToast(strHintCount);
					return;
				}
				pCount += etCountThree.getText().toString() + ",";
			}
			if(!etNameFour.getText().toString().equals(""))
			{
				pName += etNameFour.getText().toString() + ",";
				if(etCountFour.getText().toString().equals(""))
				{
					showToast(strHintCount);
					return;
				}
				pCount += etCountFour.getText().toString() + ",";
			}
			if(!etNameFive.getText().toString().equals(""))
			{
				pName += etNameFive.getText().toString() + ",";
				if(etCountFive.getText().toString().equals(""))
				{
					showToast(strHintCount);
					return;
				}
				pCount += etCountFive.getText().toString() + ",";
			}
			//检测是否填写了地址
			if(etAddress.getText().toString().equals(""))
			{
				showToast("请输入地址");
			}
			//再检测其电话是否编写
			else if(etTel.getText().toString().equals(""))
			{
				showToast("请输入电话");
			}
			else
			{
				if(!pName.trim().equals(""))
				{
					//去除最后面的“,”符号
					pName = pName.substring(0, pName.length() - 1);
					if(!pCount.trim().equals(""))
					{
						//去除最后面的“,”符号
						pCount = pCount.substring(0, pCount.length() - 1);
					}
				}
				globalProductName = pName;
				globalProductCount = pCount;
				//进行添加服务器操作
				if (HttpRequest.isNetworkConnected(getApplicationContext()))
				{
					//前向地理编码
					searchAddress();
				}
				else
				{
					showToast(R.string.msg_no_conn);
				}
			}
		}
	}
	
	/**
	 * Empty coordinate strings are the signal, used when geocoding fails, to send the saved
	 * location instead; the shop id comes from the launching intent's "shopId" extra.
	 */
	private void addIndentMsgToServer(String addressLat, String addressLng)
	{
		String url = getString(R.string.interface_url) 
				+ getString(R.string.interface_add_placing_order);
		RequestParams params = new RequestParams();
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
		
		//封装各种参数信息
		params.put("productOrder.productName", globalProductName);//商品名称
		params.put("productOrder.productCount", globalProductCount);//商品数量
		params.put("productOrder.shopId", getIntent().getStringExtra("shopId"));//门店编号
		params.put("productOrder.username", userMsg.getUserName());
		params.put("productOrder.userAddress", etAddress.getText().toString());
		params.put("productOrder.userTel", etTel.getText().toString());
		params.put("productOrder.remarks", etNote.getText().toString());
		//地理编码无结果时使用已保存的定位坐标
		if(addressLng.equals("") || addressLat.equals(""))
		{
			params.put("productOrder.userLng", setting.getLocationLongitude());
			params.put("productOrder.userLat", setting.getLocationLatitude());
		}
		else
		{
			params.put("productOrder.userLng", addressLng);
			params.put("productOrder.userLat", addressLat);
		}
		//开始post
		asyncHttpClient.post(IndentActivity.this, url, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response)
			{
				try
				{
					// A response without a boolean "flag" throws JSONException, which is only
					// logged; the dialog is still dismissed because the dismiss call sits after
					// the try/catch.
					if(response.getBoolean("flag"))
					{
						showToast("下订单成功");
					}
					else
					{
						showToast("下订单失败");
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, "addIndentMsgToServer解析Json异常");
					e.printStackTrace();
				}
				//关闭进度条
				dimssProgressBar();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				// Status 408 gets its own timeout toast; every other failure status shows the
				// generic server error message.
				if(statusCode == HttpStatus.SC_REQUEST_TIMEOUT)
				{
					showToast("连接超时");
				}
				else
				{
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "addIndentMsgToServer结果异常,errorCode:" + statusCode);
				//关闭进度条
				dimssProgressBar();
			}
		});
		
	}
	
	/**
	 * 作用：初始化进度对话框
	 */
	public void initProgressBar()
	{
		// Touching outside the dialog does not close it, so the user cannot dismiss it while
		// geocoding or posting is in progress.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * 作用：显示进度对话框
	 */
	public void showProgressBar()
	{
		// Dismisses any showing instance before calling show again, so a second submission reuses
		// the same dialog object.
		progressDialog.dismiss();
		progressDialog.show();
	}
	
	/**
	 * 作用：隐藏进度对话框
	 */
	public void dimssProgressBar()
	{
		progressDialog.dismiss();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(asyncHttpClient != null)
		{
			// Cancels pending requests started with this activity as context, with interruption
			// allowed, when the activity is destroyed.
			asyncHttpClient.cancelRequests(this, true);
		}
	}
	
	/**
	 * 作用：对所填写的地址进行地理编码，得到坐标后提交订单
	 */
	private void searchAddress()
	{
		//显示进度条
		showProgressBar();
		// A new search object is built for each submission and bound to the application's map
		// manager before geocode is called.
		mMKSearch = new MKSearch();
		SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
		MyApplication app = (MyApplication)this.getApplication();
		
		mMKSearch.init(app.mBMapManager, new MKSearchListener()
		{
			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error)
			{

			}
			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type,int error)
			{

			}
			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error)
			{

			}
			@Override
			public void onGetPoiDetailSearchResult(int type, int error)
			{

			}
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error)
			{

			}
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error)
			{

			}
			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError)
			{

			}
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error)
			{

			}
			// The dialog is dismissed here and dismissed again in the HTTP callbacks; the second
			// dismiss is harmless because dismissing an already hidden dialog is allowed.
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error)
			{
				//关闭进度条
				dimssProgressBar();
				// A failed lookup posts the order with the saved location coordinates.
				if (error != 0)
				{
					String str = String.format("错误号：%d", error);
					Log.e(TAG, "获取地址信息异常，错误号：" + str);
					addIndentMsgToServer("", "");
				}
				else
				{
					//0：地理编码
					if (res.type == MKAddrInfo.MK_GEOCODE)
					{
						//地理编码:通过地址检索坐标点
						final String strInfo = String.format("纬度：%f 经度：%f", 
								res.geoPt.getLatitudeE6()/1e6,res.geoPt.getLongitudeE6()/1e6);
						// Coordinates arrive as integer microdegrees; dividing by 1e6 turns, for
						// example, 39915000 into 39.915. Latitude is passed first, matching the
						// parameter order of addIndentMsgToServer.
						addIndentMsgToServer(res.geoPt.getLatitudeE6()/1e6 + "",
								res.geoPt.getLongitudeE6()/1e6 + "");
					}
					//1：反地理编码
					if (res.type == MKAddrInfo.MK_REVERSEGEOCODE)
					{
						//反地理编码：通过坐标点检索详细地址及周边poi
						String strInfo = res.strAddr;
					}
				}
			}
		});
		// Searches the typed address within the saved city; the result is delivered to
		// onGetAddrResult above.
		mMKSearch.geocode(etAddress.getText().toString(), setting.getCity());
	}
}
