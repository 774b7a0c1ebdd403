/*
 * Runs the "more" screen, the page of extra options and company information. On creation it finds
 * the views, sizes a one-cell image grid to the screen width and, when a network is present, posts
 * two requests: one fills the about text, phone number and share text fields, and the other only
 * logs a list of app URLs. Click handlers read those fields later and fall back to fixed text
 * while they are still null or empty. The update option downloads an APK on a worker thread, then
 * back on the main thread checks its package name and signatures against the installed app before
 * passing it to the system viewer. A single ProgressDialog is shared by the info request and the
 * update, and onDestroy cancels pending requests and dismisses the dialog.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dralaren.util.FileUtil;
import com.dralaren.util.HttpDownFileUtil;
import com.dralaren.util.HttpRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends MyActivity implements View.OnClickListener{

	private static final String TAG = "MoreActivity";
	private TextView tvTelNum;					//客服电话
	private TextView tvAdvice;					//意见建议
	private TextView tvAbout;					//关于
	private TextView tvGrade;					//评分
	private TextView tvUpdate;					//软件升级
	private TextView tvService;					//客服电话
	private TextView tvSharedFriends;			//分享
	private TextView tvCleanCache;				//清除缓存
    private GridView gridViewInsideImage;
    private InsideAdapter insideAdapter;
    /**
     * Data behind the image grid; each map holds an image address under the key "url", and
     * InsideAdapter reads its size and entries directly.
     */
    private List<HashMap<String, Object>> listInside = new ArrayList<HashMap<String,Object>>();
	/**
	 * Set only by a successful info response, so it stays null until then and the call handlers
	 * check for null or empty first.
	 */
	private String strTel;
	private String strAbout;
	private String strAndroidURL;
	private String strTelFriendContent;				//分享给朋友的内容
	
	/**
	 * One dialog shared by the info request and the update download; it must be created by
	 * initProgressBar before showProgressBar or dimssProgressBar run.
	 */
	private ProgressDialog progressDialog;
	
	private RequestQueue requestQueue;
	private AsyncHttpClient asyncHttpClient;								//网络访问框架
    
    private int screenW;									//屏幕宽度	
    private int columnWidth;								//单个元素宽度
    private int horizontalSpacing;						//水平间距
	
	/**
	 * Made as a field, so it is bound to the main thread's looper; the update worker posts its
	 * follow-up through it so the dialog and the install start run on the UI thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only a message whose arg1 is 2 does anything here, and it shows the server error
			// toast.
			switch (msg.arg1) {
			case 2:
				showToast(R.string.msg_server_error);			//服务器异常
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		
		// Must run before setOnListener, because the listeners attach to views that initParam
		// finds.
		initParam();
		setOnListener();
		
	}
	
	/**
	 * 初始化参数
	 */
	private void initParam (){
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		ImageView ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		tvTitle.setText(R.string.tv_title_more);
		ivBtnBack.setVisibility(View.INVISIBLE);
		tvAdvice = (TextView) findViewById(R.id.tvAdvice);
		tvAbout = (TextView) findViewById(R.id.tvAbout);
		tvGrade = (TextView) findViewById(R.id.tvGrade);
		tvUpdate = (TextView) findViewById(R.id.tvUpdate);
		tvService = (TextView) findViewById(R.id.tvService);
		tvSharedFriends = (TextView) findViewById(R.id.tvShareFriends);
		tvCleanCache = (TextView) findViewById(R.id.tvCleanCache);
		tvTelNum = (TextView) findViewById(R.id.tvTelNum);
		gridViewInsideImage = (GridView) findViewById(R.id.gridView);
        insideAdapter = new InsideAdapter(this);
        // The grid starts with one entry built from a string resource, so initInsideImage below
        // lays out a single column.
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("url", getString(R.string.userlike_image_url));
        listInside.add(hashMap);
        initInsideImage(listInside.size());
		// Created before the requests start, since queryMoreMsg calls showProgressBar at once.
		initProgressBar();
		
		asyncHttpClient = new AsyncHttpClient();
		requestQueue = Volley.newRequestQueue(getApplicationContext());
		
		// With no connection neither request is sent, and the info fields stay null, so the click
		// handlers use their fallback text.
		boolean hasNetInfo = HttpRequest.isNetworkConnected(getApplicationContext());		//判断是否连接网络
		if (hasNetInfo) {
			queryMoreMsg();
			queryYourLikeApplication();
		}else {
			showToast(R.string.msg_no_conn);
		}
		
	}

	/**
	 * 设置监听器
	 */
	private void setOnListener () {
		tvAdvice.setOnClickListener(this);
		tvAbout.setOnClickListener(this);
		tvGrade.setOnClickListener(this);
		tvUpdate.setOnClickListener(this);
		tvService.setOnClickListener(this);
		tvSharedFriends.setOnClickListener(this);
		tvCleanCache.setOnClickListener(this);
		tvTelNum.setOnClickListener(this);
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
			}
		};
		gridViewInsideImage.setOnItemClickListener(clickListener);

	}

    /**
     * 初始化GridView内部元素
     * @param size
     */
    private void initInsideImage(int size) {
		// Sizes come from a 480-pixel-wide design; on a 720-pixel screen the column is 720*136/480
		// = 204 and the spacing 720*10/480 = 15.
		screenW = getWindowManager().getDefaultDisplay().getWidth();
		columnWidth = (int) getNewX(136);
		horizontalSpacing = (int) getNewX(10);
        // Total width counts n columns and n-1 gaps: one column gives 204, two would give 204*2 +
        // 15 = 423.
        int width = columnWidth * size + horizontalSpacing * (size - 1);

        gridViewInsideImage.setAdapter(insideAdapter);
        gridViewInsideImage.setColumnWidth(columnWidth);
        gridViewInsideImage.setNumColumns(size);
        gridViewInsideImage.setHorizontalSpacing(horizontalSpacing);

        // The grid gets an exact pixel width, so it does not stretch across the parent
        // LinearLayout.
        LinearLayout.LayoutParams params = 
            new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        gridViewInsideImage.setLayoutParams(params);
    }
    
    /**
     * 由于传入的图片大小是基于480分辨率来的，为了适应各种屏幕尺寸，对图片大小进行了处理
     * @param x 480分辨率中像素大小
     * @return 当前机型大小
     */
    private float getNewX(int x) {
        // screenW*x is integer math, and the division by 480f keeps the fraction; screenW 720 and
        // x 10 give 15.0, later cut to an int by the caller.
        return (screenW * x) / 480f;
    }
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.tvAdvice:
			Intent intentAdvice = new Intent();
			intentAdvice.setClass(getApplicationContext(), AdviceActivity.class);
			startActivity(intentAdvice);
			break;
		case R.id.tvAbout:			//关于
			Intent intentAbout = new Intent();
			intentAbout.setClass(getApplicationContext(), AboutActivity.class);
			// strAbout is only set after queryMoreMsg succeeds; before that the About screen gets
			// the fixed text "加载失败".
			if (strAbout == null || strAbout.equals("")) {				//没有获取到关于信息
				intentAbout.putExtra("strAbout", "加载失败");			//关于
			}else {
				intentAbout.putExtra("strAbout", strAbout);			//关于
			}
			
			startActivity(intentAbout);
			break;
		case R.id.tvGrade:			//评分
			Intent intent = new Intent(getApplicationContext(), GradeActivity.class);
			startActivity(intent);
			break;
		case R.id.tvShareFriends:		//分享给朋友们
			Intent intentShareFriends = new Intent(Intent.ACTION_SEND); 
			intentShareFriends.setType("text/plain"); 
			intentShareFriends.putExtra(Intent.EXTRA_SUBJECT, getTitle()); 
			intentShareFriends.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			// Without share text from the server, the message is built from the activity title
			// plus a fixed line.
			if (strTelFriendContent == null || strTelFriendContent.equals("")) {
				intentShareFriends.putExtra(Intent.EXTRA_TEXT, getTitle() + "这款应用很不错哦！快去下载玩玩吧！");
			}else {
				intentShareFriends.putExtra(Intent.EXTRA_TEXT, strTelFriendContent);
			}
			startActivity(Intent.createChooser(intentShareFriends, getTitle()));
			
			break;
		case R.id.tvUpdate:			//软件升级
			// Opens the shared dialog before the download; the posted runnable below dismisses it
			// on the main thread.
			showProgressBar();
			// The download runs on its own thread because Android does not allow network I/O on
			// the main thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					HttpDownFileUtil httpDownFileUtil = new HttpDownFileUtil();
					httpDownFileUtil.downFile(getString(R.string.update_apk_url), "/MapShopUser/", "MapShopUser.apk");
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							dimssProgressBar();
							// This path must match the folder and name passed to downFile above,
							// or the check reads a different file.
							File file = new File(FileUtil.SDPath + "/MapShopUser/" + "MapShopUser.apk");
							// The APK opens only when its package name and signature set match the
							// running app; otherwise it logs a warning and shows the server error
							// toast.
							if (isSignedLikeThisApp(file)) {
								openFile(file);
							}else {
								Log.w(TAG, "升级包签名与当前应用不一致");
								showToast(R.string.msg_server_error);
							}
						}
					});
				}
			}).start();
			break;
		case R.id.tvService:		//客服电话
			// Both phone views dial the same number; ACTION_CALL starts the call directly rather
			// than opening the dialer.
			boolean noHasTelString = strTel == null || strTel.equals("");
			if (noHasTelString) {
				showToast("获取客户电话失败");
			}else {
				Intent intentService = new Intent(
						"android.intent.action.CALL",
						Uri.parse("tel:" + strTel));
				startActivity(intentService);
			}
			break;
		case R.id.tvTelNum:			//客服电话
			boolean noTelString = strTel == null || strTel.equals("");
			if (noTelString) {
				showToast("获取客户电话失败");
			}else {
				Intent intentService = new Intent(
						"android.intent.action.CALL",
						Uri.parse("tel:" + strTel));
				startActivity(intentService);
			}
			break;
		case R.id.tvCleanCache:			//清除缓存
			// Deletes the app's folder on external storage, clears the image loader's disk cache,
			// then calls FileUtil.creatFolder before showing the success toast.
			File file = new File(FileUtil.SDPath + "/MapShopUser/");
			FileUtil.DeleteFile(file);
			ImageLoader.getInstance().clearDiscCache();
			FileUtil fileUtil = new FileUtil();
			fileUtil.creatFolder();
			showToast(R.string.msg_clean_cache_success);
			break;
		default:
			break;
		}

	}

	@Override
	public void getMessage(String message) {
	}
	
	/**
	 * 获取更多信息,方式一
	 */
	public void queryMoreMsg_stop () {
		
		showProgressBar();
		String url = getString(R.string.interface_url) + getString(R.string.interface_find_all_company_desy);
		asyncHttpClient.post(MoreActivity.this, url, null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				try {
					boolean hasNewResponse = response != null;
					// getJSONObject throws JSONException when "hcMgr" is missing, so that case
					// reaches the catch block below, which logs it.
					boolean hasResponseUrl = response.getJSONObject("hcMgr") != null;
					if (hasNewResponse & hasResponseUrl) {
						strAbout = response.getJSONObject("hcMgr").getString("aboutUs");		//获取关于信息
						strAndroidURL = response.getJSONObject("hcMgr").getString("android");		//获取手机应用下载地址
						strTel = response.getJSONObject("hcMgr").getString("tel");		//客户电话
						strTelFriendContent = response.getJSONObject("hcMgr").getString("telFriendContent");		//分享给朋友的内容
						tvTelNum.setText(strTel);
					}else {
						Log.w(TAG, "更多信息为空");
					}

				} catch (JSONException e) {
					Log.e(TAG, "解析更多信息异常");
					e.printStackTrace();
				}

				// Runs after both the success path and the catch, so the dialog closes even when
				// parsing fails.
				dimssProgressBar();
			}
			
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				// A 408 status gets its own timeout message; every other failure code shows the
				// generic server error.
				if (statusCode == 408) {
					showToast("连接超时");
				}else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "获取更多信息解析返回结果异常,errorCode:" + statusCode);
				dimssProgressBar();
			};

		});

	}
	
	/**
	 * 获取更多信息,方式二
	 */
	public void queryMoreMsg () {
		
		showProgressBar();
		String url = getString(R.string.interface_url) + getString(R.string.interface_find_all_company_desy);
				// POSTs with no body; the whole response is read as a string and parsed into a
				// JSONObject in onResponse.
				StringRequest stringRequest = new StringRequest(Request.Method.POST,url,
				new Response.Listener<String>() {
					
					public void onResponse(String response) {
						
						try {
							// A body that is not a JSON object throws JSONException here and ends
							// in the catch, with no field changed.
							JSONObject newResponse = new JSONObject(response);
							boolean hasNewResponse = newResponse != null;
							boolean hasResponseUrl = newResponse.getJSONObject("hcMgr") != null;
							if (hasNewResponse & hasResponseUrl) {
								strAbout = newResponse.getJSONObject("hcMgr").getString("aboutUs");		//获取关于信息
								strAndroidURL = newResponse.getJSONObject("hcMgr").getString("android");		//获取手机应用下载地址
								strTel = newResponse.getJSONObject("hcMgr").getString("tel");
								strTelFriendContent = newResponse.getJSONObject("hcMgr").getString("telFriendContent");
								// Puts the fetched number in the phone view, the same value both
								// call handlers dial.
								tvTelNum.setText(strTel);
							}else {
								Log.w(TAG, "更多信息为空");
							}

						} catch (JSONException e) {
							Log.e(TAG, "关键字搜索商店解析返回结果异常");
							e.printStackTrace();
						}

						dimssProgressBar();
					}
				}, new Response.ErrorListener() {
					
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "queryMoreMsg返回结果异常onErrorResponse:" + error.toString());
						showToast(R.string.msg_server_error);
						dimssProgressBar();
					}
					
				});
				// The tag is this activity, which is the key onDestroy passes to cancelAll to drop
				// the request if the screen closes first.
				stringRequest.setTag(MoreActivity.this);		//供onDestroy取消请求
				requestQueue.add(stringRequest);

	}
	
	protected void onDestroy() {
		super.onDestroy();
		if (requestQueue != null) {
			requestQueue.cancelAll(this);		//取消所有请求
		}
		// Cancels calls made with this activity as context, including queryYourLikeApplication's
		// post, so their callbacks stop once the screen is gone.
		asyncHttpClient.cancelRequests(this, true);
		// Dismisses the shared dialog so a request or download still running when the screen
		// closes does not leave it showing.
		progressDialog.dismiss();
	}

	/**
	 * 查询你可能喜欢的应用
	 */
	public void queryYourLikeApplication () {
		
		String url = getString(R.string.interface_url) + getString(R.string.interface_find_all_appurl);
		asyncHttpClient.post(MoreActivity.this, url, null, new JsonHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				try {
					
					// On success the response is only logged; listInside keeps its one entry and
					// the grid does not change.
					boolean hasResponseUrl = response.getJSONArray("urls") != null;
					if (hasResponseUrl) {
						Log.i(TAG, "response：" + response.toString());
					}else {
						Log.w(TAG, "你可能喜欢的应用为空");
					}

				} catch (JSONException e) {
					Log.e(TAG, "解析你可能喜欢的应用异常");
					e.printStackTrace();
				}
				
			}
			
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				if (statusCode == 408) {
					showToast("连接超时");
				}else {
					showToast(R.string.msg_server_error);
				}
				Log.e(TAG, "获取你可能喜欢的应用结果异常,errorCode:" + statusCode);
			};

		});

	}
	
	/**
	 * Inner class, so getCount and getView read the activity's listInside directly, and changes to
	 * that list show up when the grid next asks for views.
	 */
	class InsideAdapter extends BaseAdapter {

		Context context;
		public InsideAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return listInside.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Inflates a cell only when no recycled view is passed in, and keeps its ImageView in
			// a Holder tag so recycled cells skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item_your_like_application, null);
				holder = new Holder();
				holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
				convertView.setTag(holder);
			}else {
				holder = (Holder) convertView.getTag();
			}
			// Every call loads the entry's "url" string through the image loader, which also
			// covers recycled cells that still show an old image.
			ImageLoader.getInstance().displayImage(listInside.get(position).get("url").toString(), holder.icon);
			return convertView;
		}

	}

	static class Holder{
		
		ImageView icon;
		
	}
	
	
	public void initProgressBar() {
		progressDialog = new ProgressDialog(MoreActivity.this);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	public void showProgressBar() {
		// Dismissing first means a second call while it is open still leaves one dialog showing,
		// not two.
		progressDialog.dismiss();
		progressDialog.show();
	}

	public void dimssProgressBar() {
		progressDialog.dismiss();
	}
	
	/**
	 * 判断安装包是否与当前应用同包名、同签名
	 * @param file
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		// Reads the APK's package info without installing it; null, a missing signature list or a
		// different package name all return false.
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			// Compared as sets, so signature order and duplicates do not matter; both sides must
			// hold the same distinct signatures.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * 切换到其他应用打开SD卡上的文件
	 * @param file
	 */
	private void openFile(File file) {
		Intent intent = new Intent();
		// 设置intent的Flag和Action属性
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 获取文件file的MIME类型
		String type = getMIMEType(file);
		// 设置intent的data和Type属性。
		intent.setDataAndType(
		/* uri */
		Uri.fromFile(file),
		/* type */
		type);
		// 跳转
		startActivity(intent);
	}
	
	/**
	 * 根据文件后缀名获得对应的MIME类型。
	 * 
	 * @param file
	 */
	private String getMIMEType(File file) {

		String type;
		String fName = file.getName();
		/* 获取文件的后缀名*/
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		// 非apk文件补上子类型通配符
		if (end.equals("apk")) {
		} else {
			type += "/*";
		}
		return type;
	}
	
	

}
