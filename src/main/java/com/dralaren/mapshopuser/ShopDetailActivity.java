/*
 * Shows one shop's detail screen, built first from intent extras and then filled in by network
 * responses chosen by the prefix on the shopId extra: "dazhong_", "aibang_", or neither. onCreate
 * binds views, attaches listeners and calls goWork, which builds the shared progress dialog and
 * three bottom popups (call, route, grade and review), then starts the detail, image, product and
 * review requests for that kind of shop. Callbacks write into shared fields such as shopLatitude,
 * shopLongitude, shopUser, descriptionURL and queryShopScore, which later taps on route, chat,
 * recommend and collect read. Collect and review taps run as chains of requests, where a first
 * check call decides whether to add or remove a collection, or whether the user may post. Visited
 * shops are recorded in NearSeeDB, and onDestroy cancels the pending requests of both HTTP
 * clients.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dralaren.db.NearSeeDB;
import com.dralaren.util.DaZhongEncodeTool;
import com.dralaren.util.DelFlag;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.SocketStatusUtil;
import com.dralaren.util.TimeUtil;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on MyActivity for showToast, which is called both with literal text and with string
 * resource ids. The AsyncHttpClient handlers are created on the UI thread and Volley delivers
 * responses to the main thread, so every callback below updates views directly.
 */
public class ShopDetailActivity extends MyActivity {
	private static final String TAG = "ShopDetailActivity";
	private TextView tvTitle;
	private ImageView ivBtnBack;
	/**
	 * These LinearLayouts act as buttons, and setListener attaches their handlers. goWork makes
	 * btnChat and chatLines visible only for shop ids that carry neither prefix.
	 */
	private LinearLayout btnChat,btnCollect,btnGoThis,btnGrade,btnCall,IndentBtn;//聊天,收藏,到这里,评分,电话
	private ImageView ivShopImage,ivRecommendLogo;
	private TextView tvName,tvGood,tvRecommend,tvTel,tvAddress,tvBusyTime;
	private TextView tvInsideImage,tvShopProduct,tvReView,chatLines;
	private LinearLayout insideImageLayout,shopProductLayout,reviewListLayout;
	private GridView gridViewInsideImage;//环境图片
	private GridView gridViewProduct;//商品图片
	private Button btnReviewMore;//更多

	/**
	 * true means the section is collapsed, so the next tap on tvInsideImage opens it and sets this
	 * to false. isShopProduct works the same way for tvShopProduct.
	 */
	private boolean isInside = true;//是否显示内部环境图片
	private boolean isShopProduct = true;//是否显示商品展示图片
	/**
	 * Both start at 0. goWork replaces them with the intent's shopLongitude and shopLatitude
	 * extras (default 0), and whichever detail response arrives overwrites them again. The route
	 * popup passes the current values to MapActivity.
	 */
	private double shopLongitude = 0,shopLatitude = 0;
	private AsyncHttpClient asyncHttpClient;
	private RequestQueue requestQueue;
	private ProgressDialog progressDialog;
	private boolean isCollect = false;
	/**
	 * Prefix that marks shop ids using the DaZhong query path. Several checks compare against the
	 * same literal "dazhong_" directly instead of this field.
	 */
	private String daZhongFlag = "dazhong_";
	private LinearLayout productLayout,insideLayout;
	/**
	 * Stays empty until getServerShopMsg reads shopUser from the response. While it is empty,
	 * btnChat opens a chat with fixed values, and product taps forward the current value to
	 * ProductDetailActivity.
	 */
	private String shopUser = "";
	
	//电话
	private PopupWindow popupWindowCall;
	/**
	 * tvCall is assigned inside createPopupWindowCall, and goWork then sets its text to the number
	 * that will be dialed.
	 */
	private TextView tvCall,tvCancel;
	//到这里
	private PopupWindow popupWindowGoThis;
	//评论
	private PopupWindow popupWindowGradeAndReview;
	/**
	 * The send methods read ratingBar and etReviewContent after the popup has closed, so the
	 * values persist between openings of the popup.
	 */
	private RatingBar ratingBar;
	private EditText etReviewContent;
	private TextView tvCheckReviewList,tvYes;
	//地图行走方式
	private TextView tvWalk,tvBus,tvCar,tvCustom,tvGoThisCancel,tvCallCancel;
	
	/**
	 * 算指定gridview展示得多少个item
	 *
	 */
	private int screenW,columnWidth,horizontalSpacing;
	/**
	 * descriptionURL stays empty unless a DaZhong deal url or an AiBang wap_url is parsed, and a
	 * non-empty value makes tvRecommend open GroupBuyActivity. queryShopScore is sent as the score
	 * when adding a collection, and only the DaZhong detail response updates it from avg_rating.
	 */
	private String descriptionURL = "",queryShopScore = "0";
	/**
	 * gridview_item的相关数据
	 *
	 */
	static class HolderProductImage{
		 ImageView icon;
	}
	
	/**
	 * Holder of the same shape, used by InsideAdapter for environment image cells.
	 */
	static class Holder{
		 ImageView icon;
	}
	/**
	 * getInsideImage replaces this list wholesale rather than changing it in place. InsideAdapter
	 * reads the field on every getCount and getView call, so the new list takes effect after
	 * notifyDataSetChanged. Each map needs ImageURL, which is passed to MyViewPager, and
	 * SmallImageURL, which is shown in the grid.
	 */
	private	List<HashMap<String, Object>> listInside = new ArrayList<HashMap<String, Object>>();
	//商品图片集合
	private ArrayList<HashMap<String, Object>> productImageList = 
			new ArrayList<HashMap<String,Object>>();
	InsideAdapter insideAdapter;
	ProductImageAdapter productImageAdapter;
	/**
	 * View ids 1 to 6 are given to the views that addReviewView builds, so RelativeLayout rules
	 * such as BELOW, LEFT_OF and ALIGN_LEFT can name their siblings. Each review has its own
	 * RelativeLayout, so reusing the same ids for every review does not clash. True and False are
	 * passed as the anchor argument of addRule.
	 */
	private int 
	//评论ui控件文本图片Id
	R_id_ivUserImage = 1,R_id_tvTime = 2 ,R_id_tvName = 3,R_id_tvContent = 4,
	R_id_Rating = 5,R_id_contentLayout = 6,
	//相对布局
	True = 1,False = 0;
	
