/*
 * Screen that takes a management password, with links to screens for setting a new one and for
 * resetting a forgotten one. The confirm button runs checkEditText, which requires a length of 6
 * to 16 characters and a network connection before it calls sendVerityManagePwdToServer. handler
 * maps result codes in arg1 to toasts, and code 1 also closes the screen. A progress dialog is
 * guarded by a one-second watchdog thread; the thread, handlerProgressBar and dimssProgressBar
 * coordinate through the showProgressBar flag and timeCount.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaren.util.HttpRequest;

public class ManagePwdInputActivity extends MyActivity {
	private ImageView ivBtnBack;
	private Button btnYes;
	private TextView tvSetManagePwd;
	private TextView tvLostManagePwd;
	private EditText etManagePwd;
	/**
	 * Codes in arg1: -1 is a wrong password, 1 is accepted and closes the screen, and 2 is a
	 * server error. Every branch dismisses the progress dialog first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case -1:
				showToast("管理密码不正确");
				dimssProgressBar();
				break;
			case 1:
				showToast("验证成功");
				dimssProgressBar();
				finish();
				break;
			case 2:
				showToast(R.string.msg_server_error);
				dimssProgressBar();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_pwd_input);
		initParam();
		setListener();
		// goWork only builds the progress dialog, which must exist before showProgressBar or
		// dimssProgressBar use it.
		goWork();
	}

	private void initParam() {
		((TextView) findViewById(R.id.tvTitle)).setText("删除记录");
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		tvSetManagePwd = (TextView) findViewById(R.id.tvSetManagePwd);
		tvLostManagePwd = (TextView) findViewById(R.id.tvLostManagePwd);
		etManagePwd = (EditText) findViewById(R.id.etManagePwd);
		btnYes = (Button) findViewById(R.id.ivBtnYes);
	}

	private void setListener() {
		// The back arrow closes only this screen and returns to whichever screen started it.
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ManagePwdInputActivity.this.finish();
			}
		});
		// 设置管理密码
		tvSetManagePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ManagePwdSetActivity.class);
				startActivity(intent);
			}
		});
		// 忘记管理密码
		tvLostManagePwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ManagePwdResetActivity.class);
				startActivity(intent);
			}
		});
		// 完成
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkEditText();
			}
		});
	}

	private void goWork() {
		initProgressBar();
	}

	private void checkEditText() {
		// Checks run in order and only the first failure is reported: a 5-character entry gets the
		// too-short toast, a 17-character entry gets the too-long toast, and 6 to 16 characters
		// pass.
		if (etManagePwd.getText().toString().equals("")) {
			showToast("请输入新管理密码");
		} else if (etManagePwd.getText().toString().length() < 6) {
			showToast("登录密码不能小于6位");
		} else if (etManagePwd.getText().toString().length() > 16) {
			showToast("登录密码不能大于16位");
		} else {
			// The request is attempted only when a network is available; otherwise only a toast is
			// shown.
			if (HttpRequest.isNetworkConnected(getApplicationContext())) {
				sendVerityManagePwdToServer();
			} else {
				showToast(R.string.msg_no_conn);
			}
		}
	}

	private void sendVerityManagePwdToServer() {
	}

	private static final String TAG = "ManagePwdInputActivity";

	@Override
	public void getMessage(String serverMsg) {
	}

	/*
	 * 加载条处理
	 */
	private ProgressDialog progressDialog;
	private Thread thread;

	/**
	 * Must run before any show or dismiss, because progressDialog starts out null.
	 */
	public void initProgressBar() {
		progressDialog = new ProgressDialog(this);
		progressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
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
	 * Flag shared with the watchdog thread; it is cleared by dimssProgressBar or by the timeout
	 * branch.
	 */
	private boolean showProgressBar = false;
	private int timeCount = 0;
	/**
	 * Timeout counted in one-second ticks.
	 */
	private int timeOut = 60;

	public void showProgressBar() {
		// Dismissing before show keeps a repeated call from stacking dialogs; it also fires the
		// dismiss listener.
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (showProgressBar) {
						Thread.sleep(1000);// 程序停一秒
						timeCount++;
						// The timeout fires once timeCount passes 60; when counting starts from 0,
						// that is the 61st tick, about 61 seconds in.
						if (timeCount > timeOut) {
							timeCount = 0;
							showProgressBar = false;
							Message msg = new Message();
							msg.arg1 = 1;
							// The watchdog is a background thread, so the dialog is closed through
							// handlerProgressBar on the main thread.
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
	 * Only code 1 is handled: a timeout closes the dialog and shows the poor-connection toast.
	 */
	private Handler handlerProgressBar = new Handler() {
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

	public void dimssProgressBar() {
		// Clearing the flag lets the watchdog loop end after its current sleep.
		showProgressBar = false;
		progressDialog.dismiss();
	}
}
