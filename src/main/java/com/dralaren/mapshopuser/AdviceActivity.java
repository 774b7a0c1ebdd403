/*
 * Collects feedback text and posts it, with the stored server user name, on a background thread.
 * The outcome comes back to the UI as a Message whose arg1 is handled by a main-thread Handler. A
 * progress dialog covers the request. A second thread counts seconds while the shared
 * showProgressBar flag stays true, and after timeOut seconds it dismisses the dialog and warns of
 * a bad connection. Dismissing the dialog by any path interrupts the send thread if it is still
 * running.
 */
package com.dralaren.mapshopuser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaren.util.HttpRequest;
import com.dralaren.util.UserMsgUtil;

import java.util.HashMap;
import java.util.Map;

public class AdviceActivity extends MyActivity implements OnClickListener {

	private static final String TAG = "AdviceActivity";
	private ImageView ivBtnBack;
	private Button ivBtnFinish;
	private EditText etAdvice;
	private ProgressDialog progressDialog;
	private Thread thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);

		initParam();
		setListener();
	}

	private void initParam() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.tv_advice);
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		ivBtnFinish = (Button) findViewById(R.id.ivBtnFinish);
		etAdvice = (EditText) findViewById(R.id.etAdvice);

		ivBtnFinish.setVisibility(View.VISIBLE);
		initProgressBar();
	}

	private void setListener() {
		ivBtnBack.setOnClickListener(this);
		ivBtnFinish.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivBtnBack:
			this.finish();
			break;
		case R.id.ivBtnFinish:
			// Only an exactly empty string is rejected, so whitespace-only feedback is still sent.
			if (etAdvice.getText().toString().equals("")) {
				showToast(R.string.msg_input_advice);
			} else {
				if (HttpRequest.isNetworkConnected(getApplicationContext())) {
					showProgressBar();
					sendAdviceToServer();
				} else {
					showToast(R.string.msg_no_conn);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发送意见给服务器
	 */
	private void sendAdviceToServer() {
		thread = new Thread(new Runnable() {
			public void run() {
				// The blocking HTTP post runs here because Android does not allow network calls on
				// the main thread.
				UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
				String path = getString(R.string.interface_url)
						+ getString(R.string.interface_send_advice);
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromWho", userMsg.getServerUserName());
				params.put("content", etAdvice.getText().toString());

				Message serverBackMsg = new Message();
				try {
					String strBackMsg = HttpRequest.sendPostRequestBackString(
							path, params, "UTF-8");
					Log.i(TAG, strBackMsg);
					// The reply is classified by substring. Any reply containing "true" gives 0,
					// and that check comes first, so a reply holding both words counts as success.
					// Otherwise "false" gives 1, and anything else, or an exception, gives 2.
					if (strBackMsg.indexOf("true") != -1) {
						serverBackMsg.arg1 = 0;
					} else if (strBackMsg.indexOf("false") != -1) {
						serverBackMsg.arg1 = 1;
					} else {
						serverBackMsg.arg1 = 2;
					}
				} catch (Exception e) {
					serverBackMsg.arg1 = 2;
					Log.e(TAG, "发送意见反馈失败，连接服务器异常");
					e.printStackTrace();
				}
				// The handler was created on the main thread, so handleMessage runs there and may
				// touch the views.
				handler.sendMessage(serverBackMsg);
			}
		});
		thread.start();

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Case 0 closes the screen after success. Case 1 keeps it open so the text can be resent.
		// Case 2 covers unrecognised replies and connection errors.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 0:
				showToast(R.string.msg_send_advice_success);
				dimssProgressBar();
				finish();
				break;
			case 1:
				showToast(R.string.msg_send_advice_fail);
				dimssProgressBar();
				break;
			case 2:
				showToast(R.string.msg_server_error);
				dimssProgressBar();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 以下写实现进度条的方法
	 */
	public void initProgressBar() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (thread.isAlive() && !thread.isInterrupted()) {
					thread.interrupt();
				}
				Log.i(TAG, "线程已停止，线程状态：" + thread.isAlive());
			}
		});
	}

	public void showProgressBar() {
		progressDialog.dismiss();
		progressDialog.show();

		// Resetting the counter and flag gives each show a fresh timeout window.
		timeCount = 0;
		showProgressBar = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					// The loop sleeps one second per pass. With timeOut 60, timeCount reaches 61
					// on the 61st pass, which is the first value above 60. The timeout message is
					// then sent about 61 seconds after showing, and the cleared flag ends the
					// loop.
					while (showProgressBar) {
						Thread.sleep(1000);
						timeCount = timeCount + 1;
						if (timeCount > timeOut) {
							timeCount = 0;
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
		}).start();
	}

	private boolean showProgressBar = false;
	private int timeCount = 0;
	private int timeOut = 60;
	private Handler handlerProgressBar = new Handler() {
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
	};

	/**
	 * Clearing the flag lets the counting loop exit on its next wake, within a second. The dismiss
	 * fires the onDismiss listener set in initProgressBar.
	 */
	public void dimssProgressBar() {
		showProgressBar = false;
		progressDialog.dismiss();
	}

	// 以上为进度条的方法
	@Override
	public void getMessage(String serverMsg) {

	}
}
