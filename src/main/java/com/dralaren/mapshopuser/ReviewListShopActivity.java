/*
 * Lists the reviews of one shop and lets the user open a reply screen for any of them. On creation
 * it builds the list and its adapter, sets up a progress dialog, and, only when a network is
 * connected, posts the shopId from the launching intent to the server. The JSON reply is parsed
 * into arrayListReview, which the adapter reads on each call. Each request shows the progress
 * dialog and starts a one-second timer thread; the dialog closes when the response arrives or
 * after timeOut seconds. Tapping a row copies its fields into an intent for
 * MeReplayReviewActivity.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

public class ReviewListShopActivity extends MyActivity {
	private static final String TAG="ReviewListActivity";
	private ListView lvReview;
	private ReviewAdapter reviewAdapter;
	private ArrayList<HashMap<String,Object>> arrayListReview;
	private AsyncHttpClient asyncHttpClient;
	private LinearLayout shopReview,productReview;
	private String replayType="shop";//shop和product,shop是回复商家的评论，product是回复进货商的评论，默认是shop
	
	/**
	 * Updates the UI from messages: arg1 1 redraws the list from arrayListReview, arg1 2 shows the
	 * "no reviews" dialog; any other value is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 需要做的事:更新界面
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1:
				reviewAdapter.notifyDataSetChanged();
				break;
			case 2:
				showMessageDialog(getString(R.string.msg_review_null));
				break;
			}
			
		}
	};
	
	//显示等待进度条
	private ProgressDialog progressDialog;
	private Thread thread;
	/**
	 * Shared between the UI thread and the timer thread: set by showProgressBar, cleared by
	 * dimssProgressBar or by the timer on timeout, and polled by the timer once a second.
	 */
	private boolean showProgressBar=false;
	private int timeCount=0;
	/**
	 * Measured in timer ticks of one second; the count is tested with > after it is incremented,
	 * so the timeout fires on the 61st tick.
	 */
	private int timeOut=60;//60秒
	/**
	 * Lets the timer thread close the dialog: the message is handled on the thread that created
	 * this Handler, where the dialog and toast can be touched.
	 */
	private Handler handlerProgressBar=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1:
				dimssProgressBar();
				showToast(R.string.msg_conn_bad);
				break;

			default:
				break;
			}
		};
	};//传递要取消进度对话框的命令
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_list);
        initparam();
        setListener();
	}

	/**
	 * The adapter is attached before the query starts, so the list can be redrawn as soon as the
	 * response replaces arrayListReview.
	 */
	private void initparam() {
		
		TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("评论");
		asyncHttpClient=new AsyncHttpClient();
		lvReview=(ListView)findViewById(R.id.lvReview);
		
        shopReview=(LinearLayout)findViewById(R.id.shopReviewLayout);
		productReview=(LinearLayout)findViewById(R.id.productReviewLayout);
		arrayListReview=new ArrayList<HashMap<String,Object>>();
		reviewAdapter=new ReviewAdapter(this);
		lvReview.setAdapter(reviewAdapter);
		//创建等待进度对话框
		initProgressBar();
		//判断网络是否连接
		if(HttpRequest.isNetworkConnected(getApplicationContext())){
			//获取所有评论
			queryAllShopReview();
		}else{
			showToast(R.string.msg_no_conn);
		}
	}
	
	private void  setListener(){
		ImageView ivBtnBack=(ImageView)findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Opens the reply screen for the tapped review; position indexes arrayListReview directly.
		lvReview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intentReviewReplay=new Intent();
				// Every key read here must be present in the row's map, since toString is called
				// on each looked-up value.
				intentReviewReplay.putExtra("replyCommentId", arrayListReview.get(position).get("replyCommentId").toString());
				intentReviewReplay.putExtra("userTime", arrayListReview.get(position).get("createDate").toString());
				intentReviewReplay.putExtra("user", arrayListReview.get(position).get("reportUser").toString());
				intentReviewReplay.putExtra("userReview", arrayListReview.get(position).get("content").toString());
				intentReviewReplay.putExtra("nickName", arrayListReview.get(position).get("nickName").toString());
				intentReviewReplay.putExtra("replyUser", arrayListReview.get(position).get("replyUser").toString());
				intentReviewReplay.putExtra("userType", arrayListReview.get(position).get("userType").toString());
				// reportUser is the signed-in user, who writes the reply; the row's own reportUser
				// goes out as "user".
				intentReviewReplay.putExtra("reportUser", new UserMsgUtil(getApplicationContext()).getUserName());
				if(replayType.equals("shop")){//回复的是商家
					intentReviewReplay.putExtra("replayType", "shop");
				}else{//回复的是提供商
					intentReviewReplay.putExtra("replayType", "product");
				}
				intentReviewReplay.setClass(getApplicationContext(), MeReplayReviewActivity.class);
				startActivity(intentReviewReplay);
			}
		});
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private void queryAllShopReview(){
		showProgressBar();
		// The endpoint is the base interface URL joined with the shop-review path; the shop comes
		// from the shopId extra of the launching intent.
		String url=getString(R.string.interface_url)+getString(R.string.interface_query_shop_review_by_shopid);
		RequestParams params=new RequestParams();
		params.add("shopId", getIntent().getStringExtra("shopId"));
		asyncHttpClient.post(ReviewListShopActivity.this, url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,String response) {
				// Any occurrence of "content" in the raw response text is taken as a sign that
				// reviews were returned; otherwise the user only gets a toast.
				if(response.indexOf("content")!=-1){
					JsonParse jsonParse=new JsonParse(getApplicationContext());
					// Replaces the list object rather than filling it; the adapter reads the field
					// on every call, so notifyDataSetChanged then shows the new rows.
					arrayListReview=jsonParse.parseQueryReviewShop(response);
					reviewAdapter.notifyDataSetChanged();
					Log.i(TAG,"获取我的评论成功");
				}else{
					showToast("还没有评论呐");
				}
				// Runs on both branches so the dialog closes and the timer thread stops whether or
				// not reviews came back.
				dimssProgressBar();
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				showToast(R.string.msg_server_error);
				dimssProgressBar();
			}

		});
	}
	
	/**
	 * Works like queryAllShopReview but selects reviews by the signed-in user's name and uses the
	 * product-review parser.
	 */
	private void queryAllProductReview(){
		showProgressBar();
		String url=getString(R.string.interface_url)+getString(R.string.interface_query_all_product_replay_review);
		RequestParams params=new RequestParams();
		UserMsgUtil userMsgUtil=new UserMsgUtil(getApplicationContext());
		params.add("reportUser", userMsgUtil.getUserName());
		asyncHttpClient.post(ReviewListShopActivity.this, url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,String response) {
				if(response.indexOf("content")!=-1){
					JsonParse jsonParse=new JsonParse(getApplicationContext());
					arrayListReview=jsonParse.parseQueryAllProductReview(response);
					reviewAdapter.notifyDataSetChanged();
					Log.i(TAG,"获取我的评论成功");
				}else{
					showToast("还没有评论呐");
				}
				dimssProgressBar();
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				showToast(R.string.msg_server_error);
				dimssProgressBar();
			}

		});
	}
	
	@Override
	public void getMessage(String serverMsg) {
	}
	//计算等级函数
	public int calculateLevel(double score){
		double a=1,b=4,c=-(score/10),level=0;
		level=(-b+Math.sqrt(Math.pow(b, 2)-4*a*c))/(2*a);
		return (int)level;
	}
	
	/**
	 * 显示等级图片,
	 * @param score
	 * @return 要显示的每个等级图片数量，number[0]是金牌数，number[1]是银牌数，以此类推
	 */
	public int[] showLevelImage(int score){
		//数组number[0]是金牌数，number[1]是银牌数，以此类推
		int[] number=new int[3];
		int level=calculateLevel(score);
		int goldLevel,silverLevel;
		// Every 25 levels make one gold medal, every 5 of the remainder one silver, and what is
		// left counts as bronze; level 37 gives 1 gold, remainder 12, then 2 silver and 2 bronze,
		// while level 50 gives 2 gold and nothing else.
		if(level%25==0){
			goldLevel=level/25;
			number[0]=goldLevel;
		}else{
			goldLevel=level/25;
			number[0]=goldLevel;
			goldLevel=level%25;
			if(goldLevel%5==0){//最后一颗是银牌
				silverLevel=goldLevel/5;
				number[1]=silverLevel;
			}else{//现有铜牌
				silverLevel=goldLevel/5;
				number[1]=silverLevel;
				silverLevel=goldLevel%5;
				number[2]=silverLevel;
			}
		}
		return number;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any request still in flight for this activity so its callbacks do not touch a
		// destroyed screen, then closes the dialog.
		asyncHttpClient.cancelRequests(this,true);
		dimssProgressBar();
	}
	
	/***************进度条设置**********************/
	public void initProgressBar() { 
		
		//创建ProgressDialog对象
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(thread!=null){
					//在进度条取消的时候判断进程是否还在运行，并把进程停止
					if(thread.isAlive()&&thread.isInterrupted()){
						thread.interrupt();//中断线程
					}	
				Log.i(TAG, "线程已停止，线程状态："+thread.isAlive());
				}
			}
		});

	}
	/*显示进度条*/
	public void showProgressBar(){//显示数据加载对话框
		// Dismissing first keeps repeated calls from stacking the dialog; the counter is reset so
		// each request gets the full timeout.
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar=true;
		timeCount=0;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The loop ends within a second after the flag is cleared, because it is
					// checked only between one-second sleeps.
					while(showProgressBar){
						Thread.sleep(1000);//线程休眠1000ms=1秒
						timeCount++;
						if(timeCount>timeOut){//超时，取消进度条
							timeCount=0;
							showProgressBar=false;//关闭线程
							// arg1 1 makes handlerProgressBar close the dialog and report a bad
							// connection.
							Message msg=new Message();
							msg.arg1=1;
							handlerProgressBar.sendMessage(msg);//提示网络不好
						}//if
					}//while 
					Log.i(TAG, "计时线程已停止！");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		
		}).start();
	}
	
	//取消进度条
	public void dimssProgressBar(){
		// Clearing the flag is what stops the timer thread; dismiss alone would leave it counting
		// toward the timeout toast.
		showProgressBar=false;
		progressDialog.dismiss();
	}
	
	/**
	 * Keeps no copy of the data: getCount and getView read the activity's arrayListReview field,
	 * so replacing that field changes what is shown.
	 */
	class ReviewAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public ReviewAdapter(Context context) {
			this.layoutInflater = LayoutInflater.from(context);
			this.context = context;
		}
		private Context context;
		@Override
		public int getCount() {
			return arrayListReview.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderReview viewHolder = null;
			// Rows are recycled: a new view is inflated only when none is passed in, and its child
			// views are cached in the tag so findViewById runs once per row view.
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.listview_item_review_list, null);
				viewHolder = new ViewHolderReview();
				viewHolder.tvUser = (TextView) convertView
						.findViewById(R.id.tvUser);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				viewHolder.tvThanks=(TextView)convertView.findViewById(R.id.tvThank);
				viewHolder.tvShopName=(TextView)convertView.findViewById(R.id.tvReviewShoName);
				viewHolder.tvUserTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				viewHolder.tvShopTime=(TextView)convertView.findViewById(R.id.tvShopTime);
				viewHolder.btnDel = (LinearLayout) convertView
						.findViewById(R.id.btnDel);
				viewHolder.ratingBar=(RatingBar)convertView.findViewById(R.id.ratingBar1);
				viewHolder.levelLayout=(LinearLayout)convertView.findViewById(R.id.levelLayout);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderReview) convertView.getTag();
			}
			
		
			viewHolder.tvUser.setText(arrayListReview.get(position).get("reportUser").toString());
			viewHolder.tvContent.setText(arrayListReview.get(position).get("content").toString());
			viewHolder.tvUserTime.setText(arrayListReview.get(position).get("createDate").toString());
			// Consuming every touch event, together with setIsIndicator, keeps the stars
			// display-only.
			viewHolder.ratingBar.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;//禁止触摸效果
				}
			});
			viewHolder.ratingBar.setIsIndicator(true);//设置评级栏仅用于显示用户评价分数，不提供用户选择功能
			// shopScore must be an integer string; parseInt throws otherwise.
			viewHolder.ratingBar.setRating(Integer.parseInt(arrayListReview.get(position).get("shopScore").toString()));
			
			int[] starNumber=showLevelImage(Integer.parseInt(arrayListReview.get(position).get("userLevelScore").toString()));
			// A recycled row still holds the previous row's medal images, so they are cleared
			// before the images for this score are added.
			viewHolder.levelLayout.removeAllViews();
			if(starNumber[0]>0){//有金牌，显示金牌数量图片
				for(int i=0;i<starNumber[0];i++){
					ImageView ivLevel=new ImageView(context);
					ivLevel.setImageResource(R.drawable.gold);
					viewHolder.levelLayout.addView(ivLevel);
				}
			}
			if(starNumber[1]>0){//有银牌，显示银牌数量图片
				for(int i=0;i<starNumber[1];i++){
					ImageView ivLevel=new ImageView(context);
					ivLevel.setImageResource(R.drawable.silver);
					viewHolder.levelLayout.addView(ivLevel);
				}
			}
			if(starNumber[2]>0){//有铜牌，显示铜牌数量图片
				for(int i=0;i<starNumber[2];i++){
					ImageView ivLevel=new ImageView(context);
					ivLevel.setImageResource(R.drawable.cuprum);
					viewHolder.levelLayout.addView(ivLevel);
				}
			}
			//是否有回复商家消息
			if(arrayListReview.get(position).get("commentId").toString().equals("")){//没有回复商家
				viewHolder.tvShopName.setText("");
				viewHolder.tvThanks.setText("");
				viewHolder.tvShopTime.setText("");
				
				viewHolder.tvShopName.setVisibility(View.GONE);
				viewHolder.tvThanks.setVisibility(View.GONE);
				viewHolder.tvShopTime.setVisibility(View.GONE);
			}else{
				viewHolder.tvShopName.setVisibility(View.VISIBLE);
				viewHolder.tvThanks.setVisibility(View.VISIBLE);
				viewHolder.tvShopTime.setVisibility(View.VISIBLE);
				
				viewHolder.tvShopName.setText(arrayListReview.get(position).get("shopName").toString());
				viewHolder.tvThanks.setText(arrayListReview.get(position).get("shopContent").toString());
				viewHolder.tvShopTime.setText(arrayListReview.get(position).get("shopCreateDate").toString());
			}
			return convertView;
		}

	}
	
	class ViewHolderReview {
		public TextView tvUser, tvContent,tvUserTime,tvShopName,tvThanks,tvShopTime;
		public LinearLayout btnDel,levelLayout;
		public RatingBar ratingBar;
	}
}
