/*
 * Screen for resetting a forgotten management password with a mobile number and a verification
 * code. The confirm button runs checkEditText, which requires all four fields, a 6 to 16 character
 * password typed identically twice and a mobile number that CheckUtil.isMobile accepts, then
 * checks the network before it calls sendVerityManagePwdToServer. handler turns result codes in
 * arg1 into toasts and closes the screen on success. A progress dialog is guarded by a one-second
 * watchdog thread that coordinates with handlerProgressBar and dimssProgressBar through the
 * showProgressBar flag and timeCount.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaren.util.CheckUtil;
import com.dralaren.util.HttpRequest;

public class ManagePwdResetActivity extends MyActivity {
	private ImageView ivBtnBack;
	private Button btnYes;
	private EditText etManagePwd;
	private EditText etManagePwdRepeat;
	private EditText etVerityCode;
	private EditText etMobile;
	/**
	 * Codes in arg1: -1 means the reset failed, 1 means it succeeded and closes the screen, and 2
	 * is a server error. Each branch dismisses the progress dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case -1:
				showToast("重置管理密码失败");
				dimssProgressBar();
				break;
			case 1:
				showToast("重置管理密码成功");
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
		setContentView(R.layout.activity_manage_pwd_reset);
		initParam();
		setListener();
		// goWork only builds the progress dialog, which must exist before it is shown or
		// dismissed.
		goWork();
	}

	private void initParam() {
		((TextView) findViewById(R.id.tvTitle)).setText("重置管理密码");
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		etManagePwd = (EditText) findViewById(R.id.etManagePwd);
		etManagePwdRepeat = (EditText) findViewById(R.id.etManagePwdRepeat);
		etVerityCode = (EditText) findViewById(R.id.etVerityCode);
		etMobile = (EditText) findViewById(R.id.etMobile);
		btnYes = (Button) findViewById(R.id.btnYes);
	}

	private void setListener() {
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ManagePwdResetActivity.this.finish();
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
		// Empty fields are reported first, one at a time, before any length, match or format
		// check.
		if (etManagePwd.getText().toString().equals("")) {
			showToast("请输入新管理密码");
		} else if (etManagePwdRepeat.getText().toString().equals("")) {
			showToast("请再次输入新管理密码");
		} else if (etMobile.getText().toString().equals("")) {
			showToast("请输入手机号码");
		} else if (etVerityCode.getText().toString().equals("")) {
			showToast("请输入验证码");
		} else if (etManagePwd.getText().toString().length() < 6
				|| etManagePwdRepeat.getText().toString().length() < 6) {
			showToast("管理密码不能小于6位");
		} else if (etManagePwd.getText().toString().length() > 16
				|| etManagePwdRepeat.getText().toString().length() > 16) {
			showToast("管理密码不能大于16位");
		} else if (!etManagePwdRepeat.getText().toString()
				.equals(etManagePwd.getText().toString())) {
			showToast("管理密码不一致");
		} else if (!CheckUtil.isMobile(etMobile.getText().toString())) {
			showToast("请输入正确的手机号码");
		} else {
			// The request is attempted only with a network connection; otherwise only a toast is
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

	private static final String TAG = "ManagePwdResetActivity";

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
						// The timeout fires once timeCount passes timeOut of 60; from a count of
						// 0, that is the 61st one-second tick.
						if (timeCount > timeOut) {
							timeCount = 0;
							showProgressBar = false;
							Message msg = new Message();
							msg.arg1 = 1;
							// The watchdog runs off the main thread, so the dialog is closed
							// through handlerProgressBar.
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
		// Clearing the flag lets the watchdog loop exit after its current one-second sleep.
		showProgressBar = false;
		progressDialog.dismiss();
	}
}
