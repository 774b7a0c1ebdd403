/*
 * Shows one product review with its reply thread and posts a new reply to the server. The original
 * review arrives in the intent extras and is always row 0 of reviewRelpayData, and the inner
 * adapter draws that list. queryRevieAndReplay rebuilds the list from the server. A ProgressDialog
 * paired with a one-second watchdog thread limits each network wait: showProgressBar starts the
 * count, dimssProgressBar stops it through the volatile flag, and a timeout reaches the UI through
 * handlerProgressBar. A successful reply leads into a fresh query, and that query is what closes
 * the dialog.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * @function : 商城点评回复页面，该页面主要功能：编辑回复信息并发送到服务器
 * @access : public
 */
public class ReviewReplayProductActivity extends MyActivity {

	private static final String TAG = "ReviewReplayActivity";

	private ListView lvReviewReplay; // Listview
	private EditText etReplay; // 回复信息编辑框
	/**
	 * Rows drawn by ReviewReplayAdapter; each map needs non-null reportUser, content and
	 * createDate, because getView calls toString on all three.
	 */
	private ArrayList<HashMap<String, Object>> reviewRelpayData;
	private ReviewReplayAdapter reviewReplayAdapter;
	private String replyCommentId = "";
	private AsyncHttpClient asyncHttpClient;
	/**
	 * Runs on the main thread and maps msg.arg1 to a UI outcome: 0 server error, 1 reply accepted,
	 * 2 reply rejected, 3 no comments, 4 list refresh. Outcome 1 alone leaves the dialog open,
	 * because the query it starts closes it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 0: {
				showToast(R.string.msg_server_error); // 连接服务器异常
				dimssProgressBar();
				break;
			}
			case 1: {
				showToast(R.string.msg_replay_review_success); // 回复成功
				etReplay.setText("");
				queryRevieAndReplay();
				break;
			}
			case 2: {
				showToast(R.string.msg_replay_review_fail); // 回复失败
				dimssProgressBar();
				break;
			}
			case 3: {
				showToast("还没有评论呐");
				dimssProgressBar();
				break;
			}
			case 4: {
				//刷新点评和回复内容列表
				reviewReplayAdapter.notifyDataSetChanged();
				lvReviewReplay.setSelection(reviewRelpayData.size()); //滚动条始终处于底部
				dimssProgressBar();
				break;
			}
			default:
				break;
			}
		}
	};

	private ProgressDialog progressDialog; // 进度条
	/**
	 * Volatile because the watchdog thread reads it each loop while the main thread clears it in
	 * dimssProgressBar.
	 */
	private volatile boolean showProgressBar = false; // 控制进度条显示
	private int timeCount = 0; // 计时器
	/**
	 * Compared with timeCount after each one-second sleep, so the timeout fires on the 61st tick,
	 * about 61 seconds after showProgressBar.
	 */
	private int timeOut = 60; // 超时时长（秒）
	/**
	 * Holds whichever thread was started last, either the watchdog from showProgressBar or the
	 * sender from sendReplayMsgToServer_stop.
	 */
	private Thread thread;