	/**
	 * Paging state for the "more reviews" button. pagerSizeReview counts the extra pages requested
	 * so far, startCount is the first item of the current page, count is the page size, and
	 * isClear counts the "more" taps so the first one can replace the initial short list.
	 */
	private int pagerSizeReview = 0,startCount = 0,count = 10,isClear = 0;//评论
	/**
	 * Set on the first "more" tap and never reset. The paging failure handlers roll back their
	 * counters only when it is true, and queryReviewForPager dismisses the dialog only when it is
	 * true.
	 */
	private boolean isHitMoreReview = false;//是否点击了更多评论
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initParam must run before setListener, because setListener attaches listeners to the
		// views that initParam finds. goWork comes last because it fills those views and starts
		// requests whose callbacks write to them.
		setContentView(R.layout.activity_shop_detail);
		initParam();
		setListener();
		goWork();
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
		// Cancels every AsyncHttpClient request started with this activity as its context,
		// interrupting any that are running; each post and get below passes
		// ShopDetailActivity.this. It then cancels the Volley request that getShopProductMsg tags
		// with this activity.
		asyncHttpClient.cancelRequests(this, true);
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
	}

	@Override
	public void getMessage(String serverMsg) {}

	/**
	 * 初始化控件
	 */
	private void initParam()
	{
		// Each cast must match the widget type declared in activity_shop_detail, or a
		// ClassCastException is thrown here at startup.
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		btnChat = (LinearLayout) findViewById(R.id.chatBtn);
		btnCollect = (LinearLayout) findViewById(R.id.collectBtn);
		btnGoThis = (LinearLayout) findViewById(R.id.goShopBtn);
		btnGrade = (LinearLayout) findViewById(R.id.gradeBtn);
		btnCall = (LinearLayout) findViewById(R.id.callBtn);
		IndentBtn = (LinearLayout) findViewById(R.id.IndentBtn);
		ivShopImage = (ImageView) findViewById(R.id.ivShopImage);
		ivRecommendLogo = (ImageView) findViewById(R.id.ivRecommendLogo);
		tvName = (TextView) findViewById(R.id.tvName);
		tvGood = (TextView) findViewById(R.id.tvGood);
		tvRecommend = (TextView) findViewById(R.id.tvRecommend);
		tvTel = (TextView) findViewById(R.id.tvTel);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvBusyTime = (TextView) findViewById(R.id.tvBusyTime);
		tvInsideImage = (TextView) findViewById(R.id.tvInsideImage);
		tvShopProduct = (TextView) findViewById(R.id.tvShopProduct);
		tvReView = (TextView) findViewById(R.id.tvReView);
		chatLines = (TextView) findViewById(R.id.chatLines);
		insideImageLayout = (LinearLayout) findViewById(R.id.insideImageLayout);
		shopProductLayout = (LinearLayout) findViewById(R.id.shopProductLayout);
		gridViewInsideImage = (GridView) findViewById(R.id.gridView);
		gridViewProduct = (GridView) findViewById(R.id.gridViewProduct);
		reviewListLayout = (LinearLayout) findViewById(R.id.reviewListLayout);
		btnReviewMore = (Button) findViewById(R.id.btnReviewMore);
		productLayout = (LinearLayout) findViewById(R.id.productLayout);
		insideLayout = (LinearLayout) findViewById(R.id.insideLayout);
	}

	/**
	 * 设置监听器
	 */
	private void setListener()
	{
		// Forwards the shopId extra to IndentActivity unchanged, prefix included.
		IndentBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), IndentActivity.class);
				intent.putExtra("shopId", getIntent().getStringExtra("shopId"));
				startActivity(intent);
			}
		});
		// Tapping the phone text opens the same call popup as btnCall. goWork has already created
		// that popup by the time a tap can arrive.
		tvTel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				popupWindowCall.showAtLocation((View) findViewById(R.id.shopDetailActivity), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
			}
		});
		//查看更多评论
		btnReviewMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Each tap advances one page. Worked example: the first tap gives pagerSizeReview
				// 1, startCount (1-1)*10+1 = 1 and endCount 1*10 = 10, and the second tap gives 11
				// and 20. startCount uses a literal 10 while endCount uses count, so the two step
				// together only while count stays 10.
				isHitMoreReview = true;
				isClear = isClear + 1;
				pagerSizeReview = pagerSizeReview + 1;
				startCount = (pagerSizeReview - 1) * 10 + 1;
				if (startCount <= 0) {
					startCount = 1;
				}
				
				int endCount = pagerSizeReview * count;
				Log.i(TAG, "pageStartCount:" + startCount + "  endCount:" + endCount);
				// Routes by prefix as goWork does. No "dazhong_" and no "aibang_" goes to
				// queryReviewForPager, "aibang_" goes to the AiBang variant, and "dazhong_" goes
				// to the DaZhong variant. Like every shopId check here, this throws
				// NullPointerException if the intent has no shopId extra.
				if ((getIntent().getStringExtra("shopId")).indexOf("dazhong_") == -1) {//非大众
					if ((getIntent().getStringExtra("shopId")).indexOf("aibang_") == -1) {//汉创
						queryReviewForPager(startCount + "", +endCount + "");
					} else {
						queryReviewForPagerAiBang(startCount + "", +endCount + "");
					}
				} else {//大众
					queryReviewForPagerDaZhong(startCount + "", +endCount + "");
				}
			}
		});
		//商品展示环境图片项处理事件
		gridViewInsideImage.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Rebuilds the list of ImageURL values in grid order on each tap, so the
						// tapped position points at the same image inside MyViewPager.
						ArrayList<String> imgUrl = new ArrayList<String>();
						for (int i = 0; i < listInside.size(); i++) {
							imgUrl.add(listInside.get(i).
									get("ImageURL").toString());
						}
						Intent intent = new Intent(getApplicationContext(), 
						MyViewPager.class);
						intent.putStringArrayListExtra("imgUrl", imgUrl);
						intent.putExtra("position",position);
						startActivity(intent);
					}
				}
		);
		//商品展示图片商品项处理事件
		gridViewProduct.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Copies five fields of the tapped product and calls toString() on each.
						// Every product map from parseShopProductMsg must therefore hold
						// productPrice, productId, productDesc, productName and productGood, or
						// the tap throws NullPointerException. The key productId is sent under the
						// extra name productID.
						Intent intentProductDetail = new Intent();
						intentProductDetail.putExtra("productPrice", 
								productImageList.get(position).
								get("productPrice").toString());
						intentProductDetail.putExtra("productID", 
								productImageList.get(position).
								get("productId").toString());
						intentProductDetail.putExtra("productDesc", 
								productImageList.get(position).
								get("productDesc").toString());
						intentProductDetail.putExtra("productName", 
								productImageList.get(position).
								get("productName").toString());
						intentProductDetail.putExtra("productGood", 
								productImageList.get(position).
								get("productGood").toString());
						intentProductDetail.putExtra("shopUser", shopUser);
						intentProductDetail.setClass(ShopDetailActivity.this.getApplicationContext(), 
						ProductDetailActivity.class);
						startActivity(intentProductDetail);
					}
				}
		);
		tvRecommend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no deal URL, only DaZhong shops get the "no recommendation" toast. Other
				// shops with an empty URL do nothing on a tap.
				if (descriptionURL.equals("")) {
					if((getIntent().getStringExtra("shopId")).
					indexOf("dazhong_") != -1){//遍历是否为大众点评的shopId
						showToast("暂无推荐!");
					}
				} else {
					Intent intent = new Intent(ShopDetailActivity.this.getApplicationContext(), GroupBuyActivity.class);
					intent.putExtra("url", descriptionURL);
					intent.putExtra("type", "groupBuy");
					startActivity(intent);
				}
			}
		});
		ivShopImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ShopDetailActivity.this.
						getApplicationContext(),GestureScaleImageActivity.class);
				if ((getIntent().getStringExtra("shopImg").indexOf("http://") != -1) |
						(getIntent().getStringExtra("shopImg").indexOf("HTTP://") != -1)) {
					intent.putExtra("imageURL",getIntent().getStringExtra("shopImg"));
				} else {
					intent.putExtra("imageURL", getString(R.string.interface_url_image) + "upload/" +
							getIntent().getStringExtra("shopImg"));
				}
				startActivity(intent);
			}
		});
		tvShopProduct.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opening sets VISIBLE right after the open animation starts. Closing plays
				// close_down_to_up first and sets GONE 100 ms later, so the view is still visible
				// while the closing animation begins.
				if (isShopProduct) {
					isShopProduct = false;
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_up_to_down);
					shopProductLayout.startAnimation(animation);
					shopProductLayout.setVisibility(View.VISIBLE);
				} else {
	                isShopProduct = true;
	                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.close_down_to_up);
	                shopProductLayout.startAnimation(animation);
	                Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							shopProductLayout.setVisibility(View.GONE);
						}
	                }, 100);
				}
			}
		});
		tvInsideImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same open and close toggle as tvShopProduct, driven by isInside for the
				// environment image section.
				if (isInside) {
					isInside = false;
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.open_up_to_down);
					insideImageLayout.startAnimation(animation);
					insideImageLayout.setVisibility(View.VISIBLE);
				} else {
	                isInside = true;
	                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.close_down_to_up);
	                insideImageLayout.startAnimation(animation);
	                Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {
						@Override
						public void run() {
						    insideImageLayout.setVisibility(View.GONE);
						}
	                }, 100);
				}
			}
		});
		//返回
		ivBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		//聊天
		btnChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Chat is allowed only when SocketStatusUtil reports connection state 1. Any other
				// state shows the login toast.
				if (new SocketStatusUtil(ShopDetailActivity.this.
						getApplicationContext()).getConnState() == 1) {
					// While shopUser is still empty, because getServerShopMsg has not succeeded,
					// the chat opens with fixed otherName and user values. The return stops the
					// second intent from starting as well.
					if (shopUser.equals("")) {//汉创商家
						Intent intentChat = 
								new Intent(
								ShopDetailActivity.this.getApplicationContext(), ChatActivity.class);
						intentChat.putExtra("otherName", "商家");
						intentChat.putExtra("user", "qaz");
						startActivity(intentChat);
						return;
					}
					
					Intent intentChat = 
							new Intent(
							ShopDetailActivity.this.getApplicationContext(), ChatActivity.class);
					intentChat.putExtra("otherName", getIntent().getStringExtra("shopName"));
					intentChat.putExtra("user", shopUser);
					startActivity(intentChat);
				} else {
					showToast("请登录!");
				}
			}
		});
		//收藏商家
		btnCollect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires a login and a network connection. queryIsExistCollectAllShop then
				// decides between adding and removing by first asking the server whether this shop
				// is already collected.
				if (new UserMsgUtil(getApplicationContext()).getLogin()) {
					if (HttpRequest.isNetworkConnected(getApplicationContext())) {
						queryIsExistCollectAllShop();
					} else {
						showToast(R.string.msg_no_conn);
					}
				} else {
					showToast("请登录!");
				}
			}
		});
		//到这里
		btnGoThis.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The route popup sits at the bottom of the root view shopDetailActivity. Its
				// options read the shop coordinates at tap time, not when the popup was created,
				// so they pick up values from a detail response that arrived later.
				popupWindowGoThis.showAtLocation((View) findViewById(R.id.shopDetailActivity), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
			}
		});
		//评分
		btnGrade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindowGradeAndReview.showAtLocation((View) findViewById(R.id.shopDetailActivity), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
			}
		});
		//电话
		btnCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindowCall.showAtLocation((View) findViewById(R.id.shopDetailActivity), 
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
			}
		});
	}
	
	/**
	 * 主要逻辑
	 */
	private void goWork()
	{
		// initProgressBar runs first because the request methods started below call
		// showProgressBar and dimssProgressBar on progressDialog. createPopupWindowCall must run
		// before tvCall.setText further down, since it is the method that assigns tvCall.
		initProgressBar();
		//创建popupwindow弹出框
		createPopupWindowCall();
		createPopupWindowGoThis();
		createPopupWindowGradeAndReview();
		
		tvTitle.setText("商店详情");
		// The non-short-circuit & runs both checks. The chat entry points are made visible only
		// for ids with neither prefix; for prefixed shops they keep the visibility set in the
		// layout.
		if ((getIntent().getStringExtra("shopId")).indexOf(daZhongFlag) == -1 &
				(getIntent().getStringExtra("shopId")).indexOf("aibang_") == -1//判断是否为大众点评id的店家和爱帮地址上的店家
		) {//非大众,非爱帮
			chatLines.setVisibility(View.VISIBLE);
			btnChat.setVisibility(View.VISIBLE);
		}
		// The adapters are created before any request starts, because the image and product
		// callbacks call notifyDataSetChanged on them.
		insideAdapter = new InsideAdapter(ShopDetailActivity.this);
		productImageAdapter = new ProductImageAdapter(ShopDetailActivity.this);
		asyncHttpClient = new AsyncHttpClient();
		// Sets a 5000 ms timeout for every AsyncHttpClient request on this screen. The failure
		// handlers treat status 408 as a timeout and show a separate toast for it.
		asyncHttpClient.setTimeout(5000);
		requestQueue = Volley.newRequestQueue(getApplicationContext());
		shopLongitude = getIntent().getDoubleExtra("shopLongitude", 0);
		shopLatitude = getIntent().getDoubleExtra("shopLatitude", 0);
		
		tvName.setText(getIntent().getStringExtra("shopName"));
		tvGood.setText("好评率 " + getIntent().getStringExtra("shopScore"));
		tvAddress.setText("地址 " + getIntent().getStringExtra("address"));
		tvTel.setText("电话 " + getIntent().getStringExtra("telephone"));
		// Keeps only the text before the first space as the number to dial, while tvTel shows the
		// full string. Example: "12345 67890" becomes "12345", and a value with no space is used
		// trimmed. The telephone extra must be non-null, or trim() throws.
		String tel = getIntent().getStringExtra("telephone").trim();
		if (tel.indexOf(" ") == -1) {
			Log.i(TAG, " newTel:" + tel);	
		} else {
			tel = tel.substring(0, tel.indexOf(" ")).trim();
			Log.i(TAG, " newTel_:" + tel.trim());
		}
		tvCall.setText(tel);
		
		// Same URL rule as the ivShopImage tap: absolute http URLs load directly, and other values
		// load from interface_url_image + "upload/".
		if ((getIntent().getStringExtra("shopImg").indexOf("http://") != -1) |
				(getIntent().getStringExtra("shopImg").indexOf("HTTP://") != -1)
			){//http
			ImageLoader.getInstance().displayImage(getIntent().getStringExtra("shopImg"), ivShopImage);
		} else {//server
			ImageLoader.getInstance().displayImage(getString(R.string.interface_url_image) +
					"upload/" + getIntent().getStringExtra("shopImg"), ivShopImage);
		}
		
		//遍历是否为大众点评的shopId
		if ((getIntent().getStringExtra("shopId")).indexOf("dazhong_") == -1) {
			//不为大众点评的shopId
			if ((getIntent().getStringExtra("shopId")).indexOf("aibang_") == -1) {//汉创
				// Shops with neither prefix load everything from interface_url: details,
				// environment images, products and the first reviews. The four requests run in
				// parallel and share one progress dialog.
				ivRecommendLogo.setImageResource(R.drawable.recommend);
				getServerShopMsg();
				getInsideImage();
				getShopProductMsg();
				// Page "1" with pageSize "3" shows three reviews at first. isClear is still 0
				// here, so the callback clears reviewListLayout before adding them.
				queryReviewForPager("1","3");//默认显示3条评论,汉创
			} else {//爱帮
				ivRecommendLogo.setImageResource(R.drawable.recommend);
				// AiBang and DaZhong shops hide the product and environment sections, because
				// neither getInsideImage nor getShopProductMsg is called for them.
				productLayout.setVisibility(View.GONE);
				insideLayout.setVisibility(View.GONE);
				// The detail callback calls addNearSeeDB again on success. Each call deletes this
				// shop's row before inserting, so the second call replaces the row made by the
				// first.
				queryAiBangShopDetail(getIntent().getStringExtra("shopId"));
				
				//将查看过的店家放进侧栏查看相关
				addNearSeeDB();
				
				// Query parameters for the AiBang comments request: items 1 to 3, JSON format, and
				// the stored AiBang key. queryAiBangShopComment URL-encodes the values and joins
				// them.
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("app_key", new UserMsgUtil(getApplicationContext()).getAiBangKey());
				hashMap.put("alt", "json");
				hashMap.put("from", "1");
				hashMap.put("to", "3");
				queryAiBangShopComment(hashMap,getIntent().getStringExtra("shopId"));
			}
		} else {//大众点评的shopId
			ivRecommendLogo.setImageResource(R.drawable.group);
			productLayout.setVisibility(View.GONE);
			insideLayout.setVisibility(View.GONE);
			//查询商家详情
			queryDaZhongShopDetailMsg(DelFlag.delDaZhongFlag(getIntent().getStringExtra("shopId")));
			
			//将查看过的店家放进侧栏查看相关
			String shopId = getIntent().getStringExtra("shopId");
			String shopName = getIntent().getStringExtra("shopName");
			String shopTel = getIntent().getStringExtra("telephone");
			String shopImage = getIntent().getStringExtra("shopImg");
			String shopScore = getIntent().getStringExtra("shopScore");
			String address = getIntent().getStringExtra("address");
			NearSeeDB sqlite = new NearSeeDB(getApplicationContext());
			// Visit history: removes any existing row for this shop, and if 15 or more rows
			// remain, deletes the last entry that query(0) returns, then inserts this visit.
			// Example: with 15 rows and this shop absent, the delete finds nothing, the last
			// listed row goes (14 rows), and the insert brings the count back to 15.
			int successCode = sqlite.delete(getIntent().getStringExtra("shopId"));
			if (successCode > 0) {
				Log.i(TAG, "有数据，删除成功");
			} else {
				Log.w(TAG, "没有数据，删除失败");
			}
			if (sqlite.queryCount() >= 15) {
				ArrayList<HashMap<String, Object>> arrayList = sqlite.query(0);
				String delShopId = arrayList.get(arrayList.size() - 1).get("shopId").toString();
				sqlite.delete(delShopId);
			}
			sqlite.insert(shopName, shopScore, TimeUtil.getDateTime(), shopImage, shopTel, shopId);
			
			// Only business_id and format are sent. queryDaZhongShopComment then shows just the
			// first three reviews from the response.
			Map<String, String> map = new HashMap<String, String>();
			map.put("business_id", DelFlag.delDaZhongFlag(getIntent().getStringExtra("shopId")));
			map.put("format", "json");
			queryDaZhongShopComment(map, getIntent().getStringExtra("shopId"));//默认显示3条评论,大众
		}
	}
	
	/**
	 * 电话popupwindow
	 */
	private void createPopupWindowCall() {
		// The popup spans the screen width and wraps its content height. An empty BitmapDrawable
		// background is set together with setOutsideTouchable, so a touch outside the popup closes
		// it.
		View viewCall =
		getLayoutInflater().inflate(R.layout.popupwindow_call, null, false);
		//分别制定宽和高
		popupWindowCall = new PopupWindow(viewCall , LayoutParams.MATCH_PARENT
											, LayoutParams.WRAP_CONTENT, true);
		//点击外部popupwindow消失
		popupWindowCall.setOutsideTouchable(true);
		popupWindowCall.setFocusable(true);
		//使其聚集
		popupWindowCall.setTouchable(true);
		//设置才能禁止外部点击
		popupWindowCall.setBackgroundDrawable(new BitmapDrawable());
		//设置动画，在设置内容视图之前设置动画
		popupWindowCall.setAnimationStyle(R.style.PopupAnimation);

		//各控件
		tvCall = (TextView) viewCall.findViewById(R.id.tvTelNumber);
		tvCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowCall.dismiss();
				
				// Dials only when the telephone extra is neither empty nor the text "null",
				// cutting the number at the first space as goWork does. ACTION_CALL places the
				// call directly, which requires the CALL_PHONE permission.
				if (!getIntent().getStringExtra("telephone").equals("") && 
					!getIntent().getStringExtra("telephone").equals("null")) {
				String tel = getIntent().getStringExtra("telephone").trim();
				//判断是否有空格，如果有则去除后面的部分
					if (tel.indexOf(" ") == -1) {
						Log.i(TAG, " newTel:" + tel);
					} else {
						tel = tel.substring(0, tel.indexOf(" ")).trim();
						Log.i(TAG, " newTel_:" + tel.trim());
					}
					Intent intentService = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + tel));
					startActivity(intentService);
				} else {
					showToast("该商家还没有电话哦!");
				}
			}
		});
		tvCallCancel = (TextView) viewCall.findViewById(R.id.tvCancel);
		tvCallCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowCall.dismiss();
			}
		});
	}
	
	/**
	 * 评分和评论popupwindow
	 */
	private void createPopupWindowGradeAndReview() {
		// Same popup setup as the call popup. The rating bar and review text live in this popup,
		// and the send methods read them after it closes.
		View viewGradeAndReview = getLayoutInflater().inflate(R.layout.popupwindow_grade_and_review, null, false);
		//分别制定宽和高
		popupWindowGradeAndReview = new PopupWindow(viewGradeAndReview , LayoutParams.MATCH_PARENT
				, LayoutParams.WRAP_CONTENT, true);
		//点击外部popupwindow消失
		popupWindowGradeAndReview.setOutsideTouchable(true);
		popupWindowGradeAndReview.setFocusable(true);
		//使其聚集
		popupWindowGradeAndReview.setTouchable(true);
		//设置才能禁止外部点击
		popupWindowGradeAndReview.setBackgroundDrawable(new BitmapDrawable());
		//设置动画，在设置内容视图之前设置动画
		popupWindowGradeAndReview.setAnimationStyle(R.style.PopupAnimation);

		//各控件
		ratingBar = (RatingBar) viewGradeAndReview.findViewById(R.id.ratingBar1);
		etReviewContent = (EditText) viewGradeAndReview.findViewById(R.id.etReview);
		tvCheckReviewList = (TextView) viewGradeAndReview.findViewById(R.id.tvCheckReviewList);
		tvCheckReviewList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowGradeAndReview.dismiss();
				
				// DaZhong shops open ReviewListShopActivity with an empty shopId. Every other
				// shop, AiBang included, passes its full prefixed id.
				Intent intent = new Intent(getApplicationContext(), ReviewListShopActivity.class);
				if ((getIntent().getStringExtra("shopId")).indexOf(daZhongFlag) != -1) {//大众
					intent.putExtra("shopId", "");
				} else {//非大众点评的shopId
					intent.putExtra("shopId", getIntent().getStringExtra("shopId"));
				}
				startActivity(intent);
			}
		});
		tvYes = (TextView) viewGradeAndReview.findViewById(R.id.tvYes);
		tvYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The popup closes as soon as checkReview returns, before any request finishes and
				// even when the length check fails. etReviewContent keeps the typed text for the
				// next opening.
				if (new UserMsgUtil(getApplicationContext()).getLogin()) {
					checkReview();
				    popupWindowGradeAndReview.dismiss();
				} else {
					showToast("请登录!");
				}
			}
		});
		tvCancel = (TextView) viewGradeAndReview.findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowGradeAndReview.dismiss();
			}
		});
	}
	
	/**
	 * 地图行走popupwindow
	 */
	private void createPopupWindowGoThis() {
		// Builds the route popup. Walk, bus and car each open MapActivity with matching goType and
		// goType1 values, a title and the shop name as position, while the custom option opens
		// CustomLinesActivity with no extras.
		View viewGoThis = getLayoutInflater().inflate(R.layout.popupwindow_go_this, null, false);
		
		//分别制定宽和高
		popupWindowGoThis = new PopupWindow(viewGoThis , LayoutParams.MATCH_PARENT
				, LayoutParams.WRAP_CONTENT, true);
		//点击外部popupwindow消失
		popupWindowGoThis.setOutsideTouchable(true);
		popupWindowGoThis.setFocusable(true);
		//使其聚集
		popupWindowGoThis.setTouchable(true);
		//设置才能禁止外部点击
		popupWindowGoThis.setBackgroundDrawable(new BitmapDrawable());
		//设置动画，在设置内容视图之前设置动画
		popupWindowGoThis.setAnimationStyle(R.style.PopupAnimation);

		//各控件
		tvWalk = (TextView) viewGoThis.findViewById(R.id.tvWalk);
		tvWalk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowGoThis.dismiss();
				Intent intent = new Intent(getApplicationContext(),MapActivity.class);
				intent.putExtra("goType", "walk");
				intent.putExtra("title", "步行方案");
				intent.putExtra("shopLongitude", shopLongitude);
				intent.putExtra("shopLatitude", shopLatitude);
				intent.putExtra("goType1", "walk");
				intent.putExtra("position", getIntent().getStringExtra("shopName"));
				startActivity(intent);
			}
		});
		tvBus = (TextView) viewGoThis.findViewById(R.id.tvBus);
		tvBus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowGoThis.dismiss();
				Intent intent =  new Intent(getApplicationContext(),MapActivity.class);
				intent.putExtra("goType", "bus");
				intent.putExtra("goType1","bus");
				intent.putExtra("title", "公交方案");
				intent.putExtra("shopLongitude", shopLongitude);
				intent.putExtra("shopLatitude", shopLatitude);
				intent.putExtra("position", getIntent().getStringExtra("shopName"));
				startActivity(intent);
			}
		});
		tvCar = (TextView) viewGoThis.findViewById(R.id.tvCar);
		tvCar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowGoThis.dismiss();
				Intent intent =  new Intent(getApplicationContext(),MapActivity.class);
				intent.putExtra("goType", "car");
				intent.putExtra("goType1","car");
				intent.putExtra("title", "驾车方案");
				intent.putExtra("shopLongitude", shopLongitude);
				intent.putExtra("shopLatitude", shopLatitude);
				intent.putExtra("position", getIntent().getStringExtra("shopName"));
				startActivity(intent);
			}
		});
		tvCustom = (TextView) viewGoThis.findViewById(R.id.tvCustom);
		tvCustom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowGoThis.dismiss();
				Intent intent = new Intent(getApplicationContext(), CustomLinesActivity.class);
				startActivity(intent);
			}
		});
		tvGoThisCancel = (TextView) viewGoThis.findViewById(R.id.tvCancel);
		tvGoThisCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindowGoThis.dismiss();
			}
		});
	}

	/**
	 * 检查评论数据并提交
	 */
	private void checkReview()
	{
		// Requires at least 10 characters as counted by String.length, which counts UTF-16 units;
		// a 9-character text shows the toast and sends nothing. Otherwise the network is checked,
		// and the prefix picks which check-then-post chain starts.
		if (etReviewContent.getText().toString().length() < 10) {
			showToast("评论最少要10个字哦");
		} else {
			if (HttpRequest.isNetworkConnected(getApplicationContext())) {
				Log.i(TAG, "reviewId:" + getIntent().getStringExtra("shopId"));
				if ((getIntent().getStringExtra("shopId")).indexOf("dazhong_") != -1) {//大众
					queryUserIsCommentDaZhong();
				} else if ((getIntent().getStringExtra("shopId")).indexOf("aibang_") != -1) {//爱帮
					queryUserIsCommentAiBang();
				} else {//汉创
					queryUserIsComment();
				}
			} else {
				showToast(R.string.msg_no_conn);
			}
		}
	}
	
	/**
	 * Step one of the DaZhong review chain: shows the dialog and asks whether this user already
	 * reviewed the bare business id. Only a false flag leads to posting the score and text in one
	 * request. Every exit path of the chain dismisses the dialog.
	 */
	private void queryUserIsCommentDaZhong() {
		showProgressBar();
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_check_user_is_comment_dazhong_shop);
		RequestParams params = new RequestParams();
		params.put("username", new UserMsgUtil(getApplicationContext()).getServerUserName());
		params.put("businessId", DelFlag.delDaZhongFlag(getIntent().getStringExtra("shopId")));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				// Status 408 gets the timeout toast, and any other failure status gets the generic
				// server error string.
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "检查用户是否有评论过大众商店返回信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// A true flag means a review already exists, which ends the chain here. A
					// response without a boolean flag throws JSONException and is handled as a
					// parse error.
					if (response.getBoolean("flag")) {
						showToast("已评论过该商店");
						Log.e(TAG, "已评论过该商店" +
								new UserMsgUtil(getApplicationContext()).getServerUserName());
						dimssProgressBar();
					} else {
						sendGradeAndReviewToServerDaZhong();
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析检查用户是否有评论过大众商店返回信息异常");
					dimssProgressBar();
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * AiBang version of the same check, keyed by the id with its "aibang_" prefix removed. A false
	 * flag leads to sendGradeAndReviewToServerAiBang.
	 */
	private void queryUserIsCommentAiBang() {
		showProgressBar();
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_check_user_is_comment_aibang);
		RequestParams params = new RequestParams();
		params.put("username", new UserMsgUtil(getApplicationContext()).getServerUserName());
		params.put("loveHelpId", DelFlag.delAiBangFlag(getIntent().getStringExtra("shopId")));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "检查用户是否有评论过AiBang商店返回信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if (response.getBoolean("flag")) {
						showToast("已评论过该商店");
						Log.e(TAG, "已评论过该AiBang商店" +
								new UserMsgUtil(getApplicationContext()).getServerUserName());
						dimssProgressBar();
					} else {
						sendGradeAndReviewToServerAiBang();
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析检查用户是否有评论过AiBang商店返回信息异常");
					dimssProgressBar();
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Check for shops with neither prefix, sending the full shopId. A false flag starts two more
	 * requests, first sendGradeToServer and then sendReviewToServer, and the dialog stays open
	 * across all three.
	 */
	private void queryUserIsComment() {
		showProgressBar();
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_query_user_is_comment);
		RequestParams params = new RequestParams();
		params.put("username", new UserMsgUtil(getApplicationContext()).getServerUserName());
		params.put("shopId", getIntent().getStringExtra("shopId"));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "检查用户是否有评论过返回信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if (response.getBoolean("flag")) {
						showToast("已评论过该商店");
						Log.e(TAG, "已评论过该商店" +
								new UserMsgUtil(getApplicationContext()).getServerUserName());
						dimssProgressBar();
					} else {
						sendGradeToServer();
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析检查用户是否有评论过返回信息异常");
					dimssProgressBar();
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 发送评分到服务器
	 */
	private void sendGradeToServer()
	{
		// Sends the star rating as a whole number. Worked values: a rating of 3.5 is cast to 3 and
		// sent as "3", and a rating of 0 is sent as "1".
		String url = getString(R.string.interface_url) + getString(R.string.interface_grade);
		RequestParams params = new RequestParams();
		params.put("shopId", getIntent().getStringExtra("shopId"));
		params.put("username", new UserMsgUtil(getApplicationContext()).getUserName());
		if (ratingBar.getRating() <= 0) {
			params.put("shopScore", "1");
		} else {
			params.put("shopScore", ((int) ratingBar.getRating()) + "");
		}
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "评分异常失败，连接服务异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "评分：" + response.toString());
				try {
					// Only a true flag goes on to post the review text. The dialog stays open for
					// that request, and sendReviewToServer dismisses it.
					if (response.getBoolean("flag")) {
						sendReviewToServer();
					} else {
						showToast("评论失败");
						Log.e(TAG, "评分失败");
						dimssProgressBar();
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析评分返回信息异常");
					dimssProgressBar();
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 大众评分和评论
	 */
	private void sendGradeAndReviewToServerDaZhong()
	{
		// One request carries both the score and the text for DaZhong shops. The rating follows
		// the same rule as sendGradeToServer: 0 or less becomes "1", and other values are
		// truncated.
		String url = getString(R.string.interface_url)+getString(R.string.interface_add_business_comment);
		RequestParams params = new RequestParams();
		params.put("hankowthamesComment.businessId", 
				DelFlag.delDaZhongFlag(getIntent().getStringExtra("shopId")));
		params.put("hankowthamesComment.reportUser",
				new UserMsgUtil(getApplicationContext()).getUserName());
		params.put("hankowthamesComment.userType", "user");
		params.put("hankowthamesComment.content", etReviewContent.getText().toString());
		if (ratingBar.getRating() <= 0) {
			params.put("hankowthamesComment.businessScore", "1");
		} else {
			params.put("hankowthamesComment.businessScore", ((int) ratingBar.getRating()) + 
					"");
		}
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "大众评分评论失败，连接服务异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "大众评分评论：" + response.toString());
				try {
					if (response.getBoolean("flag")) {
						showToast("评论成功");
					} else {
						showToast("评论失败");
						Log.e(TAG, "大众评分评论失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析评分返回信息异常");
					e.printStackTrace();
				}
				// The dialog is dismissed after either outcome, including a parse failure.
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 爱帮评分和评论
	 */
	private void sendGradeAndReviewToServerAiBang()
	{
		// AiBang version: the id loses its "aibang_" prefix, and the score and text go in one
		// request.
		String url = getString(R.string.interface_url)+getString(R.string.interface_add_shop_comment_aibang);
		RequestParams params = new RequestParams();
		params.put("loveHelpComment.loveHelpId",
				DelFlag.delAiBangFlag(getIntent().getStringExtra("shopId")));
		params.put("loveHelpComment.reportUser",
				new UserMsgUtil(getApplicationContext()).getUserName());
		params.put("loveHelpComment.userType", "user");
		params.put("loveHelpComment.content", etReviewContent.getText().toString());
		if (ratingBar.getRating() <= 0) {
			params.put("loveHelpComment.loveHelpScore", "1");
		} else {
			params.put("loveHelpComment.loveHelpScore", ((int) ratingBar.getRating()) + 
					"");
		}
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "爱帮评分评论失败，连接服务异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "爱帮评分评论：" + response.toString());
				try {
					if (response.getBoolean("flag")) {
						showToast("评论成功");
					} else {
						showToast("评论失败");
						Log.e(TAG, "爱帮评分评论失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析爱帮评分返回信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}

	/**
	 * 发送评论到服务器
	 */
	private void sendReviewToServer()
	{
		// Second half of the chain for shops with neither prefix, posting only the text. On
		// success the form is reset to one star and empty text; the DaZhong and AiBang posts leave
		// the form as it was.
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_review_shop);
		RequestParams params = new RequestParams();
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		params.put("shopComment.shopId", getIntent().getStringExtra("shopId"));
		params.put("shopComment.content", etReviewContent.getText().toString());
		params.put("shopComment.reportUser", userMsg.getUserName());
		params.put("shopComment.userType", "user");
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "评论异常失败，连接服务异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "评论：" + response.toString());
				try {
					if (response.getBoolean("flag")) {
						showToast("评论成功");
						ratingBar.setRating(1);
						etReviewContent.setText("");
					} else {
						showToast("评论失败");
						Log.e(TAG, "评论失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析评分返回信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * Created once in goWork and shared by every request. Touches outside the dialog do not cancel
	 * it.
	 */
	public void initProgressBar() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	public void showProgressBar() {
		// Dismissing first keeps a single visible dialog when several requests call this in a row,
		// as goWork's parallel loads do. The first callback that dismisses it closes it for all of
		// them.
		progressDialog.dismiss();
		progressDialog.show();
	}

	public void dimssProgressBar() {
		progressDialog.dismiss();
	}
	
	/**
	 * 获取商家信息
	 */
	private void getServerShopMsg()
	{
		// Fetches the full shop record by id and overwrites the header fields that were built from
		// the intent. The coordinates and shopUser set here feed the route popup and the chat.
		showProgressBar();
		String url = getString(R.string.interface_url)+
				getString(R.string.interface_query_more_shop_msg);
		RequestParams params = new RequestParams();
		params.put("id", getIntent().getStringExtra("shopId"));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				Log.e(TAG, "获取服务器商店信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "shopMsg:" + response.toString());
				try {
					// org.json's getJSONObject throws JSONException when "shop" is absent or not
					// an object, so that case goes to the catch block. The dialog is dismissed
					// after the try either way.
					if (response.getJSONObject("shop") != null) {
						JSONObject jsonObj = response.getJSONObject("shop");
						tvBusyTime.setText("营业时间 " + jsonObj.getString("shopOpenTime"));
						tvAddress.setText("地址 " + jsonObj.getString("shopAddress"));
						tvTel.setText("电话 " + jsonObj.getString("telephone"));
						tvRecommend.setText("商家推荐 " + jsonObj.getString("shopDesc"));
						shopLatitude = jsonObj.getDouble("shopLatitude");
						shopLongitude = jsonObj.getDouble("shopLongitude");
						shopUser = jsonObj.getString("shopUser");
						// shopScore is read as a string, scaled by 20 into a percentage and
						// truncated. Example: "4.5" gives 90 and shows "90%", while "0" or a
						// negative value shows "100%".
						int score = (int)
							(Double.parseDouble(jsonObj.getString("shopScore"))*20);
						if (score <= 0) {
							score = 100;
						}
						tvGood.setText("好评率 " + score + "%");
						
						//将查看过的店家放进侧栏查看相关
						String shopId = getIntent().getStringExtra("shopId");
						String shopName = getIntent().getStringExtra("shopName");
						String shopImage = getIntent().getStringExtra("shopImg");
						String shopScore = getIntent().getStringExtra("shopScore");
						String shopTel = jsonObj.getString("telephone");
						String address = jsonObj.getString("shopAddress");
						NearSeeDB sqlite = new NearSeeDB(getApplicationContext());
						int successCode = sqlite.delete(getIntent().getStringExtra("shopId"));
						if (successCode > 0) {
							Log.i(TAG, "有数据，删除成功");
						} else {
							Log.w(TAG, "没有数据，删除失败");
						}
						sqlite.insert(shopName, shopScore, TimeUtil.getDateTime(), shopImage, shopTel, shopId);
					} else {
						Log.w(TAG, "商店信息为空");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析获取服务器商店信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 还原取消大众点评标签的shopId--->ex:dazhong_1234 to 1234
	 */
	private String delDaZhongFlag()
	{
		// Removes every "dazhong_" occurrence from the shopId extra. Example: "dazhong_1234" gives
		// "1234", and an id without the prefix is returned unchanged.
		String subChar = "dazhong_";
		String str = getIntent().getStringExtra("shopId");
		if ((getIntent().getStringExtra("shopId")).indexOf(subChar) != -1) {
			str = str.replace(subChar, "");
		}
		return str;
	}
	
	/**
	 * 取消收藏商店-爱帮
	 */
	private void delCollectAiBang() {
		// Removes an AiBang collection, keyed by userId and the unprefixed id. The dialog shown by
		// the caller is closed in both callbacks.
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_del_collect_shop_aibang);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("userId", userMsg.getUserId());
		params.put("loveHelpId", DelFlag.delAiBangFlag((getIntent().getStringExtra("shopId"))));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "删除收藏爱帮商店信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Log.i(TAG,"response:"+response.toString());
					if (response.getBoolean("flag")) {
						showToast("删除成功");
					} else {
						showToast("删除失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析删除收藏爱帮商店信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 取消收藏商店-大众
	 */
	private void delCollectShopDaZhong() {
		// DaZhong version of the removal, sending the bare id as hankowThamesId.
		String url = getString(R.string.interface_url) + 
		getString(R.string.interface_del_collect_shop_dazhong);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("userId", userMsg.getUserId());
		params.put("hankowThamesId", delDaZhongFlag());
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "删除收藏商店信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getBoolean("flag")) {
						showToast("删除成功");
					} else {
						showToast("删除失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析删除收藏商店信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 取消收藏商店
	 */
	private void delCollectShopAll() {
		// Removes a collection through the combined endpoint. fromBusiness is "DP" for "dazhong_"
		// ids, "AB" for "aibang_" ids and "HC" otherwise, and shopId is sent through the matching
		// DelFlag call (delAiBangFlag for ids with neither prefix). It closes the dialog opened by
		// queryIsExistCollectAllShop.
		String url = getString(R.string.interface_url) + 
		getString(R.string.interface_del_user_is_collect);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("userId", userMsg.getUserId());
		
		if ((getIntent().getStringExtra("shopId")).indexOf(daZhongFlag) != -1) {
			//大众
			params.put("shopId", DelFlag.delDaZhongFlag((getIntent().getStringExtra("shopId"))));
			params.put("fromBusiness", "DP");
		} else if ((getIntent().getStringExtra("shopId")).indexOf("aibang_") != -1) {
			//爱帮
			params.put("shopId", DelFlag.delAiBangFlag((getIntent().getStringExtra("shopId"))));
			params.put("fromBusiness", "AB");
		} else {
			//汉创
			params.put("shopId", DelFlag.delAiBangFlag((getIntent().getStringExtra("shopId"))));
			params.put("fromBusiness", "HC");
		}
		
		
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "删除收藏商店信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getBoolean("flag")) {
						showToast("删除成功");
					} else {
						showToast("删除失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析删除收藏商店信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * Removes a collection through the endpoint for shops with neither prefix, sending the full
	 * shopId. It is started from queryIsExistCollect.
	 */
	private void delCollectShop() {
		String url = getString(R.string.interface_url) + 
		getString(R.string.interface_del_mycollect);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("userId", userMsg.getUserId());
		params.put("shopId", getIntent().getStringExtra("shopId"));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "删除收藏商店信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG,"删除收藏商店response:"+response.toString());
				try {
					if (response.getBoolean("flag")) {
						showToast("删除成功");
					} else {
						showToast("删除失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析删除收藏商店信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 增加收藏商店
	 */
	private void addCollectShop() {
		// Adds a collection through the endpoint for shops with neither prefix, sending userId and
		// the full shopId. It is started from queryIsExistCollect.
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_add_collect_shop);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("userId", userMsg.getUserId());
		params.put("shopId", getIntent().getStringExtra("shopId"));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "收藏商店异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG,"收藏商店response:"+response.toString());
				try {
					if (response.getBoolean("flag")) {
						showToast("收藏成功");
					} else {
						showToast("收藏失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析收藏商店信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 增加收藏-爱帮
	 */
	private void addCollectShopAiBang() {
		// Adds an AiBang collection with the shop details copied from the intent. The coordinates
		// come from the intent extras rather than the detail response, and the score comes from
		// queryShopScore.
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_add_collect_shop_aibang);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("loveHelp.loveHelpId", DelFlag.delAiBangFlag(getIntent().getStringExtra("shopId")));
		params.put("loveHelp.userId",userMsg.getUserId());
		params.put("loveHelp.lhShopIton", getIntent().getStringExtra("shopImg"));
		params.put("loveHelp.lhLongitude",getIntent().getDoubleExtra("shopLongitude", 0) + "");
		params.put("loveHelp.lhLatitude",
		getIntent().getDoubleExtra("shopLatitude", 0) + "");
		params.put("loveHelp.lhShopName",getIntent().getStringExtra("shopName"));
		params.put("loveHelp.lhShopScore",queryShopScore);
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "收藏商店异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG,"收藏大众点评商店response:"+response.toString());
				try {
					if (response.getBoolean("flag")) {
						showToast("收藏成功");
					} else {
						showToast("收藏失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析收藏商店信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 增加收藏商店
	 */
	private void addCollectShopAll() {
		// Combined add: uses the same DP, AB and HC coding and prefix stripping as
		// delCollectShopAll, plus name, image, intent coordinates, phone and queryShopScore. The
		// coordinates are sent as decimal strings, for example 30.5 becomes "30.5", and "0.0" when
		// the extra is absent.
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_add_user_collection);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		if ((getIntent().getStringExtra("shopId")).indexOf(daZhongFlag) != -1) {//大众
			params.put("userCollect.shopId", DelFlag.delDaZhongFlag((getIntent().getStringExtra("shopId"))));
			params.put("userCollect.fromBusiness", "DP");
		} else if ((getIntent().getStringExtra("shopId")).indexOf("aibang_") != -1) {//爱帮
			params.put("userCollect.shopId", DelFlag.delAiBangFlag((getIntent().getStringExtra("shopId"))));
			params.put("userCollect.fromBusiness", "AB");
		} else {//汉创
			params.put("userCollect.shopId", DelFlag.delAiBangFlag((getIntent().getStringExtra("shopId"))));
			params.put("userCollect.fromBusiness", "HC");
		}
		
		params.put("userCollect.userId",userMsg.getUserId());
		params.put("userCollect.shopIton", getIntent().getStringExtra("shopImg"));
		params.put("userCollect.shopLng",getIntent().getDoubleExtra("shopLongitude", 0) + "");
		params.put("userCollect.shopLat",getIntent().getDoubleExtra("shopLatitude", 0) + "");
		params.put("userCollect.shopName",getIntent().getStringExtra("shopName"));
		params.put("userCollect.shopScore",queryShopScore);
		params.put("userCollect.shopTel",getIntent().getStringExtra("telephone"));

		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "收藏商店异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG,"收藏全部商店response:"+response.toString());
				try {
					if (response.getBoolean("flag")) {
						showToast("收藏成功");
					} else {
						showToast("收藏失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析收藏商店信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/*
	 * 增加收藏大众点评商店
	 */
	private void addCollectShopDaZhong() {
		// DaZhong add through its own endpoint, keyed by the bare id from delDaZhongFlag.
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_add_collect_shop_dazhong);
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("hankowThames.hankowThamesId", delDaZhongFlag());
		params.put("hankowThames.userId",userMsg.getUserId());
		params.put("hankowThames.htShopIton", getIntent().getStringExtra("shopImg"));
		params.put("hankowThames.htLongitude", 
				getIntent().getDoubleExtra("shopLongitude", 0) + "");
		params.put("hankowThames.htLatitude", 
				getIntent().getDoubleExtra("shopLatitude", 0) + "");
		params.put("hankowThames.htShopName", getIntent().getStringExtra("shopName"));
		params.put("hankowThames.htShopScore", queryShopScore);
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "收藏商店异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG,"收藏大众点评商店response:"+response.toString());
				try {
					if (response.getBoolean("flag")) {
						showToast("收藏成功");
					} else {
						showToast("收藏失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析收藏商店信息异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 查询是否已收藏该商店-->选择添加收藏或者删除收藏(包括大众点评的操作,AiBang的操作)
	 */
	private void queryIsExistCollectAllShop()
	{
		// Entry point of the collect toggle. It shows the dialog, asks whether this user already
		// collected the shop under its source code, and hands off to delCollectShopAll or
		// addCollectShopAll, whose callbacks close the dialog.
		showProgressBar();
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_check_user_is_collect);
		RequestParams params = new RequestParams();
		params.put("userId", new UserMsgUtil(getApplicationContext()).getUserId());
		if ((getIntent().getStringExtra("shopId")).indexOf(daZhongFlag) != -1) {//大众点评的shopId
			params.put("shopId", DelFlag.delDaZhongFlag((getIntent().getStringExtra("shopId"))));
			params.put("fromBusiness", "DP");
			Log.i(TAG, "检查是否收藏大众商店");
		} else if ((getIntent().getStringExtra("shopId")).indexOf("aibang_") != -1) {//爱帮的shopId
			params.put("shopId", DelFlag.delAiBangFlag((getIntent().getStringExtra("shopId"))));
			params.put("fromBusiness", "AB");
			Log.i(TAG, "检查是否收藏爱帮商店");
		} else {//汉创
			params.put("shopId", DelFlag.delAiBangFlag((getIntent().getStringExtra("shopId"))));
			params.put("fromBusiness", "HC");
			Log.i(TAG, "检查是否收藏汉创商店");
		}
		
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG,"查询是否有收藏过大众点评的商店信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The decision is a substring test on the whole JSON text. Any "true" anywhere
				// counts as already collected and triggers removal, and anything else triggers an
				// add.
				if (response.toString().indexOf("true") != -1) {
					delCollectShopAll();//存在,执行删除
				} else {
					addCollectShopAll();//不存在,执行添加
				}
			}
		});
	}
	
	/**
	 * 查询是否已收藏该商店-->选择添加收藏或者删除收藏(汉创)
	 */
	private void queryIsExistCollect()
	{
		// Same toggle for shops with neither prefix against the older endpoint, sending the full
		// shopId. The same "true" substring test chooses between delCollectShop and
		// addCollectShop.
		showProgressBar();
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_query_is_exist_collect_shop);
		RequestParams params = new RequestParams();
		params.put("userId", new UserMsgUtil(getApplicationContext()).getUserId());
		params.put("shopId", getIntent().getStringExtra("shopId"));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "查询是否有收藏过信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response.toString().indexOf("true") != -1) {
					Log.w(TAG, "已收藏该商店,执行删除收藏操作中...");
					delCollectShop();//存在,执行删除
				} else {
					Log.w(TAG, "未收藏该商店,执行添加收藏操作中...");
					addCollectShop();//不存在,执行添加
				}
			}
		});
	}
	
	/**
	 * 查询是否已收藏大众点评商店-->选择添加收藏或者删除收藏
	 */
	private void queryIsExistCollectDaZhong()
	{
		// DaZhong toggle through its own check, add and remove endpoints, keyed by the bare id.
		showProgressBar();
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_query_is_exist_collect_shop_dazhong);
		RequestParams params = new RequestParams();
		params.put("userId", new UserMsgUtil(getApplicationContext()).getUserId());
		params.put("hankowThamesId", delDaZhongFlag());
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "查询是否有收藏过大众点评的商店信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response.toString().indexOf("true") != -1) {
					Log.w(TAG, "已收藏大众点评的商店,执行删除收藏操作中...");
					delCollectShopDaZhong();//存在,执行删除
				} else {
					Log.w(TAG, "未收藏该大众点评的商店,执行添加收藏操作中...");
					addCollectShopDaZhong();//不存在,执行添加
				}
			}
		});
	}
	/**
	 * 查询是否已收藏爱帮商店-->选择添加收藏或者删除收藏
	 */
	private void queryIsExistCollectAiBang() {
		// AiBang toggle through its own check, add and remove endpoints, keyed by the id without
		// "aibang_".
		showProgressBar();
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_query_is_exist_collect_shop_aibang);
		RequestParams params = new RequestParams();
		params.put("userId", new UserMsgUtil(getApplicationContext()).getUserId());
		params.put("loveHelpId", DelFlag.delAiBangFlag(getIntent().getStringExtra("shopId")));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "查询是否有收藏过爱帮的商店信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response.toString().indexOf("true") != -1) {
					Log.w(TAG, "已收藏爱帮的商店,执行删除收藏操作中...");
					delCollectAiBang();//存在,执行删除
				} else {
					Log.w(TAG, "未收藏该爱帮的商店,执行添加收藏操作中...");
					addCollectShopAiBang();//不存在,执行添加
				}
			}
		});
	}
	
	/**
	 * 查询大众点评商店信息
	 * @param business_id
	 * ex:1564679315465 
	 */
	private void queryDaZhongShopDetailMsg(String business_id) {
		// Requests one business by id, with the query string built by DaZhongEncodeTool from the
		// map and the stored DaZhong key. On an OK status, the address, phone, recommendation,
		// coordinates and queryShopScore are taken from the response.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("business_id", business_id);
		paramMap.put("format", "json");
		String url = getString(R.string.interface_dazhong_find_businesses_detail_msg)+
				DaZhongEncodeTool.getQueryString(paramMap, new UserMsgUtil(
				getApplicationContext()).getDaZhongKey());
		asyncHttpClient.get(ShopDetailActivity.this, url, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e(TAG, "查看指定id的大众商店信息statusCode:" 
						+ statusCode + " response:" + responseString);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG, "查看指定id的大众商店信息statusCode" 
						+ statusCode + " response:" + response);
				ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String,Object>>();
				try {
					// Any status other than "OK" leaves the header as it was built from the
					// intent.
					if (response.getString("status").equals("OK")) {
						JSONArray jsonArrayShop = response.getJSONArray("businesses");
						// Each element overwrites the same views and fields, so when the response
						// holds several businesses, the last one processed decides what is shown.
						for (int i = 0;i < jsonArrayShop.length();i++) {
							JSONObject jsonObj = jsonArrayShop.getJSONObject(i);
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("shopId", "dazhong_" + jsonObj.getInt("business_id"));
							hashMap.put("shopName", jsonObj.getString("name"));
							hashMap.put("telephone", jsonObj.getString("telephone"));
							hashMap.put("shopLatitude", jsonObj.getDouble("latitude") + "");
							hashMap.put("shopLongitude", jsonObj.getDouble("longitude") + "");
							hashMap.put("shopImage", jsonObj.getString("s_photo_url"));
							hashMap.put("shopScore", jsonObj.getDouble("avg_rating"));
							hashMap.put("shopType", "");
							hashMap.put("isHideDel", "-1");
							
							//获取推荐
							String description = "暂无推荐";
							// Only the first deal is used: its description fills the
							// recommendation text and its url becomes descriptionURL. With no
							// deals, the recommendation shows the default text and descriptionURL
							// keeps its previous value.
							JSONArray jsonArray = jsonObj.getJSONArray("deals");
							Log.i(TAG, "团购长度："+ jsonArray.length());
							if (jsonArray.length() > 0) {
								JSONObject jsonObjGroup = jsonArray.getJSONObject(0);
								hashMap.put("description", jsonObjGroup.getString("description"));
								hashMap.put("url", jsonObjGroup.getString("url"));
								descriptionURL = jsonObjGroup.getString("url");
								description = jsonObjGroup.getString("description");
								Log.i(TAG, "团购描述："+jsonObjGroup.getString("description"));
								Log.i(TAG, "团购URL："+jsonObjGroup.getString("url"));
							} else {
								hashMap.put("description", "暂无推荐");
								hashMap.put("url", "");
							}
							arrayList.add(hashMap);
							
							// For these shops the business hours are shown as fixed text rather
							// than read from the response.
							tvBusyTime.setText("营业时间 9:00-22:00");
							tvAddress.setText("地址 " + jsonObj.getString("address"));
							tvTel.setText("电话 " + jsonObj.getString("telephone"));
							tvRecommend.setText("商家推荐 " + description);
							shopLatitude = jsonObj.getDouble("latitude");
							shopLongitude = jsonObj.getDouble("longitude");
							// Stored as a decimal string, for example 4.5 becomes "4.5", and the
							// collect requests send it later.
							queryShopScore = jsonObj.getDouble("avg_rating")+"";
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "查看指定id的大众商店信息解析数据异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}

	/**
	 * 初始化商品图片
	 * @param num
	 */
	private void initProduct(int num)
	{
		// Sizes the product grid to hold num columns in a single row. Worked example on a 720 px
		// wide screen: columnWidth is (int)(720*145/480) = 217 and the spacing is (int)(720*8/480)
		// = 12, so 3 products need 3*217 + 2*12 = 675 px.
		screenW = getWindowManager().getDefaultDisplay().getWidth();
		columnWidth = (int) getNewX(145); //gridview每个格子的宽度
		horizontalSpacing = (int) getNewX(8);//格子的间隙
		//根据列来定义gridview的宽度
		int width = columnWidth * num + ((num - 1) * horizontalSpacing);
		
		gridViewProduct.setAdapter(productImageAdapter);
		gridViewProduct.setColumnWidth(columnWidth);
		gridViewProduct.setNumColumns(num);
		gridViewProduct.setHorizontalSpacing(horizontalSpacing);
		
		//通过LayoutParam修改GridView的宽度
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		gridViewProduct.setLayoutParams(params);
	}
	
	/**
	 * 初始化商家环境图片
	 * @param num
	 */
	private void initInsideImage(int num)
	{
		// Same sizing as initProduct but with a 10-unit gap. On a 720 px wide screen the
		// columnWidth is 217 and the spacing is (int)(720*10/480) = 15, so 3 images need 3*217 +
		// 2*15 = 681 px.
		screenW = getWindowManager().getDefaultDisplay().getWidth();
		columnWidth = (int) getNewX(145); //gridview每个格子的宽度
		horizontalSpacing = (int) getNewX(10);//格子的间隙
		//根据列来定义gridview的宽度
		int width = columnWidth * num + ((num - 1) * horizontalSpacing);
		
		gridViewInsideImage.setAdapter(insideAdapter);
		gridViewInsideImage.setColumnWidth(columnWidth);
		gridViewInsideImage.setNumColumns(num);
		gridViewInsideImage.setHorizontalSpacing(horizontalSpacing);
		
		//通过LayoutParam修改GridView的宽度
		LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		gridViewInsideImage.setLayoutParams(params);
	}
	  
	/**
	 * 获取按照机器分辨率来适配控件
	 * @param x
	 * @return
	 */
	private float getNewX(int x)
	{
		// Scales a size given for a 480 px wide screen to the current width, so screenW must
		// already be set. Example: x = 145 on a 720 px screen gives 720*145/480 = 217.5.
		return screenW*x/480f;
	}
	
	/**
	 * 获取内部图片
	 */
	private void getInsideImage() {
		// Loads environment images for shops with neither prefix, without touching the progress
		// dialog.
		String url = getString(R.string.interface_url)+
				getString(R.string.interface_query_inside_images);
		RequestParams params = new RequestParams();
		params.put("shopId", getIntent().getStringExtra("shopId"));
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				Log.e(TAG, "获取内部图片信息异常,errorCode:" + statusCode);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A response whose text contains "environmentImg" is parsed. Otherwise the user is
				// told the shop has no environment images yet.
				if (response.toString().indexOf("environmentImg") != -1) {//有数据
					JsonParse jsonParse = new JsonParse(getApplicationContext());
					// The order matters: the new list is assigned first, so initInsideImage sizes
					// the grid for its length and the adapter sees it on notifyDataSetChanged.
					listInside = jsonParse.parseShopInsideImage(response.toString());
					initInsideImage(listInside.size());
	            	insideAdapter.notifyDataSetChanged();	
				} else {
					showToast("该商家还没有添加环境图片");
					Log.w(TAG, "还没有内部环境图片呐");
				}
			}
		});
	}
	
	/**
	 * 服务器获取商品图片
	 */
	public void getShopProductMsg_stop() {
		// AsyncHttpClient version of the product request. Unlike getShopProductMsg, it does not
		// resize the grid with initProduct; it only swaps productImageList and notifies the
		// adapter.
		String url = getString(R.string.interface_url)+
				getString(R.string.interface_query_shop_product_msg);
		RequestParams params = new RequestParams();
		params.put("shopId", getIntent().getStringExtra("shopId"));
		Log.i(TAG,"获取图片信息返回内容：");
		asyncHttpClient.post(ShopDetailActivity.this, url, params,new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				Log.e(TAG, "获取商品图片信息异常,errorCode:" + statusCode);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] header, JSONObject strBackMsg) {
				Log.i(TAG,"获取图片信息返回内容："+strBackMsg.toString());
				if (strBackMsg.toString().indexOf("id") != -1) {
					JsonParse jsonPase = new JsonParse(getApplicationContext());
					productImageList = jsonPase.parseShopProductMsg(strBackMsg.toString());
					productImageAdapter.notifyDataSetChanged();
				} else if (strBackMsg.toString().indexOf("[]") != -1){//没有商品
					Log.w(TAG, "没有商品信息");
				}
			}
		});
	}
	
	/**
	 * 服务器获取商品图片
	 */
	public void getShopProductMsg() {
		//StringRequest,请求字符串的发送和接收
		String url = getString(R.string.interface_url)+
				getString(R.string.interface_query_shop_product_msg);
	    // Product request through Volley. shopId is appended to the URL as a query parameter, and
	    // the request is tagged with this activity so onDestroy's cancelAll(this) drops it.
	    StringRequest stringRequest = 
	    		new StringRequest(Request.Method.POST,url+"?shopId="+
	    		getIntent().getStringExtra("shopId"),
				new Response.Listener<String>(){
		            @Override
		            public void onResponse(String response) {
		            	String strBackMsg = response;
		            	Log.i(TAG, "查询商品图片信息：" + response);
		    			// Any "id" substring in the text is treated as product data: the list is
		    			// replaced, the grid is resized to one column per product, and the grid is
		    			// refreshed. Text without "id" but containing "[]" is logged as no
		    			// products, and anything else is ignored.
		    			if (strBackMsg.indexOf("id") != -1) {
		    				JsonParse jsonPase = new JsonParse(getApplicationContext());
		    				productImageList = jsonPase.parseShopProductMsg(strBackMsg);
		    				initProduct(productImageList.size());
		    				productImageAdapter.notifyDataSetChanged();
		    			} else if (strBackMsg.toString().indexOf("[]") != -1){//没有商品
		    				Log.w(TAG, "没有商品信息");
		    			}
		            }
		        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		                Log.e(TAG, "查询商品图片信息返回结果异常onErrorResponse:" + error.toString());
		            }
		        });
	    stringRequest.setTag(this);
	    requestQueue.add(stringRequest);
	}
	
	/**
	 * 增加评论文本到layout
	 * @param id图片id
	 * @param time时间
	 * @param name昵称
	 * @param content评论内容
	 * @param shopReplys商家回复内容
	 * @param shopScore评分
	 */
	private void addReviewView(String id,String time,String name,String content,
			String shopReplys,String shopScore)
	{
		// Builds one review row in code and appends it, plus a divider, to reviewListLayout, so
		// each call adds two children. The time is pinned to the right, the name sits to its left
		// on the same line, five stars go below the name, and the review text and any replies go
		// below the stars. The avatar is created but kept GONE.
		int marginLeft = 20;
		
		//总布局
		RelativeLayout msgLayout = new RelativeLayout(getApplicationContext());
		LinearLayout.LayoutParams msgLayoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		msgLayoutParams.bottomMargin = 10;
		msgLayout.setLayoutParams(msgLayoutParams);
		//用户头像
		ImageView userImage = new ImageView(getApplicationContext());
		userImage.setId(R_id_ivUserImage);
		userImage.setImageResource(R.drawable.review_default_img);
		userImage.setVisibility(View.GONE);
		RelativeLayout.LayoutParams userImageParams = new RelativeLayout.
				LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		userImageParams.topMargin = 10;
		userImageParams.leftMargin = marginLeft;
		userImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, True);
		userImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, True);
		userImage.setLayoutParams(userImageParams);
		//显示时间
		TextView tvTime = new TextView(getApplicationContext());
		tvTime.setId(R_id_tvTime);
		tvTime.setText(time);
		RelativeLayout.LayoutParams tvTimeParams = new RelativeLayout.
				LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvTimeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, True);
		tvTimeParams.addRule(RelativeLayout.ALIGN_TOP, True);
		tvTimeParams.rightMargin = 10;
		tvTime.setLayoutParams(tvTimeParams);
		//昵称
		TextView tvName = new TextView(getApplicationContext());
		tvName.setId(R_id_tvName);
		tvName.setTextSize(18);
		tvName.setTextColor(getResources().getColor(R.color.black));
		tvName.setSingleLine();
		tvName.setEllipsize(TextUtils.TruncateAt.END);
		tvName.setText(name);
		RelativeLayout.LayoutParams tvNameParams = new RelativeLayout.
				LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvNameParams.leftMargin = marginLeft;
		tvNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, True);
		// Placing the name LEFT_OF the time keeps a long single-line name from overlapping the
		// time; the name is cut with an ellipsis at the end instead.
		tvNameParams.addRule(RelativeLayout.LEFT_OF, R_id_tvTime);
		tvNameParams.addRule(RelativeLayout.ALIGN_TOP, True);
		tvName.setLayoutParams(tvNameParams);
		//评分
		LinearLayout ratingBarLayout = new LinearLayout(getApplicationContext());
		ratingBarLayout.setId(R_id_Rating);
		ratingBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams ratingBarParams = new RelativeLayout.
				LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT);
		ratingBarParams.addRule(RelativeLayout.BELOW,R_id_tvName);
		ratingBarParams.addRule(RelativeLayout.ALIGN_LEFT,R_id_tvName);
		ratingBarParams.topMargin = 10;
		ratingBarLayout.setLayoutParams(ratingBarParams);

		// shopScore must be integer text, because Integer.parseInt throws NumberFormatException on
		// "4.5". Score 3 uses grade_star_down_show for positions 0 to 2 and grade_star_show for 3
		// and 4. A score of 0 or less uses grade_star_show for all five, and 5 or more uses
		// grade_star_down_show for all five.
		int score = Integer.parseInt(shopScore);
		for (int i = 0;i < 5;i++) {
			ImageView ratingImage = new ImageView(getApplicationContext());
			if (score <= 0) {
				ratingImage.setImageResource(R.drawable.grade_star_show);
			} else {
				if (i < score) {
					ratingImage.setImageResource(R.drawable.grade_star_down_show);
				} else {
					ratingImage.setImageResource(R.drawable.grade_star_show);
				}
			}
			LinearLayout.LayoutParams ratingImageParams = 
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			ratingImage.setLayoutParams(ratingImageParams);
			ratingBarLayout.addView(ratingImage);
		}
		
		//评论和回复的评论
		LinearLayout contentLayout = new LinearLayout(getApplicationContext());
		contentLayout.setId(R_id_contentLayout);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.
				LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.BELOW,R_id_Rating);
		contentParams.addRule(RelativeLayout.ALIGN_LEFT,R_id_tvName);
		contentParams.topMargin = 10;
		contentLayout.setLayoutParams(contentParams);
		
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String,Object>>();
		JsonParse jsonParse = new JsonParse();
		// Replies arrive as JSON text, and the callers for the external sources pass "[]".
		arrayList =  jsonParse.parseQueryReviewShopDetailOfShopReplysAll(shopReplys);
		
		//商家回复
		TextView tvContent = null;
		//评论
		TextView tvContentFirst = new TextView(getApplicationContext());
		tvContentFirst.setText(content);
		tvContentFirst.setTextColor(getResources().getColor(R.color.black));
		tvContentFirst.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams tvContentParamsFirst = new LinearLayout.
				LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvContentParamsFirst.leftMargin = marginLeft;
		tvContentParamsFirst.rightMargin = 20;
		tvContentFirst.setLayoutParams(tvContentParamsFirst);
		contentLayout.addView(tvContentFirst);
		
		// Each reply gets its own TextView under the review text. Replies whose userType is "shop"
		// get the review_shop_replays background.
		for (int i = 0;i < arrayList.size();i++) {
			tvContent = new TextView(getApplicationContext());
			tvContent.setText(arrayList.get(i).get("shopContent").toString());
			tvContentFirst.setGravity(Gravity.CENTER_VERTICAL);
			//商家的回评
			if (arrayList.get(i).get("userType").toString().equals("shop")) {
				tvContent.setBackgroundResource(R.drawable.review_shop_replays);
			}
			LinearLayout.LayoutParams tvContentParams = new LinearLayout.
					LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tvContentParams.leftMargin = marginLeft;
			tvContentParams.rightMargin = 15;
			tvContent.setLayoutParams(tvContentParams);
			contentLayout.addView(tvContent);
		}

		//直线
		TextView tvLine = new TextView(getApplicationContext());
		tvLine.setBackgroundResource(R.drawable.line_devider);
		RelativeLayout.LayoutParams tvLineParams = new RelativeLayout.
				LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The divider is 3 px tall with a 20 px top margin and 2 px side margins.
		tvLineParams.height = 3;
		tvLineParams.topMargin = 20;
		tvLineParams.leftMargin = 2;
		tvLineParams.rightMargin = 2;
		tvLine.setLayoutParams(tvLineParams);
		
		//新增到总布局
		msgLayout.addView(userImage);
		msgLayout.addView(tvTime);
		msgLayout.addView(tvName);
		msgLayout.addView(ratingBarLayout);
		msgLayout.addView(contentLayout);
		
		// The row is added before its divider, so each new review appears at the bottom with its
		// own separator beneath it.
		reviewListLayout.addView(msgLayout);
		reviewListLayout.addView(tvLine);
	}
	
	/**
	 * 分页方式查询所有评论
	 * @param pagerNumber
	 * @param pagerSize
	 */
	private void queryReviewForPager(String pagerNumber,String pagerSize)
	{
		// Pages reviews for shops with neither prefix. Both arguments are passed through as the
		// page and pageSize parameters: goWork passes "1","3", and btnReviewMore passes its start
		// and end counts.
		showProgressBar();
		
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_query_shop_review_by_shopid_for_page);
		RequestParams params = new RequestParams();
		params.put("shopId", getIntent().getStringExtra("shopId"));
		params.put("page", pagerNumber);
		params.put("pageSize", pagerSize);
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				// A failed "more" request steps the page back, never below 0, so the next click
				// asks for the same page again. isClear is stepped back with it.
				if (isHitMoreReview) {
					isClear = isClear - 1;
					pagerSizeReview = pagerSizeReview-1;
					if (pagerSizeReview <= 0) {
						pagerSizeReview = 0;
					}
				}
				Log.e(TAG, "查询评论分页信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "大众：" + response.toString());
				try {
					// getJSONArray throws when "shopComments" is absent, which lands in the catch,
					// and nothing is added then.
					if (response.getJSONArray("shopComments") == null) {
						Log.w(TAG, "分页查询评论--->还没有评论呐");
					} else {
						JsonParse jsonParse = new JsonParse(getApplicationContext());
						ArrayList<HashMap<String, Object>> arrayList = 
								jsonParse.parseQueryReviewShopDetailAll(response.toString());
						// isClear is 0 on the first load and 1 after the first "more" tap, so both
						// of these replace what is shown; the first tap swaps the initial three
						// reviews for items 1 to 10. From the second tap on (isClear 2, 3, ...)
						// the new reviews are appended.
						if (isClear <= 1) {
							reviewListLayout.removeAllViews();
						}
						for (int i = 0;i < arrayList.size();i++) {
							String id = arrayList.get(i).get("id").toString();//id
							String time = arrayList.get(i).get
									("createDate").toString();//时间
							String name = arrayList.get(i).get("reportUser").toString();//评论用户
							String content = arrayList.get(i).get
									("content").toString();//评论内容
							String shopReplys = arrayList.get(i).get
									("shopReplys").toString();//商家回复
							String shopScore = arrayList.get(i).get
									("shopScore").toString();//评分
							
							addReviewView(id, time, name, content, shopReplys,shopScore);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析分页查询评论异常");
					e.printStackTrace();
				}
				// The dialog is closed here only after a "more" tap. On the first load it stays up
				// until another callback sharing it, such as getServerShopMsg's, dismisses it.
				if (isHitMoreReview) {
					dimssProgressBar();
				}
			}
		});
	}
	
	/**
	 * 分页方式查询所有大众点评评论
	 * @param pagerNumber
	 * @param pagerSize
	 */
	private void queryReviewForPagerDaZhong(String pagerNumber,String pagerSize)
	{
		// DaZhong paging through interface_url, keyed by the bare id. It never clears
		// reviewListLayout, so each page is appended below the three reviews loaded in goWork.
		// Failures roll back pagerSizeReview but leave isClear as it is.
		showProgressBar();
		
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_find_business_comment_by_business_id);
		RequestParams params = new RequestParams();
		params.put("businessId", 
				DelFlag.delDaZhongFlag(getIntent().getStringExtra("shopId")));
		params.put("page", pagerNumber);
		params.put("pageSize", pagerSize);
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				if (isHitMoreReview) {
					pagerSizeReview = pagerSizeReview-1;
					if (pagerSizeReview <= 0) {
						pagerSizeReview = 0;
					}
				}
				Log.e(TAG, "查询评论分页信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "大众：" + response.toString());
				try {
					if (response.getJSONArray("hankowthamesComments") == null) {
						Log.w(TAG, "分页查询评论--->还没有评论呐");
					} else {
						JsonParse jsonParse = new JsonParse(getApplicationContext());
						ArrayList<HashMap<String, Object>> arrayList = 
								jsonParse.parseQueryReviewShopDetailAllDaZhong(response.toString());
						for (int i = 0;i < arrayList.size();i++) {
							String id = arrayList.get(i).get("id").toString();//id
							String time = arrayList.get(i).get
									("createDate").toString();//时间
							String name = arrayList.get(i).get("reportUser").toString();//评论用户
							String content = arrayList.get(i).get
									("content").toString();//评论内容
							String shopReplys = arrayList.get(i).get
									("shopReplys").toString();//商家回复
							String shopScore = arrayList.get(i).get
									("shopScore").toString();//评分
							
							addReviewView(id, time, name, content, shopReplys,shopScore);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析分页查询评论异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 分页方式查询所有爱帮评论
	 * @param pagerNumber
	 * @param pagerSize
	 */
	private void queryReviewForPagerAiBang(String pagerNumber,String pagerSize)
	{
		// AiBang paging with the same append-only and rollback rules as the DaZhong variant, keyed
		// by the id without "aibang_".
		showProgressBar();
		
		String url = getString(R.string.interface_url) + 
				getString(R.string.interface_find_aibang_comment_by_aibang_id);
		RequestParams params = new RequestParams();
		params.put("loveHelpId",
				DelFlag.delAiBangFlag(getIntent().getStringExtra("shopId")));
		params.put("page", pagerNumber);
		params.put("pageSize", pagerSize);
		asyncHttpClient.post(ShopDetailActivity.this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] header,
					String responseBody, Throwable error) {
				if (statusCode == 408) {
					showToast("连接超时");
				} else {
					showToast(R.string.msg_server_error);
				}
				if (isHitMoreReview) {
					pagerSizeReview = pagerSizeReview-1;
					if (pagerSizeReview <= 0) {
						pagerSizeReview = 0;
					}
				}
				Log.e(TAG, "查询爱帮评论分页信息异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(TAG, "爱帮：" + response.toString());
				try {
					if (response.getJSONArray("loveHelpComments") == null) {
						Log.w(TAG, "分页查询评论--->还没有评论呐");
					} else {
						JsonParse jsonParse = new JsonParse(getApplicationContext());
						ArrayList<HashMap<String, Object>> arrayList = 
								jsonParse.parseQueryReviewShopDetailAllAiBang(response.toString());
						for (int i = 0;i < arrayList.size();i++) {
							String id = arrayList.get(i).get("id").toString();//id
							String time = arrayList.get(i).get
									("createDate").toString();//时间
							String name = arrayList.get(i).get("reportUser").toString();//评论用户
							String content = arrayList.get(i).get
									("content").toString();//评论内容
							String shopReplys = arrayList.get(i).get
									("shopReplys").toString();//商家回复
							String shopScore = arrayList.get(i).get
									("shopScore").toString();//评分
							
							addReviewView(id, time, name, content, shopReplys,shopScore);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析爱帮分页查询评论异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
//	爱帮
	/**
	 * 查询指定id的爱帮商店信息
	 * @param business_id
	 * ex:1564679315465 
	 */
	private void queryAiBangShopDetail(String business_id) {
		// Builds the detail URL by hand from the base string, the unprefixed id, alt=json and the
		// stored AiBang key.
		String url = getString(R.string.interface_aibang_find_businesses_detail)+
			DelFlag.delAiBangFlag(business_id)+"?alt=json" + 
			"&app_key=" + new UserMsgUtil(getApplicationContext()).getAiBangKey();
		asyncHttpClient.get(ShopDetailActivity.this, url, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e(TAG, "搜索到爱帮商店信息详情异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG, "aibangResponse:" + response.toString());
				try {
					// Any response text containing "id" is treated as a hit, and the "biz" object
					// is read. Without "biz", getJSONObject throws and the catch logs it.
					if (response.toString().indexOf("id") != -1){
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						JSONObject jsonObj = response.getJSONObject("biz");
						hashMap.put("shopId", "aibang_"+jsonObj.getString("id"));
						hashMap.put("shopName", jsonObj.getString("name"));
						hashMap.put("telephone", jsonObj.getString("tel"));
						hashMap.put("shopLatitude", jsonObj.getString("lat"));
						hashMap.put("shopLongitude", jsonObj.getString("lng"));
						hashMap.put("shopImage", jsonObj.getString("img_url"));
						hashMap.put("shopScore", jsonObj.getDouble("rate"));
						hashMap.put("shopType", "");
						hashMap.put("isHideDel", "-1");
						hashMap.put("description", jsonObj.getString("desc"));
						hashMap.put("url", jsonObj.getString("wap_url"));
						descriptionURL = jsonObj.getString("wap_url");
						
						//获取推荐
						String description = jsonObj.getString("desc");
							
						tvAddress.setText("地址 " + jsonObj.getString("addr"));
						tvTel.setText("电话 " + jsonObj.getString("tel"));
						tvRecommend.setText("商家推荐 " + description);
						// lat and lng are read as strings and converted with Double.parseDouble
						// before being stored in the shared coordinate fields used by the route
						// popup.
						shopLatitude = Double.parseDouble(jsonObj.getString("lat"));
						shopLongitude = Double.parseDouble(jsonObj.getString("lng"));
						// The hours are replaced only when work_time is non-empty; otherwise
						// tvBusyTime keeps its layout text.
						if (!jsonObj.getString("work_time").equals(""))
							tvBusyTime.setText("营业时间 " +jsonObj.getString("work_time"));
						
						// Second history write for this shop after the one goWork made. It deletes
						// the earlier row before inserting.
						addNearSeeDB();
					} else {
						Log.w(TAG, "没有搜索到爱帮的商店");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析搜索爱帮商店信息详情异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	/**
	 * 查询爱帮店家评论
	 * @param paramMap
	 * @param business_id
	 */
	private void queryAiBangShopComment(HashMap<String, Object> paramMap,
			String business_id) {
		// Builds "?k1=v1&k2=v2" from the map, URL-encoding the values as UTF-8 but not the keys,
		// then drops the trailing "&". HashMap order is unspecified, so the parameter order may
		// vary. With an empty map only "?" is appended and then removed, which leaves no query
		// string.
		StringBuffer sb = new StringBuffer();
		sb.append("?");
		try {
			Set<Entry<String, Object>> entrySet = paramMap.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				sb.append(entry.getKey()).append("=")
						.append(URLEncoder.encode(entry.getValue().toString(), 
						"UTF-8")).append("&");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb.deleteCharAt(sb.length() - 1);
		String url = getString(R.string.interface_aibang_url)+
				DelFlag.delAiBangFlag(business_id)+
				"/comments/"+sb.toString();
		asyncHttpClient.get(ShopDetailActivity.this, url, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e(TAG, "搜索到爱帮商店信息详情异常,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG, "aibangServerDataResponse:" + response.toString());
				try {
					// comments.comment must exist as an array, or JSONException is thrown before
					// any review is added.
					JSONArray jsonArrayComment = response.getJSONObject("comments").getJSONArray("comment");
					ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
					
					if (jsonArrayComment != null) {
						// Shows the first three entries in order. getJSONObject(i) throws
						// JSONException when fewer entries exist, which ends the loop and keeps
						// the rows already added.
						for (int i = 0;i < 3;i++) {
							JSONObject jsonObjComment = jsonArrayComment.getJSONObject(i);
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("content", jsonObjComment.getString("content"));
							hashMap.put("id", jsonObjComment.getInt("uid"));
							hashMap.put("replyCommentId", jsonObjComment.getInt("uid"));
							hashMap.put("reportUser", jsonObjComment.getString("uname"));
							hashMap.put("shopId", getIntent().getStringExtra("shopId"));
							hashMap.put("userType", "user");
							hashMap.put("shopScore", jsonObjComment.getInt("score"));
							hashMap.put("userLevelScore", "0");
							hashMap.put("showDel","-1");
							hashMap.put("shopReplys", "[]");
							
							SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
							sd.setTimeZone(TimeZone.getTimeZone("GMT+8"));      
							// pubtime is in seconds, so it is multiplied into milliseconds and
							// then formatted in GMT+8. Example: "1" becomes 1000 ms and is shown
							// as "1970-01-01 08:00:01".
							Long timestamp = Long.parseLong(jsonObjComment.getString("pubtime")) * 1000; 
							String date = sd.format(new Date(timestamp)); 
							hashMap.put("createDate", date);
							arrayList.add(hashMap);
							
							String id = jsonObjComment.getInt("uid")+"";
							String time = date;
							String name = jsonObjComment.getString("uname");
							String content = jsonObjComment.getString("content");
							String shopReplys = "[]";
							String shopScore = jsonObjComment.getInt("score")+"";
							
							addReviewView(id, time, name, content, shopReplys, shopScore);
						}
						
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析搜索爱帮商店信息详情异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 获取大众点评商户评论
	 * @param paramMap
	 * @param shopId 商店id
	 */
	private void queryDaZhongShopComment(Map<String, String> paramMap, String shopId) {
		// Fetches DaZhong reviews with the same key-based query string as the detail request. Each
		// row shown takes text_excerpt as its content, user_nickname as the name, created_time as
		// the time and review_rating as the star count, with "[]" as replies.
		String url = getString(R.string.interface_dazhong_find_businesses_review)+
		DaZhongEncodeTool.getQueryString(paramMap, 
				new UserMsgUtil(getApplicationContext()).getDaZhongKey());
		asyncHttpClient.get(ShopDetailActivity.this, url, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e(TAG, "获取大众评论失败,errorCode:" + statusCode);
				dimssProgressBar();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG, "aibangServerDataResponse:" + response.toString());
				try {
					if (response.getString("status").equals("OK")) {
						JSONArray jsonArrayComment = response.getJSONArray("reviews");
						ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
						
						if (jsonArrayComment != null) {
							// Same three-entry loop as the AiBang comments: when fewer entries
							// exist, JSONException ends the loop after the rows already added.
							for (int i = 0;i < 3;i++) {
								JSONObject jsonObjComment = jsonArrayComment.getJSONObject(i);
								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("content", jsonObjComment.getString("text_excerpt"));
								hashMap.put("id", jsonObjComment.getInt("review_id"));
								hashMap.put("replyCommentId", jsonObjComment.getInt("review_id"));
								hashMap.put("reportUser", jsonObjComment.getString("user_nickname"));
								hashMap.put("shopScore", jsonObjComment.getInt("review_rating"));
								hashMap.put("createDate", jsonObjComment.getString("created_time"));
								hashMap.put("shopId", getIntent().getStringExtra("shopId"));
								hashMap.put("userType", "user");
								hashMap.put("userLevelScore", "0");
								hashMap.put("showDel","-1");
								hashMap.put("shopReplys", "[]");
								arrayList.add(hashMap);
								
								String id = jsonObjComment.getInt("review_id")+"";
								String time = jsonObjComment.getString("created_time");
								String name = jsonObjComment.getString("user_nickname");
								String content = jsonObjComment.getString("text_excerpt");
								String shopReplys = "[]";
								String shopScore = jsonObjComment.getInt("review_rating")+"";
								
								addReviewView(id, time, name, content, shopReplys, shopScore);
							}
						}
					} else {
						Log.e(TAG, "获取大众评论失败");
					}
				} catch (JSONException e) {
					Log.e(TAG, "解析大众评论失败详情异常");
					e.printStackTrace();
				}
				dimssProgressBar();
			}
		});
	}
	
	/**
	 * 侧栏增加查看相关
	 */
	private void addNearSeeDB(){
		//将查看过的店家放进侧栏查看相关
		String shopId = getIntent().getStringExtra("shopId");
		String shopName = getIntent().getStringExtra("shopName");
		String shopTel = getIntent().getStringExtra("telephone");
		String shopImage = getIntent().getStringExtra("shopImg");
		String shopScore = getIntent().getStringExtra("shopScore");
		String address = getIntent().getStringExtra("address");
		// Shared visit-history write for AiBang shops, following the same steps that goWork runs
		// inline for DaZhong shops.
		NearSeeDB sqlite = new NearSeeDB(getApplicationContext());
		// Deleting first keeps one row per shop. When 15 or more rows are left, the last entry of
		// query(0) is removed, so the insert brings a full history back to 15.
		int successCode = sqlite.delete(getIntent().getStringExtra("shopId"));
		if (successCode > 0) {
			Log.i(TAG, "有数据，删除成功");
		} else {
			Log.w(TAG, "没有数据，删除失败");
		}
		if (sqlite.queryCount() >= 15) {
			ArrayList<HashMap<String, Object>> arrayList = sqlite.query(0);
			String delShopId = arrayList.get(arrayList.size() - 1).get("shopId").toString();
			sqlite.delete(delShopId);
		}
		sqlite.insert(shopName, shopScore, TimeUtil.getDateTime(), shopImage, shopTel, shopId);
	}
	
	/**
	 * Feeds gridViewInsideImage from the outer listInside field, which is read on every call, so
	 * replacing that list and calling notifyDataSetChanged refreshes the grid.
	 */
	class InsideAdapter extends BaseAdapter{
		Context context;
		
		public InsideAdapter(Context cxt) {
			context = cxt;
		}
		
		@Override
		public int getCount() {
			return listInside.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 Holder holder ;
			
			// Inflates gridview_item once per cell and caches its ImageView in the tag, so
			// recycled cells reuse the holder.
			if(convertView == null){
	            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item, null);
	            holder = new Holder();
	            holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
	            convertView.setTag(holder);
			} else{
	            holder = (Holder) convertView.getTag();
			}
			// The grid shows the SmallImageURL thumbnail, while the tap handler opens the ImageURL
			// values instead.
			ImageLoader.getInstance().displayImage(listInside.get(position).get("SmallImageURL").toString(), holder.icon);
			return convertView;
		}
	}

	/**
	 * Feeds gridViewProduct from productImageList, which is read on every call, with the same
	 * holder reuse as InsideAdapter.
	 */
	class ProductImageAdapter extends BaseAdapter{
		Context context;
		
		public ProductImageAdapter(Context cxt) {
			context = cxt;
		}
		
		@Override
		public int getCount() {
			return productImageList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderProductImage holder ;
			
			if(convertView == null){
	            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item, null);
	            holder = new HolderProductImage();
	            holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
	            convertView.setTag(holder);
			} else{
	            holder = (HolderProductImage) convertView.getTag();
			}
			 
			// imageName is passed straight to ImageLoader as the image URI, so the parser must
			// store a loadable address there.
			ImageLoader.getInstance().displayImage(
				productImageList.get(position).get("imageName").toString(), holder.icon);
			return convertView;
		}
	}
}
