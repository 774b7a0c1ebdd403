/*
 * Runs a home grid of sixteen category buttons in four rows of four, where tapping a button
 * expands a paged grid of its subcategories under that button's row and tapping it again collapses
 * it. Category data comes from the asset shopType.txt, parsed once into gridViewData;
 * putViewPagerData then turns one category's "shopTypes" text into detailTypeData and splits it
 * into pages of twelve, each a three-column GridView. One ViewPager instance is shared by all four
 * rows and moved into the tapped row's container, with isHitHomeType recording which button is
 * open and pointOjbect holding the page dots that PageChangerListerner highlights. A Baidu
 * LocationClient, started only when the network is up, writes the city into the address label and
 * stores the coordinates in preferences. Grid items open a search screen with the chosen
 * subcategory, the address label text and the query text.
 */
package com.dralaren.mapshopuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.SharedPreferenceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IndexInnerDetailViewActivity extends MyActivity {
	private final static String TAG = "IndexActivity";
	/*	首页 从上到下布局*/
	private LinearLayout lineLayoutOne;
	private LinearLayout lineLayoutTwo;
	private LinearLayout lineLayoutThree;
	private LinearLayout lineLayoutFour;

	/*	布局*/
	private LinearLayout bigTypeLayout;
	/**
	 * Rows map to button positions: row one holds 0-3, row two 4-7, row three 8-11 and row four
	 * 12-15, and each row has its own detail container, animated wrapper and dot wrap below.
	 */
	private LinearLayout detailTypeLayout;		//主分类细项
	private LinearLayout queryLayout;
	private LinearLayout pointWrap;				//导航点布局

	/**
	 * Created in code, not found in the layout, and moved between the four detail containers. A
	 * view can have only one parent, so it must be detached by removeAllViews before it is added
	 * to another row.
	 */
	private ViewPager viewPagerDetailType;//查询项目ViewPager
	/**
	 * Per-row hosts for the shared pager; kept GONE and empty while their row is closed.
	 */
	private LinearLayout detailLayoutOne;	//首部项目布局
	private LinearLayout detailLayoutTwo;	//首部项目布局
	private LinearLayout detailLayoutThree;	//首部项目布局
	private LinearLayout detailLayoutFour;	//首部项目布局

	private LinearLayout btnCate;			//分类
	private LinearLayout btnEntertainment;	//娱乐
	private LinearLayout btnBeauty;			//美容
	private LinearLayout btnShopping;		//购物
	private LinearLayout btnHomeMaintain;	//家居维修
	private LinearLayout btnHotel;			//酒店
	private LinearLayout btnCarServer;		//汽车服务
	private LinearLayout btnBuild;			//建材装修
	private LinearLayout btnExercise;		//运动
	private LinearLayout btnMarried;		//婚恋
	private LinearLayout btnEducation;		//教育培训
	private LinearLayout btnBabySitter;		//保姆月嫂
	private LinearLayout btnPetServer;		//宠物服务
	private LinearLayout btnUsed;			//二手市场
	private LinearLayout btnClean;			//保洁
	private LinearLayout btnOtherServer;	//其他服务


	/*	布局 图*/
	private ImageView ivBtnQuery;
	private ImageView ivBtnArrows;
	private ImageView ivCate;
	private ImageView ivEntertainment;
	private ImageView ivBeauty;
	private ImageView ivShopping;
	private ImageView ivHomeMaintain;
	private ImageView ivHotel;
	private ImageView ivCarServer;
	private ImageView ivBuild;
	private ImageView ivExercise;
	private ImageView ivMarried;
	private ImageView ivEducation;
	private ImageView ivBabySitter;
	private ImageView ivPetServer;
	private ImageView ivUsed;
	private ImageView ivClean;
	private ImageView ivOtherServer;

	/*	底部导航点 布局*/
	private LinearLayout DetailLayoutOnePointWrap;
	private LinearLayout DetailLayoutTwoPointWrap;
	private LinearLayout DetailLayoutThreePointWrap;
	private LinearLayout DetailLayoutFourPointWrap;

	/**
	 * Per-row holders for the page dots built in putViewPagerData, one ImageView per page.
	 */
	private LinearLayout bottomPointOneWrap;
	private LinearLayout bottomPointTwoWrap;
	private LinearLayout bottomPointThreeWrap;
	private LinearLayout bottomPointFourWrap;

	/**
	 * Dot ImageViews of the pager now shown, in page order, so index i is the dot for page i;
	 * PageChangerListerner relies on this.
	 */
	private ArrayList<Object> pointOjbect;	//ViewPager点项目

	/**
	 * Page count of the open category, the count of subcategories divided by twelve and rounded
	 * up.
	 */
	private int pageSize = 0;	//主分类项目ViewPager页数

	/**
	 * Normal icons indexed by button position; only indexes 0-15 are read, matching the sixteen
	 * buttons.
	 */
	private int[] btnImage;
	/**
	 * Pressed icons, indexed the same way as btnImage.
	 */
	private int[] btnImage_down;
	/**
	 * Entry i is true while button i's pager is open; the click handlers use it to choose between
	 * closing and opening.
	 */
	private boolean[] isHitHomeType = new boolean[16];

	private TextView tvAddress;
	private EditText etQuery;//查询框

	private ScrollView scrollView;

	/**
	 * One map per top category, in button order; putViewPagerData reads the "shopTypes" value of
	 * the entry at the tapped position.
	 */
	private ArrayList<HashMap<String, Object>> gridViewData;
	/**
	 * Subcategory maps of the open category, read by key "name" and "id".
	 */
	private ArrayList<HashMap<String, Object>> detailTypeData;

	/**
	 * Made during activity construction on the main thread, so the delayed show and hide steps run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Coordinates of the latest fix as text, built by appending the double to an empty string.
	 */
	private String longitude;
	private String latitude;
	/**
	 * Created only when the network is connected and left null otherwise, which is why onStop and
	 * onDestroy check for null.
	 */
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initParam must run before setListenter, because the listeners attach to views it finds
		// and to the pager it creates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_inner_detail_view);


		initParam();
		setListenter();
	}
	class MyLocationListenner implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Each fix updates the label and coordinates; only a fix with a non-empty city stops
			// the client and saves the values, so until then fixes keep coming at the 3000 ms scan
			// span.
			if(location != null){
				// Built only for the log line at the end of this method.
				StringBuffer sb = new StringBuffer(256);
				sb.append("\n纬度 : ");
				sb.append(location.getLatitude());
				sb.append("\n经度 : ");
				sb.append(location.getLongitude());
				tvAddress.setText(location.getCity());
				longitude = location.getLongitude() + "";
				latitude = location.getLatitude() + "";
				if(location.getCity() != null && !location.getCity().equals("")){
					mLocClient.stop();
					// The same fix is written twice, once as the search coordinates and once as
					// the location coordinates with the city.
					SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
					setting.setSearchLongitude(longitude);
					setting.setSearcLatitude(latitude);

					setting.setLocationLatitude(latitude);
					setting.setLocationLongitude(longitude);
					setting.setLocationCity(location.getCity());
					Log.i(TAG, "gps定位停止");
				}
				Log.i(TAG, "定位信息：" + sb.toString());
			}
		}
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	private void initParam() {

		lineLayoutOne = (LinearLayout) findViewById(R.id.LineLayoutOne);
		lineLayoutTwo = (LinearLayout) findViewById(R.id.LineLayoutTwo);
		lineLayoutThree = (LinearLayout) findViewById(R.id.LineLayoutThree);
		lineLayoutFour = (LinearLayout) findViewById(R.id.LineLayoutFour);
		bigTypeLayout = (LinearLayout) findViewById(R.id.bigTypeLayout);
		detailTypeLayout = (LinearLayout) findViewById(R.id.detailTypeLayout);
		queryLayout = (LinearLayout) findViewById(R.id.queryLayout);
		pointWrap = (LinearLayout) findViewById(R.id.bottomPoint);


		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Uses the application context; nothing is inflated for the pager.
		viewPagerDetailType = new ViewPager(getApplicationContext());
		detailLayoutOne = (LinearLayout) findViewById(R.id.DetailLayoutOne);
		detailLayoutTwo = (LinearLayout) findViewById(R.id.DetailLayoutTwo);
		detailLayoutThree = (LinearLayout) findViewById(R.id.DetailLayoutThree);
		detailLayoutFour = (LinearLayout) findViewById(R.id.DetailLayoutFour);

		btnCate = (LinearLayout) findViewById(R.id.btnCate);
		btnEntertainment = (LinearLayout) findViewById(R.id.btnEntertainment);
		btnBeauty = (LinearLayout) findViewById(R.id.btnBeauty);
		btnShopping = (LinearLayout) findViewById(R.id.btnShopping);
		btnHomeMaintain = (LinearLayout) findViewById(R.id.btnHomeMaintain);
		btnHotel = (LinearLayout) findViewById(R.id.btnHotel);
		btnCarServer = (LinearLayout) findViewById(R.id.btnCarServer);
		btnBuild = (LinearLayout) findViewById(R.id.btnBuild);
		btnExercise = (LinearLayout) findViewById(R.id.btnExercise);
		btnMarried = (LinearLayout) findViewById(R.id.btnMarried);
		btnEducation = (LinearLayout) findViewById(R.id.btnEducation);
		btnBabySitter = (LinearLayout) findViewById(R.id.btnBabySitter);
		btnPetServer = (LinearLayout) findViewById(R.id.btnPetServer);
		btnUsed = (LinearLayout) findViewById(R.id.btnUsed);
		btnClean = (LinearLayout) findViewById(R.id.btnClean);
		btnOtherServer = (LinearLayout) findViewById(R.id.btnOtherServer);

		ivBtnArrows = (ImageView) findViewById(R.id.ivBtnArrows);
		ivCate = (ImageView) findViewById(R.id.ivCate);
		ivEntertainment = (ImageView) findViewById(R.id.ivEntertainment);
		ivBeauty = (ImageView) findViewById(R.id.ivBeauty);
		ivShopping = (ImageView) findViewById(R.id.ivShopping);
		ivHomeMaintain = (ImageView) findViewById(R.id.ivHomeMaintain);
		ivHotel = (ImageView) findViewById(R.id.ivHotel);
		ivCarServer = (ImageView) findViewById(R.id.ivCarServer);
		ivBuild = (ImageView) findViewById(R.id.ivBuild);
		ivExercise = (ImageView) findViewById(R.id.ivExercise);
		ivMarried = (ImageView) findViewById(R.id.ivMarried);
		ivEducation = (ImageView) findViewById(R.id.ivEducation);
		ivBabySitter = (ImageView) findViewById(R.id.ivBabySitter);
		ivPetServer = (ImageView) findViewById(R.id.ivPetServer);
		ivUsed = (ImageView) findViewById(R.id.ivUsed);
		ivClean = (ImageView) findViewById(R.id.ivClean);
		ivOtherServer = (ImageView) findViewById(R.id.ivOtherServer);

		DetailLayoutOnePointWrap = (LinearLayout) findViewById(R.id.DetailLayoutOnePointWrap);
		DetailLayoutTwoPointWrap = (LinearLayout) findViewById(R.id.DetailLayoutTwoPointWrap);
		DetailLayoutThreePointWrap = (LinearLayout) findViewById(R.id.DetailLayoutThreePointWrap);
		DetailLayoutFourPointWrap = (LinearLayout) findViewById(R.id.DetailLayoutFourPointWrap);

		bottomPointOneWrap = (LinearLayout) findViewById(R.id.bottomPointOneWrap);
		bottomPointTwoWrap = (LinearLayout) findViewById(R.id.bottomPointTwoWrap);
		bottomPointThreeWrap = (LinearLayout) findViewById(R.id.bottomPointThreeWrap);
		bottomPointFourWrap = (LinearLayout) findViewById(R.id.bottomPointFourWrap);

		pointOjbect = new ArrayList<Object>();
		// Stored city and province are reset to empty on every create. onStart then leaves the
		// label alone until some other code stores a non-empty city.
		SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
		setting.setCity("");
		setting.setProvince("");

		tvAddress = (TextView) findViewById(R.id.tvAddress);

		ivBtnQuery = (ImageView) findViewById(R.id.ivBtnQuery);
		etQuery = (EditText) findViewById(R.id.etQuery);

		detailTypeData = new ArrayList<HashMap<String, Object>>();

		// Without network no client is made and mLocClient stays null; a toast tells the user.
		if(HttpRequest.isNetworkConnected(getApplicationContext())) {
			mLocClient = new LocationClient(getApplicationContext());
			mLocClient.setAK("YOUR_BAIDU_LOCATION_AK");
			mLocClient.registerLocationListener(myListener);
			setLocationOption();
			mLocClient.start();
		} else {
			showToast(R.string.msg_no_conn);
		}
		// goWork fills the icon arrays and getBigTypeData fills gridViewData; both must be done
		// before any button click, and initParam finishes both in onCreate.
		goWork();

		getBigTypeData();
	}

	private void goWork(){
		ViewTreeObserver vto = scrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removes itself so the size is logged only after the first layout pass.
				scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				Log.i(TAG, "scrollView:" + scrollView.getHeight() + "," + scrollView.getWidth());
			}
		});
		lineLayoutOne.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				lineLayoutOne.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Spreads the height the four rows leave free as five equal gaps, one above each
				// row and one left at the bottom. Example: scroll view 1000 px, row 150 px gives
				// (1000 - 600) / 5 = 80 px; integer division drops any remainder.
				int marginTop = (scrollView.getHeight() - lineLayoutOne.getHeight() * 4) / 5;
				// One LayoutParams object, width MATCH_PARENT and height WRAP_CONTENT, is shared
				// by all four rows and replaces whatever params they had.
				LayoutParams linearLayoutOneParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				linearLayoutOneParam.topMargin = marginTop;
				lineLayoutOne.setLayoutParams(linearLayoutOneParam);
				lineLayoutTwo.setLayoutParams(linearLayoutOneParam);
				lineLayoutThree.setLayoutParams(linearLayoutOneParam);
				lineLayoutFour.setLayoutParams(linearLayoutOneParam);
			}
		});

		btnImage = new int[]{R.drawable.home_icon_1, R.drawable.home_icon_2, R.drawable.home_icon_3, R.drawable.home_icon_4,
				R.drawable.home_icon_5, R.drawable.home_icon_6, R.drawable.home_icon_7, R.drawable.home_icon_8,
				R.drawable.home_icon_9, R.drawable.home_icon_10, R.drawable.home_icon_11, R.drawable.home_icon_12,
				R.drawable.home_icon_13, R.drawable.home_icon_14, R.drawable.home_icon_15, R.drawable.home_icon_16,
				R.drawable.home_icon_17, R.drawable.home_icon_18};
		btnImage_down = new int[]{R.drawable.home_icon_down_1, R.drawable.home_icon_down_2, R.drawable.home_icon_down_3, R.drawable.home_icon_down_4,
				R.drawable.home_icon_down_5, R.drawable.home_icon_down_6, R.drawable.home_icon_down_7, R.drawable.home_icon_down_8,
				R.drawable.home_icon_down_9, R.drawable.home_icon_down_10, R.drawable.home_icon_down_11, R.drawable.home_icon_down_12,
				R.drawable.home_icon_down_13, R.drawable.home_icon_down_14, R.drawable.home_icon_down_15, R.drawable.home_icon_down_16,
				R.drawable.home_icon_down_17, R.drawable.home_icon_down_18};

		// Starts with every button closed.
		for (int i = 0; i < isHitHomeType.length; i++) {
			isHitHomeType[i] = false;
		}

	}

	private void getBigTypeData(){
		StringBuffer stringBuffer = new StringBuffer();
		// Only the asset stream is the resource, so it is closed on exit; the readers just wrap
		// it. The file is decoded as UTF-8 and read one char at a time.
		try (InputStream is = getResources().getAssets().open("shopType.txt")) {
			InputStreamReader inputStrem = new InputStreamReader(is, "UTF-8");
			BufferedReader fileReader = new BufferedReader(inputStrem);
			int readByte;
			while ( (readByte = fileReader.read() ) > -1) {
				stringBuffer.append((char)readByte);
			}
		} catch (IOException e) {
			// On failure the buffer keeps whatever was read before, possibly nothing, and that
			// text is still handed to the parser.
			Log.e(TAG, "获取分类异常");
			e.printStackTrace();
		}
		String strJson = stringBuffer.toString();
		JsonParse jsonParse = new JsonParse();
		// Gives one entry per top category; the button positions 0-15 index into this list.
		gridViewData = jsonParse.parseShopType(strJson);
	}

	/* 建立监听器*/
	private void setListenter(){
		//ViewPager 触屏事件
		viewPagerDetailType.setOnTouchListener(new OnTouchListener() {
			// While a finger is down or moving on the pager, the scroll view is told not to
			// intercept, so sideways swipes reach the pager; lifting the finger hands control
			// back. Returning false lets the pager still handle every event itself.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:                //手指松开
						scrollView.requestDisallowInterceptTouchEvent(false);
						break;
					case MotionEvent.ACTION_DOWN:            //手指按下
						scrollView.requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_MOVE:            //手指移动
						scrollView.requestDisallowInterceptTouchEvent(true);
						break;
					default:
						break;
				}
				return false;
			}
		});


		//跳转地址设置界面
		tvAddress.setOnClickListener(new OnClickListener() {
			// The address label and the arrow beside it both open ShopAddressActivity.
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ShopAddressActivity.class);
				startActivity(intent);
			}
		});
		ivBtnArrows.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ShopAddressActivity.class);
				startActivity(intent);
			}
		});

		//点搜索栏跳转搜索详细 界面
		queryLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SearchDetailActivity.class);
				intent.putExtra("address", tvAddress.getText().toString());
				startActivity(intent);
			}
		});

		btnCate.setOnClickListener(new OnClickListener() {
			// Every category button follows this pattern with its own index 0-15. If it is open it
			// closes; otherwise all rows close at once and this one opens, so at most one category
			// is open at a time. The index must match the icon arrays and gridViewData order.
			@Override
			public void onClick(View v) {
				if (isHitHomeType[0]) {
					hideDataView(0);
				} else {
					hideDataViewAll();
					showDatailView(0);
				}
			}
		});

		btnEntertainment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[1]) {
					hideDataView(1);
				} else {
					hideDataViewAll();
					showDatailView(1);
				}
			}
		});
		btnBeauty.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[2]) {
					hideDataView(2);
				} else {
					hideDataViewAll();
					showDatailView(2);
				}
			}
		});
		btnShopping.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[3]) {
					hideDataView(3);
				} else {
					hideDataViewAll();
					showDatailView(3);
				}
			}
		});
		btnHomeMaintain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[4]) {
					hideDataView(4);
				} else {
					hideDataViewAll();
					showDatailView(4);
				}
			}
		});
		btnHotel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[5]) {
					hideDataView(5);
				} else {
					hideDataViewAll();
					showDatailView(5);
				}
			}
		});
		btnCarServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[6]) {
					hideDataView(6);
				} else {
					hideDataViewAll();
					showDatailView(6);
				}
			}
		});
		btnBuild.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[7]) {
					hideDataView(7);
				} else {
					hideDataViewAll();
					showDatailView(7);
				}
			}
		});
		btnExercise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[8]) {
					hideDataView(8);
				} else {
					hideDataViewAll();
					showDatailView(8);
				}
			}
		});
		btnMarried.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[9]) {
					hideDataView(9);
				} else {
					hideDataViewAll();
					showDatailView(9);
				}
			}
		});
		btnEducation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[10]) {
					hideDataView(10);
				} else {
					hideDataViewAll();
					showDatailView(10);
				}
			}
		});
		btnBabySitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[11]) {
					hideDataView(11);
				} else {
					hideDataViewAll();
					showDatailView(11);
				}
			}
		});
		btnPetServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[12]) {
					hideDataView(12);
				} else {
					hideDataViewAll();
					showDatailView(12);
				}
			}
		});
		btnUsed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[13]) {
					hideDataView(13);
				} else {
					hideDataViewAll();
					showDatailView(13);
				}
			}
		});
		btnClean.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[14]) {
					hideDataView(14);
				} else {
					hideDataViewAll();
					showDatailView(14);
				}
			}
		});
		btnOtherServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHitHomeType[15]) {
					hideDataView(15);
				} else {
					hideDataViewAll();
					showDatailView(15);
				}
			}
		});
	}

	/*	展示内容*/
	private void showDatailView( final int position) {
		// Loaded on each call; the same instance is started on the row's wrapper below.
		Animation animation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.open_up_to_down);

		// Runs first so the pages and dots exist before the pager is placed and shown.
		putViewPagerData(position);

		/*	按钮的背景图*/
		switch (position) {
			// Only the tapped button's icon changes to its pressed image; a position outside 0-15
			// matches no case.
			case 0:
				ivCate.setImageResource(btnImage_down[position]);
				break;
			case 1:
				ivEntertainment.setImageResource(btnImage_down[position]);
				break;
			case 2:
				ivBeauty.setImageResource(btnImage_down[position]);
				break;
			case 3:
				ivShopping.setImageResource(btnImage_down[position]);
				break;
			case 4:
				ivHomeMaintain.setImageResource(btnImage_down[position]);
				break;
			case 5:
				ivHotel.setImageResource(btnImage_down[position]);
				break;
			case 6:
				ivCarServer.setImageResource(btnImage_down[position]);
				break;
			case 7:
				ivBuild.setImageResource(btnImage_down[position]);
				break;
			case 8:
				ivExercise.setImageResource(btnImage_down[position]);
				break;
			case 9:
				ivMarried.setImageResource(btnImage_down[position]);
				break;
			case 10:
				ivEducation.setImageResource(btnImage_down[position]);
				break;
			case 11:
				ivBabySitter.setImageResource(btnImage_down[position]);
				break;
			case 12:
				ivPetServer.setImageResource(btnImage_down[position]);
				break;
			case 13:
				ivUsed.setImageResource(btnImage_down[position]);
				break;
			case 14:
				ivClean.setImageResource(btnImage_down[position]);
				break;
			case 15:
				ivOtherServer.setImageResource(btnImage_down[position]);
				break;
		}

		/*显示要显示的布局*/
		if (position <= 3 & position >=0) {
			// The four range checks do not overlap, so for 0-15 exactly one block runs and places
			// the pager in that position's row. The animation starts at once, while the views are
			// made visible 150 ms later through the handler.
			isHitHomeType[position] = true;
			detailLayoutOne.addView(viewPagerDetailType);
			DetailLayoutOnePointWrap.startAnimation(animation);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DetailLayoutOnePointWrap.setVisibility(View.VISIBLE);
					detailLayoutOne.setVisibility(View.VISIBLE);
					bottomPointOneWrap.setVisibility(View.VISIBLE);
				}
			}, 150);
		}
		if (position <= 7 & position >=4 ) {
			isHitHomeType[position] = true;
			detailLayoutTwo.addView(viewPagerDetailType);
			DetailLayoutTwoPointWrap.startAnimation(animation);
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					DetailLayoutTwoPointWrap.setVisibility(View.VISIBLE);
					detailLayoutTwo.setVisibility(View.VISIBLE);
					bottomPointTwoWrap.setVisibility(View.VISIBLE);
				}
			}, 150);

		}
		if (position <= 11 & position >=8) {
			isHitHomeType[position] = true;
			detailLayoutThree.addView(viewPagerDetailType);
			DetailLayoutThreePointWrap.startAnimation(animation);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					detailLayoutThree.setVisibility(View.VISIBLE);
					DetailLayoutThreePointWrap.setVisibility(View.VISIBLE);
					bottomPointThreeWrap.setVisibility(View.VISIBLE);
					// For the two lower rows the scroll to the bottom is posted rather than run at
					// once, so it happens after the visibility change and brings the opened area
					// into view.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}, 150);
		}
		if (position <= 15 & position >=12) {
			isHitHomeType[position] = true;
			detailLayoutFour.addView(viewPagerDetailType);
			DetailLayoutFourPointWrap.startAnimation(animation);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					detailLayoutFour.setVisibility(View.VISIBLE);
					DetailLayoutFourPointWrap.setVisibility(View.VISIBLE);
					bottomPointFourWrap.setVisibility(View.VISIBLE);
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}, 150);
		}
	}

	/*	隐藏内容*/
	private void hideDataView(final int position) {
		// Restores the normal icon and clears the flag at once; the row is hidden and emptied 150
		// ms later, after the close animation starts.
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.close_down_to_up);

		/*	按钮的背景图*/
		switch (position) {
			case 0:
				ivCate.setImageResource(btnImage[position]);
				break;
			case 1:
				ivEntertainment.setImageResource(btnImage[position]);
				break;
			case 2:
				ivBeauty.setImageResource(btnImage[position]);
				break;
			case 3:
				ivShopping.setImageResource(btnImage[position]);
				break;
			case 4:
				ivHomeMaintain.setImageResource(btnImage[position]);
				break;
			case 5:
				ivHotel.setImageResource(btnImage[position]);
				break;
			case 6:
				ivCarServer.setImageResource(btnImage[position]);
				break;
			case 7:
				ivBuild.setImageResource(btnImage[position]);
				break;
			case 8:
				ivExercise.setImageResource(btnImage[position]);
				break;
			case 9:
				ivMarried.setImageResource(btnImage[position]);
				break;
			case 10:
				ivEducation.setImageResource(btnImage[position]);
				break;
			case 11:
				ivBabySitter.setImageResource(btnImage[position]);
				break;
			case 12:
				ivPetServer.setImageResource(btnImage[position]);
				break;
			case 13:
				ivUsed.setImageResource(btnImage[position]);
				break;
			case 14:
				ivClean.setImageResource(btnImage[position]);
				break;
			case 15:
				ivOtherServer.setImageResource(btnImage[position]);
				break;
		}

		if (position <= 3 & position >=0) {
			isHitHomeType[position] = false;
			DetailLayoutOnePointWrap.startAnimation(animation);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DetailLayoutOnePointWrap.setVisibility(View.GONE);
					detailLayoutOne.setVisibility(View.GONE);
					// Emptying the container detaches the shared pager so it can later be added to
					// another row.
					detailLayoutOne.removeAllViews();
					bottomPointOneWrap.setVisibility(View.VISIBLE);
					bottomPointOneWrap.removeAllViews();
				}
			}, 150);
		}
		if (position <= 7 & position >=4) {
			isHitHomeType[position] = false;
			DetailLayoutTwoPointWrap.startAnimation(animation);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DetailLayoutTwoPointWrap.setVisibility(View.GONE);
					detailLayoutTwo.setVisibility(View.GONE);
					detailLayoutTwo.removeAllViews();
					bottomPointTwoWrap.setVisibility(View.VISIBLE);
					bottomPointTwoWrap.removeAllViews();
				}
			}, 150);
		}
		if (position <= 11 & position >=8) {
			isHitHomeType[position] = false;
			DetailLayoutThreePointWrap.startAnimation(animation);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DetailLayoutThreePointWrap.setVisibility(View.GONE);
					detailLayoutThree.setVisibility(View.GONE);
					detailLayoutThree.removeAllViews();
				}
			}, 150);
		}
		if (position <= 15 & position >=12) {
			isHitHomeType[position] = false;
			DetailLayoutFourPointWrap.startAnimation(animation);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DetailLayoutFourPointWrap.setVisibility(View.GONE);
					detailLayoutFour.setVisibility(View.GONE);
					detailLayoutFour.removeAllViews();
					bottomPointFourWrap.setVisibility(View.VISIBLE);
					bottomPointFourWrap.removeAllViews();
				}
			}, 150);
		}
	}

	/* 隐藏所有布局*/
	private void hideDataViewAll() {

		//按钮的背景图
		ivCate.setImageResource(btnImage[0]);
		ivEntertainment.setImageResource(btnImage[1]);
		ivBeauty.setImageResource(btnImage[2]);
		ivShopping.setImageResource(btnImage[3]);
		ivHomeMaintain.setImageResource(btnImage[4]);
		ivHotel.setImageResource(btnImage[5]);
		ivCarServer.setImageResource(btnImage[6]);
		ivBuild.setImageResource(btnImage[7]);
		ivExercise.setImageResource(btnImage[8]);
		ivMarried.setImageResource(btnImage[9]);
		ivEducation.setImageResource(btnImage[10]);
		ivBabySitter.setImageResource(btnImage[11]);
		ivPetServer.setImageResource(btnImage[12]);
		ivUsed.setImageResource(btnImage[13]);
		ivClean.setImageResource(btnImage[14]);
		ivOtherServer.setImageResource(btnImage[15]);

		// Every flag is cleared, not only the open one.
		for (int i = 0; i < isHitHomeType.length; i++) {
			isHitHomeType[i] = false;
		}
		// Unlike hideDataView this runs at once, with no animation or delay, so the pager is
		// already detached when showDatailView adds it in the same click.
		detailLayoutOne.setVisibility(View.GONE);
		detailLayoutOne.removeAllViews();
		detailLayoutTwo.setVisibility(View.GONE);
		detailLayoutTwo.removeAllViews();
		detailLayoutThree.setVisibility(View.GONE);
		detailLayoutThree.removeAllViews();
		detailLayoutFour.setVisibility(View.GONE);
		detailLayoutFour.removeAllViews();

		// The dots are dropped here; putViewPagerData builds new ones for the next category.
		bottomPointOneWrap.setVisibility(View.GONE);
		bottomPointOneWrap.removeAllViews();
		bottomPointTwoWrap.setVisibility(View.GONE);
		bottomPointTwoWrap.removeAllViews();
		bottomPointThreeWrap.setVisibility(View.GONE);
		bottomPointThreeWrap.removeAllViews();
		bottomPointFourWrap.setVisibility(View.GONE);
		bottomPointFourWrap.removeAllViews();

		DetailLayoutOnePointWrap.setVisibility(View.GONE);
		DetailLayoutTwoPointWrap.setVisibility(View.GONE);
		DetailLayoutThreePointWrap.setVisibility(View.GONE);
		DetailLayoutFourPointWrap.setVisibility(View.GONE);
	}
	/* 分类ViewPager 填充数据*/
	private void putViewPagerData(final int position) {
		// Rebuilds the pager from scratch: page count, dot list and every dot wrap are cleared,
		// and a fresh adapter over an empty list is installed before the pages are built.
		pageSize = 0;
		pointOjbect.clear();

		pointWrap.removeAllViews();
		bottomPointOneWrap.removeAllViews();
		bottomPointTwoWrap.removeAllViews();
		bottomPointThreeWrap.removeAllViews();
		bottomPointFourWrap.removeAllViews();

		ArrayList<View> itemView = new ArrayList<View>();//数据集合
		// The adapter keeps this same list, so pages added to itemView below appear once
		// notifyDataSetChanged is called at the end.
		ViewPagerAdapter viewPagerDetailTypeAdapter = new ViewPagerAdapter(itemView);
		viewPagerDetailType.setAdapter(viewPagerDetailTypeAdapter);
		viewPagerDetailType.setOnPageChangeListener(new PageChangerListerner());


		JsonParse jsonParse = new JsonParse();
		detailTypeData.clear();
		// clear() empties the previous list; the field is then replaced with the parser's result
		// for this category's "shopTypes" text.
		detailTypeData = jsonParse.parseShopTypeDetail(gridViewData.get(position).get("shopTypes").toString());
		// Rounds up to whole pages: 25 items give 25 / 12 + 1 = 3 pages, 24 give exactly 2, and 0
		// give 0 pages, so no dots and an empty pager.
		if (detailTypeData.size() % 12 == 0) {
			pageSize = detailTypeData.size() / 12;
		} else {
			pageSize = detailTypeData.size() / 12 + 1;
		}
		Log.i(TAG, "有" + pageSize + "页");

		// dataPosition walks through detailTypeData across all pages, while remainDetailTypeData
		// counts the items not yet placed.
		int dataPosition = 0;//填充数据参数
		int remainDetailTypeData  = detailTypeData.size();//剩余数据
		itemView.clear();

		for (int pointPosition = 0; pointPosition < pageSize; pointPosition++) {
			ImageView ivPoint = new ImageView(getApplicationContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so each dot gets 10 px of space on the left and right.
			params.setMargins(10, 0, 10, 0);
			ivPoint.setLayoutParams(params);

			// Each dot goes into pointOjbect and into the dot wrap of the row that holds the
			// tapped button.
			pointOjbect.add(ivPoint);
			if (position <= 3 & position >=0) {
				bottomPointOneWrap.addView(ivPoint);
			}
			if (position <= 7 & position >=4) {
				bottomPointTwoWrap.addView(ivPoint);
			}
			if (position <= 11 & position >=8) {
				bottomPointThreeWrap.addView(ivPoint);
			}
			if (position <= 15 & position >=12) {
				bottomPointFourWrap.addView(ivPoint);
			}

			ArrayList<HashMap<String, Object>> pagerItem = new ArrayList<HashMap<String, Object>>();

			int itemSize;
			// A page takes 12 items while more than 12 remain, otherwise the rest. With 25 items:
			// page 0 takes 12 (13 left), page 1 takes 12 (1 left), page 2 takes 1.
			if (remainDetailTypeData > 12) {
				itemSize = 12;
				remainDetailTypeData = remainDetailTypeData - 12;
			} else {
				itemSize = remainDetailTypeData;
			}
			for (int j = 0; j < itemSize; j++) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				// Each grid item keeps the name under "detailItem" and the id under
				// "detailItemId"; only the name is bound to the cell text.
				hashMap.put("detailItem", detailTypeData.get(dataPosition).get("name"));
				hashMap.put("detailItemId", detailTypeData.get(dataPosition).get("id"));
				pagerItem.add(hashMap);
				dataPosition++;
			}

			SimpleAdapter pagerItemAdater = new SimpleAdapter(
					getApplicationContext(), pagerItem,
					R.layout.gridview_item_index_detail_type, new String[] { "detailItem" },
					new int[] { R.id.tvDetailName });

			LinearLayout viewPagerSonLayout = new LinearLayout(getApplicationContext());//GridView容器
			GridView gridView = new GridView(getApplicationContext());
			// Three columns, so a full page of twelve items fills four rows.
			gridView.setNumColumns(3);//设置每行列数
			gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					JsonParse jsonParse = new JsonParse();
					// The clicked item is the HashMap built above; its toString text, with every
					// "/" changed to "-", is parsed back into a map that must hold both keys.
					HashMap<String, Object> hashMap = jsonParse.parseDetailTypeItem(arg0.getItemAtPosition(arg2).toString().replaceAll("/", "-"));
					// The subcategory with id "232" opens CustomLinesActivity with no extras. Any
					// other id opens SearchActivity with the type id, its name, search type
					// "typeId", the address label text and the query box text.
					if(hashMap.get("detailItemId").toString().equals("232")){
						Intent intent = new Intent(getApplicationContext(),
								CustomLinesActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
						intent.putExtra("typeId", hashMap.get("detailItemId").toString());
						intent.putExtra("detailItem", hashMap.get("detailItem").toString());
						intent.putExtra("searchType", "typeId");
						intent.putExtra("address", tvAddress.getText().toString());
						intent.putExtra("queryText", etQuery.getText().toString());
						startActivity(intent);
					}
				}
			});
			viewPagerSonLayout.addView(gridView);

			// 添加适配器
			gridView.setAdapter(pagerItemAdater);
			pagerItemAdater.notifyDataSetInvalidated();
			itemView.add(viewPagerSonLayout);
		}

		//更新点
		for (int i = 0; i < pointOjbect.size(); i++) {
			// A new adapter starts on page 0, so the first dot is highlighted and all the others
			// are reset.
			ImageView ivPoint = (ImageView) pointOjbect.get(i);
			ivPoint.setBackgroundResource(R.drawable.point_choose_no);
			if (i == 0) {
				ivPoint.setBackgroundResource(R.drawable.point_choose);
			}
		}

		// Tells the pager that itemView now holds pageSize pages.
		viewPagerDetailTypeAdapter.notifyDataSetChanged();
	}

	public static int pxToDp(Context context, float pxValue) {
		// Divides by the screen density and adds 0.5 before the cast, rounding to the nearest int
		// for positive values. Example: 3 px at density 1.5 gives 2 + 0.5 = 2.5, which becomes 2;
		// 301 px at density 2 gives 151.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as handled, so it does not close this activity; other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		// Runs on every start, so a non-empty city stored while this activity was stopped is shown
		// when it returns; an empty stored city leaves the label as it is.
		super.onStart();
		SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
		if (!setting.getCity().equals("")) {
			tvAddress.setText(setting.getCity());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The client is started only in initParam, so once stopped here it stays stopped for the
		// rest of this activity's life.
		if(mLocClient != null){
			mLocClient.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the client again if it was made; it exists only when the network was up at create
		// time.
		if(mLocClient != null){
			mLocClient.stop();
		}
	}

	@Override
	public void getMessage(String serverMsg) {

	}

	public int getMobileWidth() {
		// Width in pixels of the default display, read through fresh DisplayMetrics.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	public int getMobileHeight() {
		// Height in pixels of the default display.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}


	/* ViewPager 页面布局 监听 */
	class PageChangerListerner implements OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Resets every dot, then highlights the one whose index equals the selected page; this
			// works because pointOjbect was filled in page order.
			for (int i = 0; i < pointOjbect.size(); i++) {
				ImageView ivPoint = (ImageView) pointOjbect.get(i);
				ivPoint.setBackgroundResource(R.drawable.point_choose_no);
				if (i == arg0) {
					ivPoint.setBackgroundResource(R.drawable.point_choose);
				}
			}
		}
	}

	/* ViewPager 填充数据 布局 自定义Adapter*/
	class ViewPagerAdapter extends PagerAdapter{

		/**
		 * The same list that putViewPagerData fills, so the page count follows its size.
		 */
		private List < View > list; //ViewList
		public ViewPagerAdapter(List < View > list) {
			this.list = list;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the page view itself, returned by instantiateItem, so identity
			// is enough here.
			return view == object;
		}

		/**
		 * Drops a page view from the pager when it leaves the kept range; instantiateItem adds it
		 * back later as the pager's first child and returns it as the page key.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(list.get(position), 0);
			return list.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so on restore the pager gets no adapter state.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	private void setLocationOption(){
		// Applied before start() in initParam: GPS on and preferred, bd09ll coordinates, a fix
		// every 3000 ms and no cache. Address type "all" asks for address fields such as the city
		// that the listener waits for before it stops. Extra place info and up to ten places are
		// requested but ignored by onReceivePoi.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		option.setScanSpan(3000);
		option.setPriority(LocationClientOption.GpsFirst);
		option.setPoiNumber(10);
		option.disableCache(true);
		mLocClient.setLocOption(option);
	}
}
