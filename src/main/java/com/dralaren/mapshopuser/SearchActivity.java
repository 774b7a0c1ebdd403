/*
 * Shows a shop search screen that merges rows from the app's own server with rows from
 * queryDaZhongShop and queryAiBangShop into one list, shopData, drawn by SearchShopAdapter.
 * onCreate binds views, attaches listeners, then goWork reads the launch Intent and starts a
 * keyword or type search. Four header panels (product type, area, distance, filter) each start
 * further searches when a choice is made. The local queries clear shopData, while the other two
 * sources only append; the adapter and row click handler read the "dazhong_" and "aibang_" markers
 * in shopId to pick units and score handling. Search coordinates and city are shared through
 * SharedPreferenceUtil, which searchAddress also writes before its follow-up searches read it.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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
import com.dralaren.util.DaZhongEncodeTool;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.SharedPreferenceUtil;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All search state lives in the fields below and is shared by the listeners, network callbacks and
 * inner adapters; showToast is not defined in this class and comes from MyActivity.
 */
public class SearchActivity extends MyActivity {
	private static final String TAG="SearchActivity";
	private ImageView ivBtnBack,ivBtnQuery;
	private TextView tvProductType,tvAddressType,tvDistanceType,tvChoose,etQuery,tvAddress,tvRegister,tvBusy,tvOnline,tvServerToHome;
	private ImageView ivProductType,ivAddressType,ivDistanceType,ivChoose,ivRegister,ivBusy,ivOnline,ivServerToHome;
	private RelativeLayout productTypeLayout,distanceTypeLayout,chooseTypeLayout,addressTypeLayout;
	private ListView lvShop,lvProductType,lvProductTypeDetail,lvDistance,lvProvince,lvCity;
	private	AsyncHttpClient asyncHttpClient;
	private RequestQueue requestQueue;
	private ArrayList<HashMap<String,Object>> shopData,productType,productTypeDetail,distanceData,alistProvince,alistCity;
	private SearchShopAdapter shopAdapter;
	private ProductTypeAdapter productTypeDetailAdapter;
	private LinearLayout queryLayout;
	private SimpleAdapter productTypeSimpleAdapter,distanceSimpleAdapter,simpleAdapter;
	private AdapterCity adapterCity;
	/**
	 * Open state of the four header panels: showSearchThpe sets exactly one of them true and
	 * hideAllSearchType clears all of them, so a header click can toggle its own panel.
	 */
	private boolean isProductType=false,isAddressType=false,isDistanceType=false,isChoose=false;
	/**
	 * Index of the highlighted top-level product type; it starts at 0 because
	 * createProductTypeListView highlights row 0 on setup.
	 */
	private int lastHitProductType=0;
	/**
	 * Filter toggles flipped by the four filter rows; queryShopBySelectParam turns them into
	 * request values, and every opening of the filter panel resets them to false.
	 */
	private boolean isRegister=false,isBusy=false,isOnLine=false,isServerToHome=false;
	/**
	 * Index of the highlighted province row; it starts at 0 to match the default highlight from
	 * getAddressData, and the city click handler reads it to build the area name.
	 */
	private int lastHit=0;
	/**
	 * Selected-state icons, parallel by index to arrayDrawable.
	 */
	private int arrayDrawableDown[];
	/**
	 * Replaced by a new search object on every searchAddress call.
	 */
	private MKSearch mMKSearch;
	private ProgressDialog progressDialog;
	/**
	 * aiBangSortType is sent as the rc parameter of every queryAiBangShop request. The nav* fields
	 * hold the latest distance, area, type id and coordinates; goWork, the panel handlers and
	 * searchAddress overwrite them.
	 */
	private String aiBangSortType="5",navDistance="1000",navAddress="",navTypeId="",navLat="23.120049",navLng="113.30765";
	/**
	 * Normal-state icons for the top-level product types, indexed by row; with 16 entries, the
	 * type list may hold at most 16 rows.
	 */
	private int arrayDrawable[];
	private Thread threadQueryShopByShopTypeId;
	/**
	 * Name of the chosen sub-type, used as the keyword for follow-up searches; a '-' inside it
	 * splits it into several keywords in queryshopByShopId.
	 */
	private String detailTypeItem;
	/**
	 * Built during activity creation on the main thread, so its messages are handled there and may
	 * touch views and the progress dialog.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.arg1 picks the action: -1 shows a server-error toast, 0 refreshes the list, 1
			// shows the empty-result toast; each case closes the progress dialog.
			switch(msg.arg1){
			case -1:
				showToast(R.string.msg_server_error);
				dimssProgressBar();
				break;
			case 0:
				dimssProgressBar();
				shopAdapter.notifyDataSetChanged();
				break;
			case 1:
				showToast(R.string.search_query_shop_null);
				dimssProgressBar();
				break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication app = (MyApplication)this.getApplication();
		// The map manager is kept on the application object so it is set up once per process;
		// searchAddress passes it to MKSearch.init, so it must exist before any area search.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new MyApplication.MyGeneralListener());
		}
		// Order matters here: initParam finds the views in this layout, setListener attaches
		// handlers to those views, and goWork fills the lists and starts the first query.
		setContentView(R.layout.activity_search);
		initParam();
		setListener();
		goWork();
	}

	/**
	 * Only binds view fields; it must run after setContentView, otherwise findViewById finds
	 * nothing and the fields stay null.
	 */
	private void initParam(){
		lvShop=(ListView)findViewById(R.id.lvShop);
		tvProductType=(TextView)findViewById(R.id.tvProductType);
		tvAddressType=(TextView)findViewById(R.id.tvAddressType);
		tvDistanceType=(TextView)findViewById(R.id.tvDistanceType);
		tvChoose=(TextView)findViewById(R.id.tvChoose);
		ivProductType=(ImageView)findViewById(R.id.ivProductType);
		ivAddressType=(ImageView)findViewById(R.id.ivAddressType);
		ivDistanceType=(ImageView)findViewById(R.id.ivDistanceType);
		ivChoose=(ImageView)findViewById(R.id.ivChoose);
		productTypeLayout=(RelativeLayout)findViewById(R.id.productTypeLayout);
		addressTypeLayout=(RelativeLayout)findViewById(R.id.addressTypeLayout);
		distanceTypeLayout=(RelativeLayout)findViewById(R.id.distanceTypeLayout);
		chooseTypeLayout=(RelativeLayout)findViewById(R.id.chooseTypeLayout);
		lvProductType=(ListView)findViewById(R.id.lvProductType);
		lvProductTypeDetail=(ListView)findViewById(R.id.lvProductTypeDetail);
		lvDistance=(ListView)findViewById(R.id.lvDistanceType);
		lvProvince=(ListView)findViewById(R.id.lvProvince);
		lvCity=(ListView)findViewById(R.id.lvCity);
		tvRegister=(TextView)findViewById(R.id.tvRegister);
		tvBusy=(TextView)findViewById(R.id.tvBusy);
		tvOnline=(TextView)findViewById(R.id.tvOnLine);
		tvServerToHome=(TextView)findViewById(R.id.tvServerToHome);
		ivRegister=(ImageView)findViewById(R.id.ivCheckRegister);
		ivBusy=(ImageView)findViewById(R.id.ivCheckBusy);
		ivOnline=(ImageView)findViewById(R.id.ivCheckOnLine);
		ivServerToHome=(ImageView)findViewById(R.id.ivCheckServerToHome);
		ivBtnBack=(ImageView)findViewById(R.id.ivBtnBack);
		ivBtnQuery=(ImageView)findViewById(R.id.ivBtnQuery);
		tvAddress=(TextView)findViewById(R.id.tvAddress);
		etQuery=(TextView)findViewById(R.id.etQuery);
		queryLayout=(LinearLayout)findViewById(R.id.queryLayout);
	}
	
	/**
	 * Creates the data lists, adapters and HTTP clients before any request is sent, because every
	 * callback writes to shopData and refreshes shopAdapter. It then reads the launch Intent and
	 * starts the first search.
	 */
	private void goWork(){
		shopData=new ArrayList<HashMap<String,Object>>();
		shopAdapter=new SearchShopAdapter(getApplicationContext());
		alistProvince=new ArrayList<HashMap<String,Object>>();
		alistCity=new ArrayList<HashMap<String,Object>>();
		adapterCity=new AdapterCity(getApplicationContext());
		lvCity.setAdapter(adapterCity);
		asyncHttpClient=new AsyncHttpClient();
		// 5000 ms timeout for every AsyncHttpClient request made from this screen.
		asyncHttpClient.setTimeout(5000);
		requestQueue=Volley.newRequestQueue(getApplicationContext());
	    lvShop.setAdapter(shopAdapter);
	    tvAddress.setText(getIntent().getStringExtra("address"));
	    etQuery.setText(getIntent().getStringExtra("queryText"));
	    SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
	    // Clearing the saved city means onStart keeps the Intent's address on the first start,
	    // until some later step saves a non-empty city.
	    setting.setCity("");
	    setting.setProvince("");
	    // This guard is required: for an empty address, length()-1 is -1 and the substring below
	    // would throw.
	    if(!getIntent().getStringExtra("address").equals("")){
	    	String address=getIntent().getStringExtra("address");
	    	String addressEnd=address.substring(address.length()-1,address.length());
	    	// Example: an address "X市" is saved as "X", while a name without the trailing 市 is
	    	// saved unchanged; getCityToSearch later returns this value for the keyword and type
	    	// searches.
	    	if(addressEnd.equals("市")){//去除末尾的"市"字
	    		address=address.substring(0,address.length()-1);
	    	}
	    	Log.i(TAG,"地址末字："+addressEnd);
	    	Log.i(TAG,"地址城市："+address);
	    	setting.setCityToSearch(address);//保存要与大众查询附近商店的城市
	    }
	    
		//记录爱帮参数
		navAddress=getIntent().getStringExtra("address");
		navTypeId=getIntent().getStringExtra("typeId");
		// Coordinates come from preferences, not the Intent; the same getters feed the local,
		// queryDaZhongShop and queryAiBangShop requests.
		navLat=setting.getSearcLatitude();
		navLng=setting.getSearchLongitude();
		
		// Must come before any query below, since each query calls showProgressBar on this dialog.
		initProgressBar();
		createProductTypeListView();
		createDistanceListView();
		// Sends one fixed detail request whose callbacks only log; it does not change shopData.
		queryTest();
		
		// searchType picks the first search: "keyWord" runs the keyword query, "typeId" runs the
		// type query, and any other value starts no search at all.
		if(getIntent().getStringExtra("searchType").equals("keyWord")){//关键字搜索
			queryShopByKeyWord(getIntent().getStringExtra("queryText"));//根据关键字查询商店信息
			Log.i(TAG,getIntent().getStringExtra("queryText")+"===============shopword_start===================");
		}else if(getIntent().getStringExtra("searchType").equals("typeId")){//分类搜索
			// detailTypeItem has to be set before queryshopByShopId runs, because that method's
			// callbacks split it into keywords.
			detailTypeItem=getIntent().getStringExtra("detailItem");
			queryshopByShopId(getIntent().getStringExtra("typeId"));//据类型id查询商店信息
			Log.i(TAG,getIntent().getStringExtra("typeId")+"===============shopId_start==================="+detailTypeItem);
		
		}
		
		// Runs last because it needs lvProvince, adapterCity and alistCity, which are set up
		// above.
		getAddressData();
	}
	
