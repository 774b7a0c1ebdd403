/*
 * Shows one original comment followed by its replies, and lets a logged-in user post a new reply
 * to it. onCreate reads the intent, wires the buttons and the progress dialog, then goWork puts
 * the original comment, built from intent extras, into the list and fetches the replies. The
 * "replayType" extra chooses between the shop and the product request pair. A successful send
 * clears the input and reloads through the matching query method. The list reviewRelpayData backs
 * the adapter, and each successful query rebuilds it with the original comment first. Each request
 * also opens a dialog guarded by a background timer that can close it through handlerProgressBar.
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

import org.apache.http.Header;

public class MeReplayReviewActivity extends MyActivity {
	private static final String TAG = "ReviewReplayActivity";
	private ListView lvReviewReplay;
	private ReviewReplayAdapter reviewReplayAdapter;
	private EditText etReplay;// 回复的消息

	private AsyncHttpClient asyncHttpClient;
	/**
	 * Starts as "" but is overwritten in initParam from the "replyCommentId" extra; the reply
	 * button refuses to send while it equals "".
	 */
	private String replyCommentId = "";// 对方评论的id
	private ArrayList<HashMap<String, Object>> reviewRelpayData;// 数据集合
	private ProgressDialog progressDialog;// 进度条
	/**
	 * Volatile because the main thread writes it in showProgressBar and dimssProgressBar while the
	 * timer thread reads it as its loop condition.
	 */
	private volatile boolean showProgressBar = false;// 进度条显示状态
	/**
	 * Seconds counted by the timer thread; it is reset to 0 each time a new dialog is shown.
	 */
	private int timeCount = 0; // 计时器
	/**
	 * Compared with timeCount using ">", so the dialog is force-closed only after the 61st
	 * one-second tick, about 61 seconds.
	 */
	private int timeOut = 60;// 设置超时
	private Thread thread;// 线程

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_replay_review);
		initParam();
		setListener();
		initProgressBar();
		goWork();
	}

	private void initParam() {// 初始化变量

		replyCommentId = getIntent().getStringExtra("replyCommentId");// 取出点击的回复对象的评论的id
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("评论回复");
		etReplay = (EditText) findViewById(R.id.etShopReplay);
		lvReviewReplay = (ListView) findViewById(R.id.lvReviewReplay);
	}

	private void setListener() {// 设置返回按钮和回复按钮监听事件
		ImageView ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		Button btnReplay = (Button) findViewById(R.id.btnReplay);
		btnReplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: empty text, then missing comment id, then login, then
				// connectivity; only when all pass does the dialog open and a request go out.
				if (etReplay.getText().toString().equals("")) {
					showToast(R.string.msg_input_replay_msg);
				} else if (replyCommentId.equals("")) {
					showToast(R.string.msg_replay_review_fail);
				} else {

					UserMsgUtil userMsgUtil = new UserMsgUtil(getApplicationContext());
					if (!userMsgUtil.getLogin()) {
						showToast("请登录!");
						return;
					}

					// Only the exact value "shop" picks the shop endpoints; any other value is
					// treated as a product comment.
					if (getIntent().getStringExtra("replayType")
							.equals("shop")) {// 回复商店评论
						if (HttpRequest
								.isNetworkConnected(getApplicationContext())) {
							showProgressBar();
							sendReplayShopMsgToServer();
						} else {
							showToast(R.string.msg_no_conn);
						}

					} else {// 回复商品评论

						if (HttpRequest
								.isNetworkConnected(getApplicationContext())) {
							showProgressBar();
							sendReplayProductMsgToServer();
						} else {
							showToast(R.string.msg_no_conn);
						}
					}
				}
			}
		});
	}

	private void goWork() {
		// 设置数据适配器
		reviewRelpayData = new ArrayList<HashMap<String, Object>>();
		// This first row holds the original comment under the same keys the adapter reads
		// (nickName, content, createDate), so it renders like a reply row.
		HashMap<String, Object> map_temp = new HashMap<String, Object>();
		map_temp.put("reportUser",
				getIntent().getStringExtra("user"));
		map_temp.put("content",
				getIntent().getStringExtra("userReview"));
		map_temp.put("createDate",
				getIntent().getStringExtra("userTime"));
		map_temp.put("nickName",
				getIntent().getStringExtra("nickName"));

		reviewRelpayData.add(map_temp);

		reviewReplayAdapter = new ReviewReplayAdapter(this);
		lvReviewReplay.setAdapter(reviewReplayAdapter);
		lvReviewReplay.setSelection(reviewRelpayData.size());
		// 从服务器获取评论的回复
		asyncHttpClient = new AsyncHttpClient();
		// The HTTP timeout is 5 seconds, much shorter than the 60-second dialog timer, so a
		// stalled request normally ends through onFailure first.
		asyncHttpClient.setTimeout(5 * 1000);
		if (getIntent().getStringExtra("replayType").equals("shop")) {
			if (HttpRequest.isNetworkConnected(getApplicationContext())) {
				showProgressBar();
				queryShopReview();
			} else {
				showToast(R.string.msg_no_conn);
			}
		} else {
			if (HttpRequest.isNetworkConnected(getApplicationContext())) {
				showProgressBar();
				queryProductReview();
			} else {
				showToast(R.string.msg_no_conn);
			}
		}
	}

	private void sendReplayShopMsgToServer() {
		String url = getString(R.string.interface_url)
				+ getString(R.string.interface_shop_replay_review);
		RequestParams params = new RequestParams();
		new UserMsgUtil(getApplicationContext());
		System.out
				.println("======" + getIntent().getStringExtra("replyUser"));
		// Form fields are prefixed "shopReply."; the product variant sends the same five fields
		// under "productReply.".
		params.put("shopReply.commentId", replyCommentId);
		params.put("shopReply.content",
				etReplay.getText().toString());
		params.put("shopReply.reportUser", getIntent()
				.getStringExtra("reportUser"));
		params.put("shopReply.userType", getIntent()
				.getStringExtra("userType"));
		params.put("shopReply.replyUser", getIntent()
				.getStringExtra("replyUser"));
		Log.i(TAG, "userType:" + getIntent().getStringExtra("userType"));
		Log.i(TAG, "reportUser:" + getIntent().getStringExtra("reportUser"));
		Log.i(TAG, "replyUser:" + getIntent().getStringExtra("replyUser"));
		asyncHttpClient.post(MeReplayReviewActivity.this, url, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				showToast(R.string.msg_server_error);
				Log.e(TAG, "连接服务器异常,code:" + statusCode);
				dimssProgressBar();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				// Success is judged by a substring search, so any response body that contains
				// "true" anywhere counts as a successful reply.
				if (responseString.indexOf("true") != -1) {
					showToast(R.string.msg_replay_review_success);// 回复成功
					etReplay.setText("");// 清空评论框
					// The dialog stays open here because queryShopReview dismisses it when its own
					// response arrives, so one dialog covers both the send and the reload.
					queryShopReview();// 加载数据
					Log.i(TAG, "回复成功");
				} else {
					showToast(R.string.msg_replay_review_fail);
					dimssProgressBar();
				}
			}
		});
	}

	private void sendReplayProductMsgToServer() {
		String url = getString(R.string.interface_url)
				+ getString(R.string.interface_replay_shop_product_review);
		new UserMsgUtil(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("productReply.commentId", replyCommentId);
		params.put("productReply.content",
				etReplay.getText().toString());
		params.put("productReply.reportUser", getIntent()
				.getStringExtra("reportUser"));
		params.put("productReply.userType",getIntent()
				.getStringExtra("userType"));
		params.put("productReply.replyUser",getIntent()
				.getStringExtra("replyUser"));
		asyncHttpClient.post(MeReplayReviewActivity.this, url, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				showToast(R.string.msg_server_error);
				Log.e(TAG, "连接服务器异常,code:" + statusCode);
				dimssProgressBar();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				// Same substring test as the shop path; on success queryProductReview reloads the
				// list and closes the dialog.
				if (responseString.indexOf("true") != -1) {
					showToast(R.string.msg_replay_review_success);// 回复成功
					etReplay.setText("");// 清空评论框
					queryProductReview();// 加载数据
					Log.i(TAG, "回复成功");
				} else {
					showToast(R.string.msg_replay_review_fail);
					dimssProgressBar();
				}
			}
		});

	}

	@Override
	public void getMessage(String msg) {

	}

	/**
	 * 设置进度条
	 */
	public void initProgressBar() {

		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		// Runs whenever the dialog closes, whether through dimssProgressBar, the back key or the
		// timeout handler.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				if (thread != null) {
					if (thread.isAlive() && thread.isInterrupted()) {
						thread.interrupt();
					}
					Log.i(TAG, "线程已停止，线程状态：" + thread.isAlive());
				}
			}
		});
	}

	/**
	 * 显示进度条，并启动计时线程，超时后关闭进度条并提示
	 */
	public void showProgressBar() {

		// showProgressBar is called before every request, so it first dismisses any dialog still
		// showing and then shows it again.
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar = true;
		timeCount = 0;
		// Interrupting the previous timer makes its sleep throw InterruptedException, which ends
		// that thread, so only the newest timer can fire the timeout.
		if (thread != null) {
			thread.interrupt();
		}
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The loop ends after the current sleep once dimssProgressBar clears the flag.
					// It also ends after the timeout message, because this thread clears the flag
					// itself first.
					while (showProgressBar) {
						Thread.sleep(1000);
						timeCount++;
						if (timeCount > timeOut) {
							timeCount = 0;
							showProgressBar = false;

							// The dialog cannot be closed from this thread, so the timeout is
							// posted to handlerProgressBar with arg1 = 1.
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

	/**
	 * 关闭进度条
	 */
	public void dimssProgressBar() {

		// Clearing the flag first lets the timer loop stop on its next check, so a stale timer
		// does not close a later dialog.
		showProgressBar = false;
		progressDialog.dismiss();
	}

	/**
	 * 根据评论的id获取评论的回复数据
	 */
	private void queryShopReview() {// 根据评论id获取评论的回复数据

		String url = getString(R.string.interface_url)
				+ getString(R.string.interface_query_review_replay_by_id);
		RequestParams params = new RequestParams();

		// The key is read again from the intent rather than from replyCommentId; both hold the
		// same extra.
		params.add("commentId", getIntent()
				.getStringExtra("replyCommentId"));
		asyncHttpClient.post(MeReplayReviewActivity.this, url, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				showToast("获取评论信息失败");
				Log.e(TAG, "连接服务器异常,code:" + statusCode);
				dimssProgressBar();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				// The list is rebuilt only when the body contains "commentId". Otherwise the rows
				// already shown stay and only a toast appears.
				if (responseString.indexOf("commentId") != -1) {
					// Clearing and then re-adding the original comment keeps it as row 0 after
					// every reload, so a second reload does not duplicate it.
					reviewRelpayData.clear();// 清空数据集合
					// 添加原评论数据
					HashMap<String, Object> map_temp = new HashMap<String, Object>();
					map_temp.put("reportUser",
							getIntent().getStringExtra("user"));
					map_temp.put("content",
							getIntent().getStringExtra("userReview"));
					map_temp.put("createDate",
							getIntent().getStringExtra("userTime"));
					map_temp.put("nickName",
							getIntent().getStringExtra("nickName"));
					reviewRelpayData.add(map_temp);

					Log.i(TAG, responseString);
					ArrayList<HashMap<String, Object>> _arrayList_temp = new ArrayList<HashMap<String, Object>>();// 初始化临时数据集合
					JsonParse jsonParse = new JsonParse(getApplicationContext());
					_arrayList_temp = jsonParse
							.parseQueryShopReviewAndReplay(responseString);// 解析商店评论返回的json数据
					reviewRelpayData.addAll(_arrayList_temp);// 把临时数据添加到正式的数据集合中
					reviewReplayAdapter.notifyDataSetChanged();// 通知数据集合发生变化
					lvReviewReplay.setSelection(reviewRelpayData.size());// 定位到listview的最后一项
				} else {
					showToast("亲，还没有评论信息呐");
				}
				// Runs on both branches, so the dialog opened by goWork or by the send path is
				// always closed once a reply list response arrives.
				dimssProgressBar();
			}
		});
	}

	private void queryProductReview() {// 根据商品评论的id获取评论的回复

		String url = getString(R.string.interface_url)
				+ getString(R.string.interface_query_shop_product_review);
		RequestParams params = new RequestParams();
		params.add("commentId", getIntent()
				.getStringExtra("replyCommentId"));
		asyncHttpClient.post(MeReplayReviewActivity.this, url, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {

				showToast("获取评论信息失败");
				Log.e(TAG, "连接服务器异常,code:" + statusCode);
				dimssProgressBar();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				// Same rule as the shop query: without "commentId" in the body the current rows
				// are kept.
				if (responseString.indexOf("commentId") != -1) {
					reviewRelpayData.clear();// 清空数据集合
					// 添加原评论数据
					HashMap<String, Object> map_temp = new HashMap<String, Object>();
					map_temp.put("reportUser",
							getIntent().getStringExtra("user"));
					map_temp.put("content",
							getIntent().getStringExtra("userReview"));
					map_temp.put("createDate",
							getIntent().getStringExtra("userTime"));
					map_temp.put("nickName",
							getIntent().getStringExtra("nickName"));
					reviewRelpayData.add(map_temp);

					ArrayList<HashMap<String, Object>> _arrayList_temp = new ArrayList<HashMap<String, Object>>();// 初始化临时数据集合
					JsonParse jsonParse = new JsonParse(getApplicationContext());
					_arrayList_temp = jsonParse
							.parseQueryProductReviewAndReplay(responseString);// 解析商品评论返回的json数据
					reviewRelpayData.addAll(_arrayList_temp);// 把临时数据添加到正式的数据集合中
					reviewReplayAdapter.notifyDataSetChanged();// 通知数据集合发生变化
					lvReviewReplay.setSelection(reviewRelpayData.size());// 定位到listview的最后一项
				} else {
					showToast("亲，还没有评论信息呐");
				}
				dimssProgressBar();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests were posted with this activity as their context, so this cancels those still
		// running with interruption, and their callbacks do not touch the closing screen.
		asyncHttpClient.cancelRequests(this, true);
		// Clears the flag so any timer thread exits its loop after its current sleep.
		dimssProgressBar();
	}

	class ReviewReplayAdapter extends BaseAdapter {
		private Context context;

		public ReviewReplayAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Row count follows the shared list directly, so notifyDataSetChanged after each
			// rebuild is enough to refresh the view.
			return reviewRelpayData.size();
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
			ViewHolderReviewReplay vh = null;
			// A new row view is inflated only when no recycled view is passed in; recycled views
			// reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listview_item_review_replay, null);
				vh = new ViewHolderReviewReplay();

				vh.tvName = (TextView) convertView.findViewById(R.id.tvName);
				vh.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				vh.tvTime = (TextView) convertView.findViewById(R.id.tvTime);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolderReviewReplay) convertView.getTag();
			}

			// Each row calls toString on the nickName, content and createDate values, so every map
			// in the list must have all three keys.
			vh.tvName.setText(reviewRelpayData.get(position)
					.get("nickName").toString());// 显示评论者的昵称
			vh.tvContent.setText(reviewRelpayData.get(position)
					.get("content").toString());// 显示评论信息
			vh.tvTime.setText(reviewRelpayData.get(position)
					.get("createDate").toString());// 显示评论时间

			return convertView;
		}

	}

	class ViewHolderReviewReplay {
		public TextView tvName;// 显示用户姓名
		public TextView tvContent;// 显示评论内容
		public TextView tvTime;// 显示评论的创建时间

	}

	/**
	 * Built on the main thread without a Looper argument, so handleMessage runs on the main thread
	 * and may close the dialog and show a toast.
	 */
	private Handler handlerProgressBar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {

			// arg1 = 1 is sent only by the timer thread when the count passes timeOut; other
			// values are ignored.
			case 1:
				dimssProgressBar();
				showToast(R.string.msg_conn_bad);
				break;

			default:
				break;
			}
		}
	};
}
