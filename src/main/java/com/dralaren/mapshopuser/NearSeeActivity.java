/*
 * Shows the shops the user recently viewed, read from the local NearSeeDB table, and lets the user
 * page through them, open one or clear them all. onCreate finds the views, attaches listeners and
 * then loads the first page into nearSeeData, which NearSeeAdapter reads directly for every row.
 * Pulling up adds the next 50-record page, tracked by currentPage. Tapping a row copies its map
 * fields into extras for ShopDetailActivity. The clear button asks for confirmation, empties the
 * table and reloads the list. A progress dialog and a one-second timer thread are shared state
 * that the two Handlers act on from the UI thread.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaren.customview.MyDialog;
import com.dralaren.customview.PullToRefreshView;
import com.dralaren.db.NearSeeDB;
import com.dralaren.util.UserMsgUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
  * @ClassName: NearSeeActivity
  * @Description: 最近浏览记录
  *
 */
public class NearSeeActivity extends MyActivity{
	
	private static final String TAG = "NearSeeActivity";

	private ListView lvNearSee; // 最近浏览店铺列表
	private PullToRefreshView mPullToRefreshView; // 上拉加载,下拉刷新
	private Button ivBtnFinish; // 是否清空
	private MyDialog delDialog;
	
	private ArrayList<HashMap<String, Object>> nearSeeData; // 要显示的数据
	private NearSeeAdapter nearSeeAdapter; // listView适配器
	/**
	 * Number of the last page already in the list; it starts at 1 because queryNearSee loads
	 * offset 0 at start, and queryNextPageRecord advances it and clamps it to the page count.
	 */
	private int currentPage = 1;
	
	private ProgressDialog progressDialog; // 进度条
	
	private Thread thread;
	