	/**
	 * 获取收货地址数据
	 */
	private void getAddressData(){
		// Reads the asset one char at a time into the buffer; if an IOException occurs, whatever
		// text was read so far is still parsed.
		StringBuffer buffer=new StringBuffer();
		try {
			InputStream is=getResources().getAssets().open("address.txt");
			InputStreamReader isr=new InputStreamReader(is,"UTF-8");
			Reader in=new BufferedReader(isr);
			int i;
			while((i=in.read())>-1){
				buffer.append((char)i);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String strAddressJson=buffer.toString();
		JsonParse jsonParse=new JsonParse();
		// Each province row carries a "name" and a "sublist" JSON string with its cities; the list
		// is replaced before the adapter is built, so the adapter is given this new list.
		alistProvince=jsonParse.parseShopAdressType(strAddressJson);
		
		String[] showListName ={"ivStatus","name"};
		simpleAdapter=new SimpleAdapter(getApplicationContext(), alistProvince, R.layout.listview_item_shopaddress, showListName, new int[]{R.id.imageView1,R.id.tvTypeName});
		lvProvince.setAdapter(simpleAdapter);
		alistProvince.get(0).put("ivStatus", R.drawable.listview_item_type_choose);//默认选择第一个item
		simpleAdapter.notifyDataSetChanged();
	
		
		// Row 0 is highlighted, but the cities shown come from row 1, and row 1's name is saved as
		// the province; the asset therefore needs at least two rows, or get(1) throws.
		alistCity=jsonParse.parseShopAdressCity(alistProvince.get(1).get("sublist").toString());
		adapterCity.notifyDataSetChanged();
		
		SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
		setting.setProvince(alistProvince.get(1).get("name").toString());
	}
	
	/**
	 * 创建距离商店距离的listview
	 */
	private void createDistanceListView(){
		// The five labels must keep this order, because the lvDistance handler maps positions 0 to
		// 4 to 500, 1000, 2000, 3000 and 4500 metres by index and never reads the label text.
		distanceData=new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> hashMap=new HashMap<String,Object>();
		hashMap.put("distance","附近500米");
		distanceData.add(hashMap);
		
		hashMap=new HashMap<String,Object>();
		hashMap.put("distance","附近1000米");
		distanceData.add(hashMap);
		
		hashMap=new HashMap<String,Object>();
		hashMap.put("distance","附近2000米");
		distanceData.add(hashMap);
		
		hashMap=new HashMap<String,Object>();
		hashMap.put("distance","附近3000米");
		distanceData.add(hashMap);
		
		hashMap=new HashMap<String,Object>();
		hashMap.put("distance","附近4500米");
		distanceData.add(hashMap);
		
		
		String[] showListName={"distance"};
		int[] showTextView={R.id.tvDistance};
		distanceSimpleAdapter=new SimpleAdapter(getApplicationContext(), distanceData, R.layout.listview_item_search_distance, showListName, showTextView);
		lvDistance.setAdapter(distanceSimpleAdapter);
		distanceSimpleAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 创建产品类型的listview
	 */
	private void createProductTypeListView(){
		productType=new ArrayList<HashMap<String,Object>>();
		// Both icon arrays are indexed by row: row i shows arrayDrawable[i] normally and
		// arrayDrawableDown[i] while it is selected.
		arrayDrawable=new int[]{R.drawable.shop_type_big_1,R.drawable.shop_type_big_2,R.drawable.shop_type_big_3,R.drawable.shop_type_big_4,R.drawable.shop_type_big_5,R.drawable.shop_type_big_6,
				R.drawable.shop_type_big_7,R.drawable.shop_type_big_8,R.drawable.shop_type_big_9,R.drawable.shop_type_big_10,R.drawable.shop_type_big_11,R.drawable.shop_type_big_12,
				R.drawable.shop_type_big_13,R.drawable.shop_type_big_14,R.drawable.shop_type_big_15,R.drawable.shop_type_big_16};
		arrayDrawableDown=new int[]{R.drawable.shop_type_big_down_1,R.drawable.shop_type_big_down_2,R.drawable.shop_type_big_down_3,R.drawable.shop_type_big_down_4,R.drawable.shop_type_big_down_5,
				R.drawable.shop_type_big_down_6,R.drawable.shop_type_big_down_7,R.drawable.shop_type_big_down_8,R.drawable.shop_type_big_down_9,R.drawable.shop_type_big_down_10,R.drawable.shop_type_big_down_11,
				R.drawable.shop_type_big_down_12,R.drawable.shop_type_big_down_13,R.drawable.shop_type_big_down_14,R.drawable.shop_type_big_down_15,R.drawable.shop_type_big_down_16};
		//初始化父listview的数据
		StringBuffer buffer=new StringBuffer();
		try {
			// Same char-by-char asset read as getAddressData; on an IOException the partial text
			// is parsed.
			InputStream is=getResources().getAssets().open("shopType.txt");
			InputStreamReader isr=new InputStreamReader(is,"UTF-8");
			Reader in=new BufferedReader(isr);
			int i;
			while((i=in.read())>-1){
				buffer.append((char)i);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String strJson=buffer.toString();
		JsonParse jsonParse=new JsonParse();
		productType=jsonParse.parseProductType(strJson);
		// Gives every parsed row its normal icon; a type list longer than 16 rows would index past
		// the end of arrayDrawable and throw.
		for(int i=0;i<productType.size();i++){
			productType.get(i).put("ivStatus", arrayDrawable[i]);
		}
		String[] showListName ={"ivItemBG","ivStatus","name"};
		// SimpleAdapter binds each row's ivItemBG, ivStatus and name keys to the background, icon
		// and text views by key name.
		productTypeSimpleAdapter=new SimpleAdapter(getApplicationContext(), productType, R.layout.listview_item_search_product_type, showListName, new int[]{R.id.ivItemBG,R.id.imageView1,R.id.tvTypeName});
		lvProductType.setAdapter(productTypeSimpleAdapter);
		productType.get(0).put("ivItemBG", R.drawable.listview_item_type_choose);//初始化第一个选中的类型
		productType.get(0).put("ivStatus", arrayDrawableDown[0]);//初始化第一个产品大类的点击效果
		productTypeSimpleAdapter.notifyDataSetChanged();
		
		//初始化子listview的数据
		productTypeDetail=new ArrayList<HashMap<String,Object>>();
		// The sub-type list starts from row 0's "shopTypes" JSON to match the default highlight;
		// ProductTypeAdapter reads productTypeDetail at draw time, so this field can be replaced
		// later.
		String strJsonDetailType=productType.get(0).get("shopTypes").toString();
		productTypeDetail=jsonParse.parseShopTypeDetail(strJsonDetailType);
		productTypeDetailAdapter=new ProductTypeAdapter(getApplicationContext());
		lvProductTypeDetail.setAdapter(productTypeDetailAdapter);
		productTypeDetailAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 设置监听器
	 */
	private void setListener(){
		// Both the query bar and the text field open SearchDetailActivity with the current address
		// and then close this screen, so a new search is entered from there.
		queryLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),SearchDetailActivity.class);
				intent.putExtra("address",getIntent().getStringExtra("address"));//将定位的address传到查询界面
				startActivity(intent);
				finish();//将自己从栈中抹掉
			}
		});
		etQuery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),SearchDetailActivity.class);
				intent.putExtra("address",getIntent().getStringExtra("address"));//将定位的address传到查询界面
				startActivity(intent);
				finish();//将自己从栈中抹掉
			}
		});
		tvAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Hands the tapped row to ShopDetailActivity. Every row, from whatever source, must carry
		// shopId, shopName, telephone, shopImg, address, shopLatitude, shopLongitude and
		// shopScore, or calling toString on a missing key throws.
		lvShop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intentShopIndex=new Intent(getApplicationContext(),ShopDetailActivity.class);
				intentShopIndex.putExtra("shopId", shopData.get(position).get("shopId").toString());
				intentShopIndex.putExtra("shopName", shopData.get(position).get("shopName").toString());
				intentShopIndex.putExtra("telephone",shopData.get(position).get("telephone").toString());
				intentShopIndex.putExtra("shopImg", shopData.get(position).get("shopImg").toString());
				intentShopIndex.putExtra("address", shopData.get(position).get("address").toString());
				//得到商店经纬度
				String strLat,strLng;
				// An empty coordinate string is turned into "0.0", because Double.parseDouble
				// throws on an empty string.
				if(shopData.get(position).get("shopLatitude").toString().equals("")){
					strLat="0.0";
				}else{
					strLat=shopData.get(position).get("shopLatitude").toString();
				}
				if(shopData.get(position).get("shopLongitude").toString().equals("")){
					strLng="0.0";
				}else{
					strLng=shopData.get(position).get("shopLongitude").toString();
				}
				intentShopIndex.putExtra("shopLatitude", Double.parseDouble(strLat));
				intentShopIndex.putExtra("shopLongitude", Double.parseDouble(strLng));
				// The score is multiplied by 20 and cut to int: a score of 4.5 gives 90 and is
				// sent as "90%", and any result of 0 or below is sent as 100.
				int percent;
				if(shopData.get(position).get("shopId").toString().indexOf("dazhong_")==-1){//非大众
					percent=(int)(Double.parseDouble(shopData.get(position).get("shopScore").toString())*20);
					if(percent<=0){
						percent=100;
					}
				}else{//大众
					percent=(int)(Double.parseDouble(shopData.get(position).get("shopScore").toString())*20);
					if(percent<=0){
						percent=100;//默认100
					}
				}
				intentShopIndex.putExtra("shopScore", percent+"%");
				startActivity(intentShopIndex);
			}
		});
		// Each header toggles its panel: when closed it opens through showSearchThpe, and when
		// open every panel is closed.
		tvProductType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isProductType){
					showSearchThpe(0);
				}else{
					hideAllSearchType();
				}
			}
		});
		
		// The transparent area under each panel closes all panels without sending any request.
		TextView tvProductBottomBg=(TextView)findViewById(R.id.tvProductBottomBg);//产品类型底部全透明背景
		tvProductBottomBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAllSearchType();
			}
		});
		
		tvAddressType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isAddressType){
					showSearchThpe(1);
				}else{
					hideAllSearchType();
				}
			}
		});
		
		TextView tvAddressBottomBg=(TextView)findViewById(R.id.tvAddressBottomBg);//收货地址底部全透明背景
		tvAddressBottomBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAllSearchType();
			}
		});
		
		tvDistanceType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isDistanceType){
					showSearchThpe(2);
				}else{
					hideAllSearchType();
				}
			}
		});
		
		TextView tvDistanceBottomBg=(TextView)findViewById(R.id.tvDistanceBottomBg);//距离底部全透明背景
		tvDistanceBottomBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAllSearchType();
			}
		});
		
		tvChoose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For the filter header, closing the panel is the step that runs the filter
				// search, so the toggles chosen while the panel was open are the ones sent.
				if(!isChoose){
					showSearchThpe(3);
				}else{
					hideAllSearchType();
					// hideAllSearchType has just set the white arrow; if any filter is on, it is
					// switched to the orange down arrow, which marks this header as active.
					if(isRegister||isBusy||isOnLine||isServerToHome){
						ivChoose.setImageResource(R.drawable.arrows_down_orange);
						isChoose=false;
						chooseTypeLayout.setVisibility(View.INVISIBLE);
					}
					
					//确认选择条件后根据条件查询商店信息
					if(HttpRequest.isNetworkConnected(getApplicationContext())){
						queryShopBySelectParam();
					}else{
						showToast(R.string.msg_no_conn);
					}
				}
			}
		});
		
		// Closing through the background keeps the toggles and arrow state but sends no request;
		// the next opening of the panel resets the toggles anyway.
		TextView tvChooseBottomBg=(TextView)findViewById(R.id.tvChooseBottomBg);//筛选底部全透明背景
		tvChooseBottomBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAllSearchType();
				if(isRegister||isBusy||isOnLine||isServerToHome){
					ivChoose.setImageResource(R.drawable.arrows_down_orange);
					isChoose=false;
					chooseTypeLayout.setVisibility(View.INVISIBLE);
				}
	               }
		});
		
		// Restores the previous row's normal icon and clears its background before marking the
		// tapped row, so only one type row is highlighted at a time.
		lvProductType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				if(lastHitProductType!=-1){
					productType.get(lastHitProductType).put("ivStatus", arrayDrawable[lastHitProductType]);
					productType.get(lastHitProductType).put("ivItemBG","");
				}
				productType.get(position).put("ivItemBG", R.drawable.listview_item_type_choose);//把选择出来的类型整个item改变颜色
				productType.get(position).put("ivStatus", arrayDrawableDown[position]);
				productTypeSimpleAdapter.notifyDataSetChanged();
				lastHitProductType=position;
				//根据选择的产品大类型的不同，再重绘对应的子listview
				JsonParse jsonParse=new JsonParse();
				// The sub-list is re-parsed from the tapped row's "shopTypes" JSON and the field
				// is replaced; the adapter reads the field on refresh, so notifyDataSetChanged is
				// enough to show it.
				productTypeDetail.clear();
				String strJsonDetailType=productType.get(position).get("shopTypes").toString();
				productTypeDetail=jsonParse.parseShopTypeDetail(strJsonDetailType);
				productTypeDetailAdapter.notifyDataSetChanged();
			}
		});
		
		// Picking a sub-type closes the panel, records its id and name, and starts the type
		// search; the orange arrow, unlike the white one set by hideAllSearchType, leaves this
		// header marked.
		lvProductTypeDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ivProductType.setImageResource(R.drawable.arrows_down_orange);
				isProductType=false;
				productTypeLayout.setVisibility(View.INVISIBLE);
				navTypeId=productTypeDetail.get(position).get("id").toString();
				// '/' becomes '-', so a name such as "a/b" is later split by the type search into
				// the keywords "a" and "b".
				detailTypeItem=productTypeDetail.get(position).get("name").toString().replaceAll("/", "-");
				
				queryshopByShopId(productTypeDetail.get(position).get("id").toString());
			}
		});
		lvDistance.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ivDistanceType.setImageResource(R.drawable.arrows_down_orange);
				isDistanceType=false;
				distanceTypeLayout.setVisibility(View.INVISIBLE);
				String strDistance="500";
				// Example: position 3 gives "3000"; the initial "500" stays only for a position
				// outside 0 to 4.
				switch(position){
				case 0:
					strDistance="500";
					break;
				case 1:
					strDistance="1000";
					break;
				case 2:
					strDistance="2000";
					break;
				case 3:
					strDistance="3000";
					break;
				case 4:
					strDistance="4500";
					break;
				}
				navDistance=strDistance;
				
				//获取个人经纬度查询附近指定距离内的商家信息
				SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
				// Starts the local distance search, which clears the list, then a queryAiBangShop
				// radius search whose rows are appended; both use the saved search coordinates.
				queryShopByConditionParam(strDistance,setting.getSearchLongitude(),setting.getSearcLatitude());
				
				//爱帮查询附近商店
				HashMap<String,String> hashMap=new HashMap<String,String>();
				hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
				hashMap.put("alt","json");//返回的数据格式
				hashMap.put("city",new SharedPreferenceUtil(getApplicationContext()).getCityToSearch());//城市
				hashMap.put("lng",setting.getSearchLongitude());//经度
				hashMap.put("lat",setting.getSearcLatitude());//纬度
				hashMap.put("as",strDistance);//搜索半径，单位为米
				hashMap.put("rc",aiBangSortType);
				hashMap.put("from","1");
				hashMap.put("to","30");
				
				queryAiBangShop(hashMap);
			}
		});
		// Each filter row flips its flag and swaps its icon and text colour; nothing is sent until
		// the filter panel is closed through its header.
		tvRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isRegister){
					isRegister=true;
					ivRegister.setImageResource(R.drawable.choose);
					tvRegister.setTextColor(getResources().getColor(R.color.orange));
				}else{
					isRegister=false;
					ivRegister.setImageResource(R.drawable.choose_no);
					tvRegister.setTextColor(getResources().getColor(R.color.black));
				}
			}
		});
		tvBusy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isBusy){
					isBusy=true;
					ivBusy.setImageResource(R.drawable.choose);
					tvBusy.setTextColor(getResources().getColor(R.color.orange));
				}else{
					isBusy=false;
					ivBusy.setImageResource(R.drawable.choose_no);
					tvBusy.setTextColor(getResources().getColor(R.color.black));
				}
			}
		});
		tvOnline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isOnLine){
					isOnLine=true;
					ivOnline.setImageResource(R.drawable.choose);
					tvOnline.setTextColor(getResources().getColor(R.color.orange));
				}else{
					isOnLine=false;
					ivOnline.setImageResource(R.drawable.choose_no);
					tvOnline.setTextColor(getResources().getColor(R.color.black));
				}
			}
		});
		tvServerToHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isServerToHome){
					isServerToHome=true;
					ivServerToHome.setImageResource(R.drawable.choose);
					tvServerToHome.setTextColor(getResources().getColor(R.color.orange));
				}else{
					isServerToHome=false;
					ivServerToHome.setImageResource(R.drawable.choose_no);
					tvServerToHome.setTextColor(getResources().getColor(R.color.black));
				}
			}
		});
		// Moves the single highlight from row lastHit to the tapped row, then reloads the city
		// list from that row's "sublist".
		lvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(lastHit!=-1){
					alistProvince.get(lastHit).put("ivStatus","");
				}
				alistProvince.get(position).put("ivStatus", R.drawable.listview_item_type_choose);
				simpleAdapter.notifyDataSetChanged();
				lastHit=position;
				
				JsonParse jsonParse=new JsonParse();
				// Rows named "全国省份" or "热门城市" show the next row's cities instead, so such a row
				// can never be the last one, or get(position+1) throws.
				if(alistProvince.get(position).get("name").toString().equals("全国省份")||alistProvince.get(position).get("name").toString().equals("热门城市")){//取下一个item的城市列表
					alistCity=jsonParse.parseShopAdressCity(alistProvince.get(position+1).get("sublist").toString());
				}else{
					alistCity=jsonParse.parseShopAdressCity(alistProvince.get(position).get("sublist").toString());
				}				
				adapterCity.notifyDataSetChanged();
			}
		});
		
		// Builds the area name from the highlighted province and the tapped city, runs the local
		// address search, then geocodes the area so the other two sources search around it.
		lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ivAddressType.setImageResource(R.drawable.arrows_down_orange);
				isAddressType=false;
				addressTypeLayout.setVisibility(View.INVISIBLE);
				if(HttpRequest.isNetworkConnected(getApplicationContext())){
					String strCity=alistProvince.get(lastHit).get("name").toString()+alistCity.get(position).get("name").toString();
					// The two heading names are swapped for fixed names: with the highlighted row
					// "热门城市" and city "Y", the area sent is "北京Y".
					strCity=strCity.replace("全国省份", "广东省");
					strCity=strCity.replace("热门城市", "北京");
					navAddress=strCity;
					queryShopByAddressParam(strCity);
					
					//正向地址搜索的城市和区域
					String strCityToPoi,strRegionToPoi=null;
					// For province rows below index 17, the province name is used as the geocode
					// city and the tapped city as the region; from 17 on, the tapped city is the
					// geocode city and the region stays null. In both cases position 0 is replaced
					// by city row 1, so tapping position 0 under row 5 uses city row 1 as the
					// region.
					if(lastHit<17){
						strCityToPoi=alistProvince.get(lastHit).get("name").toString();
						strCityToPoi=strCityToPoi.replace("热门城市", "北京");
						if(position==0){
							strRegionToPoi=alistCity.get(position+1).get("name").toString();
						}else{
							strRegionToPoi=alistCity.get(position).get("name").toString();
						}
						
					}else{
						if(position==0){
							strCityToPoi=alistCity.get(position+1).get("name").toString();
						}else{
							strCityToPoi=alistCity.get(position).get("name").toString();
						}
					}
					// The region is passed as the address to geocode, and it is null for province
					// rows from index 17 on.
					searchAddress(strRegionToPoi,strCityToPoi);
					Log.i(TAG,"选择商区:"+strCity);
				}else{
					showToast(R.string.msg_no_conn);
				}
			}
		});
	}

	/**
	 * 全部隐藏商店查询条件
	 */
	private void hideAllSearchType(){
		// Closes all four panels in one step: flags false, white down arrows, panels hidden, and
		// one close animation object started on all of them.
		isProductType=false;
		isDistanceType=false;
		isAddressType=false;
		isChoose=false;
		ivProductType.setImageResource(R.drawable.arrows_down_white);
		ivAddressType.setImageResource(R.drawable.arrows_down_white);
		ivDistanceType.setImageResource(R.drawable.arrows_down_white);
		ivChoose.setImageResource(R.drawable.arrows_down_white);
		distanceTypeLayout.setVisibility(android.view.View.INVISIBLE);
		productTypeLayout.setVisibility(android.view.View.INVISIBLE);
		chooseTypeLayout.setVisibility(android.view.View.INVISIBLE);
		addressTypeLayout.setVisibility(android.view.View.INVISIBLE);
		
		Animation animation=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.close_down_to_up);
		distanceTypeLayout.startAnimation(animation);
		productTypeLayout.startAnimation(animation);
		chooseTypeLayout.startAnimation(animation);
		addressTypeLayout.startAnimation(animation);
	}
	
	/**
	 * Carries out the same steps as showSearchThpe for the same showType values 0 to 3.
	 */
	private void hideAllSearchTypeAfterShow_stop(int showType){
		Animation anim=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_up_to_down);
		switch(showType){
		case 0://产品类型
			isDistanceType=false;
			isAddressType=false;
			isProductType=true;
			isChoose=false;
			ivAddressType.setImageResource(R.drawable.arrows_down_white);
			ivProductType.setImageResource(R.drawable.arrows_up_orange);
			ivDistanceType.setImageResource(R.drawable.arrows_down_white);
			ivChoose.setImageResource(R.drawable.arrows_down_white);
			distanceTypeLayout.setVisibility(android.view.View.INVISIBLE);
			productTypeLayout.setVisibility(android.view.View.VISIBLE);
			chooseTypeLayout.setVisibility(android.view.View.INVISIBLE);
			addressTypeLayout.setVisibility(android.view.View.INVISIBLE);
			productTypeLayout.startAnimation(anim);
			break;
		case 1://收货地址
			isDistanceType=false;
			isAddressType=true;
			isProductType=false;
			isChoose=false;
			ivAddressType.setImageResource(R.drawable.arrows_up_orange);
			ivProductType.setImageResource(R.drawable.arrows_down_white);
			ivDistanceType.setImageResource(R.drawable.arrows_down_white);
			ivChoose.setImageResource(R.drawable.arrows_down_white);
			distanceTypeLayout.setVisibility(android.view.View.INVISIBLE);
			productTypeLayout.setVisibility(android.view.View.INVISIBLE);
			chooseTypeLayout.setVisibility(android.view.View.INVISIBLE);
			addressTypeLayout.setVisibility(android.view.View.VISIBLE);
			addressTypeLayout.startAnimation(anim);
			break;
		case 2://距离
			isDistanceType=true;
			isAddressType=false;
			isProductType=false;
			isChoose=false;
			ivAddressType.setImageResource(R.drawable.arrows_down_white);
			ivProductType.setImageResource(R.drawable.arrows_down_white);
			ivDistanceType.setImageResource(R.drawable.arrows_up_orange);
			ivChoose.setImageResource(R.drawable.arrows_down_white);
			distanceTypeLayout.setVisibility(android.view.View.VISIBLE);
			productTypeLayout.setVisibility(android.view.View.INVISIBLE);
			chooseTypeLayout.setVisibility(android.view.View.INVISIBLE);
			addressTypeLayout.setVisibility(android.view.View.INVISIBLE);
			distanceTypeLayout.startAnimation(anim);
			break;
		case 3://筛选
			isDistanceType=false;
			isAddressType=false;
			isProductType=false;
			isChoose=true;
			ivAddressType.setImageResource(R.drawable.arrows_down_white);
			ivProductType.setImageResource(R.drawable.arrows_down_white);
			ivDistanceType.setImageResource(R.drawable.arrows_down_white);
			ivChoose.setImageResource(R.drawable.arrows_up_orange);
			chooseTypeLayout.setVisibility(android.view.View.VISIBLE);
			productTypeLayout.setVisibility(android.view.View.INVISIBLE);
			distanceTypeLayout.setVisibility(android.view.View.INVISIBLE);
			addressTypeLayout.setVisibility(android.view.View.INVISIBLE);
			//回到默认状态
			isRegister=false;
			isBusy=false;
			isOnLine=false;
			isServerToHome=false;
			tvRegister.setTextColor(getResources().getColor(R.color.black));
			tvBusy.setTextColor(getResources().getColor(R.color.black));
			tvOnline.setTextColor(getResources().getColor(R.color.black));
			tvServerToHome.setTextColor(getResources().getColor(R.color.black));
			ivRegister.setImageResource(R.drawable.choose_no);
			ivBusy.setImageResource(R.drawable.choose_no);
			ivOnline.setImageResource(R.drawable.choose_no);
			ivServerToHome.setImageResource(R.drawable.choose_no);
			chooseTypeLayout.startAnimation(anim);
			break;
		}
	}
	
	/**
	 * 显示商店查询条件选择
	 * @param showType 0显示产品类型 1显示收货地址  2显示距离  3显示筛选
	 */
	private void showSearchThpe(int showType){
		// Opens one panel and hides the other three, so at most one open flag is true afterwards.
		// Case 3 also resets the four filter toggles, their icons and text colours, so each
		// opening of the filter panel starts with no filter chosen; any other showType only loads
		// the animation.
		Animation anim=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_up_to_down);
		switch(showType){
		case 0://产品类型
			isDistanceType=false;
			isAddressType=false;
			isProductType=true;
			isChoose=false;
			ivAddressType.setImageResource(R.drawable.arrows_down_white);
			ivProductType.setImageResource(R.drawable.arrows_up_orange);
			ivDistanceType.setImageResource(R.drawable.arrows_down_white);
			ivChoose.setImageResource(R.drawable.arrows_down_white);
			distanceTypeLayout.setVisibility(android.view.View.INVISIBLE);
			productTypeLayout.setVisibility(android.view.View.VISIBLE);
			chooseTypeLayout.setVisibility(android.view.View.INVISIBLE);
			addressTypeLayout.setVisibility(android.view.View.INVISIBLE);
			productTypeLayout.startAnimation(anim);
			break;
		case 1://收货地址
			isDistanceType=false;
			isAddressType=true;
			isProductType=false;
			isChoose=false;
			ivAddressType.setImageResource(R.drawable.arrows_up_orange);
			ivProductType.setImageResource(R.drawable.arrows_down_white);
			ivDistanceType.setImageResource(R.drawable.arrows_down_white);
			ivChoose.setImageResource(R.drawable.arrows_down_white);
			distanceTypeLayout.setVisibility(android.view.View.INVISIBLE);
			productTypeLayout.setVisibility(android.view.View.INVISIBLE);
			chooseTypeLayout.setVisibility(android.view.View.INVISIBLE);
			addressTypeLayout.setVisibility(android.view.View.VISIBLE);
			addressTypeLayout.startAnimation(anim);
			break;
		case 2://距离
			isDistanceType=true;
			isAddressType=false;
			isProductType=false;
			isChoose=false;
			ivAddressType.setImageResource(R.drawable.arrows_down_white);
			ivProductType.setImageResource(R.drawable.arrows_down_white);
			ivDistanceType.setImageResource(R.drawable.arrows_up_orange);
			ivChoose.setImageResource(R.drawable.arrows_down_white);
			distanceTypeLayout.setVisibility(android.view.View.VISIBLE);
			productTypeLayout.setVisibility(android.view.View.INVISIBLE);
			chooseTypeLayout.setVisibility(android.view.View.INVISIBLE);
			addressTypeLayout.setVisibility(android.view.View.INVISIBLE);
			distanceTypeLayout.startAnimation(anim);
			break;
		case 3://筛选
			isDistanceType=false;
			isAddressType=false;
			isProductType=false;
			isChoose=true;
			ivAddressType.setImageResource(R.drawable.arrows_down_white);
			ivProductType.setImageResource(R.drawable.arrows_down_white);
			ivDistanceType.setImageResource(R.drawable.arrows_down_white);
			ivChoose.setImageResource(R.drawable.arrows_up_orange);
			chooseTypeLayout.setVisibility(android.view.View.VISIBLE);
			productTypeLayout.setVisibility(android.view.View.INVISIBLE);
			distanceTypeLayout.setVisibility(android.view.View.INVISIBLE);
			addressTypeLayout.setVisibility(android.view.View.INVISIBLE);
			//回到默认状态
			isRegister=false;
			isBusy=false;
			isOnLine=false;
			isServerToHome=false;
			tvRegister.setTextColor(getResources().getColor(R.color.black));
			tvBusy.setTextColor(getResources().getColor(R.color.black));
			tvOnline.setTextColor(getResources().getColor(R.color.black));
			tvServerToHome.setTextColor(getResources().getColor(R.color.black));
			ivRegister.setImageResource(R.drawable.choose_no);
			ivBusy.setImageResource(R.drawable.choose_no);
			ivOnline.setImageResource(R.drawable.choose_no);
			ivServerToHome.setImageResource(R.drawable.choose_no);
			chooseTypeLayout.startAnimation(anim);
			break;
		}
	
	}
	
	/**
	 * One dialog is shared by every query on this screen; touching outside it does not close it,
	 * so it stays up until a callback dismisses it.
	 */
	public void initProgressBar(){
		progressDialog=new ProgressDialog(SearchActivity.this);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Dismisses before showing so that back-to-back queries reuse the one dialog; when several
	 * requests are in flight, the first callback to finish closes it for all of them.
	 */
	public void showProgressBar(){
		progressDialog.dismiss();
		progressDialog.show();
	}
	
	public void dimssProgressBar(){
		progressDialog.dismiss();
	}

	/**
	 * Left empty: this screen handles no server messages through this hook.
	 */
	@Override
	public void getMessage(String serverMsg) {

	}
	
	/**
	 * 大众查询商店:
	 * 可以根据类型，关键字，距离，地址范围条件查询商店
	 * @param category_type 商店类型
	 * @param distance 附近距离
	 * @param which 0类型 1距离 2关键字 3地址
	 */
	public synchronized void queryDaZhongShop(String strCity,String category_type,String strKeyword,final String strRegion,String shopLongitude,String shopLatitude,String distance,int which){
		Map<String,String> paramMap=new HashMap<String,String>();
		Log.i(TAG,"city:"+strCity);
		SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
		// Kinds 0 and 2 search around the saved user coordinates with radius 5000 and sort 7, by
		// category or by keyword; kind 1 sends only the caller's coordinates and radius; kind 3
		// uses the region coordinates saved by searchAddress plus an optional region name.
		switch(which){
		case 0:
			paramMap.put("city",strCity);
			paramMap.put("category", category_type);
			paramMap.put("latitude", setting.getSearcLatitude());
			paramMap.put("longitude", setting.getSearchLongitude());
			paramMap.put("radius","5000");
			paramMap.put("sort", "7");
			break;
		case 1:
			paramMap.put("latitude",shopLatitude);
			paramMap.put("longitude",shopLongitude);
			paramMap.put("radius",distance);
			break;
		case 2:
			paramMap.put("city", strCity);
			paramMap.put("keyword", strKeyword);
			paramMap.put("latitude", setting.getSearcLatitude());
			paramMap.put("longitude", setting.getSearchLongitude());
			paramMap.put("radius", "5000");
			paramMap.put("sort", "7");
			break;
		case 3:
			paramMap.put("city", strCity);
			paramMap.put("latitude", setting.getSearcRegionLatitude());
			paramMap.put("longitude", setting.getSearchRegionLongitude());
			paramMap.put("radius","5000");
			paramMap.put("sort", "7");
			if(strRegion!=null){
				paramMap.put("region", strRegion);//区县名称
			}
			break;
		}
		// Every kind asks for at most 30 results in JSON; the URL is the endpoint string plus the
		// query string built by DaZhongEncodeTool from these parameters and the key from
		// UserMsgUtil.
		paramMap.put("limit","30");
		paramMap.put("format","json");
		
		String strUrlDaZhong=getString(R.string.interface_dazhong_find_businesses)+DaZhongEncodeTool.getQueryString(paramMap, new UserMsgUtil(getApplicationContext()).getDaZhongKey());
		asyncHttpClient.get(strUrlDaZhong, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);
				Log.e(TAG, "statusCode:"+statusCode+" response:"+responseBody);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
	     		super.onSuccess(statusCode, headers, response);
				Log.i(TAG, "statusCode"+statusCode+" response:"+response);
				ArrayList<HashMap<String,Object>> arrayList=new ArrayList<HashMap<String,Object>>();
				try {
					// Rows are added only when status is "OK"; any other status adds nothing and
					// shows no message.
					if(response.getString("status").equals("OK")){
						JSONArray jsonArrayShop=response.getJSONArray("businesses");
						for(int i=0;i<jsonArrayShop.length();i++){
							JSONObject jsonObj=jsonArrayShop.getJSONObject(i);
							HashMap<String,Object> hashMap=new HashMap<String,Object>();
							// The "dazhong_" prefix marks these rows, so the adapter and the row
							// click handler can tell them apart from local and "aibang_" rows.
							hashMap.put("shopId","dazhong_"+jsonObj.getInt("business_id"));
							hashMap.put("shopName",jsonObj.getString("name"));
							hashMap.put("telephone",jsonObj.getString("telephone"));
							// Coordinates are stored as strings, so the click handler's
							// empty-string check and parseDouble work on them the same way as on
							// the other sources.
							hashMap.put("shopLatitude",jsonObj.getDouble("latitude")+"");
							hashMap.put("shopLongitude",jsonObj.getDouble("longitude")+"");
							hashMap.put("shopImg",jsonObj.getString("s_photo_url"));
							// Score and distance stay numeric; the adapter reads them back through
							// toString and parseDouble.
							hashMap.put("shopScore",jsonObj.getDouble("avg_rating"));
							hashMap.put("distance", jsonObj.getInt("distance"));
							hashMap.put("address", jsonObj.getString("address"));
							arrayList.add(hashMap);
						}
						// Rows are appended only after the whole array has parsed, so one bad
						// entry throws JSONException and drops the whole batch while earlier rows
						// in shopData stay.
						shopData.addAll(arrayList);
						shopAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					Log.e(TAG, "查询大众商店解析数据异常");
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 根据地址解析出坐标，再查询该区域的大众和爱帮商店
	 */
	private void searchAddress(String strAddress,String strCity){
		// Geocodes the address inside the given city with the map SDK; the answer arrives in
		// onGetAddrResult, which closes the dialog and, on success, runs the region searches.
		showProgressBar();
		//正向地址解析
		mMKSearch = new MKSearch();
		// The new MKSearch is bound to the shared map manager on every call, which requires
		// onCreate to have set app.mBMapManager.
		final MyApplication app = (MyApplication)this.getApplication();
		mMKSearch.init(app.mBMapManager, new MKSearchListener(){

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				dimssProgressBar();
				// Any non-zero error stops here: the dialog is closed, no region searches run, and
				// the list keeps whatever the local address search added.
				if (error != 0) {
					String str = String.format("错误号：%d", error);
					Log.e(TAG,"获取地址信息异常，错误号："+str);
					return;
				}
				//地址编码:通过地址检索坐标点
				if(res.type==MKAddrInfo.MK_GEOCODE){
					// The SDK gives E6 integers, which are divided by 1e6: a latitude of 23120049
					// becomes 23.120049.
					String strInfo=String.format("纬度：%f 经度：%f", res.geoPt.getLatitudeE6()/1e6, res.geoPt.getLongitudeE6()/1e6);		
					SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
					// The region coordinates must be saved before the kind 3 call below, because
					// queryDaZhongShop reads them back from preferences for that kind.
					setting.setSearchRegionLongitude(res.geoPt.getLongitudeE6()/1e6+"");
					setting.setSearcRegionLatitude(res.geoPt.getLatitudeE6()/1e6+"");
					//获取该区域的大众商店和爱帮商店信息
					navLat=res.geoPt.getLatitudeE6()/1e6+"";
					navLng=res.geoPt.getLongitudeE6()/1e6+"";
					// Kind 3 gets the geocoded region name through strRegion, plus the city; its
					// other arguments are unused for that kind.
					queryDaZhongShop(strCity,null,null,strAddress,null,null,null,3);
					
					//爱帮范围搜索
					HashMap<String,String> hashMap=new HashMap<String,String>();
					// This queryAiBangShop request carries the geocoded coordinates and city but
					// no "as" radius and no "q" keyword.
					hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
					hashMap.put("alt","json");//返回的数据格式
					hashMap.put("city",strCity);//城市
					hashMap.put("lng",res.geoPt.getLongitudeE6()/1e6+"");//经度
					hashMap.put("lat",res.geoPt.getLatitudeE6()/1e6+"");//纬度
					hashMap.put("rc",aiBangSortType);
		    		hashMap.put("from","1");
		    		hashMap.put("to","30");
		    		
		    		queryAiBangShop(hashMap);
				}
				
				//反向地址解析：对地址信息的描述
				if(res.type==MKAddrInfo.MK_REVERSEGEOCODE){
					String strInfo=res.strAddr;
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
				
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
				
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
				
			}

			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type,
					int error) {
				
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
				
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
				
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
				
			}});
		// Starts the geocode; the listener registered above receives the result.
		mMKSearch.geocode(strAddress, strCity);
	}
	
	/**
	 * 根据typeId查询商店信息_stop2
	 * @param strTypeId
	 */
	private void queryshopByShopId_stop2(String strTypeId){
		// AsyncHttpClient variant of the type search: it parses the local answer into shopData,
		// empties it when the first row's shopId is "-1", and then runs a category search with
		// queryDaZhongShop kind 0.
		showProgressBar();
		String strUrl=getString(R.string.interface_url)+getString(R.string.interface_query_shop_by_shop_type_id);
		RequestParams params=new RequestParams();
		params.put("typeId",strTypeId);//业务处理类型
		asyncHttpClient.post(strUrl,params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString, Throwable throwable) {
				// Status 408 gets its own timeout toast; every other failure gets the generic
				// server-error toast.
				if(statusCode==408){
					showToast("连接超时");
				}else{
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG,"queryshopByShopId返回结果异常,errorCode:"+statusCode);
				dimssProgressBar();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					shopData.clear();
					JsonParse jsonParse=new JsonParse();
					shopData=jsonParse.parseQueryShopByShopTypeId(response.toString());
					// An empty parse result makes get(0) throw; the catch below logs it, and no
					// category search is sent in that case.
					if (shopData.get(0).get("shopId").toString().equals("-1")) {//商家没找到
						shopData.clear();
						dimssProgressBar();
					}
					
					//再发送一次大众商店信息的查询
					SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
					queryDaZhongShop(setting.getCityToSearch(),detailTypeItem,null,null,null,null,null,0);
				} catch (Exception e) {
					Log.e(TAG,"queryshopByShopId解析返回结果异常");
					dimssProgressBar();
					e.printStackTrace();
				}
				shopAdapter.notifyDataSetChanged();
				dimssProgressBar();
			}
		});
	}

	/**
	 * 根据typeId_stop
	 * @param strTypeId
	 */
	private void queryshopByShopId_stop(String strTypeId){
	    // Volley variant of the type search: the type id goes in the URL query of a POST, and both
	    // the success and the error path start keyword searches built from detailTypeItem.
	    showProgressBar();
	    String strUrlShopId=getString(R.string.interface_url)+getString(R.string.interface_query_shop_by_shop_type_id);
	    StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, strUrlShopId+"?typeId="+strTypeId , new Response.Listener<String>() {
           @Override
           public void onResponse(String response) {
               Log.i(TAG, "NetworkResponse:" + response.toString());
               try {
        		   	shopData.clear();
        		   	JsonParse jsonParse=new JsonParse();
					shopData=jsonParse.parseQueryShopByShopTypeId(response.toString());
					if (shopData.get(0).get("shopId").toString().equals("-1")) {//商家没找到
						shopData.clear();
						dimssProgressBar();
					}
					
					SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
					// A name without '-' is searched as one keyword; otherwise each part gets its
					// own pair of requests, so "a-b" sends two queryDaZhongShop and two
					// queryAiBangShop calls.
					if(detailTypeItem.indexOf("-")==-1){//没有"-"
						//大众商店_通过关键字来搜
						queryDaZhongShop(setting.getCityToSearch(),null,detailTypeItem,null,null,null,null,2);
						//爱帮商店_通过关键字来搜
						HashMap<String,String> hashMap=new HashMap<String,String>();
						hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
						hashMap.put("alt","json");//返回的数据格式
						hashMap.put("city",setting.getCityToSearch());//城市
						hashMap.put("lng",setting.getSearchLongitude());//经度
						hashMap.put("lat",setting.getSearcLatitude());//纬度
						hashMap.put("rc",aiBangSortType);
						hashMap.put("q",detailTypeItem);//检索关键词
			    		hashMap.put("from","1");
			    		hashMap.put("to","30");
			    		queryAiBangShop(hashMap);
					}else{//详细商家包含了"-"的组合分类
						String strArray[]=detailTypeItem.split("-");
						for(int i=0;i<strArray.length;i++){
							//大众商店_通过关键字来搜
							queryDaZhongShop(setting.getCityToSearch(),null,strArray[i],null,null,null,null,2);
							//爱帮商店_通过关键字来搜
							HashMap<String,String> hashMap=new HashMap<String,String>();
							hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
							hashMap.put("alt","json");//返回的数据格式
							hashMap.put("city",setting.getCityToSearch());//城市
							hashMap.put("lng",setting.getSearchLongitude());//经度
							hashMap.put("lat",setting.getSearcLatitude());//纬度
							hashMap.put("rc",aiBangSortType);
							hashMap.put("q",strArray[i]);//检索关键词
				    		hashMap.put("from","1");
				    		hashMap.put("to","30");
				    		queryAiBangShop(hashMap);		
						}
					}
				} catch (Exception e) {
					Log.e(TAG,"queryshopByShopId解析返回结果异常");
					dimssProgressBar();
					e.printStackTrace();
				}
               shopAdapter.notifyDataSetChanged();
		       dimssProgressBar();
           }
           
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
        	   Log.e(TAG,"queryshopByShopId返回结果异常onErrorResponse:"+error.toString());
        	   
        	   // Even when the local request fails, the keyword searches still run, so the other
        	   // sources can still fill the list.
        	   SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
        	   if(detailTypeItem.indexOf("-")==-1){//没有"-"
        		    //大众商店_通过关键字来搜
					queryDaZhongShop(setting.getCityToSearch(),null,detailTypeItem,null,null,null,null,2);
					//爱帮商店_通过关键字来搜
					HashMap<String,String> hashMap=new HashMap<String,String>();
					hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
					hashMap.put("alt","json");//返回的数据格式
					hashMap.put("city",setting.getCityToSearch());//城市
					hashMap.put("lng",setting.getSearchLongitude());//经度
					hashMap.put("lat",setting.getSearcLatitude());//纬度
					hashMap.put("rc",aiBangSortType);
					hashMap.put("q",detailTypeItem);//检索关键词
		    		hashMap.put("from","1");
		    		hashMap.put("to","30");
		    		queryAiBangShop(hashMap);
				}else{//详细商家包含了"-"的组合分类
					String strArray[]=detailTypeItem.split("-");
					for(int i=0;i<strArray.length;i++){
						//大众商店_通过关键字来搜
						queryDaZhongShop(setting.getCityToSearch(),null,strArray[i],null,null,null,null,2);
						//爱帮商店_通过关键字来搜
						HashMap<String,String> hashMap=new HashMap<String,String>();
						hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
						hashMap.put("alt","json");//返回的数据格式
						hashMap.put("city",setting.getCityToSearch());//城市
						hashMap.put("lng",setting.getSearchLongitude());//经度
						hashMap.put("lat",setting.getSearcLatitude());//纬度
						hashMap.put("rc",aiBangSortType);
						hashMap.put("q",strArray[i]);//检索关键词
			    		hashMap.put("from","1");
			    		hashMap.put("to","30");
			    		queryAiBangShop(hashMap);		
					}
				}
        	   dimssProgressBar();
           }
       });
	    requestQueue.add(jsonObjectRequest);
	}
	
	/**
	 *根据类型Id查询坊间商店信息
	 */
	private void queryshopByShopId(final String strTypeId){
		// Posts the type id and the saved coordinates to the condition endpoint, replaces shopData
		// with the local rows, then appends keyword results from queryDaZhongShop and
		// queryAiBangShop.
		showProgressBar();
		SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
		String strUrlShopId=getString(R.string.interface_url)+getString(R.string.interface_query_shop_by_condition_param);
		// Example tail with the default coordinates:
		// "?searchConditionParam.typeId=12&searchConditionParam.shopLongitude=113.30765&searchConditionParam.shopLatitude=23.120049".
		String strParam="?searchConditionParam.typeId="+strTypeId+"&searchConditionParam.shopLongitude="+setting.getSearchLongitude()+"&searchConditionParam.shopLatitude="+setting.getSearcLatitude();
	    StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, strUrlShopId+strParam , new Response.Listener<String>() {
           @Override
           public void onResponse(String response) {
               Log.i(TAG, "NetworkResponse:" + response.toString());
               try {
        		   	// shopData is cleared inside the callback, so rows from an earlier search stay
        		   	// on screen until this answer arrives.
        		   	shopData.clear();
        		   	ArrayList<HashMap<String,Object>> arrayList=new ArrayList<HashMap<String,Object>>();
        		   	// The body must be a JSON array; any other text throws, is caught below, and
        		   	// skips the follow-up searches.
        		   	JSONArray jsonArray=new JSONArray(response);
        		   	if(jsonArray.length()>0){//查询结果返回
        		   		JsonParse jsonParse=new JsonParse();
  					    arrayList=jsonParse.parseQueryShopByCondition(jsonArray);
  					    shopData.addAll(arrayList);
        		   	}else{
        		   		Log.w(TAG, "没有搜索到指定类型的数据哦！");
        		   	}
					SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
					// With detailTypeItem "a-b-c", the loop below sends three pairs of requests,
					// one queryDaZhongShop and one queryAiBangShop for each part.
					if(detailTypeItem.indexOf("-")==-1){//没有"-"
						//大众商店_通过关键字来搜
						queryDaZhongShop(setting.getCityToSearch(),null,detailTypeItem,null,null,null,null,2);
						//爱帮范围搜索
						HashMap<String,String> hashMap=new HashMap<String,String>();
						hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
						hashMap.put("alt","json");//返回的数据格式
						hashMap.put("city",setting.getCityToSearch());//城市
						hashMap.put("lng",setting.getSearchLongitude());//经度
						hashMap.put("lat",setting.getSearcLatitude());//纬度
						hashMap.put("rc",aiBangSortType);
						hashMap.put("q",detailTypeItem);//检索关键词
			    		hashMap.put("from","1");
			    		hashMap.put("to","30");
			    		queryAiBangShop(hashMap);
					}else{//详细商家包含了"-"的组合分类
						String strArray[]=detailTypeItem.split("-");
						for(int i=0;i<strArray.length;i++){
							//大众商店_通过关键字来搜
							queryDaZhongShop(setting.getCityToSearch(),null,strArray[i],null,null,null,null,2);
							//爱帮商店_通过关键字来搜
							HashMap<String,String> hashMap=new HashMap<String,String>();
							hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
							hashMap.put("alt","json");//返回的数据格式
							hashMap.put("city",setting.getCityToSearch());//城市
							hashMap.put("lng",setting.getSearchLongitude());//经度
							hashMap.put("lat",setting.getSearcLatitude());//纬度
							hashMap.put("rc",aiBangSortType);
							hashMap.put("q",strArray[i]);//检索关键词
				    		hashMap.put("from","1");
				    		hashMap.put("to","30");
				    		queryAiBangShop(hashMap);		
						}
					}
				} catch (Exception e) {
					Log.e(TAG,"queryshopByShopId解析返回结果异常");
					dimssProgressBar();
					e.printStackTrace();
				}
               // This refresh shows the local rows; the follow-up answers refresh the list again
               // as they append.
               shopAdapter.notifyDataSetChanged();
		       dimssProgressBar();
           }
           
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
        	   Log.e(TAG,"queryshopByShopId返回结果异常onErrorResponse:"+error.toString());
        	   // On failure the old list is cleared, so only the keyword searches below fill it,
        	   // from the other two sources.
        	   shopData.clear();
        	   SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
        	   if(detailTypeItem.indexOf("-")==-1){//没有"-"
        		    //大众商店_通过关键字来搜
					queryDaZhongShop(setting.getCityToSearch(),null,detailTypeItem,null,null,null,null,2);
					//爱帮范围搜索
					HashMap<String,String> hashMap=new HashMap<String,String>();
					hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
					hashMap.put("alt","json");//返回的数据格式
					hashMap.put("city",setting.getCityToSearch());//城市
					hashMap.put("lng",setting.getSearchLongitude());//经度
					hashMap.put("lat",setting.getSearcLatitude());//纬度
					hashMap.put("rc",aiBangSortType);
					hashMap.put("q",detailTypeItem);//检索关键词
		    		hashMap.put("from","1");
		    		hashMap.put("to","30");
		    		queryAiBangShop(hashMap);
				}else{//详细商家包含了"-"的组合分类
					String strArray[]=detailTypeItem.split("-");
					for(int i=0;i<strArray.length;i++){
						//大众商店_通过关键字来搜
						queryDaZhongShop(setting.getCityToSearch(),null,strArray[i],null,null,null,null,2);
						//爱帮商店_通过关键字来搜
						HashMap<String,String> hashMap=new HashMap<String,String>();
						hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
						hashMap.put("alt","json");//返回的数据格式
						hashMap.put("city",setting.getCityToSearch());//城市
						hashMap.put("lng",setting.getSearchLongitude());//经度
						hashMap.put("lat",setting.getSearcLatitude());//纬度
						hashMap.put("rc",aiBangSortType);
						hashMap.put("q",strArray[i]);//检索关键词
			    		hashMap.put("from","1");
			    		hashMap.put("to","30");
			    		queryAiBangShop(hashMap);		
					}
				}
        	   dimssProgressBar();
           }
       });
	    requestQueue.add(jsonObjectRequest);
	}
	
	/**
	 * 根据关键字收索商店信息_stop
	 * @param strKeyWords
	 */
	public void queryShopByKeyWord_stop(String strKeyWords){
		// Volley keyword search: the answer's "searchShopInfos" array replaces shopData, then both
		// other sources are searched with the text currently in etQuery.
		showProgressBar();
		String strUrlShopWord=getString(R.string.interface_url)+getString(R.string.interface_query_shop_by_keywords);
	    try {
			// The keywords are URL-encoded into the query string; an encoding exception would be
			// caught by the outer catch, and then no request is queued.
			StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, strUrlShopWord+"?keywords="+URLEncoder.encode(strKeyWords, "UTF-8") , new Response.Listener<String>() {
			   @Override
			   public void onResponse(String response) {
				   ArrayList<HashMap<String,Object>> arrayList=new ArrayList<HashMap<String,Object>>();
				   try {
					   Log.i(TAG,"关键字："+response);
					    JSONObject jsonObject=new JSONObject(response.toString());
					    JSONArray jsonArrayShop=jsonObject.getJSONArray("searchShopInfos");
					    shopData.clear();
					    if(jsonArrayShop.length()>0){//查询结果返回
						    JsonParse jsonParse=new JsonParse();
						    arrayList=jsonParse.parseQueryShopByCondition(jsonArrayShop);
						    shopData.addAll(arrayList);
					    }
					    //大众查询
					    queryDaZhongShop(new SharedPreferenceUtil(getApplicationContext()).getCityToSearch(),null,etQuery.getText().toString(),null,null,null,null,2);
					    
					    //爱帮查询
					    HashMap<String,String> hashMap=new HashMap<String,String>();
					    hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
					    hashMap.put("alt","json");//返回的数据格式
					    hashMap.put("city",new SharedPreferenceUtil(getApplicationContext()).getCityToSearch());//城市
					    hashMap.put("q", etQuery.getText().toString());//检索关键词
					    hashMap.put("lng",new SharedPreferenceUtil(getApplicationContext()).getSearchLongitude());//经度
					    hashMap.put("lat",new SharedPreferenceUtil(getApplicationContext()).getSearcLatitude());//纬度
					    hashMap.put("rc",aiBangSortType);
					    hashMap.put("from","1");
					    hashMap.put("to","30");
					    queryAiBangShop(hashMap);
						shopAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						Log.e(TAG,"关键字搜索商店解析返回结果异常");
						dimssProgressBar();
						e.printStackTrace();
					}
	        	   dimssProgressBar();
			   }
			   
		   }, new Response.ErrorListener() {
			   @Override
			   public void onErrorResponse(VolleyError error) {
				   // On failure a server-error toast is shown and only the queryAiBangShop search
				   // runs, appending to whatever shopData already holds.
				   Log.e(TAG,"queryshopByShopWord返回结果异常onErrorResponse:"+error.toString());
				   showToast(R.string.msg_server_error);
				   //直接查询爱帮商店
				   HashMap<String,String> hashMap=new HashMap<String,String>();
				   hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());//appKey
				   hashMap.put("alt","json");//返回的数据格式
				   hashMap.put("city",new SharedPreferenceUtil(getApplicationContext()).getCityToSearch());//城市
				   hashMap.put("q", etQuery.getText().toString());//检索关键词
				   hashMap.put("lng",new SharedPreferenceUtil(getApplicationContext()).getSearchLongitude());//经度
				   hashMap.put("lat",new SharedPreferenceUtil(getApplicationContext()).getSearcLatitude());//纬度
				   hashMap.put("rc",aiBangSortType);
				   hashMap.put("from","1");
				   hashMap.put("to","30");
				   queryAiBangShop(hashMap);
				   dimssProgressBar();
			   }
		   });
		   requestQueue.add(jsonObjectRequest);
	    } catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Posts "keywords" as a form field, replaces shopData with the local "searchShopInfos" rows,
	 * then appends queryDaZhongShop keyword results.
	 */
	public void queryShopByKeyWord(String strKeyWords){
		showProgressBar();
		String strUrlShopWord=getString(R.string.interface_url)+getString(R.string.interface_query_shop_by_keywords);
		RequestParams params=new RequestParams();
		params.put("keywords", strKeyWords);
		asyncHttpClient.post(strUrlShopWord, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString, Throwable throwable) {
				// On failure only a toast is shown; no other source is searched and shopData keeps
				// its previous rows.
				if(statusCode==408){
					showToast("连接超时");
				}else{
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG,"关键字搜索商店返回结果异常,errorCode:"+statusCode);
				dimssProgressBar();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				ArrayList<HashMap<String,Object>> arrayList=new ArrayList<HashMap<String,Object>>();
				try {
					JSONArray jsonArrayShop=response.getJSONArray("searchShopInfos");
					// The list is cleared only after "searchShopInfos" is found, so a malformed
					// answer leaves the old rows; the follow-up search reads its keyword from
					// etQuery, which goWork filled with the same Intent text as strKeyWords.
					shopData.clear();
				    if(jsonArrayShop.length()>0){//查询结果返回
					    JsonParse jsonParse=new JsonParse();
					    arrayList=jsonParse.parseQueryShopByCondition(jsonArrayShop);
					    shopData.addAll(arrayList);
				    }
				    //大众查询
				    queryDaZhongShop(new SharedPreferenceUtil(getApplicationContext()).getCityToSearch(),null,etQuery.getText().toString(),null,null,null,null,2);
					shopAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					Log.e(TAG,"关键字搜索商店解析返回结果异常");
					dimssProgressBar();
					e.printStackTrace();
				}
		        dimssProgressBar();
			}
		});
	}
	
	/**
	 * Requests one fixed business from the detail endpoint; both callbacks only log, so the screen
	 * is left unchanged.
	 */
	private void queryTest(){
    	Map<String,String> paramMap=new HashMap<String,String>();
		paramMap.put("business_id","2951611");
		paramMap.put("format","json");
		
		String strUrlDaZhong=getString(R.string.interface_dazhong_find_businesses_detail_msg)+DaZhongEncodeTool.getQueryString(paramMap, new UserMsgUtil(getApplicationContext()).getDaZhongKey());
		asyncHttpClient.get(strUrlDaZhong, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);
				Log.e("SearchActivity", "==============queryTestFail==================");
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
	     		super.onSuccess(statusCode, headers, response);
				Log.e("SearchActivity", "==============queryTestSuccess==================");				
			}
		});
	}
	
	/**
	 * 根据距离附近商店_坊间
	 * @param strDistace,shopLongitude,shopLatitude
	 */
	public void queryShopByConditionParam(String strDistace,String shopLongitude,String shopLatitude){
		showProgressBar();
		// The earlier results are dropped now: the AiBang search sent with this one may answer first.
		shopData.clear();
		shopAdapter.notifyDataSetChanged();
		String strUrlShopWord=getString(R.string.interface_url)+getString(R.string.interface_query_shop_by_condition_param);
		RequestParams params=new RequestParams();
		params.put("searchConditionParam.distance", strDistace);
		params.put("searchConditionParam.shopLongitude", shopLongitude);
		params.put("searchConditionParam.shopLatitude", shopLatitude);
		asyncHttpClient.post(strUrlShopWord, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString, Throwable throwable) {
				// On failure, queryDaZhongShop kind 1 still runs with the same radius and
				// coordinates, so the list can still fill from that source without the local
				// server.
				if(statusCode==408){
					showToast("连接超时");
				}else{
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG,"关键字搜索商店返回结果异常,errorCode:"+statusCode);
				//即使错误也要显示大众的商店
				queryDaZhongShop(null,null,null,null,shopLongitude,shopLatitude,strDistace,1);
				shopAdapter.notifyDataSetChanged();
				dimssProgressBar();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				ArrayList<HashMap<String,Object>> arrayList=new ArrayList<HashMap<String,Object>>();
				// Local rows are appended rather than swapped in, because the queryAiBangShop rows
				// from the distance handler may already be in shopData.
				if(response.length()>0){//查询结果返回
					JsonParse jsonParse=new JsonParse();
					arrayList=jsonParse.parseQueryShopByCondition(response);
				    shopData.addAll(arrayList);
				}else{
					Log.w(TAG,"没有搜索到指定距离的数据哦！");
				}
				//同时显示大众的商店
			    queryDaZhongShop(null,null,null,null,shopLongitude,shopLatitude,strDistace,1);
				shopAdapter.notifyDataSetChanged();
		        dimssProgressBar();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Shows a saved city in place of the Intent's address; goWork cleared the saved city, so
		// the first start keeps the Intent's text.
		if(!new SharedPreferenceUtil(getApplicationContext()).getCity().equals("")){
			tvAddress.setText(new SharedPreferenceUtil(getApplicationContext()).getCity());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks AsyncHttpClient to cancel requests tied to this context, with interruption allowed,
		// and Volley to cancel requests tagged with this activity.
		asyncHttpClient.cancelRequests(SearchActivity.this, true);
	    if(requestQueue!=null){
	    	requestQueue.cancelAll(SearchActivity.this);
	    }
	}
	
	/**
	 * 根据筛选条件查询商店
	 */
	public void queryShopBySelectParam(){
		// Maps the four toggles to request values: with online on and home service off it sends
		// onlineStatus=1 and delivery=n, while registerStatus and busyStatus are 1 or 0 from their
		// flags.
		showProgressBar();
		String strOnLineStatus="1";
		String strDelivery="y";
		if(!isOnLine){
			strOnLineStatus="0";
		}
		if(!isServerToHome){
			strDelivery="n";
		}
		String strRegisterStatus=isRegister?"1":"0";
		String strBusyStatus=isBusy?"1":"0";
		String strUrlShop=getString(R.string.interface_url)+getString(R.string.interface_query_shop_by_condition_param);
		RequestParams params=new RequestParams();
		params.put("searchConditionParam.onlineStatus", strOnLineStatus);
		params.put("searchConditionParam.delivery", strDelivery);
		params.put("searchConditionParam.registerStatus", strRegisterStatus);
		params.put("searchConditionParam.busyStatus", strBusyStatus);
		asyncHttpClient.post(strUrlShop, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString, Throwable throwable) {
				if(statusCode==408){
					showToast("连接超时");
				}else{
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG,"根据筛选条件搜索商店返回结果异常,errorCode:"+statusCode);
				dimssProgressBar();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				ArrayList<HashMap<String,Object>> arrayList=new ArrayList<HashMap<String,Object>>();
				// Unlike the distance and address searches, this one clears the list only when the
				// answer arrives, and it sends nothing to the other two sources.
				shopData.clear();
				if(response.length()>0){//查询结果返回
					JsonParse jsonParse=new JsonParse();
					arrayList=jsonParse.parseQueryShopByCondition(response);
				    shopData.addAll(arrayList);
				}else{
					Log.w(TAG,"没有搜索到指定筛选的数据哦！");
					// obtainMessage(0, 1, 0) sets arg1 to 1, which the handler turns into the
					// empty-result toast.
					handler.obtainMessage(0, 1, 0).sendToTarget();
				}
				shopAdapter.notifyDataSetChanged();
		        dimssProgressBar();
			}
		});
	}
	
	/**
	 * 根据商区地址查询商店_坊间
	 * @param strAddress
	 */
	public void queryShopByAddressParam(String strAddress){
		showProgressBar();
		// The earlier results are dropped now: the Dianping and AiBang searches of this area may answer first.
		shopData.clear();
		shopAdapter.notifyDataSetChanged();
		String strUrlShop=getString(R.string.interface_url)+getString(R.string.interface_query_shop_by_condition_param);
		RequestParams params=new RequestParams();
		SharedPreferenceUtil setting=new SharedPreferenceUtil(getApplicationContext());
		// The area name is sent with the saved user coordinates, not the region coordinates that
		// searchAddress stores once its geocode returns.
		params.put("searchConditionParam.shopAddress", strAddress);
		params.put("searchConditionParam.shopLongitude", setting.getSearchLongitude());
		params.put("searchConditionParam.shopLatitude", setting.getSearcLatitude());
		asyncHttpClient.post(strUrlShop, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString, Throwable throwable) {
				if(statusCode==408){
					showToast("连接超时");
				}else{
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG,"商区搜索商店返回结果异常,errorCode:"+statusCode);
				dimssProgressBar();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				ArrayList<HashMap<String,Object>> arrayList=new ArrayList<HashMap<String,Object>>();
				// Local rows are appended, because the other sources' region searches may already
				// have answered.
				if(response.length()>0){//查询结果返回
					JsonParse jsonParse=new JsonParse();
					arrayList=jsonParse.parseQueryShopByCondition(response);
				    shopData.addAll(arrayList);
				}else{
					Log.w(TAG,"没有搜索到指定商区的数据哦！");
				}
				shopAdapter.notifyDataSetChanged();
		        dimssProgressBar();
			}
		});
	}
	
	/**
	 * 爱帮查询商店，结果追加到商店列表
	 * @param hashMap 请求参数
	 */
	private void queryAiBangShop(HashMap<String,String> hashMap){
		// Builds "?key=value&..." with URL-encoded values: {alt=json, from=1} gives
		// "?alt=json&from=1" or the reverse, since HashMap order is not fixed.
		StringBuffer sb=new StringBuffer();
		sb.append("?");
		try {
			for(Map.Entry<String,String> entry:hashMap.entrySet()){
				sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(),"UTF-8")).append('&');
			}
		} catch (UnsupportedEncodingException e1) {
			Log.e(TAG,"转换编码异常");
			e1.printStackTrace();
		}
		// Removes the trailing '&'; for an empty map it removes the '?' instead, leaving the bare
		// endpoint URL.
		sb.deleteCharAt(sb.length()-1);//去掉末尾多余的字符
		String strUrlAiBang=getString(R.string.interface_aibang_find_businesses)+sb.toString();
		asyncHttpClient.get(strUrlAiBang, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);
				Log.e(TAG,"搜索到爱帮信息异常,errorCode:"+statusCode);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG,"aibangResponse:"+response.toString());
				try {
					// Rows are added only when result_num is above 0, and they are appended, so
					// rows from other sources stay in the list.
					if(response.getInt("result_num")>0){
						JsonParse jsonParse=new JsonParse();
						ArrayList<HashMap<String,Object>> arrayList=jsonParse.parseQueryShopAiBang(response.toString());
						shopData.addAll(arrayList);
						shopAdapter.notifyDataSetChanged();
					}else{
						Log.w(TAG,"没有搜索到爱帮的商店");
					}
				} catch (JSONException e) {
					Log.e(TAG,"解析搜索爱帮商店信息异常");
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * 商店搜索列表适配器
	 */
	class SearchShopAdapter extends BaseAdapter{
		private static final String TAG="SearchShopAdapter";
		private Context context;
		
		/**
		 * Draws rows straight from the outer shopData field; getItem and getItemId return null and
		 * 0, so callers index shopData by position instead.
		 */
		public SearchShopAdapter(Context context2) {
			context=context2;
		}

		/**
		 * Reads shopData at call time, so replacing the field and then calling
		 * notifyDataSetChanged shows the new list.
		 */
		@Override
		public int getCount() {
			return shopData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder viewHolder;
			// Inflates only when no recycled view is given and caches the child views in a
			// ViewHolder tag, so later binds skip findViewById.
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.listview_item_search_shop, null);
				viewHolder=new ViewHolder();
				viewHolder.tvShopName=(TextView)convertView.findViewById(R.id.tvShopName);
				viewHolder.tvGood=(TextView)convertView.findViewById(R.id.tvGood);
				viewHolder.tvTel=(TextView)convertView.findViewById(R.id.tvTel);
				viewHolder.tvVerity=(TextView)convertView.findViewById(R.id.tvVerity);
				viewHolder.tvDistance=(TextView)convertView.findViewById(R.id.tvDistance);
				viewHolder.ivShopImage=(ImageView)convertView.findViewById(R.id.ivShopImage);
				convertView.setTag(viewHolder);
			}else{
					viewHolder=(ViewHolder)convertView.getTag();
			}
			viewHolder.tvShopName.setText(shopData.get(position).get("shopName").toString());
			viewHolder.tvTel.setText(shopData.get(position).get("telephone").toString());
			// The distance must parse as a number for every row, whatever its source.
			double distance=Double.parseDouble(shopData.get(position).get("distance").toString());
			// Rows without "aibang_" in shopId hold metres: 850 shows "850.0m", and 1500 becomes
			// 1.5, shown as "1.500km" by the "#.000" pattern.
			if(shopData.get(position).get("shopId").toString().indexOf("aibang_")==-1){//非爱帮，距离单位为米
				if(distance<1000){
					viewHolder.tvDistance.setText(distance+"m");
				}else{
					distance=distance*0.001;
					DecimalFormat decimalForat=new DecimalFormat("#.000");
					viewHolder.tvDistance.setText(decimalForat.format(distance)+"km");
				}
			}else{//爱帮，距离单位为千米
				// "aibang_" rows hold kilometres: 0.5 shows "500.0m" and 2.3 shows "2.3km".
				if(distance<1){
					viewHolder.tvDistance.setText((distance*1000)+"m");
				}else{
					viewHolder.tvDistance.setText(distance+"km");
				}
			}
			
			// Same score rule as the row click handler: 4.2 times 20 is cut to 84, shown as 84%,
			// and any result of 0 or below shows 100%.
			int percent;
			if(shopData.get(position).get("shopId").toString().indexOf("dazhong_")==-1){//非大众
				percent=(int)(Double.parseDouble(shopData.get(position).get("shopScore").toString())*20);
				if(percent<=0){
					percent=100;//默认100
				}
			}else{//大众
				percent=(int)(Double.parseDouble(shopData.get(position).get("shopScore").toString())*20);
				if(percent<=0){
					percent=100;//默认100
				}
			}
			viewHolder.tvGood.setText("好评率:"+percent+"%");
			
			if((shopData.get(position).get("shopImg").toString().indexOf("http://")!=-1)|(shopData.get(position).get("shopImg").toString().indexOf("HTTP://")!=-1)){
				ImageLoader.getInstance().displayImage(shopData.get(position).get("shopImg").toString(), viewHolder.ivShopImage);
			}else{
			    ImageLoader.getInstance().displayImage(getString(R.string.interface_url_image)+"upload/"+shopData.get(position).get("shopImg").toString(), viewHolder.ivShopImage);
			}				
			return convertView;
		}	
		
		public final class ViewHolder {
	        public TextView tvShopName,tvGood,tvTel,tvVerity,tvDistance;
	        public ImageView ivShopImage;
	    }
	}
	
	/**
	 * 产品大类型二级listview适配器
	 */
	class ProductTypeAdapter extends BaseAdapter{
		private static final String TAG="SearchProductTypeAdapter";
		public Context context;
		
		public ProductTypeAdapter(Context context) {
			this.context=context;
		}

		/**
		 * Reads productTypeDetail at call time, so the type click handler can swap in a new list
		 * and only notify.
		 */
		@Override
		public int getCount() {
			return productTypeDetail.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder viewHolder;
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.listview_item_search_product_type_detail, null);
				viewHolder=new ViewHolder();
				viewHolder.tvDetailName=(TextView)convertView.findViewById(R.id.tvTypeName);
				convertView.setTag(viewHolder);
			}else{
					viewHolder=(ViewHolder)convertView.getTag();
			}
			viewHolder.tvDetailName.setText(productTypeDetail.get(position).get("name").toString());
		   return convertView;
		}
		
		public final class ViewHolder {
	        public TextView tvDetailName;
	    }
	}
	/**
	 * 城市Listview
	 *
	 */
	private class AdapterCity extends BaseAdapter {
        /**
         * The inflater is taken once from the context passed in by goWork and reused for every
         * row.
         */
        private LayoutInflater mInflater;  
        public AdapterCity(Context context) {  
            this.mInflater = LayoutInflater.from(context);  
        }  
      
        @Override  
        public int getCount() {  
            // Reads alistCity at call time, so the province click handler can replace the field
            // and only call notifyDataSetChanged.
            return alistCity.size();  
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
        public View getView(int position, View convertView, ViewGroup parent) {  
            ViewHolderCity holderCity = null;  
            if (convertView == null) {    
                convertView = mInflater.inflate(R.layout.listview_item_shopaddress_city, null);    
                holderCity = new ViewHolderCity();  
                holderCity.tvCity = (TextView) convertView.findViewById(R.id.tvCityName);  
                convertView.setTag(holderCity);
            } else {
            	holderCity= (ViewHolderCity) convertView.getTag();
            }
            holderCity.tvCity.setText(alistCity.get(position).get("name").toString());  
            return convertView;  
        }  
      
    } 
	
    /**
     * Holder for the city row's text view, stored as the row's tag by AdapterCity; it is declared
     * on the activity rather than inside the adapter.
     */
    public final class ViewHolderCity {  
        public TextView tvCity;
    }
}
