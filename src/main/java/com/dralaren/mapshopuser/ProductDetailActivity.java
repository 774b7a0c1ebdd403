/*
 * Shows one product's details from Intent extras, a gallery of its images fetched from the server,
 * its reviews, and a popup for rating and reviewing it. Blocking posts run on plain background
 * threads and report back by posting Messages whose arg1 or what code selects a branch in handler
 * or mHandler on the main thread, while reviews come through AsyncHttpClient callbacks. Submitting
 * a review is a chain: checkReview, then sendGradeToServer, then on code 23 sendReviewToServer,
 * then on code 21 a socket notice to the shop. A timer thread started by showProgressBar closes
 * the progress dialog after about a minute unless dimssProgressBar clears the showProgressBar flag
 * first. The urls list is shared by the image loaders, the gallery adapter and the debounced
 * thumbnail preloader.
 */
package com.dralaren.mapshopuser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralaren.customview.mygalleryview.Files;
import com.dralaren.customview.mygalleryview.Net;
import com.dralaren.customview.mygalleryview.ProductAllImageAdapter;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.UserMsgUtil;
import com.dralaren.util.image.ImageLoader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ProductDetailActivity
 * @Description: TODO(商品详情界面)
 *
 */
public class ProductDetailActivity extends MyActivity {
	
	private static final String TAG = "ProductDetailActivity";
	/**请求响应类的实例化对象 */
	private AsyncHttpClient asyncHttpClient;
	
	/** 声明控件*/
	private TextView tvProductIntro, tvProductReview, tvShopName, tvProductDetailPrice, tvGood, tvShowProductDetailIntro;
	private ImageView ivBtnBack;// 返回按钮
	private RatingBar ratingBar;// 评分控件
	private EditText etReviewContent;// 评论内容编辑框
	private TextView tvYes, tvCancel, tvCheckReviewList; // 确定、取消、查看评论按钮
	private Button btnReviewMore;// 评论更多按钮
	private LinearLayout reviewListLayout;// 评论列表布局
	/** ImageView用于显示服务器端所下载的图片 */
	private Gallery images_ga;
	
	/**商品id*/
	private String productID;

	/**创建好评论提示框*/
	private PopupWindow popupWindowGradeAndReview;
	
	/**
	 * View ids given to the views built in addReviewView so RelativeLayout rules can point at
	 * siblings; they only need to be unique inside one review's RelativeLayout, since each review
	 * gets a fresh one.
	 */
	private final int R_id_ivUserImage = 1;
	private final int R_id_tvTime = 2;
	private final int R_id_tvName = 3;
	private final int R_id_tvContent = 4;
	private final int R_id_Rating = 5;
	private final int R_id_contentLayout = 6;

	/**
	 * Passed as the value argument of RelativeLayout.addRule; for the align-to-parent verbs any
	 * non-zero value switches the rule on.
	 */
	private final int True = 1;
	private final int False = 0;
	
	/**
	 * Set by the more-reviews button and, in this class, never cleared, so after the first press
	 * every later review query rebuilds the full list instead of adding only the first review.
	 */
	private boolean isHitMore = false;// 是否点击了查看更多
	/**进度条*/
	private ProgressDialog progressDialog;
	/**
	 * Timer thread of the current progress dialog; replaced on each showProgressBar call and
	 * interrupted when the dialog is dismissed.
	 */
	private Thread thread;

	// ---------------------------图片浏览-----------------------
	/**声明图片加载类的实例变量 */
	private ImageLoader imageLoader;
	/**用于存放内存中图片对象的缓存 */
	public static HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();
	/** 声明图片适配器的全局变量 */
	public static ProductAllImageAdapter imageAdapter;
	/**用于记录用户选择图片的位置 */
	private int imageChoose;

