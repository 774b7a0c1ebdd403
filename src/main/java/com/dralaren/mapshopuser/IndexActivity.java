/*
 * Runs the home screen: a grid of top-level shop categories read from the shopType.txt asset, plus
 * a paged panel of second-level categories placed next to the tapped cell. A tap rebuilds the
 * pager from that category's shopTypes JSON in putViewPagerData, positions the panel with
 * showDetailTypeView, then swaps cell icons between the normal and pressed drawables. lastChoose,
 * repeatHit and showPopupwindowDetailType together track which cell is open and whether the panel
 * shows. Tapping a second-level item opens a search screen or CustomLinesActivity, passing the
 * displayed address. When the network is up, Baidu location runs until a fix carries a city, which
 * is shown and whose coordinates are saved to shared preferences.
 */
package com.dralaren.mapshopuser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.ScreenSize;
import com.dralaren.util.SharedPreferenceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 首页
 * @category 首页
 *
 */
public class IndexActivity extends MyActivity {
	//正在当前最后一次选中的项
	private int lastChoose = -1;
	//分类图片
	private int btnImage[];
	//分类图片背景
	private int btnImage_down[];
	//GridView数据
	private ArrayList<HashMap<String, Object>> gridViewData;
	//GridView组件
	private GridView gridView;
	/**
	 * Binds gridViewData by the keys imageItem and textItem; the click handler edits imageItem
	 * inside those same maps, then calls notifyDataSetChanged on this adapter to redraw the icons.
	 */
	private SimpleAdapter simpleAdapter;
	//二级分类布局
	private LinearLayout detailTypeLayout;
	//二级分类gridview
	private ArrayList<HashMap<String, Object>> detailTypeData;
	//翻页控制
	private ViewPager viewPagerDetailType;
	//底部点
	private LinearLayout pointWrap;
	//底部小圆点布局
	private ArrayList<Object> pointOjbect;
	//页数
	private int pageSize = 0;
	//再次点击GridView按钮
	private boolean repeatHit = true;
	//是否显示二级分类布局
	private boolean showPopupwindowDetailType = false;
	//菜单高度
	private int menuHeight = 0;
	//二级分类布局高度
	private int detailLayoutHeight = 0;
	/**
	 * Shows the city from a location fix or from preferences; its text is passed as the address
	 * extra to every screen opened from here.
	 */
	private TextView tvAddress;
	//搜索
	private ImageView ivBtnQuery;
	//输入框
	private EditText etQuery;
	//百度地图定位
	private LocationClient mLocClient;
	/**
	 * Registered with mLocClient only when the network was up during initParam.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	//经度
	private String longitude;
	//纬度
	private String latitude;
	//日志标记
	private static final String TAG="IndexActivity";
	private LinearLayout queryLayout;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // The layout must be set before initParam, because every findViewById there depends on it.
        setContentView(R.layout.activity_index);
        // Listeners attach to tvAddress and queryLayout, so they can only be set after initParam
        // has looked those views up.
        initParam();
        setListenter();
	}
	
    private void initParam(){
    	initGirdView();
    	detailTypeLayout = (LinearLayout)findViewById(R.id.detailTypeLayout);
    	queryLayout = (LinearLayout)findViewById(R.id.queryLayout);
    	viewPagerDetailType = (ViewPager)findViewById(R.id.detailTypeViewPager);
    	pointWrap = (LinearLayout)findViewById(R.id.bottomPoint);
    	pointOjbect = new ArrayList<Object>();
    	// City and province are reset to empty on each creation, so onStart shows no stored city
    	// until something stores one again; until then the location fix fills tvAddress.
    	SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
    	setting.setCity("");
    	setting.setProvince("");
    	tvAddress = (TextView)findViewById(R.id.tvAddress);
    	ivBtnQuery = (ImageView)findViewById(R.id.ivBtnQuery);
    	etQuery = (EditText)findViewById(R.id.etQuery);
    	detailTypeData = new ArrayList<HashMap<String, Object>>();
    	// Without a connection mLocClient stays null, which is why onStop and onDestroy check it
    	// before stopping.
    	if(HttpRequest.isNetworkConnected(getApplicationContext())){
    		mLocClient = new LocationClient(getApplicationContext());
        	mLocClient.setAK("YOUR_BAIDU_AK");
        	//注册监听函数
        	mLocClient.registerLocationListener( myListener );
        	setLocationOption();
        	// Started only after the listener and options are in place, so the first fix is
        	// delivered with these settings.
        	mLocClient.start();
    	}else{
    		showToast(R.string.msg_no_conn);
    	}
    }
    
    private void setListenter(){
    	tvAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),ShopAddressActivity.class);
				startActivity(intent);
			}
		});
    	
    	queryLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),SearchDetailActivity.class);
				intent.putExtra("address", tvAddress.getText().toString());
				startActivity(intent);
			}
		});
    }
    
    private void initGirdView(){
    	btnImage = new int[]{
    			R.drawable.home_icon_1,
    			R.drawable.home_icon_2,
    			R.drawable.home_icon_3,
    			R.drawable.home_icon_4,
    			R.drawable.home_icon_5,
    			R.drawable.home_icon_6,
    			R.drawable.home_icon_7,
    			R.drawable.home_icon_8,
    			R.drawable.home_icon_9,
    			R.drawable.home_icon_10,
    			R.drawable.home_icon_11,
    			R.drawable.home_icon_12,
    			R.drawable.home_icon_13,
    			R.drawable.home_icon_14,
    			R.drawable.home_icon_15,
    			R.drawable.home_icon_16,
    			R.drawable.home_icon_17,
    			R.drawable.home_icon_18,
        };
       btnImage_down = new int[]{
    			  R.drawable.home_icon_down_1,
    			  R.drawable.home_icon_down_2,
    			  R.drawable.home_icon_down_3,
    			  R.drawable.home_icon_down_4,
    			  R.drawable.home_icon_down_5,
    			  R.drawable.home_icon_down_6,
    			  R.drawable.home_icon_down_7,
    			  R.drawable.home_icon_down_8,
    			  R.drawable.home_icon_down_9,
    			  R.drawable.home_icon_down_10,
    			  R.drawable.home_icon_down_11,
    			  R.drawable.home_icon_down_12,
    			  R.drawable.home_icon_down_13,
    			  R.drawable.home_icon_down_14,
    			  R.drawable.home_icon_down_15,
    			  R.drawable.home_icon_down_16,
    			  R.drawable.home_icon_down_17,
    			  R.drawable.home_icon_down_18,
        };
       gridView = (GridView)findViewById(R.id.mygridview);
       gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
       //读取分类内容
       StringBuffer buffer = new StringBuffer();
       // try-with-resources closes the asset stream; on IOException the buffer keeps whatever was
       // read, possibly nothing, and parsing still runs on it.
       try (InputStream is = this.getResources().getAssets().open("shopType.txt")) {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			Reader in = new BufferedReader(isr);
			int i;
			// Reads one character at a time until read returns -1 at end of stream.
			while((i=in.read())>-1){
				buffer.append((char)i);
			}
		} catch (IOException e) {
			//获取分类异常
			Log.e(TAG, "获取分类异常");
			e.printStackTrace();
		}
		String strJson = buffer.toString();
		JsonParse jsonParse = new JsonParse();
		//解析Json字符串
		gridViewData = jsonParse.parseShopType(strJson);
		// Category i takes icon btnImage[i], so the parsed list is expected to have no more
		// entries than the 18 icons.
		for(int i = 0 ; i < gridViewData.size() ; i++){
	          gridViewData.get(i).put("imageItem", btnImage[i]);//为gridViewData添加数据源
	    }
		// imageItem fills ivIcon and textItem, supplied by parseShopType, fills tvName.
		simpleAdapter = new SimpleAdapter(this, gridViewData, R.layout.gridview_item_index_home_icon,
	    			new String[]{"imageItem","textItem"}, new int[]{R.id.ivIcon,R.id.tvName});
	    	gridView.setAdapter(simpleAdapter);//配置适配器
	    //刷新
	    simpleAdapter.notifyDataSetChanged();
	    
	    /**
	     * GridView一级分类按钮监听事件
	     */
	    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//为Viewpager追加二级分类数据
	        	putViewPagerData(position);
	        	//设置位置
	        	showDetailTypeView(view);
	        	//连续点击了两次GridView
	        	if(lastChoose==position){
	        		// Trace: with nothing open, tapping cell 2 takes the else branch, shows the
	        		// panel, presses icon 2 and leaves repeatHit true. Tapping 2 again hides it
	        		// and sets repeatHit false. A third tap shows it again. Tapping cell 5 while 2
	        		// is open restores icon 2 and presses icon 5.
	        		if(repeatHit){
	        			//关闭二级分类
	        			repeatHit=false;
	        			gridViewData.get(lastChoose)
	    				.put("imageItem", btnImage[lastChoose]);
	        			//关闭PopupWindow
	        			showPopupwindowDetailType = false;
	        			detailTypeLayout.setVisibility(View.INVISIBLE);
	        		}else{
	        			//显示二级分类
	        			repeatHit=true;
	        			gridViewData.get(lastChoose)
	    				.put("imageItem", btnImage_down[lastChoose]);
	        			//显示PopupWindow
	        			showPopupwindowDetailType = true;
		                detailTypeLayout.setVisibility(View.VISIBLE);
	        		}
	        	//点击了其它按钮
				}else{
					//显示二级分类
        			repeatHit=true;
        			//关闭PopupWindow
        			showPopupwindowDetailType = false;
	                detailTypeLayout.setVisibility(View.INVISIBLE);
        			//之前已有选中的GridView
        			if(lastChoose!=-1){
        				//变更上一次选中的GridView
        				gridViewData.get(lastChoose)
        				.put("imageItem", btnImage[lastChoose]);
        			}
        			//变更当前选中的GridView
        			showPopupwindowDetailType = true;
	                detailTypeLayout.setVisibility(View.VISIBLE);
        				// The pressed drawable marks the open category; it is restored to btnImage
        				// when another cell is chosen or the same cell closes.
        				gridViewData.get(position)
        				.put("imageItem", btnImage_down[position]);
				}
				//记录当前选中的GridView
				lastChoose = position;
				//刷新GridView
				simpleAdapter.notifyDataSetChanged();
			}
    	});
    }
    /**
     * 设置二级分类Viewpager数据
     * @param position
     */
    private void putViewPagerData(int position){
    	//初始化
    	pageSize = 0;
    	// Dots and pages are rebuilt from scratch, so none from the previous category remain.
    	pointOjbect.clear();
    	//清空点
    	pointWrap.removeAllViews();
    	//定义数据
    	final ArrayList<View> itemView = new ArrayList<View>();
    	//适配器
    	ViewPagerAdapter viewPagerDetailTypeAdapter = new ViewPagerAdapter(itemView);
    	//设置适配器
    	viewPagerDetailType.setAdapter(viewPagerDetailTypeAdapter);
    	//设置监听事件
    	viewPagerDetailType.setOnPageChangeListener(new PageChangerListerner());
    	JsonParse jsonParse = new JsonParse();
    	//清空二级分类数据
    	detailTypeData.clear();
    	//解析二级分类数据
    	 detailTypeData = jsonParse.parseShopTypeDetail(gridViewData.get(position).get("shopTypes").toString());
    	 // Ceiling division at 12 items per page: 25 items give 25/12 = 2 with remainder 1, so 3
    	 // pages; 24 items give exactly 2; 0 items give 0 pages and no dots.
    	 if(detailTypeData.size()%12==0){
    		 pageSize = detailTypeData.size()/12;
    	 }else{
    		 pageSize = (detailTypeData.size()/12)+1;
    	 }
    	 Log.i(TAG, "有"+ pageSize + "页");
    	//记录总大小
    	int allSize = detailTypeData.size();
    	//设置当前计数
    	int countNum = 0;
    	//清空数据
    	itemView.clear();
    	// Each pass adds one dot view and one page.
    	for(int i = 0 ; i < pageSize ; i++){
    		ImageView ivPoint = new ImageView(getApplicationContext());
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		//设置图标间距
    		lp.setMargins(10, 0, 10, 0);
    		//设置
    		ivPoint.setLayoutParams(lp);
        	pointOjbect.add(ivPoint);
        	pointWrap.addView(ivPoint);
    		//定义每页数据
    		ArrayList<HashMap<String, Object>> pagerItem = new ArrayList<HashMap<String, Object>>();
    		//获取当前添加到VIEW中的大小
    		int itemSize = 0;
    		// Trace for 25 items: 25 > 12 gives 12 and leaves 13; 13 > 12 gives 12 and leaves 1;
    		// the last page takes 1. For 24 the second page gets 12, since 12 is not greater than
    		// 12.
    		if(allSize>12){
    			itemSize = 12;
    			allSize = allSize - 12;
    		}else{
    			itemSize = allSize;
    		}
    		Log.i(TAG, "=====================================");
    		Log.i(TAG,	"第 " + i + " 次数据");
    		// countNum is not reset per page, so each page takes the next slice of detailTypeData.
    		for(int j = 0 ; j < itemSize ; j++){
    			HashMap<String, Object> hashMap = new HashMap<String, Object>();
    			// Each page entry keeps only the name and id, under the keys the item click
    			// handler reads back.
    			hashMap.put("detailItem", detailTypeData.get(countNum).get("name"));
    			hashMap.put("detailItemId", detailTypeData.get(countNum).get("id"));
 	   		    pagerItem.add(hashMap);
 	   		    Log.i(TAG, countNum + ":" + detailTypeData.get(countNum).get("name").toString());
 	   		    countNum++;
    		}
    		//适配器
    		final SimpleAdapter pagerItemAdater = new SimpleAdapter(getApplicationContext(), pagerItem, R.layout.gridview_item_index_detail_type,
        			new String[]{"detailItem"}, new int[]{R.id.tvDetailName});
    		LinearLayout viewPagerSonLayout = new LinearLayout(getApplicationContext());
    		//显示分页数据
    		GridView gridView = new GridView(getApplicationContext());
    		// Three columns, so a full page of 12 shows as 4 rows.
    		gridView.setNumColumns(3);
    		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
					// The clicked item is the page's HashMap; its string form, with every slash
					// changed to a dash, goes to parseDetailTypeItem, which must yield
					// detailItemId and detailItem.
					HashMap<String, Object> hashMap = new JsonParse().parseDetailTypeItem(parent.getItemAtPosition(position).toString()
							.replaceAll("/", "-"));
					//自定义路线的id为232
					if(hashMap.get("detailItemId").toString().equals("232")){
						Intent intent = new Intent(getApplicationContext(), CustomLinesActivity.class);
						startActivity(intent);
					}else{
						Intent intentSearch = new Intent(getApplicationContext(), SearchActivity.class);
						intentSearch.putExtra("typeId", hashMap.get("detailItemId").toString());
						intentSearch.putExtra("detailItem", hashMap.get("detailItem").toString());
						intentSearch.putExtra("searchType", "typeId");
						intentSearch.putExtra("address", tvAddress.getText().toString());
						intentSearch.putExtra("queryText", etQuery.getText().toString());
						startActivity(intentSearch);
					}
				}
			});
    		viewPagerSonLayout.addView(gridView);
    		//设置适配器
    		gridView.setAdapter(pagerItemAdater);
    		pagerItemAdater.notifyDataSetInvalidated();
    		itemView.add(viewPagerSonLayout);
        }
    	//底部点
    	for(int i = 0 ; i < pointOjbect.size() ; i++){
    		ImageView ivPoint = (ImageView)pointOjbect.get(i);
    		ivPoint.setBackgroundResource(R.drawable.point_choose_no);
    		if(i==0){
    			ivPoint.setBackgroundResource(R.drawable.point_choose);
    		}
    	}
        // Pages were added to itemView after the adapter was set, so this notification is what
        // makes the pager see them.
        viewPagerDetailTypeAdapter.notifyDataSetChanged();
    }
    
    /**
     * Divides by screen density and rounds half up: 45 px at density 2.0 gives 22.5 + 0.5 = 23.
     */
    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;;
        return (int) (pxValue / scale + 0.5f);
}
    
    /**
     * 物理键监听
     */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here; other keys go to the default handling. While the panel is shown,
		// the first Back press only hides it and the next one finishes the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			//手机物理键点击返回键，关闭弹出框
			if(showPopupwindowDetailType){
				//重置标识符
				showPopupwindowDetailType = false;
				// With repeatHit false, the next tap on the same cell takes the show branch, so
				// the panel reopens with one tap.
				repeatHit = false;
				detailTypeLayout.setVisibility(View.INVISIBLE);
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only the flag is reset; the panel's visibility is left as it is.
	 */
	protected void onPause() {
		super.onPause();
		//重置标识符
		showPopupwindowDetailType = false;
	}
	
	
    @Override
    protected void onStart() {
    	super.onStart();
    	// gridView may not be laid out yet and report 0, so the height is read again on later
    	// starts until it is positive.
    	if(menuHeight<=0){
    		//获取菜单栏高度
    		menuHeight = gridView.getHeight();
    	}
    	// Once any code stores a non-empty city, it replaces the displayed address each time the
    	// screen starts.
    	if(!new SharedPreferenceUtil(getApplicationContext()).getCity().equals("")){
    		tvAddress.setText(new SharedPreferenceUtil(getApplicationContext()).getCity());
    	}
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		// Null when there was no network at creation.
		if (mLocClient != null){
			mLocClient.stop();
		}
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// 退出时销毁定位
		if (mLocClient != null) 
			mLocClient.stop();
	}
    
    /**
     * 服务器发来的消息
     */
	public void getMessage(String serverMsg) {
		
	}
	
	/**
	 * Keeps the dot highlight in step with the page the user swipes to.
	 */
	class PageChangerListerner implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Every dot is reset to the unselected drawable, then only the one at the selected
			// index is highlighted.
			for(int i = 0 ; i < pointOjbect.size() ; i++){
	    		ImageView ivPoint = (ImageView)pointOjbect.get(i);
	    		ivPoint.setBackgroundResource(R.drawable.point_choose_no);
	    		if(i==arg0){
	    			ivPoint.setBackgroundResource(R.drawable.point_choose);
	    		}
	    	}
		}
		
	}
	
	/**
	 * Serves prebuilt page views from a list it shares with putViewPagerData, which fills that
	 * list after handing it over.
	 */
	class  ViewPagerAdapter extends PagerAdapter{

		private List<View> list;
        public ViewPagerAdapter(List<View> list) {
            this.list = list;
    }
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(list.get(position));
			
		}

		@Override
		public void finishUpdate(View arg0) {
			
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(list.get(arg1), 0);
            return list.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			 // Identity check, matching the view returned as the key by instantiateItem.
			 return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
			
		}
		
	}
	
	/**
     * 获取手机屏幕宽度
     * @return
     */
    public int getMobileWidth(){
    	//定义DisplayMetrics 对象  
	      DisplayMetrics dm = new DisplayMetrics();  
	      
	      //取得窗口属性  
	      getWindowManager().getDefaultDisplay().getMetrics(dm);  

    	//窗口的宽度  
	      return dm.widthPixels;
    }
    
    /**
     * 获取手机屏幕高度
     * @return
     */
    public int getMobileHeight(){
    	//定义DisplayMetrics 对象  
	      DisplayMetrics dm = new DisplayMetrics();  
	      
	      //取得窗口属性  
	      getWindowManager().getDefaultDisplay().getMetrics(dm);  

    	//窗口的高度  
	      return dm.heightPixels;
    }
	
    
    /**
     * 初始化定位GPS
     */
    private void setLocationOption(){
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 是否打开GPS
		option.setCoorType("bd09ll");// 设置返回值的坐标类型。
		option.setServiceName("com.baidu.location.service_v2.9");// 设置定位服务的版本
		option.setPoiExtraInfo(true); // 是否需要POI的电话和地址等详细信息
		option.setAddrType("all");// 设置返回值中POI的地址
		// Fixes repeat every 3 seconds until onReceiveLocation stops the client after a fix that
		// has a city.
		option.setScanSpan(3000);// 设置定位模式，小于1秒则一次定位;大于等于1秒则定时定位
		option.setPriority(LocationClientOption.GpsFirst); // 设置GPS优先
		option.setPoiNumber(10); // 最多离当前的十个POI点
		option.disableCache(true);//禁止启用缓存定位
		mLocClient.setLocOption(option);
	}
    
 // 声明一个监听类
 	class MyLocationListenner implements BDLocationListener {
 		@Override
 		public void onReceiveLocation(BDLocation location) {
 			// A null fix is ignored and the client keeps running.
 			if (location == null)
 				return;
 			StringBuffer sb = new StringBuffer(256);
 			sb.append("\n纬度 : ");
 			sb.append(location.getLatitude());
 			sb.append("\n经度 : ");
 			sb.append(location.getLongitude());
 			// The label is set before the city check, so a fix without a city still overwrites it.
 			tvAddress.setText(location.getCity());
 			longitude = location.getLongitude()+"";
 			latitude = location.getLatitude()+"";
 			// Only a fix with a non-empty city stops updates and saves its coordinates as the
 			// search longitude and latitude.
 			if(location.getCity() != null && !location.getCity().equals("")){
 				//停止定位
 				mLocClient.stop();
 				SharedPreferenceUtil setting = new SharedPreferenceUtil(getApplicationContext());
 				//设置当前经度
 				setting.setSearchLongitude(longitude);
 				//设置当前纬度
 				setting.setSearcLatitude(latitude);
 				Log.i(TAG, "gps定位停止");
 			}
 			Log.i(TAG, "定位信息：" + sb.toString());
 		}
 		
 		public void onReceivePoi(BDLocation poiLocation) {
 		}
 	}
 	
 	/**
 	 * 显示二级分类布局
 	 */
 	private void showDetailTypeView(View view){
 		//点击一级分类的GridView位置
 		int[] location = new int[2];
 		// location[1] is the clicked cell's top in screen coordinates, including the status bar,
 		// which is subtracted below.
 		view.getLocationOnScreen(location);
 		int y = location[1];
 		
 		
 		// The panel height is cached once it reads positive; before the first layout getHeight
 		// returns 0 and is retried on later clicks.
 		if(detailLayoutHeight<=0){
 			//获取分类布局高度
 			detailLayoutHeight = detailTypeLayout.getHeight();
 		}
 		//获取一级分类Gridview的高度
 		int showHeight = gridView.getHeight()+findViewById(R.id.headerLayout).getHeight();
 		//点击项的高度
 		int itemHeight = view.getHeight();
 		//点击到Y点位置
 		int viewY = y-ScreenSize.getStatusBarHeight(getApplicationContext());
 		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, detailLayoutHeight);
 		//点击项下方空间足够时,二级分类紧跟点击项底部,否则显示在点击项上方
 		if(showHeight-viewY-itemHeight>=detailLayoutHeight){
 			//紧跟到点击项底部
 			int detailLayoutY = viewY+itemHeight;
 			// Example: grid plus header 900, viewY 400, item 150, panel 300: 900 - 400 - 150 = 350
 			// ≥ 300, so topMargin = 550.
 			params.topMargin = detailLayoutY;
 			//设置布局属性
 			detailTypeLayout.setLayoutParams(params);
 		}else{
 			// Example: grid plus header 900, viewY 500, item 150, panel 300: 250 < 300, so the
 			// panel goes above with topMargin = 200.
 			int detailLayoutY = viewY - detailLayoutHeight;
 			params.topMargin = detailLayoutY;
 			//设置布局属性
 			detailTypeLayout.setLayoutParams(params);
 		}
 	}

 	
}
