/*
 * Shows one shop, picked by the "shopId" intent extra: a gallery of inside photos, the shop's
 * details, its product list, and actions to chat, collect, choose a route, rate and review, or
 * call. Each server request runs on its own thread and posts a Message whose arg1 code the
 * main-thread `handler` switches on to update views, while worker threads replace the shared
 * fields urls, shopMsgData and productList. onCreate builds views and starts the three loading
 * requests, then wires listeners. Gallery thumbnails load lazily: a settled selection queues the
 * centred image and its neighbours into `url`, and mHandler starts one LoadImageTask per queued
 * URL to fill the static imagesCache. A progress dialog with a one-second timer thread covers the
 * collect and review requests and closes itself after about a minute.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dralaren.customview.PullToRefreshView;
import com.dralaren.customview.mygalleryview.Files;
import com.dralaren.customview.mygalleryview.ImageAdapter;
import com.dralaren.customview.mygalleryview.Net;
import com.dralaren.db.NearSeeDB;
import com.dralaren.util.FileUtil;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.SocketStatusUtil;
import com.dralaren.util.UserMsgUtil;
import com.dralaren.util.image.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the pull-to-refresh listener for the product list, the click listener for
 * the "more info" button and shop image, and the item-click listener for the gallery.
 */
public class ShopIndexActivity extends MyActivity implements
		PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener, OnClickListener,
		OnItemClickListener, OnTouchListener {
	private MyAdapter myAdapter;
	private ArrayList<HashMap<String, Object>> productList;
	private LinearLayout btnChat, btnCollect, btnGoThis, btnGrade, btnCall;
	private EditText etSendActivity, etReviewContent;
	private Button ivBtnAlterShopMsg;
	private PullToRefreshView mPullToRefreshView;
	private ListView lvProduct;
	private ImageLoader imageLoader;
	private ImageView ivShopImage;
	private HashMap<String, Object> shopMsgData;
	private String strShopActive;
	private Gallery images_ga;
	private TextView tvGood, tvTitle, tvCall, tvCheckReviewList, tvYes,
			tvCancel;
	/**
	 * Kept in fields so the progress dialog's dismiss listener can interrupt a collect request
	 * still running.
	 */
	private Thread threadAddCollect, threadDelCollect;
	private String strText;
	private PopupWindow popupWindowCall, popupWindowGoThis,
			popupWindowGradeAndReview;
	private RatingBar ratingBar;
	private boolean isCollect = false;

	/**
	 * Static, so it is shared by every instance of this activity; keys are image URLs filled by
	 * LoadImageTask, plus the fixed key "background_non_load" added in initParam.
	 */
	public static HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();
	public static ImageAdapter imageAdapter;

	/**
	 * Gallery position of the last tapped image; -1 until a tap. Worker threads read it when they
	 * run, not when they are started.
	 */
	private int insideChoose = -1;
	/**
	 * Current gallery selection, written on the UI thread by onItemSelected and read by
	 * GalleryWhetherStop's thread to tell whether the selection has stayed put.
	 */
	private int num = 0;
	/**
	 * One map per inside image with "SmallImageURL" and "ImageURL" entries; replaced wholesale
	 * from the worker thread in getHorizontalViewImageDate.
	 */
	List<HashMap<String, Object>> urls = new ArrayList<HashMap<String, Object>>();
	/**
	 * Queue of thumbnail URLs waiting to load: filled by GalleryWhetherStop threads, then drained
	 * and cleared by mHandler case 1.
	 */
	List<String> url = new ArrayList<String>();

	/**
	 * Touch gesture state for onTouch: no gesture, one-finger drag, or two-finger pinch.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private static final String TAG = "ShopIndexActivity";

	private int mode = NONE;

	/**
	 * matrix is the transform shown on the image; savedMatrix is its snapshot at gesture start,
	 * and each move rebuilds matrix from it so offsets and scales do not pile up.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	// 拖动起点和缩放中点
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; each pinch move scales by the current
	 * spacing divided by this.
	 */
	private float oldDist;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there. It
	 * dispatches on arg1, not what: 1/2 add collect, 6/7 remove collect, 3/4/5 inside images,
	 * 10/11 shop info, 12/13 products, 14 any request that threw, 21 to 26 the grade-and-review
	 * chain.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// updateUI
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1:
				// 收藏成功
				showToast("收藏成功");
				dimssProgressBar();
				// On a successful add the stored collect flag becomes true and the stored refresh
				// flag is set.
				if (!(new UserMsgUtil(getApplicationContext())).getIsCollect())
					(new UserMsgUtil(getApplicationContext()))
							.setIsCollect(true);
				(new UserMsgUtil(getApplicationContext()))
						.setIsReFreshCollect(true);
				break;
			case 2:
				// 收藏失败
				showToast("收藏失败");
				dimssProgressBar();
				isCollect = (new UserMsgUtil(getApplicationContext())).getIsCollect();
				break;
			case 3:
				// 查询店内图片成功
				if (imageAdapter != null)
					imageAdapter = null;
				// The gallery adapter is rebuilt from urls and the full screen size each time the
				// image list arrives.
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				imageAdapter = new ImageAdapter(urls,
						getApplicationContext(), dm.widthPixels, dm.heightPixels);
				images_ga.setAdapter(imageAdapter);
				imageAdapter.notifyDataSetChanged();

				// Selecting position 1 fires onItemSelected, which starts the lazy thumbnail load
				// for that image and its neighbours.
				if (urls.size() >= 2)
					images_ga.setSelection(1);
				break;

			case 4:
				// 查询到无店内图片
				showToast(R.string.msg_shop_inside_image_null);
				if (imageAdapter != null)
					imageAdapter = null;
				DisplayMetrics dm1 = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm1);
				imageAdapter = new ImageAdapter(urls,
						getApplicationContext(), dm1.widthPixels, dm1.heightPixels);

				// Here urls is emptied after the adapter is set, so later lookups in urls, such as
				// a gallery tap, find no entries.
				if (urls.size() >= 2)
					images_ga.setSelection(1);
				images_ga.setAdapter(imageAdapter);
				urls.clear();
				imageAdapter.notifyDataSetChanged();
				break;

			case 5:
				showToast(R.string.msg_shop_inside_image_fail);
				break;
			case 6:
				// 删除收藏成功
				showToast("删除收藏成功");
				dimssProgressBar();
				// Mirrors code 1: after a successful removal the stored collect flag becomes false
				// and the refresh flag is set.
				if ((new UserMsgUtil(getApplicationContext())).getIsCollect())
					(new UserMsgUtil(getApplicationContext()))
							.setIsCollect(false);
				(new UserMsgUtil(getApplicationContext()))
						.setIsReFreshCollect(true);
				break;
			case 7:
				// 删除收藏失败
				showToast("删除收藏失败");
				dimssProgressBar();
				isCollect = (new UserMsgUtil(getApplicationContext())).getIsCollect();
				break;
			case 8:
				if (!strShopActive.equals("") && !strShopActive.equals("null"))
					etSendActivity.setText(strShopActive);
				break;
			case 9:
				// 查询商家活动失败
				showToast(R.string.msg_query_shop_active);
				break;
			// Fills the header from the map built in getServerShopMsg; the shop image URL is
			// interface_url_image plus "upload/" plus the shopImg value.
			case 10:
				// 查询商家信息成功
				imageLoader.DisplayImage(
						getString(R.string.interface_url_image) + "upload/"
								+ shopMsgData.get("shopImg").toString(),
						ivShopImage);

				tvTitle.setText(shopMsgData.get("shopName").toString());
				etSendActivity.setText(shopMsgData.get("shopDesc").toString());
				// A 0–5 score times 20 gives a percentage, so 4 shows "80%"; a score of 0 or below
				// shows 100%.
				int shopScore = Integer.parseInt(shopMsgData.get("shopScore")
						.toString()) * 20;
				if (shopScore <= 0)
					shopScore = 100;
				tvGood.setText("好评率:" + shopScore + "%");
				tvCall.setText(shopMsgData.get("shopTel").toString());

				
				// 更新数据库
				NearSeeDB sqlite = new NearSeeDB(
						getApplicationContext());
				// Any earlier local row for this shop id is removed before the current values are
				// inserted; the log only reports whether delete returned a count above zero.
				int resultNUM = sqlite.delete(getIntent().getStringExtra("shopId"));
				if (resultNUM > 0) {
					Log.i(TAG, "有数据，删除成功");
				} else {
					Log.i(TAG, "没有数据，删除失败");
				}

				// 写入
				sqlite.insert(shopMsgData.get("shopName").toString(), "0",
						    "address", 
						    getString(R.string.interface_url_image) + "upload/"
							+ shopMsgData.get("shopImg").toString(), 
							shopMsgData.get("shopTel").toString(),
							getIntent().getStringExtra("shopId"));
						
				break;
			case 11:
				// 查询商家信息失败
				showToast(R.string.msg_update_shop_msg);
				break;
			case 12:
				// 查询商品信息成功
				productList = (ArrayList<HashMap<String, Object>>) msg.obj;
				myAdapter.notifyDataSetChanged();
				break;
			case 13:
				// 查询不到商品信息
				showToast(R.string.msg_query_product_fail);
				// An empty server list clears the rows so none are shown.
				productList.clear();
				myAdapter.notifyDataSetChanged();
				break;
			case 14:
				// 服务器异常
				showToast(R.string.msg_server_error);
				dimssProgressBar();
				// Code 14 comes from every request that threw, so it also puts isCollect back to
				// the stored flag even when the failed request was not a collect.
				isCollect = (new UserMsgUtil(getApplicationContext())).getIsCollect();
				break;
			case 21:
				// 评论成功
				showToast("评论成功");
				// After a review is accepted the rating resets to 1 and the text box empties for
				// the next review.
				ratingBar.setRating(1L);
				etReviewContent.setText("");
				dimssProgressBar();
				break;
			case 22:
				// 评论失败
				showToast("评论失败");
				dimssProgressBar();
				break;
			// The chain runs checkReview, queryUserIsComment, then code 26 sends the grade, code
			// 23 sends the review text, and code 21 or 22 ends it; the progress dialog opened in
			// queryUserIsComment stays up until a closing code.
			case 23:
				// 评分成功，发送评论
				sendReviewToServer();
				break;
			case 24:
				// 评分失败
				showToast("评论失败");
				Log.e(TAG, "评分失败");
				dimssProgressBar();
				break;
			case 25:
				// 已评论过该商家
				showToast("已评论过该商店");
				Log.e(TAG, "已评论过该商店"
						+ (new UserMsgUtil(getApplicationContext()))
								.getServerUserName());
				dimssProgressBar();
				break;
			case 26:
				// 发送评分
				sendGradeToServer();
				break;
			}
		};
	};

	private Handler myHandler = new Handler();
	/**
	 * Posted on mHandler by handlerGallery: when the gallery lands on position 0 it moves the
	 * selection back to 1, provided two or more images exist.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (urls.size() >= 2)
				images_ga.setSelection(1);
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initParam looks up views, and views must exist before
		// setListener attaches listeners.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_index);
		initParam();
		setListener();
	}

	/**
	 * Messages from the three requests started here are handled on the main thread only after
	 * onCreate returns, so the popups built later, including tvCall used by code 10, already exist
	 * by then.
	 */
	private void initParam() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		etSendActivity = (EditText) findViewById(R.id.etActivity);
		ivBtnAlterShopMsg = (Button) findViewById(R.id.ivBtnAlterMsg);
		lvProduct = (ListView) findViewById(R.id.listView1);

		ivShopImage = (ImageView) findViewById(R.id.ivShopImage);
		tvGood = (TextView) findViewById(R.id.tvGood);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		btnChat = (LinearLayout) findViewById(R.id.chatBtn);
		btnCollect = (LinearLayout) findViewById(R.id.collectBtn);
		btnGoThis = (LinearLayout) findViewById(R.id.goShopBtn);
		btnGrade = (LinearLayout) findViewById(R.id.gradeBtn);
		btnCall = (LinearLayout) findViewById(R.id.callBtn);

		myAdapter = new MyAdapter(getApplicationContext());
		// productList is assigned before setAdapter because MyAdapter.getCount reads its size.
		productList = new ArrayList<HashMap<String, Object>>();
		lvProduct.setAdapter(myAdapter);

		imageLoader = new ImageLoader(getApplicationContext());
		FileUtil fileUtil = new FileUtil();
		// The folder is created only when FileUtil reports external storage present.
		if (fileUtil.checkExistSD()) {
			fileUtil.creatFolder();
		}

		Bitmap image = BitmapFactory.decodeResource(getResources(),
				R.drawable.iv_shop_image);
		imagesCache.put("background_non_load", image);

		images_ga = (Gallery) findViewById(R.id.gallery);

		shopMsgData = new HashMap<String, Object>();

		// isCollect starts as the stored flag. The collect button toggles it before each request.
		if ((new UserMsgUtil(getApplicationContext())).getIsCollect())
			isCollect = true;
		else
			isCollect = false;

		// 获取店内图片
		getHorizontalViewImageDate();
		// 获取服务器商家信息
		getServerShopMsg();
		// 获取服务器商品信息
		getShopProductMsg();

		// 创建弹出框
		createPopupWindowCall();
		// 创建评论与评分界面
		createPopupWindowGradeAndReview();
		// 创建路线弹出界面
		createPopupWindowGoThis();

		// progressDialog is created here; showProgressBar and dimssProgressBar use it, so this
		// must run before any collect or review click.
		initProgressBar();
	}

	private void setListener() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		ivBtnAlterShopMsg.setOnClickListener(this);

		ivShopImage.setOnClickListener(this);

		ImageView ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The description field drops focus whenever it gains it, so the user cannot edit it while
		// code still sets its text.
		etSendActivity.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					etSendActivity.clearFocus();
			}
		});

		images_ga.setOnItemClickListener(this);
		images_ga.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Every selection records num and starts a new waiting thread; only the thread
				// whose copied position still matches after one second loads images.
				num = position;
				if (position == 0) {
					handlerGallery();
				}
				GalleryWhetherStop();

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		lvProduct.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intentProductDetail = new Intent();
				intentProductDetail.putExtra("shopId", getIntent()
						.getStringExtra("shopId"));
				// Until shop info is loaded (code 10) shopMsgData has no "shopUser" entry, and the
				// product page gets an empty shop user.
				intentProductDetail.putExtra("shopUser", shopMsgData.containsKey("shopUser")
						? shopMsgData.get("shopUser").toString() : "");
				intentProductDetail.putExtra("productPrice", productList.get(
						position).get("productPrice").toString());
				intentProductDetail.putExtra("productID", productList.get(
						position).get("productId").toString());
				intentProductDetail.putExtra("productDesc", productList.get(
						position).get("productDesc").toString());
				intentProductDetail.putExtra("productName", productList.get(
						position).get("productName").toString());
				intentProductDetail.putExtra("productGood", productList.get(
						position).get("productGood").toString());
				intentProductDetail.setClass(getApplicationContext(),
						ProductDetailActivity.class);
				startActivity(intentProductDetail);
			}
		});

		btnChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 1 of SocketStatusUtil counts as connected here; any other value shows the
				// login prompt.
				SocketStatusUtil localSocketStatusUtil = new SocketStatusUtil(
						getApplicationContext());
				// Chat opens only when the connection state is 1 and the shop info has its user.
				if (localSocketStatusUtil.getConnState() == 1) {
					if (!shopMsgData.containsKey("shopUser"))
						return;
					// 开启聊天
					Intent intentChat = new Intent(getApplicationContext(),
							ChatActivity.class);
					intentChat.putExtra("user", shopMsgData.get("shopUser")
							.toString());
					startActivity(intentChat);
				} else {
					showToast("请登录!");
				}

			}

		});

		btnCollect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A collect or remove request goes out only when the user is logged in and a
				// network is connected; otherwise a toast is shown and isCollect is left as it is.
				if ((new UserMsgUtil(getApplicationContext())).getLogin()) {
					if (HttpRequest
							.isNetworkConnected(getApplicationContext())) {
						showProgressBar();
						// The flag flips before the request is sent; the outcome arrives later as
						// code 1/2, 6/7 or 14, and a failure sets it back to the stored flag.
						if (isCollect) {
							isCollect = false;
							// 删除收藏
							delCollectShop();
						} else {
							isCollect = true;
							// 添加收藏
							addCollectShop();
						}
					} else
						showToast(R.string.msg_no_conn);
				} else
					showToast("请登录!");
			}
		});

		btnGoThis.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 显示弹出框
				popupWindowGoThis.showAtLocation(
						(View) findViewById(R.id.shopIndex), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		btnGrade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 显示弹出框
				popupWindowGradeAndReview.showAtLocation(
						(View) findViewById(R.id.shopIndex), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		btnCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 显示弹出框
				popupWindowCall.showAtLocation(
						(View) findViewById(R.id.shopIndex), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}

	// 通知handler处理
	private void handlerGallery() {
		// Removing the pending runnable first keeps at most one delayed reselect queued when
		// position 0 is selected several times within 100 ms.
		mHandler.removeCallbacks(runnable);
		mHandler.postDelayed(runnable, 100);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// Opens the more-info screen for the same shop id this screen received.
		switch (v.getId()) {
		case R.id.ivBtnAlterMsg:
			// 跳转到更多商家信息界面
			Intent intentAlterShopMsg = new Intent();
			intentAlterShopMsg.setClass(getApplicationContext(),
					MoreShopMsgActivity.class);
			intentAlterShopMsg.putExtra("shopId", getIntent()
					.getStringExtra("shopId"));
			startActivity(intentAlterShopMsg);
			break;
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		// After one second the footer animation ends and the list redraws from the current
		// productList without any new request.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {

				mPullToRefreshView.onFooterRefreshComplete();

				myAdapter.notifyDataSetChanged();
			}
		}, 1000);

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After one second the header animation ends and products are fetched again; the result
		// arrives as code 12, 13 or 14.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {

				mPullToRefreshView.onHeaderRefreshComplete();
				// 获取商品信息
				getShopProductMsg();
			}
		}, 1000);

	}

	/**
	 * 监听当前居中图片是否停止变化，停止后加载当前及前后图片
	 */
	private void GalleryWhetherStop() {

		// The thread copies num, sleeps one second, and acts only if num has not changed. It then
		// queues the current thumbnail and its neighbours: with 6 images at position 3 it queues
		// 3, 2 and 4; at 0 only 0 and 1; at 5 only 5 and 4. Any exception, such as an index past
		// the end of urls, is caught and printed.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					int n = num;
					Thread.sleep(1000);
					if (n == num) {
						url.add(urls.get(num).get("SmallImageURL").toString());
						if (num != 0) {

							if (urls.get(num - 1).get("SmallImageURL")
									.toString() != null) {
								url.add(urls.get(num - 1).get("SmallImageURL")
										.toString());
							}

						}
						if (num != urls.size() - 1) {
							if (urls.get(num + 1).get("SmallImageURL")
									.toString() != null) {
								url.add(urls.get(num + 1).get("SmallImageURL")
										.toString());
							}
						}
						// mHandler dispatches on what, unlike `handler`, so what=1 means "load the
						// queued URLs".
						Message m = new Message();
						m.what = 1;
						mHandler.sendMessage(m);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * 点击后加载大图
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The full-size "ImageURL" of the tapped item is fetched through imageLoader on a new
		// thread, which then posts arg1 18 to `handler`.
		this.insideChoose = position;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		new Thread(new Runnable() {

			@Override
			public void run() {
				imageLoader.getBitmap(urls.get(insideChoose).get("ImageURL").toString());
				
				android.os.Message updateUI = new android.os.Message();
				updateUI.arg1 = 18;
				handler.sendMessage(updateUI);
			}

		}).start();
	}

	/**
	 * Fetches the full-size image for insideChoose on a new thread, like a gallery tap, but posts
	 * arg1 19.
	 */
	public void gestueScaleImage() {
		new Thread(new Runnable() {

			@Override
			public void run() {				
				
				imageLoader.getBitmap(urls.get(insideChoose).get("ImageURL").toString());
				
				android.os.Message updateUI = new android.os.Message();
				updateUI.arg1 = 19;
				handler.sendMessage(updateUI);
			}

		}).start();
	}

	/**
	 * Code 0 redraws the gallery after a bitmap is cached; code 1 starts one LoadImageTask per
	 * queued URL and clears the queue. Any exception is caught and printed, including an
	 * imageAdapter still null when code 0 arrives.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {

				case 0:// 刷新UI方法
					imageAdapter.notifyDataSetChanged();// 通知适配器更新UI

					break;

				case 1:
					// Duplicates are not filtered, so a URL queued by two settled selections is
					// loaded twice.
					for (int i = 0; i < url.size(); i++) {
						LoadImageTask loadImage = new LoadImageTask();
						loadImage.execute(url.get(i));
					}
					url.clear();
					break;

				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 异步请求gallery图片数据
	 */
	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * When Files.compare returns false the bytes are downloaded with Net and saved with
		 * Files.saveImage; otherwise they are read with Files.readImage. Either way they are
		 * decoded, stored in imagesCache under the URL, and what=0 asks mHandler to redraw. An
		 * exception is printed and the bitmap returned may be null.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				String url = params[0];
				boolean isExists = Files.compare(url);
				if (isExists == false) {
					Net net = new Net();
					byte[] data = net.downloadResource(ShopIndexActivity.this,
							url);
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					imagesCache.put(url, bitmap);
					Files.saveImage(url, data);
				} else {
					byte[] data = Files.readImage(url);

					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					imagesCache.put(url, bitmap);
				}
				// 发消息给Handler

				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * 获取statusBar高度
	 */
	public int statusBarHeight() {
		// Reads the id of the status_bar_height dimension from the platform's internal R$dimen
		// class by reflection and converts it to pixels; any failure logs and returns 0.
		int sbar = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			sbar = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			Log.e(TAG, "获取状态栏高异常");
			e1.printStackTrace();
		}
		return sbar;

	}

	/**
	 * 获取titleheight
	 */
	public int getTitleHeight() {
		// Content top minus status bar height: content top 75 with a 25 px bar gives 50. If
		// statusBarHeight returns 0, the whole content top is returned.
		int contentTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int titleHeight = contentTop - statusBarHeight();
		return titleHeight;
	}

	/**
	 * 获取店内图片属性
	 */
	private void getHorizontalViewImageDate() {

		// A reply containing "environmentImg" anywhere counts as success and is parsed into urls
		// on this worker thread before code 3 is posted; any other reply posts 4 and any exception
		// posts 5.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 获取店内图片
					String path = getString(R.string.interface_url)
							+ getString(R.string.interface_query_inside_images);

					Map<String, String> params = new HashMap<String, String>();
					params.put("shopId", getIntent()
							.getStringExtra("shopId"));
					String strBackMsg = HttpRequest
							.sendPostRequestBackString(path, params, "UTF-8");
					if (strBackMsg.indexOf("environmentImg") != -1) {
						JsonParse jsonParse = new JsonParse(
								getApplicationContext());
						urls = jsonParse.parseShopInsideImage(strBackMsg);
						Message queryInsideImageMsg = new Message();
						queryInsideImageMsg.arg1 = 3;
						handler.sendMessage(queryInsideImageMsg);
					} else {
						Message queryInsideImageFailMsg = new Message();
						queryInsideImageFailMsg.arg1 = 4;
						handler.sendMessage(queryInsideImageFailMsg);
					}
				} catch (Exception e) {
					Message queryInsideImageFailMsg = new Message();
					queryInsideImageFailMsg.arg1 = 5;
					handler.sendMessage(queryInsideImageFailMsg);
					Log.e(TAG, "获取内部图片异常");
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 获取服务器商家信息
	 */
	private void getServerShopMsg() {
		// The Message is created before the try, so every path posts exactly one result: 10 after
		// shopMsgData is replaced by the parsed map, 11 when the reply lacks "id" or the request
		// throws.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String path = getString(R.string.interface_url)
						+ getString(R.string.interface_query_shop_msg);
				Log.i(TAG, "地址:" + path);
				Map<String, String> params = new HashMap<String, String>();
				params.put("shopId", getIntent().getStringExtra("shopId"));
				Message resultMsg = new Message();
				try {
					String strBackMsg = HttpRequest
							.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "serverBackMsg:" + strBackMsg);
					JsonParse jsonParse = new JsonParse();
					if (strBackMsg.indexOf("id") != -1) {
						shopMsgData = jsonParse.parseQueryShopMsg(strBackMsg);
						resultMsg.arg1 = 10;
					} else {
						resultMsg.arg1 = 11;
					}
				} catch (Exception e) {
					resultMsg.arg1 = 11;
					Log.e(TAG, "获取商店信息，连接服务器异常");
					e.printStackTrace();
				}
				handler.sendMessage(resultMsg);
			}
		}).start();
	}

	private void getShopActive() {

	}

	/**
	 * 获取服务器商品信息
	 */
	public void getShopProductMsg() {
		// Tests run in order: a reply containing "id" is parsed (12); otherwise one containing
		// "[]" is an empty list (13); anything else posts 14. A bare "[]" has no "id", so it
		// reaches 13.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 获取商品信息
				String path = getString(R.string.interface_url)
						+ getString(R.string.interface_query_shop_product_msg);

				Map<String, String> params = new HashMap<String, String>();
				params.put("shopId", getIntent().getStringExtra("shopId"));

				Message serverBackMsg = new Message();
				try {
					String strBackMsg = HttpRequest
							.sendPostRequestBackString(path, params, "UTF-8");
					if (strBackMsg.indexOf("id") != -1) {
						JsonParse jsonPase = new JsonParse(
								getApplicationContext());
						// The list is handed to the UI thread, which replaces the field the
						// adapter reads and redraws on code 12.
						serverBackMsg.obj = jsonPase
								.parseShopProductMsg(strBackMsg);
						serverBackMsg.arg1 = 12;
					} else if (strBackMsg.indexOf("[]") != -1) {
						serverBackMsg.arg1 = 13;
					} else {
						serverBackMsg.arg1 = 14;
					}
				} catch (Exception e) {
					serverBackMsg.arg1 = 14;
					Log.e(TAG, "获取商品信息失败，连接服务器异常");
					e.printStackTrace();
				}
				handler.sendMessage(serverBackMsg);
			}
		}).start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		/** 通过与运算保留最后八位 MotionEvent.ACTION_MASK = 255 */
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 第一个手指按下事件
		case MotionEvent.ACTION_DOWN:
			// The matrix is snapshotted at the first touch so each drag step moves from this
			// position: start (50,60) and now (80,40) translates by (30,-20).
			savedMatrix.set(matrix);
			// 设置初始点位
			start.set(event.getX(), event.getY());
			// 设置拖拉模式
			mode = DRAG;
			break;
		// 第二个手指按下事件
		case MotionEvent.ACTION_POINTER_DOWN:
			// Fingers closer than 10 px do not start a pinch, which also keeps the later division
			// by oldDist well away from zero.
			oldDist = spacing(event);
			// 两指距离足够大才缩放
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				// 进入缩放模式
				mode = ZOOM;
			}
			break;
		// 手指放开事件
		case MotionEvent.ACTION_UP:
			// 第一个手指放开
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture; later moves change nothing until a new
			// ACTION_DOWN sets DRAG again.
			mode = NONE;
			break;
		// 手指滑动事件
		case MotionEvent.ACTION_MOVE:
			// 是否在拖拉
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y); // 设置拖动后偏移量移动
				// 是否在缩放
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Spacing 100 at the start and 150 now gives scale 1.5 about the midpoint
					// saved when the second finger went down.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y); // 缩放缩放比例
				}
			}
			break;

		}
		// The matrix is applied after every event, including ones that left it unchanged.
		view.setImageMatrix(matrix);
		return true; // 返回false，图像不动，返回true可拖动
	}

	/** 计算两根手指之间的距离 */
	private float spacing(MotionEvent event) {
		// Needs two pointers, which holds in both callers, POINTER_DOWN and ZOOM-mode moves.
		// Fingers at (0,0) and (30,40) give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);

	}

	/** 取得两根手指的中间点 */
	private void midPoint(PointF point, MotionEvent event) {
		// Averages the first two pointers: (10,20) and (30,60) give (20,40), written into the
		// given point.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 创建弹出窗口
	 */
	// PopupWindowCall
	private void createPopupWindowCall() {
		// Full-width, focusable popup; tvCall inside it is the field that code 10 fills with the
		// shop's phone number.
		View viewCall = getLayoutInflater().inflate(
				R.layout.popupwindow_call, null, false);
		popupWindowCall = new PopupWindow(viewCall,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindowCall.setOutsideTouchable(true);// 设置父级控件之外到达焦点
		popupWindowCall.setFocusable(true);
		popupWindowCall.setTouchable(true);
		// 注意，只有在设置了背景之后，返回键才能被PopupWindow捕获
		popupWindowCall.setBackgroundDrawable(new BitmapDrawable());
		// 设置PopupWindow的动画效果
		popupWindowCall.setAnimationStyle(R.style.PopupAnimation);

		tvCall = (TextView) viewCall.findViewById(R.id.tvTelNumber);
		tvCall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindowCall.dismiss();
				// Dials only when the stored number is neither "" nor "null" (as a number not
				// loaded yet reads). ACTION_CALL places the call directly and needs the
				// CALL_PHONE permission.
				if (!String.valueOf(shopMsgData.get("shopTel")).equals("")
						&& !String.valueOf(shopMsgData.get("shopTel")).equals("null")) {
					Intent intentService = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:"
									+ shopMsgData.get("shopTel")
											.toString()));
					startActivity(intentService);
				} else {
					showToast("该商家还没有电话哦!");
				}

			}
		});
		// This local tvCancel hides the field of the same name, which belongs to the
		// grade-and-review popup.
		TextView tvCancel = (TextView) viewCall
				.findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindowCall.dismiss();
			}
		});
	};

	/**
	 * 创建弹出窗口
	 */
	// PopupWindowGradeAndReview
	private void createPopupWindowGradeAndReview() {
		View viewGradeAndReview = getLayoutInflater().inflate(
				R.layout.popupwindow_grade_and_review, null, false);
		popupWindowGradeAndReview = new PopupWindow(viewGradeAndReview,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindowGradeAndReview.setOutsideTouchable(true);// 设置父级控件之外到达焦点
		popupWindowGradeAndReview.setFocusable(true);
		popupWindowGradeAndReview.setTouchable(true);
		// 注意，只有在设置了背景之后，返回键才能被PopupWindow捕获
		popupWindowGradeAndReview.setBackgroundDrawable(new BitmapDrawable());
		// 设置PopupWindow的动画效果
		popupWindowGradeAndReview.setAnimationStyle(R.style.PopupAnimation);

		// Both fields are read later from worker threads in sendGradeToServer and
		// sendReviewToServer.
		ratingBar = (RatingBar) viewGradeAndReview
				.findViewById(R.id.ratingBar1);
		etReviewContent = (EditText) viewGradeAndReview
				.findViewById(R.id.etReview);

		tvCheckReviewList = (TextView) viewGradeAndReview
				.findViewById(R.id.tvCheckReviewList);
		// Opens the review list with no extras, so no shop id is passed from here.
		tvCheckReviewList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindowGradeAndReview.dismiss();
				Intent intent = new Intent(getApplicationContext(),
						ReviewListShopActivity.class);
				startActivity(intent);
			}
		});

		tvYes = (TextView) viewGradeAndReview.findViewById(R.id.tvYes);
		// checkReview runs before the dismiss, so the popup closes even when the text is too
		// short; the typed text stays in etReviewContent for the next opening.
		tvYes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				checkReview();
				popupWindowGradeAndReview.dismiss();
			}
		});
		tvCancel = (TextView) viewGradeAndReview
				.findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindowGradeAndReview.dismiss();
			}
		});
	};

	/**
	 * 创建弹出窗口
	 */
	// createPopupWindowGoThis
	private void createPopupWindowGoThis() {
		View viewGoThis = getLayoutInflater().inflate(
				R.layout.popupwindow_go_this, null, false);
		popupWindowGoThis = new PopupWindow(viewGoThis,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindowGoThis.setOutsideTouchable(true);// 设置父级控件之外到达焦点
		popupWindowGoThis.setFocusable(true);
		popupWindowGoThis.setTouchable(true);
		// 注意，只有在设置了背景之后，返回键才能被PopupWindow捕获
		popupWindowGoThis.setBackgroundDrawable(new BitmapDrawable());
		// 设置PopupWindow的动画效果
		popupWindowGoThis.setAnimationStyle(R.style.PopupAnimation);

		// The four route options only show a toast and close the popup.
		TextView tvWalk = (TextView) viewGoThis.findViewById(R.id.tvWalk);
		tvWalk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showToast("步行");
				popupWindowGoThis.dismiss();
			}
		});

		TextView tvBus = (TextView) viewGoThis.findViewById(R.id.tvBus);
		tvBus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showToast("公交");
				popupWindowGoThis.dismiss();
			}
		});
		TextView tvCar = (TextView) viewGoThis.findViewById(R.id.tvCar);
		tvCar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showToast("驾车");
				popupWindowGoThis.dismiss();
			}
		});
		TextView tvCustom = (TextView) viewGoThis.findViewById(R.id.tvCustom);
		tvCustom.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showToast("自定义");
				popupWindowGoThis.dismiss();
			}
		});
		TextView tvCancel = (TextView) viewGoThis.findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindowGoThis.dismiss();
			}
		});
	};

	/**
	 * 添加收藏店铺
	 */
	private void addCollectShop() {
		// A reply containing "true" anywhere posts 1, any other reply posts 2, and an exception
		// posts 14.
		threadAddCollect = new Thread(new Runnable() {

			@Override
			public void run() {
				UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
				// 添加收藏信息
				String path = getString(R.string.interface_url)
						+ getString(R.string.interface_add_collect_shop);

				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userMsg.getUserId());
				params.put("shopId", getIntent().getStringExtra("shopId"));

				Message resultMsg = new Message();
				try {
					String strBackMsg = HttpRequest
							.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "serverBackMsg:" + strBackMsg);
					if (strBackMsg.indexOf("true") != -1) {
						resultMsg.arg1 = 1;
					} else {
						resultMsg.arg1 = 2;
					}
				} catch (Exception e) {
					resultMsg.arg1 = 14;
					Log.e(TAG, "收藏商店信息失败，连接服务器异常");
					e.printStackTrace();
				}
				handler.sendMessage(resultMsg);
			}
		});
		threadAddCollect.start();
	}

	/**
	 * 删除收藏店铺
	 */
	private void delCollectShop() {
		// Same pattern as addCollectShop with the remove endpoint: "true" posts 6, any other reply
		// posts 7, an exception posts 14.
		threadDelCollect = new Thread(new Runnable() {

			@Override
			public void run() {
				UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
				// 删除收藏信息
				String path = getString(R.string.interface_url)
						+ getString(R.string.interface_del_mycollect);
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userMsg.getUserId());
				params.put("shopId", getIntent().getStringExtra("shopId"));
				Message resultMsg = new Message();
				try {
					String strBackMsg = HttpRequest
							.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "serverBackMsg:" + strBackMsg);
					if (strBackMsg.indexOf("true") != -1) {
						resultMsg.arg1 = 6;
					} else {
						resultMsg.arg1 = 7;
					}
				} catch (Exception e) {
					resultMsg.arg1 = 14;
					Log.e(TAG, "删除收藏商店信息失败，连接服务器异常");
					e.printStackTrace();
				}
				handler.sendMessage(resultMsg);
			}
		});
		threadDelCollect.start();
	}

	// 初始化进度窗口
	public void initProgressBar() {
		// The dismiss listener runs on every dismissal, including those from dimssProgressBar, and
		// interrupts any collect thread still alive; the isInterrupted check skips a thread
		// already interrupted.
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 取消对话框后，停止正在工作的线程
				if(
						threadAddCollect!=null && threadAddCollect.isAlive()
						&& !threadAddCollect.isInterrupted()
						){
					
					threadAddCollect.interrupt();
					Log.i(TAG, "线程已停止，线程状态："+threadAddCollect.isAlive());
				}
				
				if(
						threadDelCollect!=null && threadDelCollect.isAlive()
						&& !threadDelCollect.isInterrupted()
						){
					
					threadDelCollect.interrupt();
					Log.i(TAG, "线程已停止，线程状态："+threadDelCollect.isAlive());
				}
			}
		});
	}

	// 显示进度条
	private ProgressDialog progressDialog;
	/**
	 * Loop condition of the timer thread; clearing it makes that thread exit at its next
	 * one-second check.
	 */
	private boolean showProgressBar = false;
	/**
	 * Seconds counted by the timer thread since the dialog was shown, and the limit in seconds.
	 */
	private int timeCount = 0;
	private int timeOut = 60;

	public void showProgressBar() {
		// Dismissing first resets a dialog that may still be showing, then each call starts its
		// own timer thread.
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar = true;
		timeCount = 0;
		// 启动计时线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (showProgressBar) {
						Thread.sleep(1 * 1000);
						timeCount++;
						// With timeOut 60 the timeout fires on the 61st one-second tick.
						if (timeCount > timeOut) {
							timeCount = 0;
							showProgressBar = false;
							Message msg = new Message();
							msg.arg1 = 1;
							// The timeout goes through handlerProgressBar so the dialog is closed
							// and the toast shown on the main thread.
							handlerProgressBar.sendMessage(msg);
						}
					}
					Log.i(TAG, "计时线程已停止！");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void dimssProgressBar() {
		// The flag is cleared before the dismiss so the timer thread stops counting; the dismiss
		// also fires the listener set in initProgressBar.
		showProgressBar = false;
		progressDialog.dismiss();
	}

	private Handler handlerProgressBar = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			// Code 1 is the timeout posted by the timer thread in showProgressBar.
			case 1:
				dimssProgressBar();
				showToast(R.string.msg_conn_bad);
				break;
			}
		};

	};

	@Override
	public void getMessage(String serverMsg) {

	}

	/**
	 * Reads the review text from the worker thread and posts 21 on a reply containing "true", 22
	 * on any other reply, and 14 on an exception.
	 */
	private void sendReviewToServer() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 发送评论信息
				Message msgServerBck = new Message();
				try {
					String path = getString(R.string.interface_url)
							+ getString(R.string.interface_review_shop);
					Map<String, String> params = new HashMap<String, String>();
					UserMsgUtil userMsg = new UserMsgUtil(
							getApplicationContext());
					params.put("shopComment.shopId",
							getIntent().getStringExtra("shopId"));
					params.put("shopComment.content",
							etReviewContent.getText().toString());
					params.put("shopComment.reportUser",
							userMsg.getUserName());
					params.put("shopComment.userType", "user");
					String strBackMsg = HttpRequest
							.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "发送评论_serverBackMsg:" + strBackMsg);
					if (strBackMsg.indexOf("true") != -1) {
						msgServerBck.arg1 = 21;
					} else {
						msgServerBck.arg1 = 22;
					}
				} catch (Exception e) {
					msgServerBck.arg1 = 14;
					Log.e(TAG, "评论异常失败，连接服务异常");
					e.printStackTrace();
				}
				handler.sendMessage(msgServerBck);

			}
		}).start();
	}

	/**
	 * Runs on code 26; a reply containing "true" posts 23, which sends the review text next.
	 */
	private void sendGradeToServer() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 发送评分信息
				Message msgServerBck = new Message();
				try {
					String path = getString(R.string.interface_url)
							+ getString(R.string.interface_grade);
					Map<String, String> params = new HashMap<String, String>();

					params.put("shopId",
							getIntent().getStringExtra("shopId"));
					UserMsgUtil userMsg = new UserMsgUtil(
							getApplicationContext());
					params.put("username", userMsg.getUserName());
					// The rating is cut to a whole number with a floor of 1: 3.5 sends "3" and 0
					// sends "1".
					if (ratingBar.getRating() <= 0) {
						params.put("shopScore", "1");
					} else {
						params.put("shopScore", (int) ratingBar.getRating() + "");
					}
					String strBackMsg = HttpRequest
							.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "发送评分_serverBackMsg:" + strBackMsg);
					if (strBackMsg.indexOf("true") != -1) {
						msgServerBck.arg1 = 23;
					} else {
						msgServerBck.arg1 = 24;
					}
				} catch (Exception e) {
					msgServerBck.arg1 = 14;
					Log.e(TAG, "评分异常失败，连接服务异常");
					e.printStackTrace();
				} 
				handler.sendMessage(msgServerBck);

			}
		}).start();
	}

	/**
	 * 检查评价
	 */
	private void checkReview() {
		// Text shorter than 10 characters is rejected, so 9 characters shows the toast; longer
		// text needs a network connection before the already-commented check runs.
		if (etReviewContent.getText().toString().length() < 10) {
			// 评价小于10字
			showToast("评论最少要10个字哦");
		} else {
			if (HttpRequest.isNetworkConnected(getApplicationContext())) {
				queryUserIsComment();
			} else {
				showToast(R.string.msg_no_conn);
			}

		}

	}

	/**
	 * 查询用户是否已经评论过该店铺
	 */
	private void queryUserIsComment() {
		// Here a reply containing "true" means the user has already reviewed this shop (25, dialog
		// closed); any other reply posts 26, which starts the grade request.
		showProgressBar();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 查询是否评论过
				Message msgServerBck = new Message();
				try {
					String path = getString(R.string.interface_url)
							+ getString(R.string.interface_query_user_is_comment);
					Map<String, String> params = new HashMap<String, String>();

					UserMsgUtil userMsg = new UserMsgUtil(
							getApplicationContext());
					params.put("username", userMsg.getServerUserName());
					params.put("shopId",
							getIntent().getStringExtra("shopId"));

					String strBackMsg = HttpRequest
							.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "检查用户_serverBackMsg:" + strBackMsg);
					if (strBackMsg.indexOf("true") != -1) {
						msgServerBck.arg1 = 25;
					} else {
						msgServerBck.arg1 = 26;
					}
				} catch (Exception e) {
					msgServerBck.arg1 = 14;
					Log.e(TAG, "检查用户是否评论失败，连接服务异常");
					e.printStackTrace();
				}
				handler.sendMessage(msgServerBck);

			}
		}).start();
	}

	/**
	 * 适配器
	 */
	private class MyAdapter extends BaseAdapter {
		/**
		 * Rows come straight from productList; getItem and getItemId return placeholders, and the
		 * list's click handler indexes productList itself.
		 */
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return productList.size();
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
			ViewHolderDetailShopType holder;
			// A row view is inflated only when none is recycled; its holder is kept in the view's
			// tag so lookups happen once per view.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.listview_item_shop_product, null);
				holder = new ViewHolderDetailShopType();
				holder.tvProduct = (TextView) convertView
						.findViewById(R.id.tvProductName);
				holder.tvProductPrice = (TextView) convertView
						.findViewById(R.id.tvProductPrice);
				holder.tvProductIntro = (TextView) convertView
						.findViewById(R.id.tvProductIntro);
				holder.ivProductImage = (ImageView) convertView
						.findViewById(R.id.ivProductImage);
				holder.tvGood = (TextView) convertView
						.findViewById(R.id.tvGood);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderDetailShopType) convertView.getTag();
			}
			holder.tvProduct.setText(productList.get(position)
					.get("productName").toString());
			holder.tvProductPrice.setText(productList.get(position)
					.get("productPrice").toString());
			holder.tvProductIntro.setText(productList.get(position)
					.get("productDesc").toString());
			holder.tvGood.setText("好评率:" + productList.get(position)
					.get("productGood").toString());

			// Images load only when imageName is not the string "null".
			if (!productList.get(position).get("imageName").toString()
					.equals("null")) {
				imageLoader.DisplayImage(productList.get(position)
						.get("imageName").toString(), holder.ivProductImage);
			}
			return convertView;
		}

	}

	/**
	 * Caches one product row's views so getView skips findViewById on recycled rows.
	 */
	public final class ViewHolderDetailShopType {
		public TextView tvProduct, tvProductIntro, tvProductPrice, tvGood;
		public ImageView ivProductImage;
	}

}