	/**
	 * One map per product image, read here through the keys productImageName (full-size path) and
	 * productImageNameSmall (thumbnail path); replaced wholesale by queryShopAllProductImages on a
	 * background thread and read by the adapter, the click handler and the preloader.
	 */
	List<HashMap<String, Object>> urls = new ArrayList<HashMap<String, Object>>();
	/**
	 * Thumbnail paths waiting to be loaded; filled by the GalleryWhetherStop thread and drained by
	 * case 1 of mHandler.
	 */
	List<String> url = new ArrayList<String>();
	/**
	 * Gallery position most recently selected; GalleryWhetherStop compares it before and after a
	 * one-second sleep.
	 */
	private int num = 0;
	/**
	 * Main-thread dispatcher keyed on msg.arg1: 2 server error, 5 and 6 image list ready (6 with a
	 * placeholder), 10 load the chosen full image, 21 to 24 outcomes of the review and grade
	 * posts, 25 already reviewed, 26 submit the grade.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 2:// 服务器异常
				showToast(R.string.msg_server_error);
				dimssProgressBar();
				break;
			case 5:// 发送照片路径集合到底端
				Log.i(TAG, "查询商店所有图片成功");
				if (imageAdapter != null) {
					imageAdapter = null;
				}
				// The adapter is rebuilt from the current urls list and is given the screen width
				// and height in pixels.
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				imageAdapter = new ProductAllImageAdapter(urls, getApplicationContext(),
						displayMetrics.widthPixels, displayMetrics.heightPixels);

				// Attaching the adapter resets the selection to 0, so it is set afterwards. When
				// there are at least two images the gallery opens on the second one, index 1.
				images_ga.setAdapter(imageAdapter);
				if (urls.size() >= 2) {// 大于可见位置则显示第二张
					images_ga.setSelection(1);
				}
				imageAdapter.notifyDataSetChanged();
				break;
			case 6://查询所有图片路径失败
				// Reached when the server sent no image data; urls then holds only the placeholder
				// entry, which is still shown in the gallery.
				showToast(R.string.msg_query_shop_all_product_images_fail);
				if (imageAdapter != null) {
					imageAdapter = null;
				}
				DisplayMetrics displayMetricsI = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetricsI);
				imageAdapter = new ProductAllImageAdapter(urls, getApplicationContext(),
						displayMetricsI.widthPixels, displayMetricsI.heightPixels);

				images_ga.setAdapter(imageAdapter);
				if (urls.size() >= 2) {// 大于可见位置则显示第二张
					images_ga.setSelection(1);
				}
				imageAdapter.notifyDataSetChanged();
				break;
			case 10:// gallery载入图片
				// Uses the full-size path of the image last clicked in the gallery, as recorded in
				// imageChoose.
				imageLoader.getBitmap(urls.get(imageChoose).get("productImageName").toString());
				break;

			case 21:// 评论成功
				showToast("评论成功");
				//恢复到评分1星
				ratingBar.setRating(1);
				// The box is cleared only after code 21, since sendReviewToServer reads
				// etReviewContent while building its request; clearing it sooner would post an
				// empty review.
				etReviewContent.setText("");
				//socket发送评论给商家
				socketSendReviewToServer();
				dimssProgressBar();
				break;
			case 22:// 评论失败
				showToast("评论失败");
				dimssProgressBar();
				break;
			case 23://评分成功
				// Grade accepted, so the review text is posted next; the progress dialog stays
				// open until the review result arrives.
				sendReviewToServer();
				break;
			case 24://评分失败
				showToast("评论失败");
				Log.e(TAG, "评分失败");
				dimssProgressBar();
				break;
			case 25://已评论过
				showToast("已评论过该商店");
				Log.e(TAG, "已评论过该商店"+new UserMsgUtil(getApplicationContext()).getServerUserName());
				dimssProgressBar();
				break;
			case 26://提交评分
				sendGradeToServer();
				break;
			}
		}
	};
	
	// 加载画廊图片并刷新
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				// Uses msg.what, not arg1: 0 refreshes the adapter after a LoadImageTask cached a
				// bitmap, 1 starts one LoadImageTask per queued thumbnail path and empties the
				// queue so the same paths are not loaded twice.
				switch (msg.what) {
				case 0:
					imageAdapter.notifyDataSetChanged();
					break;
				case 1:
					LoadImageTask task;
					for (int i = 0; i < url.size(); i++) {
						task = new LoadImageTask();
						task.execute(url.get(i));
						Log.i(TAG,url.get(i));
					}
					url.clear();
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				// Any failure here, such as imageAdapter still being null when a refresh arrives,
				// is only printed.
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * @ClassName: LoadImageTask
	 * @Description: TODO(使用异步任务加载图片)
	 */
	class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		}
		@Override
		protected Bitmap doInBackground(String... params) {

			// Runs on a pool thread; the bitmap goes into the static imagesCache under its URL,
			// and the screen learns of it only through mHandler code 0, since onPostExecute does
			// nothing with the result.
			Bitmap bitmap = null;
			try {
				// 获取url路径,下载图片并加入至缓存中
				String url = params[0];
				// When Files.compare returns false the bytes are downloaded through Net and
				// written with Files.saveImage; otherwise they are read back with Files.readImage.
				// Either way the bytes are decoded and cached under the same URL key.
				boolean isExists = Files.compare(url);
				if (!isExists) {
					// 进行资源下载操作。

					Net net = new Net();
					byte[] data = net.downloadResource(ProductDetailActivity.this, url);
					// 转换成Bitmap格式。
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// 加入至Cache之中。
					imagesCache.put(url, bitmap);
					// 本地化到　该项目的缓存里。
					// 本地化哪里取决于　保存图片的操作。
					Files.saveImage(url, data);

				} else {
					// 已经缓存， 从本地中提取。
					byte[] data = Files.readImage(url);
					// 转换为　Bitmap格式。
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// 放入到缓存中。
					imagesCache.put(url, bitmap);
				}

				// 操作完毕， 需要更新UI。
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessage(m);
			} catch (Exception e) {
				// On failure nothing is cached, no refresh is posted and null is returned.
				e.printStackTrace();
			}
			return bitmap;
		}
	}
	
	/**
	 * Volatile because the timer thread polls it while the main thread sets and clears it.
	 */
	private volatile boolean showProgressBar = false;//用于记录进度条是否显示 
	/**
	 * Seconds counted by the timer thread; since the check is timeCount > timeOut, with timeOut 60
	 * the timeout fires on the 61st one-second tick.
	 */
	private int timeCount = 0;//用于记录等待时间
	private int timeOut = 60;//连接服务器超时设定为60秒
	/**
	 * Receives only the timer's arg1 1 message and turns it into a dismiss plus a bad-connection
	 * toast on the main thread.
	 */
	private Handler handlerProgressBar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);		
			switch (msg.arg1) {
			case 1://连接服务器超时
				dimssProgressBar();
				showToast(R.string.msg_conn_bad);
				break;
			default:
				break;
			}
		}
	};
	

	/**
	 * Order matters: initParam binds the views that setListener and goWork use, and goWork builds
	 * the review popup. initProgressBar runs last, which still works because replies that call
	 * dimssProgressBar reach handler on the main thread only after onCreate returns.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		initParam();
		setListener();
		goWork();
		initProgressBar();
	}

	private void initParam() {
		TextView titleTextView = (TextView) findViewById(R.id.tvTitle);
		titleTextView.setText("商品详情");

		/** 绑定控件 */
		tvProductIntro = (TextView) findViewById(R.id.tvProductDetailIntro);
		tvProductReview = (TextView) findViewById(R.id.tvProductDetailReview);
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		tvShopName = (TextView) findViewById(R.id.tvShopName);
		tvProductDetailPrice = (TextView) findViewById(R.id.tvProductDetailPrice);

		tvGood = (TextView) findViewById(R.id.tvGood);
		tvShowProductDetailIntro = (TextView) findViewById(R.id.tvShowProductDetailIntro);
		reviewListLayout = (LinearLayout) findViewById(R.id.reviewListLayout);
		btnReviewMore = (Button) findViewById(R.id.btnReviewMore);

		/**设置页面初始数据*/
		tvGood.setText("好评率:" + getIntent().getStringExtra("productGood"));
		tvProductDetailPrice.setText("商品价格 " + getIntent().getStringExtra("productPrice") + " 元");
		tvShopName.setText(getIntent().getStringExtra("productName"));
		tvShowProductDetailIntro.setText(getIntent().getStringExtra("productDesc"));
		
		/** 实例化图片加载器 */
		imageLoader = new ImageLoader(getApplicationContext());
		Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.iv_shop_image);
		// The default image goes into the static cache under the fixed key background_non_load,
		// alongside downloaded bitmaps keyed by URL.
		imagesCache.put("background_non_load", image);
		
		//-------初始化画廊控件-------
		images_ga = (Gallery) findViewById(R.id.gallery);
		
	}

	private void setListener() {
		btnReviewMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag makes this and every later query replace the list with every review
				// instead of adding only the first.
				isHitMore = true;// 设置为true，点击更多查看所有评论
				queryProductReview();// 查询商品评论
			}
		});
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 商品介绍
		tvProductIntro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ProductDetailIntroActivity.class);
				intent.putExtra("productDesc", getIntent().getStringExtra("productDesc"));
				startActivity(intent);
			}
		});
		// 商品价格
		tvProductDetailPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// 评论
		tvProductReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built once in goWork and reused, anchored to the bottom centre of
				// the root layout.
				popupWindowGradeAndReview.showAtLocation((View) findViewById(R.id.prductDetailWrap), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

//-----------------------图片*画廊------------------------------
		// 点击某一个图片时，会跳转到相应的 ViewPager中。
		images_ga.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Remembered so gestueScaleImage and handler code 10 know which image to load.
				imageChoose = arg2;
				// 作转换，才能转为图片路径集合，之前是<String,String>,<String,Object>
				ArrayList<String> imgUrl = new ArrayList<String>();
				// Copies only the full-size paths into a plain list, since putStringArrayListExtra
				// needs an ArrayList of String; the clicked position lets MyViewPager open on the
				// same image.
				for(int i = 0;i < urls.size();i++){
					imgUrl.add(urls.get(i).get("productImageName").toString());
				}
				// 显示ViewPager。
				Intent intent = new Intent(getApplicationContext(), MyViewPager.class);
				intent.putStringArrayListExtra("imgUrl", imgUrl);// 图片路径集合
				intent.putExtra("position", arg2);// 点击的第几张图片
				startActivity(intent);
			}
		});
		
		// 画廊滑动的时候加载图片
		images_ga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Every selection change, even during a fling, starts a checker thread; only a
				// thread that still sees the same num after its sleep queues loads.
				num = arg2;
				GalleryWhetherStop();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		
	}

	private void goWork() {
		createPopupWindowGradeAndReview();// 评论弹窗预加载
		// Read before queryShopAllProductImages starts, because that thread posts this id.
		productID = getIntent().getStringExtra("productID");
		
		//查询店铺的所有商品图片
		if(productID.equals("")){
			showToast(R.string.msg_query_shop_all_product_images_fail);
		}else{
			queryShopAllProductImages();
		}
		
		// 实例化AsyncHttpClient对象
		asyncHttpClient = new AsyncHttpClient();
		// The 5000 ms limit applies to the review queries sent through this client, not to the
		// HttpRequest posts.
		asyncHttpClient.setTimeout(5000);// 设置链接超时

		// 判断
		if (HttpRequest.isNetworkConnected(getApplicationContext())) {// 网络已开启
			// 查看商品详情的评论，首先进入商品详情界面时对后台发起请求。
			queryProductReview();// 查看商品评论
		} else {// 网络未打开，提示用户

			showToast(R.string.msg_no_conn);
		}
	}
	
	/**
	 * @MethodName: statusBarHeight
	 * @Description: TODO(状态栏高度,注意状态栏高不一定为38)
	 * @return
	 */
	public int statusBarHeight() {
		// Reads the status_bar_height dimension id from com.android.internal.R$dimen by reflection
		// and converts it to pixels through getResources; any failure is logged and 0 is returned.
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0;
		int sbar = 0;
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			// The field holds a resource id, parsed back from its string form before the pixel
			// lookup.
			x = Integer.parseInt(field.get(obj).toString());
			sbar = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			Log.e(TAG, "获取状态栏高异常");
			e1.printStackTrace();
		}
		return sbar;
	}
	
	/**
	 * @MethodName: getTitleHeight
	 * @Description: TODO(标题栏高度,注意标题栏高不一定为100)
	 * @return
	 */
	public int getTitleHeight() {
		/* 获取标题栏高度与状体栏高度 */
		/** 上面整个表体的高度 */
		int contentTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT)
				.getTop();
		/** 获取标题栏高度 */
		int titleHeight = contentTop - statusBarHeight();
		// The content view's top counts from the window top, so subtracting the status bar leaves
		// the title bar; for example a top of 150 px with a 50 px status bar gives 100.
		return titleHeight;
	}
	
	/**
	 * @MethodName: gestueScaleImage
	 * @Description: TODO(即时加载所选的大图)
	 */
	public void gestueScaleImage() {
		// Fetches the chosen full-size image off the main thread, then posts arg1 10 so handler
		// asks the loader for the same path again on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				imageLoader.getBitmap(urls.get(imageChoose).get("productImageName")
						.toString());
				Message updateUI = new Message();
				updateUI.arg1 = 10;
				handler.sendMessage(updateUI);
			}
		}).start();
	}
	
	private void GalleryWhetherStop() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Debounce: the position is captured, the thread sleeps one second, and loads
					// are queued only if num still matches, so a fast swipe queues only where it
					// stops. For num 3 of 6 images it queues indices 3, 2 and 4; for index 0 it
					// queues 0 and 1.
					int count = num;
					Thread.sleep(1000);
					if (count == num) {
						url.add(urls.get(num).get("productImageNameSmall")
								.toString());
						// The bounds checks keep num - 1 and num + 1 inside the list; a
						// single-image list queues only index 0, and the last index queues itself
						// and the one before.
						if (num != 0 && urls.get(num - 1) != null) {
							url.add(urls.get(num - 1).get("productImageNameSmall").toString());
						}
						if (num != urls.size() - 1 && urls.get(num + 1) != null) {
							url.add(urls.get(num + 1).get("productImageNameSmall").toString());
						}
						Message m = new Message();
						m.what = 1;
						// The tasks are started from mHandler because AsyncTask.execute is meant
						// to be called on the main thread.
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
	 * @MethodName: queryShopAllProductImages
	 * @Description: TODO(查询加载店铺所有商品图片)
	 */
	private void queryShopAllProductImages() {

		// 声明一个子线程
		new Thread(new Runnable() {
			public void run() {
				String path = getString(R.string.interface_url)
						+ getString(R.string.interface_query_shop_All_product_images);
				Map<String, String> params = new HashMap<String, String>();
				params.put("productId", productID);
				
				Message serverBackMsg = new Message();
				try {
					// Posts productId as UTF-8 form data and blocks for the reply, which is why
					// this runs on its own thread.
					String strBackMsg = HttpRequest.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "查询商店所有商品:" + strBackMsg);
					// The reply counts as image data only if it contains imgName anywhere in its
					// text.
					if(strBackMsg.indexOf("imgName") != -1){//判断商铺是否有图片数据返回
						// 解析Json数据
						JsonParse jsonParse = new JsonParse(getApplicationContext());
						urls = jsonParse.parseQueryShopAllProductImages(strBackMsg);
						// The last parsed entry is removed before the list is shown, so a reply
						// parsed into n entries yields n - 1 gallery images.
						urls.remove(urls.size()-1);
						serverBackMsg.arg1 = 5;
					}else{//没有数据返回,加入未加载的默认图片
						// Without data, urls becomes a single placeholder entry with -1 ids whose
						// paths point at product/-1.jpg and its cut thumbnail under
						// interface_url_image, so the gallery still has one item.
						urls.clear();
						HashMap<String, Object> hashMapAdd = new HashMap<String, Object>();
						hashMapAdd.put("productImageId", "-1");
						hashMapAdd.put("imageName", "-1");
						hashMapAdd.put("productImageName", getString(R.string.interface_url_image) + "product/-1.jpg");
						hashMapAdd.put("productImageNameSmall", getString(R.string.interface_url_image) + "product/cut/-1.jpg");
						hashMapAdd.put("productImageWidth", "-1");
						hashMapAdd.put("productImageHeight", "-1");
						hashMapAdd.put("productId", "-1");
						urls.add(hashMapAdd);
						serverBackMsg.arg1 = 6;
					}
				} catch (Exception e) {
					// Any exception, including a network failure or a null reply, maps to code 2.
					serverBackMsg.arg1 = 2;
					Log.e(TAG, "查询商店所有商品失败，连接服务器异常");
					e.printStackTrace();
				}
				// Sent on each of the three outcomes, so handler gets one result for this query.
				handler.sendMessage(serverBackMsg);
			}
		}).start();
	}
	
	public void initProgressBar(){
		// Created once; touches outside the dialog do not close it. The dismiss listener
		// interrupts the timer, so closing the dialog by any route, the back key included, ends
		// the countdown.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (thread != null) {
					if (thread.isAlive() && !thread.isInterrupted()) {
						thread.interrupt();
					}
					Log.i(TAG,"线程已停止，线程状态："+thread.isAlive());
				}
			}
		});
	}

	public void showProgressBar(){
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar = true;

		// The count restarts and any previous timer is interrupted, so only the newest thread
		// counts toward the 60-second limit.
		timeCount = 0;
		if (thread != null) {
			thread.interrupt();
		}
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Loops while the flag is set; dimssProgressBar or the timeout clears it, and
					// an interrupt during the sleep ends the loop through the catch.
					while (showProgressBar) {
						Thread.sleep(1000);
						timeCount++;//进度条开始加载
						if(timeCount>timeOut){//连接服务器超时
							timeCount = 0;
							// Clearing the flag ends this loop right after the timeout message is
							// sent.
							showProgressBar = false;
							Message msg = new Message();
							msg.arg1 = 1;
							handlerProgressBar.sendMessage(msg);
						}
					}
					Log.i(TAG, "计时线程已停止！");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	public void dimssProgressBar() {
		// Clearing the flag before dismissing lets the timer exit on its next check even if the
		// listener's interrupt arrives while it is not sleeping.
		showProgressBar = false;
		progressDialog.dismiss();
	}
	
	@Override
	public void getMessage(String serverMsg) {
	}

	// 显示评论View
	@SuppressLint("InflateParams")
	private void createPopupWindowGradeAndReview() {
		// Builds the rating and review popup once; its rating bar and text box are the fields read
		// later by sendGradeToServer and sendReviewToServer.
		LayoutInflater inflaterGradeAndReview = getLayoutInflater();
		View viewGradeAndReview = inflaterGradeAndReview.inflate(R.layout.popupwindow_grade_and_review, null, false);
		popupWindowGradeAndReview = new PopupWindow(viewGradeAndReview, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		/** 设置弹出窗口属性及动画 */
		popupWindowGradeAndReview.setOutsideTouchable(true);// 点击其它地方隐藏掉弹出窗口
		popupWindowGradeAndReview.setFocusable(true);// 使其聚焦
		popupWindowGradeAndReview.setTouchable(true);// 设置该窗口是否消费掉点击事件
		// An empty background drawable is set because on older platform versions a PopupWindow
		// responds to outside touches and the back key only when it has a background.
		popupWindowGradeAndReview.setBackgroundDrawable(new BitmapDrawable());
		popupWindowGradeAndReview.setAnimationStyle(R.style.PopupAnimation);

		/** 绑定弹出窗口控件 */
		ratingBar = (RatingBar) viewGradeAndReview.findViewById(R.id.ratingBar1);//初始化评分控件
		etReviewContent = (EditText) viewGradeAndReview.findViewById(R.id.etReview);
		tvCheckReviewList = (TextView) viewGradeAndReview.findViewById(R.id.tvCheckReviewList);
		//查看评论跳转页面
		tvCheckReviewList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindowGradeAndReview.dismiss();
				//设置界面跳转，携带商品id查询评论
				Intent intent = new Intent(getApplicationContext(), ReviewListActivity.class);
				// Passes on the same productID extra this screen was started with.
				intent.putExtra("productID", getIntent().getStringExtra("productID"));
				startActivity(intent);
			}
		});

		// 确定、取消按钮监听
		tvYes = (TextView) viewGradeAndReview.findViewById(R.id.tvYes);
		tvYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The popup closes right after the check whether or not the review passed; a
				// rejected review keeps its text for the next opening.
				checkReview();
				popupWindowGradeAndReview.dismiss();
			}
		});
		tvCancel = (TextView) viewGradeAndReview.findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindowGradeAndReview.dismiss();
			}
		});
	}

	/**
	 * 
	 * @MethodName: checkReview
	 * @Description: TODO(检查评论内容)
	 */
	private void checkReview() {

		// Counts UTF-16 chars, so 9 characters are refused and 10 pass; each common Chinese
		// character counts as one.
		if (etReviewContent.getText().toString().length() < 10) {// 长度小于10
			showToast("评论最少要10个字哦");
		} else {
			if (HttpRequest.isNetworkConnected(getApplicationContext())) {
				// 先提交评分，成功后再提交评论
				sendGradeToServer();
			} else {
				showToast(R.string.msg_no_conn);
			}
		}
	}

	/**
	 * @MethodName: sendReviewToServer
	 * @Description: TODO(发送评论数据到后台，保存评论数据)
	 */
	private void sendReviewToServer() {
		// Reached from handler code 23, after the grade was accepted; the progress dialog opened
		// by sendGradeToServer is still showing and is closed by code 21, 22 or 2.
		new Thread(new Runnable() {
			public void run() {

				Message msgServerBck = new Message();
				try {

					// 1、封装
					String path = getString(R.string.interface_url)
							+ getString(R.string.interface_review_shop_product);

					Map<String, String> params = new HashMap<String, String>();
					UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
					// Sends the product id, the review text, the logged-in user name and userType
					// user as productComment form fields.
					params.put("productComment.productId", getIntent().getStringExtra("productID"));
					params.put("productComment.content", etReviewContent.getText().toString());
					params.put("productComment.reportUser", userMsg.getUserName());
					params.put("productComment.userType", "user");

					// 2、发送
					String strBackMsg = HttpRequest.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "发送评论_serverBackMsg:" + strBackMsg);

					// 3、取得发送状态码
					if (strBackMsg.indexOf("true") != -1) {// 说明发送成功
						msgServerBck.arg1 = 21;
					} else {// 发送失败
						msgServerBck.arg1 = 22;
					}
				} catch (Exception e) {
					msgServerBck.arg1 = 2;
					Log.e(TAG, "评论异常失败，连接服务异常");
					e.printStackTrace();
				}
				handler.sendMessage(msgServerBck);
			}
		}).start();
	}
	
	/**
	 * @MethodName: sendGradeToServer
	 * @Description: TODO(发送评分到后台，保存评分)
	 */
	private void sendGradeToServer() {
		// Opens the progress dialog and its 60-second timer before the post, so a hung request
		// still ends in a timeout toast.
		showProgressBar();
		new Thread(new Runnable() {
			public void run() {
				Message msgServerBck = new Message();
				try {
					// 1、封装
					String path = getString(R.string.interface_url) + getString(R.string.interface_grade_product);

					Map<String, String> params = new HashMap<String, String>();
					params.put("productId", getIntent().getStringExtra("productID"));
					UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
					params.put("username", userMsg.getUserName());
					//如果分数没有选就默认为1分
					if(ratingBar.getRating() <= 0){
						params.put("productScore", "1");
					}else{
						// RatingBar values are floats and are cast to int, so 3.5 stars are sent
						// as 3.
						params.put("productScore", (int) ratingBar.getRating() + "");
					}

					// 2、发送
					String strBackMsg = HttpRequest.sendPostRequestBackString(path, params, "UTF-8");
					Log.i(TAG, "商品Id:" + getIntent().getStringExtra("productID") + " 发送评分_serverBackMsg:" + strBackMsg);

					// 3、取得发送状态码
					if (strBackMsg.indexOf("true") != -1) {// 说明发送成功
						msgServerBck.arg1 = 23;
					} else {// 发送失败
						msgServerBck.arg1 = 24;
					}
				} catch (Exception e) {
					msgServerBck.arg1 = 2;
					Log.e(TAG, "评分异常失败，连接服务异常");
					e.printStackTrace();
				}
				handler.sendMessage(msgServerBck);

			}
		}).start();
	}	
	
	/**
	 * @MethodName: socketSendReviewToServer
	 * @Description: TODO(通过socket通知商家有新评论)
	 */
	private void socketSendReviewToServer() {
		// Builds a JSON notice whose toUser comes from the shopUser extra, whose content is the
		// product id and whose level is comment; the image, record and icon fields are sent empty.
		JSONObject jsonObjReview = new JSONObject();

		try {
			jsonObjReview.put("fromUser", new UserMsgUtil(getApplicationContext()).getUserName());// 登录用户
			jsonObjReview.put("toUser", getIntent().getStringExtra("shopUser"));// 接收评论的店铺
			jsonObjReview.put("content", getIntent().getStringExtra("productID"));// 商品id
			jsonObjReview.put("image", "");// 暂时的照片
			jsonObjReview.put("imgName", "");// 暂时的照片名称
			jsonObjReview.put("imgWidth", "");
			jsonObjReview.put("imgHeight", "");
			jsonObjReview.put("recordStr", "");
			jsonObjReview.put("userIton", "");
			jsonObjReview.put("shopIton", "");
			jsonObjReview.put("expression", "");
			jsonObjReview.put("level", "comment");
		} catch (JSONException e1) {
			Log.e(TAG, "创建Json评论数据异常");
			e1.printStackTrace();
		}
		Log.i(TAG, "Socket评论内容:" + jsonObjReview.toString());
		
		// The write goes to the network, so it runs off the main thread; a failure is shown
		// back on it.
		new Thread(new Runnable() {
			public void run() {
				try {
					// 1.获取socket对象
					MyApplication myApplication = (MyApplication) getApplicationContext();
					Socket socket = myApplication.getSocket();

					// 2.获取Socket的输出流，发送给服务器
					PrintWriter pw = new PrintWriter(socket.getOutputStream());
					pw.println(jsonObjReview.toString());
					// The writer is flushed but left open, since closing a PrintWriter closes the
					// socket's output stream that MyApplication hands out.
					pw.flush();

				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							showToast("与服务器断开，请重新登录");
						}
					});
					Log.e(TAG, "socket评论异常,与服务器断开，请重新登录");
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	  * @MethodName: queryProductReview
	  * @Description:TODO(查询评论)
	  */
	private void queryProductReview() {
		// Posts productId through asyncHttpClient; the JsonHttpResponseHandler callbacks run on
		// the main thread where the handler is created, so they touch views directly.
		String url = getString(R.string.interface_url) + getString(R.string.interface_query_product_review);
		RequestParams params = new RequestParams();
		params.add("productId", getIntent().getStringExtra("productID"));
		asyncHttpClient.post(url, params, new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseBody, Throwable e) {
				showToast(R.string.msg_server_error);
			};
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseBody) {
				// A reply containing productId is treated as a review list; otherwise the
				// no-reviews toast is shown.
				if (responseBody.indexOf("productId") != -1) {// 查询到评论
					// 1、数据解析, 解析评论
					JsonParse jsonParse = new JsonParse(getApplicationContext());
					List<HashMap<String, Object>> listReviewData = new ArrayList<HashMap<String, Object>>();
					listReviewData = jsonParse.parseQueryProductReviewAndReplayList(responseBody);

					if (isHitMore) {// 按下查看全部评论按钮
						// The full list replaces whatever is shown, so pressing the button twice
						// does not duplicate entries.
						reviewListLayout.removeAllViews();
						// 加入数据
						for (int i = 0; i < listReviewData.size(); i++) {
							String image = listReviewData.get(i).get("replyCommentId").toString();// 用户头像
							String time = listReviewData.get(i).get("createDate").toString();// 创建时间
							String name = listReviewData.get(i).get("nickName").toString();// 用户名字
							String content = listReviewData.get(i).get("content").toString();// 评论内容
							String shopReplys = "";
							String shopScore = listReviewData.get(i).get("productScore").toString();
							addReviewView(image, time, name, content, shopReplys, shopScore);
						}
					} else {
						// Without the flag only the first parsed review is added; an empty list
						// adds nothing.
						if (listReviewData.size() > 0) {
							// 加入数据
							String image = listReviewData.get(0).get("replyCommentId").toString();// 用户头像
							String time = listReviewData.get(0).get("createDate").toString();// 创建时间
							String name = listReviewData.get(0).get("nickName").toString();// 用户名字
							String content = listReviewData.get(0).get("content").toString();// 评论内容
							String shopReplys = "";
							String shopScore = listReviewData.get(0).get("productScore").toString();
							addReviewView(image, time, name, content, shopReplys, shopScore);
						}
					}
				} else {
					showToast("还没有评论呐");
				}
			}
		});
	}
	
	/**
	 * @MethodName: addReviewView
	 * @Description: TODO(评论的方式加布局到主界面)
	 */
	@SuppressWarnings("deprecation")
	private void addReviewView(String image, String time, String name, String content, String shopReplys, String shopScore) {
		// Builds one review block in code: a RelativeLayout with an avatar, the time at the right,
		// the name to its left, a row of five stars, then the review text and replies, followed by
		// a divider.
		RelativeLayout msgLayout = new RelativeLayout(getApplicationContext());
		LinearLayout.LayoutParams msgLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		msgLayoutParams.bottomMargin = 10;
		msgLayout.setLayoutParams(msgLayoutParams);

		// 1.设置评论头像imageView
		ImageView userImage = new ImageView(getApplicationContext());

		userImage.setId(R_id_ivUserImage);
		// 设置默认头像图片
		userImage.setImageResource(R.drawable.review_default_img);
		// The avatar stays GONE, so it takes no space in the block.
		userImage.setVisibility(View.GONE);
		RelativeLayout.LayoutParams userImageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		userImageParams.topMargin = 10;
		userImageParams.leftMargin = 10;
		userImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, True);
		userImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, True);
		userImage.setLayoutParams(userImageParams);

		// 2.设置评论时间
		TextView tvTime = new TextView(getApplicationContext());
		tvTime.setId(R_id_tvTime);
		tvTime.setText(time);
		RelativeLayout.LayoutParams tvTimeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tvTimeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, True);
		// ALIGN_TOP takes a sibling id, so True here names id 1, the avatar view.
		tvTimeParams.addRule(RelativeLayout.ALIGN_TOP, True);
		tvTimeParams.rightMargin = 10;
		tvTime.setLayoutParams(tvTimeParams);

		// 3.设置昵称名字
		TextView tvName = new TextView(getApplicationContext());
		tvName.setId(R_id_tvName);
		tvName.setSingleLine();
		tvName.setEllipsize(TruncateAt.END);
		tvName.setText(name);
		RelativeLayout.LayoutParams tvNameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		tvNameParams.leftMargin = 10;
		tvNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, True);
		// 在tvTime的左边。
		tvNameParams.addRule(RelativeLayout.LEFT_OF, R_id_tvTime);
		tvNameParams.addRule(RelativeLayout.ALIGN_TOP, True);
		tvName.setLayoutParams(tvNameParams);

		// 4.设置评论星级
		LinearLayout ratingBarLayout = new LinearLayout(getApplicationContext());
		ratingBarLayout.setId(R_id_Rating);
		ratingBarLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams ratingBarParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ratingBarParams.addRule(RelativeLayout.BELOW, R_id_tvName);
		ratingBarParams.addRule(RelativeLayout.ALIGN_LEFT, R_id_tvName);
		ratingBarParams.topMargin = 10;
		ratingBarLayout.setLayoutParams(ratingBarParams);
		// 添加评分星星
		int score = Integer.parseInt(shopScore);
		// For a score of 3, stars 0 to 2 use grade_star_down_show and 3 to 4 grade_star_show; 0 or
		// less shows all five as grade_star_show, and 5 or more shows all five as
		// grade_star_down_show.
		for (int i = 0; i < 5; i++) {
			ImageView ratingImage = new ImageView(getApplicationContext());
			if(score <= 0){
				ratingImage.setImageResource(R.drawable.grade_star_show);
			}else{
				if(i < score){
					ratingImage.setImageResource(R.drawable.grade_star_down_show);
				}else{
					ratingImage.setImageResource(R.drawable.grade_star_show);
				}
			}
			LinearLayout.LayoutParams ratingImageParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ratingImage.setLayoutParams(ratingImageParams);

			ratingBarLayout.addView(ratingImage);
		}

		// 5.设置评论内容，并循环添加商家回复评论内容
		LinearLayout contentLayout = new LinearLayout(getApplicationContext());
		contentLayout.setId(R_id_contentLayout);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.BELOW, R_id_Rating);
		contentParams.addRule(RelativeLayout.ALIGN_LEFT, R_id_tvName);
		contentParams.topMargin = 10;
		contentLayout.setLayoutParams(contentParams);

		// 取商家回复正文。
		List<HashMap<String, Object>> shopReplysData = new ArrayList<HashMap<String, Object>>();
		JsonParse jsonParse = new JsonParse();
		// Each parsed reply becomes its own TextView under the review text; replies whose userType
		// is shop get the reply background.
		shopReplysData = jsonParse.parseQueryReviewShopDetailOfShopReplysAll(shopReplys);

		// 用户评论正文
		TextView tvContentFirst = new TextView(getApplicationContext());
		tvContentFirst.setText(content);
		tvContentFirst.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams tvContentParamsFirst = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvContentParamsFirst.leftMargin = 10;
		tvContentParamsFirst.rightMargin = 20;
		tvContentFirst.setLayoutParams(tvContentParamsFirst);
		contentLayout.addView(tvContentFirst);
		// 添加商家回复评论
		for (int i = 0; i < shopReplysData.size(); i++) {
			TextView tvContent = new TextView(getApplicationContext());
			tvContent.setText(shopReplysData.get(i).get("shopContent").toString());
			tvContentFirst.setGravity(Gravity.CENTER_VERTICAL);
			
			// 商家回复的背景
			if(shopReplysData.get(i).get("userType").toString().equals("shop")){//shop表示店家回复，user表示用户评论
				tvContent.setBackgroundResource(R.drawable.review_shop_replays);
			}
			LinearLayout.LayoutParams tvContentParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tvContentParams.leftMargin = 10;
			tvContentParams.rightMargin = 15;
			tvContent.setLayoutParams(tvContentParams);

			contentLayout.addView(tvContent);

		}

		// 6.分割线
		TextView tvLine = new TextView(getApplicationContext());
		tvLine.setBackgroundResource(R.drawable.line_devider);
		RelativeLayout.LayoutParams tvLineParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The divider is 3 pixels high, in raw pixels rather than dp.
		tvLineParams.height = 3;
		tvLineParams.topMargin = 20;
		tvLine.setLayoutParams(tvLineParams);

		// 把它们加到msgLayout里。
		msgLayout.addView(userImage);
		msgLayout.addView(tvTime);
		msgLayout.addView(tvName);
		msgLayout.addView(ratingBarLayout);
		msgLayout.addView(contentLayout);

		// 把这个layout加到父view里。
		reviewListLayout.addView(msgLayout);
		reviewListLayout.addView(tvLine);
	}
}
