/*
 * Shows the signed-in user's own reviews in a list with two tabs, one for shop reviews and one for
 * product reviews. Creating the screen loads shop reviews; tapping a tab clears the list, records
 * the tab in replayType and posts the matching query. Each query shows a progress dialog whose
 * timer thread closes it after about a minute, and the HTTP callback replaces the list and tells
 * the adapter to redraw. Tapping a row opens the reply screen with that row's fields and the
 * current tab type. Row rendering turns each user's level score into gold, silver and copper
 * icons.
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

public class MeReviewListActivity extends MyActivity {
	private AsyncHttpClient asyncHttpClient;
	private ListView lvReview; //评论listview
	/**
	 * Each map is one review row keyed by server field names; the adapter and the item click
	 * handler both read this field directly, so swapping in a new list is seen by both.
	 */
	private ArrayList<HashMap<String, Object>> arrayListReview;
	private ReviewAdapter reviewAdapter;
	private static final String TAG="ReviewListActivity";
	private ProgressDialog progressDialog;
	private Thread thread;
	private LinearLayout shopReview;
	private LinearLayout productReview;
	/**
	 * Tab currently selected, either "shop" or "product"; starts as "shop" to match the query made
	 * on create.
	 */
	private String replayType="shop";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_review_list);
		initparam();
		setListener();
	}
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1:
				reviewAdapter.notifyDataSetChanged();
				break;
            case 2:
            	showMessageDialog(getString(R.string.msg_review_null));
				break;
			default:
				break;
			}
		}

	};

	
	private void initparam() {
		TextView tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("评论");
		asyncHttpClient=new AsyncHttpClient();
		lvReview=(ListView) findViewById(R.id.lvReview);
		shopReview=(LinearLayout) findViewById(R.id.shopReviewLayout);
		productReview=(LinearLayout) findViewById(R.id.productReviewLayout);
		arrayListReview=new ArrayList<HashMap<String,Object>>();
		reviewAdapter=new ReviewAdapter(this);
		lvReview.setAdapter(reviewAdapter);
		initProgressBar();
		// Without a connection no request is sent and the list stays empty.
		if (HttpRequest.isNetworkConnected(getApplicationContext())) {
			queryAllShopReview();
		}else {
			showToast(R.string.msg_no_conn);
		}
	}
	
	private void setListener() {
		ImageView ivBtnBack=(ImageView) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		lvReview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				Intent intentReviewReplay=new Intent();
				// Every key read below must exist in the row map, or toString on the missing value
				// throws.
				Log.i(TAG,"replyCommentId:"+arrayListReview.get(position).get("replyCommentId").toString());
				intentReviewReplay.putExtra("replyCommentId", arrayListReview.get(position).get("replyCommentId").toString());
				intentReviewReplay.putExtra("userTime", arrayListReview.get(position).get("createDate").toString());
				// The reportUser value is sent under both the "user" and "reportUser" extras.
				intentReviewReplay.putExtra("user", arrayListReview.get(position).get("reportUser").toString());
				intentReviewReplay.putExtra("nickName", arrayListReview.get(position).get("nickName").toString());
				intentReviewReplay.putExtra("userReview", arrayListReview.get(position).get("content").toString());
				intentReviewReplay.putExtra("replyUser", arrayListReview.get(position).get("replyUser").toString());
				intentReviewReplay.putExtra("userType", arrayListReview.get(position).get("userType").toString());
				intentReviewReplay.putExtra("reportUser", arrayListReview.get(position).get("reportUser").toString());
				if (replayType.equals("shop")) {
					intentReviewReplay.putExtra("replayType", "shop");
				}else {
					intentReviewReplay.putExtra("replayType", "product");
				}
				intentReviewReplay.setClass(getApplicationContext(), MeReplayReviewActivity.class);
				startActivity(intentReviewReplay);
			}
		});
		
		shopReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HttpRequest.isNetworkConnected(getApplicationContext())) {
					shopReview.setBackgroundResource(R.drawable.bg_msg_nav);
					productReview.setBackgroundDrawable(null);
					// The old rows are cleared and drawn empty before the new query, so the
					// previous tab's reviews never show while waiting.
					arrayListReview.clear();
					reviewAdapter.notifyDataSetChanged();
					// Set before the query so that an item click after the reload passes the right
					// type to the reply screen.
					replayType="shop";
					queryAllShopReview();
				}else {
					showToast(R.string.msg_no_conn);
				}
			}
			
		});
		
		productReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HttpRequest.isNetworkConnected(getApplicationContext())) {
					productReview.setBackgroundResource(R.drawable.bg_msg_nav);
					shopReview.setBackgroundDrawable(null);
					arrayListReview.clear();
					reviewAdapter.notifyDataSetChanged();
					replayType="product";
					queryAllProductReview();
				}else {
					showToast(R.string.msg_no_conn);
				}
			}
		});

	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	/****************************************************************************************************
	 *查询所有商家评论接口
	 ****************************************************************************************************/
	private void queryAllShopReview(){
		showProgressBar();
		// The endpoint is built from two string resources, the base URL plus the shop review path.
		String url=getString(R.string.interface_url)+getString(R.string.interface_query_all_review);
		RequestParams params = new RequestParams();
		UserMsgUtil userMsgUtil=new UserMsgUtil(getApplicationContext());
		params.add("reportUser", userMsgUtil.getUserName());
		// Passing this activity as the request context lets onDestroy cancel the request through
		// the same context.
		asyncHttpClient.post(MeReviewListActivity.this, url, params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				showToast(R.string.msg_server_error);
				dimssProgressBar();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				// The raw response is only checked for the text "content"; if it is absent the
				// list is left as it was and a no-reviews toast is shown.
				if (responseString.indexOf("content")!=-1) {
					JsonParse jsonParse=new JsonParse(getApplicationContext());
					// The field is reassigned rather than filled in, which works because getCount
					// and getView read arrayListReview each time they run.
					arrayListReview = jsonParse.parseQueryAllReview(responseString);
					reviewAdapter.notifyDataSetChanged();
					Log.i(TAG, "获取我的评论成功");
				}
				else
				{
					showToast("还没有评论呐");
				}
				// The dialog is closed on both outcomes, which also stops the timer thread by
				// clearing its flag.
				dimssProgressBar();
			}
		});
	}
	
	
	/****************************************************************************************************
	 *查询所有商品评论接口
	 ****************************************************************************************************/
	private void queryAllProductReview(){
		showProgressBar();
		// Same flow as the shop query, but with the product review path and the product parser.
		String url=getString(R.string.interface_url)+getString(R.string.interface_query_all_product_replay_review);
		RequestParams params = new RequestParams();
		UserMsgUtil userMsgUtil=new UserMsgUtil(getApplicationContext());
		params.add("reportUser", userMsgUtil.getUserName());
		asyncHttpClient.post(MeReviewListActivity.this, url, params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				showToast(R.string.msg_server_error);
				dimssProgressBar();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				if (responseString.indexOf("content")!=-1) {
					JsonParse jsonParse=new JsonParse(getApplicationContext());
					arrayListReview = jsonParse.parseQueryAllProductReview(responseString);
					reviewAdapter.notifyDataSetChanged();
					Log.i(TAG, "获取我的评论成功");
				}
				else
				{
					showToast("还没有评论呐");
				}
				dimssProgressBar();
			}
		});
	}
	
	@Override
	public void getMessage(String jsonData) {
	}

	//显示的的评论
	 class ReviewAdapter extends BaseAdapter{
		private LayoutInflater layoutInflater;
		private Context context;
		public ReviewAdapter(Context context) {
			layoutInflater=LayoutInflater.from(context);
			this.context=context;
		}
		
		@Override
		public int getCount() {
			// The row count follows whatever list arrayListReview holds at the moment, so a list
			// replaced by a query is picked up on the next notify.
			return arrayListReview.size();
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
			ViewHolderReview viewHolder = null;
			// Rows are recycled: a new view is inflated and its child views cached in a holder
			// only when none is given to reuse.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.listview_item_review_list, null);
				viewHolder = new ViewHolderReview();
				viewHolder.tvUser=(TextView) convertView.findViewById(R.id.tvUser);
				viewHolder.tvContent=(TextView) convertView.findViewById(R.id.tvContent);
				viewHolder.tvThanks=(TextView) convertView.findViewById(R.id.tvThank);
				viewHolder.tvShopName=(TextView) convertView.findViewById(R.id.tvReviewShoName);
				viewHolder.tvUserTime=(TextView) convertView.findViewById(R.id.tvTime);
				viewHolder.tvShopTime=(TextView) convertView.findViewById(R.id.tvShopTime);
				viewHolder.tvShopNameTitle=(TextView) convertView.findViewById(R.id.tvShopNameTitle);
				viewHolder.btnDel=(LinearLayout) convertView.findViewById(R.id.btnDel);
				viewHolder.ratingBar=(RatingBar) convertView.findViewById(R.id.ratingBar1);
				viewHolder.levelLayout=(LinearLayout) convertView.findViewById(R.id.levelLayout);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderReview) convertView.getTag();
			}
			// When a product name is present it is shown in brackets after the shop title, for
			// example "Shop (Tea)"; an empty name shows the title alone.
			if (!arrayListReview.get(position).get("productName").toString().equals("")) {
				viewHolder.tvShopNameTitle.setText(arrayListReview.get(position).get("shopNameTitle").toString()+"("+arrayListReview.get(position).get("productName").toString()+")");
			}else {
				viewHolder.tvShopNameTitle.setText(arrayListReview.get(position).get("shopNameTitle").toString());
			}
			
			viewHolder.tvUser.setText(arrayListReview.get(position).get("reportUser").toString());
			viewHolder.tvContent.setText(arrayListReview.get(position).get("content").toString());
			viewHolder.tvUserTime.setText(arrayListReview.get(position).get("createDate").toString());
			// The touch listener consumes every touch so the stars cannot be changed by hand;
			// setIsIndicator below makes the bar display-only as well.
			viewHolder.ratingBar.setOnTouchListener(new View.OnTouchListener() {
				@Override               
				public boolean onTouch(View v, MotionEvent event) {  
					return true;                  
				}              
			  });  
			
			viewHolder.ratingBar.setIsIndicator(true);
			// The score must be an integer string or parseInt throws and the row fails to render.
			viewHolder.ratingBar.setRating(Integer.parseInt(arrayListReview.get(position).get("productScore").toString()));
			
			// The delete button is hidden only when showDel is exactly "-1"; any other value shows
			// it.
			if (arrayListReview.get(position).get("showDel").toString().equals("-1")) {
				viewHolder.btnDel.setVisibility(View.GONE);
			}else {
				viewHolder.btnDel.setVisibility(View.VISIBLE);
			}
			
			int levelCount[]=showLevelImage(Integer.parseInt(arrayListReview.get(position).get("userLevelScore").toString()));
			// A recycled row still holds the icons of its previous review, so they are removed
			// before the new ones are added.
			viewHolder.levelLayout.removeAllViews();
			if (levelCount[0]>0) {
				for (int i = 0; i <levelCount[0] ; i++) {
					ImageView ivLevel=new ImageView(context);
					ivLevel.setImageResource(R.drawable.gold);
					viewHolder.levelLayout.addView(ivLevel);
				}
			}
			if (levelCount[1]>0) {
				for (int i = 0; i <levelCount[1] ; i++) {
					ImageView ivLevel=new ImageView(context);
					ivLevel.setImageResource(R.drawable.silver);
					viewHolder.levelLayout.addView(ivLevel);
				}
			}
			if (levelCount[2]>0) {
				for (int i = 0; i <levelCount[2] ; i++) {
					ImageView ivLevel=new ImageView(context);
					ivLevel.setImageResource(R.drawable.cuprum);
					viewHolder.levelLayout.addView(ivLevel);
				}
			}
			return convertView;
		}

	}
	 class ViewHolderReview {
		 public TextView tvUser,tvContent,tvThanks,tvShopName,tvUserTime,tvShopTime,tvShopNameTitle;
		 public LinearLayout btnDel;//删除按钮
		 public RatingBar ratingBar;
		 public LinearLayout levelLayout;
		}
	 
		//这里使用到求根公式来计算
		public int calculateLevel(double levelScore)
		{
			// Solves x² + 4x − levelScore/10 = 0 and keeps the positive root, truncated; for 15960
			// the term is 16 + 6384 = 6400, its root is 80, and (−4 + 80) / 2 gives level 38.
			double a=1,b=4;
			double c=-(levelScore/10);
			double temp=Math.pow(b, 2)-4*a*c;
			double value=(-b+Math.sqrt(temp))/(2*a);
			return  (int)value;
		}
		
		/**
		 * Splits the level into 25s as gold, the rest into 5s as silver, and the remainder as
		 * copper; level 38 gives 1 gold, then 13 left gives 2 silver and 3 copper, and level 30
		 * gives 1 gold and 1 silver.
		 */
		public int[] showLevelImage(int levelScore)
		{
			int[] levelCount=new int[3];
			int score=calculateLevel(levelScore);
			int goldeAfterRemainLevel=0;
			int silverAfterRemainLevel=0;
			int goleLevelCount=0;
			int silverLevelCount=0;
			// Both branches set the gold count the same way; the else branch only adds the silver
			// and copper counts, which stay 0 when the level is a multiple of 25.
			if (score%25==0) {
				goleLevelCount=score/25;
				levelCount[0]=goleLevelCount;  
			}else {
				goleLevelCount=score/25;
				levelCount[0]=goleLevelCount;  
				goldeAfterRemainLevel=score%25;
				if (goldeAfterRemainLevel%5==0) {
					silverLevelCount=goldeAfterRemainLevel/5;
					levelCount[1]=silverLevelCount;  
				}else {
					silverLevelCount=goldeAfterRemainLevel/5;
					levelCount[1]=silverLevelCount;  
			        silverAfterRemainLevel=goldeAfterRemainLevel%5;		
			        levelCount[2]=silverAfterRemainLevel;  
				}
			}
			
			return levelCount;
		}
	 
	/**
	 *销毁时取消网络请求
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests still running for this activity are cancelled, so their callbacks do not touch
		// the finished screen, and an open dialog is closed.
		asyncHttpClient.cancelRequests(this, true);
		dimssProgressBar();
	}
	
    /**
     * 1 设置progressBar可见性属性;
     * 2 设置progressBar 超时时间
     */
    private boolean showProgressBar=false;
    private int timeCount=0;
    /**
     * Timeout in seconds; the timer counts one per second and fires once the count passes this
     * value, about 61 seconds after showing.
     */
    private int timeOut=60;
	   
	/**
     * 初始化进度条
     */
    public void initProgressBar() {
		progressDialog=new ProgressDialog(this);
		// Only a tap outside the dialog is blocked from closing it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (thread!=null) {
					if (thread.isAlive()&&thread.isInterrupted()) {
						thread.interrupt();
					}					
					Log.i(TAG,"线程已停止，线程状态："+thread.isAlive());
				}
			}
		});
	}
    
    /**
     * 显示进度条 同时开启计时线程
     */
    public void showProgressBar() {
		// Dismissing first means a dialog already open is closed and shown again instead of being
		// shown twice; the counter is reset so each request gets the full timeout.
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar=true;
		timeCount=0;
		// Each call starts a new timer thread that sleeps one second per loop and stops once the
		// flag is cleared.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (showProgressBar) {
						Thread.sleep(1000);
						timeCount++;
						if (timeCount>timeOut) {
							timeCount=0;
							showProgressBar=false;
							Message message=new Message();
							message.arg1=1;
							// The timer thread hands the timeout to a Handler rather than closing
							// the dialog itself, so the dialog and toast are handled on the thread
							// that created the Handler.
							handlerProgressBar.sendMessage(message);
						}
					}
					Log.i(TAG, "计时线程已停止！");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
    
    /**
     * 隐藏进度条 同时停止计时线程
     */
    public void dimssProgressBar() {
		// Clearing the flag first lets the timer thread leave its loop after its current sleep
		// instead of firing a late timeout.
		showProgressBar=false;
		progressDialog.dismiss();

	}
    
    /**
     * 进度条销毁Handler
     */
    private Handler handlerProgressBar=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1:
				dimssProgressBar();
				showToast(R.string.msg_conn_bad);
				break;
			}
		}
    };
    
}
