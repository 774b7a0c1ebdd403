/*
 * Changes the password. Local checks run first, then the change is posted on a background thread,
 * and the result returns through a main-thread Handler as arg1 0, 1 or -1. A reply containing
 * "true" also overwrites the locally stored password. A progress dialog covers the request,
 * guarded by a timer thread that gives up after timeOut seconds while the volatile showProgressBar
 * flag stays true. Dismissing the dialog interrupts the request thread if it is alive.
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
import android.widget.EditText;
import android.widget.TextView;

import com.dralaren.util.HttpRequest;
import com.dralaren.util.UserMsgUtil;

import java.util.HashMap;
import java.util.Map;

public class AlterPwdActivity extends MyActivity {

	private static final String TAG = "AlterPwdActivity";
	private EditText etOriginalPwd, etNewPwd, etNewPwdRepeat;
	private Thread thread;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_pwd);
		initParam();
		setListener();
		goWork();
	}

	private void initParam() {
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.alter_pwd_tv_titile);
		etOriginalPwd = (EditText) findViewById(R.id.etOriginalPwd);
		etNewPwd = (EditText) findViewById(R.id.etNewPwd);
		etNewPwdRepeat = (EditText) findViewById(R.id.etNewPwdRepeat);

		initProgressBar();
	}

	private void setListener() {
		findViewById(R.id.ivBtnBack).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AlterPwdActivity.this.finish();
			}
		});

		findViewById(R.id.btnYes).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The checks run in order and only the first failure shows a toast. For example,
				// new passwords "12345" and "12346" fail the length check before their mismatch is
				// ever compared.
				if (etOriginalPwd.getText().toString().equals("")) {
					showToast(R.string.alter_pwd_original_pwd);
				} else if (etNewPwd.getText().toString().equals("")) {
					showToast(R.string.alter_pwd_new_pwd);
				} else if (etNewPwdRepeat.getText().toString().equals("")) {
					showToast(R.string.alter_pwd_new_pwd_repeat);
				} else if (etNewPwd.getText().toString().length() < 6
						|| etNewPwdRepeat.getText().toString().length() < 6) {
					showToast(R.string.reset_pwd_pwd_pwd_small);
				} else if (etNewPwd.getText().toString().length() > 16
						|| etNewPwdRepeat.getText().toString().length() > 16) {
					showToast(R.string.reset_pwd_pwd_pwd_big);
				} else if (!etNewPwd.getText().toString()
						.equals(etNewPwdRepeat.getText().toString())) {
					showToast(R.string.reset_pwd_pwd_no_same);
				} else if (!etOriginalPwd.getText().toString()
						.equals(((new UserMsgUtil(getApplicationContext()))
								.getUserPwd()))) {
					showToast(R.string.original_pwd_and_login_pwd_no_same);
				} else if (HttpRequest
						.isNetworkConnected(getApplicationContext())) {
					showProgressBar();
					alterPwd();
				} else {
					showToast(R.string.msg_no_conn);
				}
			}
		});
	}

	private void goWork() {

	}

	private void alterPwd() {
		thread = new Thread(new Runnable() {
			public void run() {
				Message msgServerBack = new Message();
				// All work sits inside the try, so any exception here becomes arg1 -1.
				try {
					String path = getString(R.string.interface_url)
							+ getString(R.string.interface_alter_pwd);
					Map<String, String> params = new HashMap<String, String>();
					params.put("username",
							new UserMsgUtil(getApplicationContext())
									.getServerUserName());
					params.put("userPwd", etNewPwd.getText().toString());
					params.put("originalPwd", etOriginalPwd.getText().toString());
					String strBackMsg = HttpRequest.sendPostRequestBackString(
							path, params, "UTF-8");
					Log.i(TAG, "serverBackMsg:" + strBackMsg);
					// Any reply containing "true" counts as success. Every other reply, recognised
					// or not, gives 1.
					if (strBackMsg.indexOf("true") != -1) {
						msgServerBack.arg1 = 0;
					} else {
						msgServerBack.arg1 = 1;
					}
				} catch (Exception e) {
					msgServerBack.arg1 = -1;
					Log.e(TAG, "修改密码失败,连接服务器异常");
					e.printStackTrace();
				}
				handler.sendMessage(msgServerBack);
			}
		});
		thread.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 0:
				showToast(R.string.reset_pwd_success);
				// 更新本地保存的密码
				UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
				// Writing the new password only after server success keeps the stored copy
				// matching the server for the next original-password check.
				userMsg.setUserPwd(etNewPwd.getText().toString());
				dimssProgressBar();
				finish();
				break;
			case 1:
				showToast(R.string.reset_pwd_fail);
				dimssProgressBar();
				break;
			case -1:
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
				// Interrupting here stops waiting for a request whose dialog has gone, whether it
				// was closed by success, failure or timeout.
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

		showProgressBar = true;
		timeCount = 0;
		// showProgressBar was just set back to true, so an older timer would keep counting.
		// Interrupting it breaks its sleep with InterruptedException and ends its loop, leaving
		// one active timer.
		if (timer != null) {
			timer.interrupt();
		}
		timer = new Thread(new Runnable() {
			public void run() {
				try {
					while (showProgressBar) {
						Thread.sleep(1000);
						timeCount = timeCount + 1;
						// With timeOut 60, the check first passes when timeCount becomes 61, about
						// 61 seconds after the dialog appears.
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
		});
		timer.start();
	}

	private Thread timer;
	/**
	 * The flag is volatile so the timer thread sees the UI thread clearing it in dimssProgressBar.
	 */
	private volatile boolean showProgressBar = false;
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
	 * Clearing the flag first stops the timer loop on its next wake. The dismiss then triggers the
	 * listener that interrupts the request thread.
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