	private Handler handlerProgressBar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 1: {
				dimssProgressBar();
				showToast(R.string.msg_conn_bad); // 连接超时
				break;
			}

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_replay);

		// Order matters: initParam finds the views that setListener and goWork use, and
		// initProgressBar must create the dialog before goWork calls showProgressBar.
		initParam();
		setListener();
		initProgressBar();
		goWork();
	}

	/**
	 * @function initParam
	 * @access private
	 */
	private void initParam() {
		// 获取replyCommentId
		replyCommentId = getIntent().getStringExtra("replyCommentId");
		// 设置标题名字
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.tv_title_review_replay);
		etReplay = (EditText) findViewById(R.id.etShopReplay);
		lvReviewReplay = (ListView) findViewById(R.id.lvReviewReplay);
	}

	/**
	 * @function setListener
	 * @access private
	 */
	private void setListener() {
		// 返回键返回上一层
		ImageView ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 回复按钮监听事件
		Button btnReplay = (Button) findViewById(R.id.btnReplay);
		btnReplay.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 回复内容不能为空
				if (etReplay.getText().toString().equals("")) {
					showToast(R.string.msg_input_replay_msg);
				} else {
					if (replyCommentId.equals("")) { // 提醒未添加任何评论
						showToast(R.string.msg_replay_review_fail);
					} else {
						if (HttpRequest
								.isNetworkConnected(getApplicationContext())) {
							showProgressBar(); // 显示进度条
							sendReplayMsgToServer();
						} else {
							showToast(R.string.msg_no_conn);// 未连接网络
						}
					}
				}
			}
		});
	}

	/**
	 * @function goWork
	 * @access private
	 */
	private void goWork() {
		// Row 0 is filled from the intent extras so the review is visible before the server
		// answers; each later query rebuilds this same first row.
		reviewRelpayData = new ArrayList<HashMap<String, Object>>();
		// 点评内容
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("reportUser", getIntent().getStringExtra("user")); // 名字
		item.put("content", getIntent().getStringExtra("userReview")); // 内容
		item.put("createDate", getIntent().getStringExtra("userTime")); // 时间
		reviewRelpayData.add(item);

		reviewReplayAdapter = new ReviewReplayAdapter(this);
		lvReviewReplay.setAdapter(reviewReplayAdapter);
		lvReviewReplay.setSelection(reviewRelpayData.size());
		asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.setTimeout(60 * 1000);
		showProgressBar(); // 显示进度条
		queryRevieAndReplay(); // 查询评论和回复信息
	}

	/**
	 * @function sendReplayMsgToServer_stop
	 * @access public
	 */
	public void sendReplayMsgToServer_stop() {
		// Posts the reply through HttpRequest on a plain background thread and reports to handler
		// instead of touching views. arg1 is 1 when the body contains true, 2 when it contains
		// false but not true, and 0 for any other body or an exception.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 接口地址
				String path = getString(R.string.interface_url)
						+ getString(R.string.interface_replay_shop_product_review);

				Map<String, String> params = new HashMap<String, String>();
				//获取用户信息
				UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());			
				//评论ID
				params.put("productReply.commentId", replyCommentId);
				//回复内容
				params.put("productReply.content",
						etReplay.getText().toString());
				//回复人
				params.put("productReply.reportUser", userMsg.getUserName());
				//回复人类型：user或shop
				params.put("productReply.userType", "user");
				//被回复人
				params.put("productReply.replyUser", getIntent()
						.getStringExtra("user"));

				Message serverBackMsg = new Message();
				String strBackMsg;

				try {
					strBackMsg = HttpRequest.sendPostRequestBackString(path,
							params, "UTF-8");

					if (strBackMsg.indexOf("true") != -1) { // 回复成功
						serverBackMsg.arg1 = 1;
						Log.i(TAG, "回复成功");
					} else if (strBackMsg.indexOf("false") != -1) { // 回复失败
						serverBackMsg.arg1 = 2;
						Log.i(TAG, "回复失败");
					} else {
						serverBackMsg.arg1 = 0;
						Log.i(TAG, "回复失败————");
					}
				} catch (Exception e) {
					serverBackMsg.arg1 = 0; // 连接服务器异常
					Log.e(TAG, "回复评论失败，连接服务器异常");
					e.printStackTrace();
				}

				handler.sendMessage(serverBackMsg);
			}
		});
		thread.start();
	}

	/**
	 * Posts the same productReply fields asynchronously. Success depends only on the body
	 * containing true: the input is cleared and the thread reloaded, and that reload closes the
	 * dialog. Any other body, or a failure, closes the dialog at once.
	 */
	private void sendReplayMsgToServer() {
		// 接口地址
		String url = getString(R.string.interface_url)
				+ getString(R.string.interface_replay_shop_product_review);
		RequestParams params = new RequestParams();
		//获取用户信息
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());			
		//评论ID
		params.put("productReply.commentId", replyCommentId);
		//回复内容
		params.put("productReply.content", etReplay.getText().toString());
		//回复人
		params.put("productReply.reportUser", userMsg.getUserName());
		//回复人类型：user或shop
		params.put("productReply.userType", "shop");
		//被回复人
		params.put("productReply.replyUser", getIntent().getStringExtra("user"));

		asyncHttpClient.post(ReviewReplayProductActivity.this, url, params,
				new JsonHttpResponseHandler() {
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable e) {
						showToast(R.string.msg_server_error); // 服务器异常
						Log.e(TAG, "连接服务器异常,code:" + statusCode);
						dimssProgressBar();
					}

					public void onSuccess(int statusCode, Header[] headers,
							String responseBody) {
						if (responseBody.indexOf("true") != -1) { // 回复成功
							showToast(R.string.msg_replay_review_success); // 回复成功
							etReplay.setText("");
							queryRevieAndReplay();
							Log.i(TAG, "回复成功");
						} else {
							showToast(R.string.msg_replay_review_fail); // 回复失败
							dimssProgressBar();
						}
					}
				});
	}

	/** 初始化进度条 */
	public void initProgressBar() {
		progressDialog = new ProgressDialog(this);
		// 设置后，点击进度条外部不会关闭进度条
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (thread != null) {
							if (thread.isAlive()
									&& thread.isInterrupted() == true) {
								thread.interrupt(); // 中断线程
							}
							Log.i(TAG, "线程已停止，线程状态：" + thread.isAlive());
						}

					}
				});
	}

	/** 开启进度条 */
	public void showProgressBar() {
		// Dismissing first resets a dialog that may still be showing from an earlier call; this
		// also fires the dismiss listener set in initProgressBar.
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar = true;
		timeCount = 0;
		// Each call starts a new watchdog thread and stops the one before it.
		if (thread != null) {
			thread.interrupt();
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The flag is read once a second, so dimssProgressBar ends this loop within
					// about a second without interrupting the thread.
					while (showProgressBar) {
						Thread.sleep(1000); // 休眠1秒
						timeCount++;
						// timeCount is reset here, when the timeout fires, and when the bar is shown.
						if (timeCount > timeOut) {
							timeCount = 0;
							// Clearing the flag ends this loop after the timeout message;
							// handlerProgressBar then closes the dialog on the main thread.
							showProgressBar = false;
							Message msg = new Message();
							msg.arg1 = 1; // 超时
							handlerProgressBar.sendMessage(msg);
						}
					}
					Log.i(TAG, "计时线程已停止！");
				} catch (InterruptedException e) {
					// An interrupt from a later showProgressBar call arrives here during sleep and
					// ends the old watchdog.
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/** 关闭进度条 */
	public void dimssProgressBar() {
		// The flag is cleared before dismissing, so the watchdog exits even when the dialog is
		// already hidden, as it can be when onDestroy calls this.
		showProgressBar = false;
		progressDialog.dismiss();
	}

	@Override
	public void getMessage(String serverMsg) {
	}

	/**
	 * Reloads the whole thread for the comment id read again from the intent extras. A body
	 * containing commentId counts as a result: the list is cleared, the review from the extras
	 * goes back in as row 0, and the replies parsed by JsonParse follow it. Both callbacks close
	 * the dialog.
	 */
	private void queryRevieAndReplay() {
		// 接口地址
		String url = getString(R.string.interface_url)
				+ getString(R.string.interface_query_shop_product_review);
		RequestParams params = new RequestParams(); // 接口参数
		params.add("commentId", getIntent().getStringExtra("replyCommentId")); // 评论ID
		asyncHttpClient.post(ReviewReplayProductActivity.this, url, params,
				new JsonHttpResponseHandler() {
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable e) {
						showToast("获取评论信息失败");
						Log.e(TAG, "连接服务器异常,code:" + statusCode);
						dimssProgressBar();
					}

					public void onSuccess(int statusCode, Header[] headers,
							String responseBody) {
						Message serverBackMsg = new Message();
						if (responseBody.indexOf("commentId") != -1) { // 查询成功
							// Clearing first stops repeated reloads, such as the one after each
							// reply, from duplicating rows.
							reviewRelpayData.clear();
							// 点评内容
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("reportUser", getIntent().getStringExtra(
									"user")); // 名字
							item.put("content", getIntent().getStringExtra(
									"userReview")); // 内容
							item.put("createDate", getIntent().getStringExtra(
									"userTime")); // 时间
							reviewRelpayData.add(item);
							//解析服务器返回JSON字符串
							ArrayList<HashMap<String, Object>> tempReplayData = new ArrayList<HashMap<String, Object>>();
							JsonParse jsonParse = new JsonParse(
									getApplicationContext());
							tempReplayData = jsonParse
									.parseQueryProductReviewAndReplay(responseBody);
							//刷新点评和回复内容列表
							reviewRelpayData.addAll(tempReplayData);
							reviewReplayAdapter.notifyDataSetChanged();
							lvReviewReplay.setSelection(reviewRelpayData.size());
							
						} else {
							showToast("亲，还没有评论信息呐");
						}
						dimssProgressBar();
					}
				});
	}

	// 自定义评论和回复信息适配器
	class ReviewReplayAdapter extends BaseAdapter {
		private Context context;

		public ReviewReplayAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return reviewRelpayData.size();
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
			ViewHolderReviewReplay holder;
			// Inflates a row only when no recycled view is offered, and keeps the three TextViews
			// in a tagged holder so reused rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listview_item_review_replay, null);

				holder = new ViewHolderReviewReplay();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderReviewReplay) convertView.getTag();
			}
			holder.tvName.setText(reviewRelpayData.get(position)
					.get("reportUser").toString());
			holder.tvContent.setText(reviewRelpayData.get(position)
					.get("content").toString());
			holder.tvTime.setText(reviewRelpayData.get(position)
					.get("createDate").toString());

			return convertView;
		}
	}

	class ViewHolderReviewReplay {
		public TextView tvName;
		public TextView tvContent;
		public TextView tvTime;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests started with this activity as context, interrupting any still running;
		// dimssProgressBar then clears the flag that keeps the watchdog looping.
		asyncHttpClient.cancelRequests(this, true);
		dimssProgressBar();
	}
}