	/**
	 * The order matters: initParam must find the views before setListener attaches to them, and
	 * goWork then builds the adapter and loads the data.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_see);
		
		initParam();
		setListener();
		goWork();
	}
	
	/**
	 * 初始化参数
	 */
	private void initParam() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.near_see_tv_tiltle);
		lvNearSee = (ListView) findViewById(R.id.lvNearSee);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		ivBtnFinish = (Button) findViewById(R.id.ivBtnFinish);
		
		// The dialog is built once here, so showProgressBar and dimssProgressBar always work on
		// the same instance.
		initProgressBar();
	}
	
	/**
	 * 设置监听
	 */
	private void setListener() {
		findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 清空列表
		ivBtnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delDialog = new MyDialog(NearSeeActivity.this, R.style.MyDialog);
				delDialog.setYesListen(new MyDialog.OnCustomDialogBackListener() {
					@Override
					public void backMessage(boolean backValue) {
						// 清空数据库中的记录
						NearSeeDB nearSeeDB = new NearSeeDB(getApplicationContext());
						// The table is emptied and then re-queried from offset 0, so the list
						// shows what is actually stored rather than being cleared by hand.
						nearSeeDB.deleteAll();
						nearSeeData = nearSeeDB.query(0);
						nearSeeAdapter.notifyDataSetChanged();
						
						delDialog.dismiss();
						showToast("删除成功");
					}
				});
				delDialog.setCancelListen(new MyDialog.OnCustomDialogBackListener() {
					@Override
					public void backMessage(boolean backValue) {
						delDialog.dismiss();
					}
				});
				// 显示提示框,设置回调方法与显示文本
				delDialog.show();
				delDialog.setYesButtonText("确定");
				delDialog.setMsg("确定删除吗？");
			}
		});
		
		// 点击店铺
		lvNearSee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// 点击店铺是否是从收藏进入的
				UserMsgUtil userMsgUtil = new UserMsgUtil(getApplicationContext());
				userMsgUtil.setIsCollect(true);
				
				// 进入店铺详情页面
				Intent intentShopIndex = new Intent(getApplicationContext(), ShopDetailActivity.class);
				// Extras come from the row's map by list position; a missing key makes toString()
				// throw a NullPointerException.
				intentShopIndex.putExtra("shopId", nearSeeData.get(arg2).get("shopId").toString());
				intentShopIndex.putExtra("shopName", nearSeeData.get(arg2).get("shopName").toString());
				intentShopIndex.putExtra("telephone", nearSeeData.get(arg2).get("shopTel").toString());
				intentShopIndex.putExtra("shopImg", nearSeeData.get(arg2).get("shopImage").toString());
				intentShopIndex.putExtra("address", nearSeeData.get(arg2).get("shopAddress").toString());
				intentShopIndex.putExtra("shopScore", nearSeeData.get(arg2).get("shopScore").toString());
				// Latitude and longitude are sent as fixed "0.0" strings, not taken from the row.
				intentShopIndex.putExtra("shopLatitude", "0.0");
				intentShopIndex.putExtra("shopLongitude", "0.0");
				startActivity(intentShopIndex);
			}
		});
		
		// 下拉刷新
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				// Pull-down reloads nothing; it only hides the header after 1000 ms.
				mPullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mPullToRefreshView.onHeaderRefreshComplete();
					}
				}, 1000);
			}
		});
		
		// 上拉加载更多
		mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				mPullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// View.postDelayed runs this on the UI thread after one second, so the
						// adapter is changed there; the footer closes only after the page is
						// added.
						queryNextPageRecord();
						mPullToRefreshView.onFooterRefreshComplete();
					}
				}, 1000);
			}
		});
	}
	
	/**
	 * 运行
	 */
	private void goWork() {
		// The adapter reads this outer field on every call, so when queryNearSee replaces the
		// list, notifyDataSetChanged is enough to show the new rows.
		nearSeeData = new ArrayList<HashMap<String, Object>>();
		nearSeeAdapter = new NearSeeAdapter(NearSeeActivity.this);
		lvNearSee.setAdapter(nearSeeAdapter);
		
		ivBtnFinish.setText("清空");
		ivBtnFinish.setVisibility(View.VISIBLE);
		
		// 从本地中查询最近浏览店铺
		queryNearSee();
	}
	
	/**
	 * Unlike NoteActivity, this screen loads its list once in onCreate, so coming back to it does
	 * not reload the records.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * 查看最近浏览记录
	 */
	private void queryNearSee() {
		NearSeeDB nearSeeDB = new NearSeeDB(getApplicationContext());
		// Replaces the whole list with the records from offset 0, the first page.
		nearSeeData = nearSeeDB.query(0);
		nearSeeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 查看下一页
	 */
	private void queryNextPageRecord() {
		// 从数据库中查询，看有没有下一页
		NearSeeDB nearSeeDB = new NearSeeDB(getApplicationContext());
		int nearSeeSize = nearSeeDB.queryCount(); // 获取总记录数
		int pageCount = 50;
		// Ceiling division: 120 records gives 120/50 = 2 with remainder 20, so there are 3 pages;
		// 100 records gives exactly 2.
		int totalpage = nearSeeSize % pageCount == 0 ? nearSeeSize / pageCount : nearSeeSize / pageCount + 1; // 获取总页数
		// With no records the division gives 0 pages, so the count is raised to 1 and page 1 is
		// treated as already loaded.
		if (totalpage < 1) {
			totalpage = 1;
		}
		
		currentPage++;
		// With 3 pages, pulls move currentPage to 2 and then 3; a fourth pull gives 4, which is
		// set back to 3 before returning, so repeated pulls load nothing twice.
		if (currentPage > totalpage) { // 如果超出最后一页，最后一页已加载过
			currentPage = totalpage;
			return;
		}
		
		// Page 2 starts at offset 50 and page 3 at offset 100.
		int offset = pageCount * (currentPage - 1);
		ArrayList<HashMap<String, Object>> tempList = nearSeeDB.query(offset);
		// New rows are appended, so the pages already loaded stay above them.
		nearSeeData.addAll(tempList);
		nearSeeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 
	 * @Description：封装数据的类
	 */
	class ViewHolderCollect {
		public TextView tvShopName; // 店铺名称
		public TextView tvShopType;
		public TextView tvShopAddress;
		public TextView tvTime;
		public ImageView ivShopImage; // 店铺图片
		
	}
	
	/**
	 * 
	 * @Description：listView适配器
	 */
	class NearSeeAdapter extends BaseAdapter {
		
		private Context context;

		public NearSeeAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return nearSeeData.size();
		}

		@Override
		public Object getItem(int arg0) {
			// getItem and getItemId carry no data; the click listener reads nearSeeData by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is stored as the row's tag, so a recycled row reuses its child views
			// without calling findViewById again.
			ViewHolderCollect viewHolderCollect;
			
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_collect, null);
				viewHolderCollect = new ViewHolderCollect();
				
				viewHolderCollect.tvShopName = (TextView) convertView.findViewById(R.id.tvShopName);
				viewHolderCollect.tvShopType = (TextView) convertView.findViewById(R.id.tvShopType);
				viewHolderCollect.tvShopAddress = (TextView) convertView.findViewById(R.id.tvShopAddress);
				viewHolderCollect.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				viewHolderCollect.ivShopImage = (ImageView) convertView.findViewById(R.id.ivShopImage);
				
				convertView.setTag(viewHolderCollect);
			}else{
				viewHolderCollect = (ViewHolderCollect) convertView.getTag();
			}
			
			// 显示内容
			viewHolderCollect.tvShopName.setText(nearSeeData.get(position).get("shopName").toString());
			// The four text views are filled from the shopName, shopTel, shopAddress and shopScore
			// keys; any missing key throws on toString().
			viewHolderCollect.tvShopAddress.setText(nearSeeData.get(position).get("shopTel").toString());
			viewHolderCollect.tvTime.setText(nearSeeData.get(position).get("shopAddress").toString());
			viewHolderCollect.tvShopType.setText(nearSeeData.get(position).get("shopScore").toString());
			
			// 下载图片/加载图片
			if(nearSeeData.get(position).get("shopImage").toString().indexOf("http://") != -1 |
					nearSeeData.get(position).get("shopImage").toString().indexOf("HTTP://") != -1) {
				ImageLoader.getInstance().displayImage(nearSeeData.get(position).get("shopImage").toString(), viewHolderCollect.ivShopImage);
			}else{
				// Otherwise the path is treated as relative: for "a.jpg" the loader gets the
				// interface_url_image string followed by "upload/a.jpg".
				ImageLoader.getInstance().displayImage(getString(R.string.interface_url_image) + "upload/" + 
						nearSeeData.get(position).get("shopImage").toString(), viewHolderCollect.ivShopImage);	
			}
			
			return convertView;
		}
	}
	
	/**
	 * 初始化进度条
	 */
	public void initProgressBar() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(thread != null) {
					if(thread.isAlive() && thread.isInterrupted()) {
						thread.interrupt();
					}
					Log.i(TAG, "线程已停止，线程状态：" + thread.isAlive());
				}
			}
		});
	}
	
	/**
	 * Dispatches on msg.arg1: 0 refreshes the list, 1 shows the failure toast and empties the
	 * list, and -1 shows the server-error toast. All three hide the progress dialog; other values
	 * are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 0:
				dimssProgressBar();
				nearSeeAdapter.notifyDataSetChanged();
				break;
			case 1:
				showToast(R.string.collect_query_collect_fail);
				nearSeeData.clear();
				nearSeeAdapter.notifyDataSetChanged();
				dimssProgressBar();
				break;
			case -1: // 服务器异常
				showToast(R.string.msg_server_error);
				dimssProgressBar();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Written on the UI thread and read by the timer thread; the timer loop runs only while it is
	 * true.
	 */
	private boolean showProgressBar = false; // 是否显示进度条
	private int timeCount = 0; // 计时
	/**
	 * Counted in one-second ticks of the timer thread's sleep.
	 */
	private int timeOut = 60; // 超时（秒）
	/**
	 * Created during construction on the main thread, so the timer thread's message makes the
	 * dismiss and the toast run on the UI thread.
	 */
	private Handler handlerProgressBar = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1: // 时间到
				dimssProgressBar();
				showToast(R.string.msg_conn_bad); // 检测网络不好
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 显示进度条，并开始一个线程计算时间
	 */
	public void showProgressBar() {
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar = true;
		
		// 开始1个线程处理，时间到后隐藏进度条
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(showProgressBar) {
						Thread.sleep(1000); // 延时1秒
						timeCount++;
						// The check is strictly greater than 60, so the timeout fires on the 61st
						// tick, about 61 seconds after showProgressBar.
						if(timeCount > timeOut) { // 如果超时，则隐藏进度条
							timeCount = 0;
							// Clearing the flag ends the loop after this message, so only one
							// timeout message is sent.
							showProgressBar = false;
							// 发送消息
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
		}).start();
	}
	
	/**
	 * 隐藏进度条
	 */
	public void dimssProgressBar() {
		// The timer thread sees the cleared flag when its current sleep ends, so it stops within
		// about one second.
		showProgressBar = false;
		progressDialog.dismiss();
	}

	/**
	 * Left empty: this screen ignores messages delivered to this callback.
	 */
	@Override
	public void getMessage(String message) {
		
	}
	
}
