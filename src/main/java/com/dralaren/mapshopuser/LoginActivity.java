/*
 * Login screen: it fills the user and password fields from the values UserMsgUtil has stored,
 * checks the input and the network when the login button is pressed, then runs the request on a
 * background thread. That thread posts a result code in arg1 to handler on the main thread, which
 * either saves the login flag and opens MenuActivity or shows an error toast. While the request
 * runs, a progress dialog is guarded by a one-second watchdog thread that gives up after the
 * timeout. showProgressBar, handlerProgressBar and dimssProgressBar coordinate through the
 * showProgressBar flag and timeCount, and dismissing the dialog interrupts the login thread if it
 * is still running.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaren.util.HttpRequest;
import com.dralaren.util.JsonParse;
import com.dralaren.util.UserMsgUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends MyActivity implements View.OnClickListener {
	private EditText etUser;
	private EditText etPwd;
	private ImageView ivLoginBtn;
	private ImageView ivRegisterBtn;
	private ImageView ivDelUser;
	private ImageView ivDelPwd;
	private TextView tvLosePwd;
	/**
	 * Result codes from loginServer arrive in arg1: 0 means the reply was accepted and the user
	 * data already stored, 1 means the reply lacked the expected marker, and -1 means the request
	 * or parsing threw. Each branch dismisses the progress dialog, which also stops the watchdog
	 * loop.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 0:
				UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
				userMsg.setLogin(true);
				Intent intentShopIndex = new Intent(getApplicationContext(),
						MenuActivity.class);
				startActivity(intentShopIndex);
				dimssProgressBar();
				// finish() removes the login screen, so pressing Back on the menu does not return
				// here.
				finish();
				break;
			case 1:
				showToast(R.string.msg_login_fail);
				dimssProgressBar();
				Log.e(TAG, "登录验证用户失败");
				break;
			case -1:
				showToast(R.string.msg_server_error);
				dimssProgressBar();
				break;
			}
		}
	};
	private ProgressDialog progressDialog;
	/**
	 * The most recent login request thread, kept so the dialog's dismiss listener can interrupt
	 * it.
	 */
	private Thread thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initParam();
		setOnListener();
	}

	private void initParam() {
		((ImageView) findViewById(R.id.ivBtnBack)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.tv_title_login);
		etUser = (EditText) findViewById(R.id.etUser);
		etPwd = (EditText) findViewById(R.id.etPwd);
		ivLoginBtn = (ImageView) findViewById(R.id.ivLoginBtn);
		ivRegisterBtn = (ImageView) findViewById(R.id.ivRegisterBtn);
		ivDelUser = (ImageView) findViewById(R.id.ivBtnDelUser);
		ivDelPwd = (ImageView) findViewById(R.id.ivBtnDelPwd);
		tvLosePwd = (TextView) findViewById(R.id.tvLosePwd);
		// Prefills from the values saved by the last accepted login, or blanks if the delete
		// buttons cleared them.
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		etUser.setText(userMsg.getUserName());
		etPwd.setText(userMsg.getUserPwd());
		initProgressBar();
	}

	private void setOnListener() {
		ivLoginBtn.setOnClickListener(this);
		ivRegisterBtn.setOnClickListener(this);
		ivDelUser.setOnClickListener(this);
		ivDelPwd.setOnClickListener(this);
		tvLosePwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivLoginBtn:
			String strUser = etUser.getText().toString();
			String strPWD = etPwd.getText().toString();
			// Both fields must be non-empty; a single space counts as input because nothing is
			// trimmed.
			if (!(strUser.equals("") || strPWD.equals(""))) {
				if (HttpRequest.isNetworkConnected(getApplicationContext())) {
					// The dialog and watchdog start before the request thread, so even a fast
					// reply finds them ready to dismiss.
					showProgressBar();
					loginServer();
				} else {
					showToast(R.string.msg_no_conn);
				}
			} else {
				showToast(R.string.msg_login_input_null);
			}
			break;
		case R.id.ivRegisterBtn:
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.tvLosePwd:
			Intent intentResetPwd = new Intent();
			intentResetPwd.setClass(getApplicationContext(),
					ResetPwdActivity.class);
			startActivity(intentResetPwd);
			break;
		case R.id.ivBtnDelUser:
			// Clearing also erases the stored name, so it is not prefilled next time.
			etUser.setText("");
			UserMsgUtil user = new UserMsgUtil(getApplicationContext());
			user.setUserName("");
			break;
		case R.id.ivBtnDelPwd:
			etPwd.setText("");
			UserMsgUtil userPwd = new UserMsgUtil(getApplicationContext());
			userPwd.setUserPwd("");
			break;
		}
	}

	/**
	 * 去服务器证用户是否有权限登录，成功后把用户资料保存到手机本地配置文件
	 */
	private void loginServer() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msgServerBack = new Message();
				try {
					String path = getString(R.string.interface_url)
							+ getString(R.string.interface_login);
					Map<String, String> params = new HashMap<String, String>();
					params.put("username", etUser.getText().toString());
					params.put("userPwd", etPwd.getText().toString());
					String strBackMsg = HttpRequest.sendPostRequestBackString(path, params,
							"UTF-8");
					Log.i(TAG, "serverBackMsg:" + strBackMsg);
					// Success is decided by a plain substring test: any reply containing the
					// characters id anywhere, even inside another word, is treated as a user
					// record.
					if (strBackMsg.indexOf("id") != -1) {
						JsonParse jsonParse = new JsonParse();
						Map<String, Object> map = jsonParse
								.parseQueryUserMsg(strBackMsg);
						UserMsgUtil user = new UserMsgUtil(
								getApplicationContext());
						user.setUserName(etUser.getText().toString());
						user.setUserPwd(etPwd.getText().toString());
						// If the parsed map lacks any of these keys, get returns null and toString
						// throws, which lands in the catch and reports -1 after the earlier
						// setters have already run.
						user.setServerUserName(map.get("userName").toString());
						user.setUserId(map.get("userId").toString());
						user.setUserImage(map.get("userImg").toString());
						user.setUserAddress(map.get("userAddress").toString());
						user.setUserLevelScore(map
								.get("userLevelScore").toString());
						user.setUserNickName(map.get("otherName").toString());
						msgServerBack.arg1 = 0;
					} else {
						msgServerBack.arg1 = 1;
					}
				} catch (Exception e) {
					msgServerBack.arg1 = -1;
					Log.e(TAG, "登录失败,连接服务器异常");
					e.printStackTrace();
				}
				// Exactly one message is sent per run, whichever branch or exception occurred.
				handler.sendMessage(msgServerBack);
			}
		});
		thread.start();
	}

	/**
	 * 加载条处理
	 */
	public void initProgressBar() {
		// Created once from onCreate; later show and dismiss calls reuse this instance.
		progressDialog = new ProgressDialog(this);
		progressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (thread != null) {
							// The isInterrupted check avoids interrupting twice, and a thread that
							// has already finished is left alone.
							if (thread.isAlive() && !thread.isInterrupted()) {
								thread.interrupt();
							}
							Log.i(TAG, "线程已停止，线程状态：" + thread.isAlive());
						}
					}
				});
	}

	/**
	 * Shared with the watchdog thread: true while the dialog should stay up, cleared by
	 * dimssProgressBar or on timeout.
	 */
	private boolean showProgressBar = false;
	private int timeCount = 0;
	/**
	 * Timeout counted in watchdog ticks of one second each.
	 */
	private int timeOut = 60;
	public void showProgressBar() {
		// Dismissing before show keeps a repeated call from stacking dialogs; it also fires the
		// dismiss listener.
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar = true;
		timeCount = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (showProgressBar) {
						Thread.sleep(1000);// 程序停一秒
						timeCount++;
						// With timeOut at 60 the check first passes when timeCount reaches 61,
						// about 61 seconds after show.
						if (timeCount > timeOut) {
							timeCount = 0;
							showProgressBar = false;
							Message msg = new Message();
							msg.arg1 = 1;
							// The watchdog runs off the main thread, so it closes the dialog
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

	private static final String TAG = "LoginActivity";

	/**
	 * Overrides a superclass callback with no action; this screen receives its server reply
	 * through handler instead.
	 */
	@Override
	public void getMessage(String serverMsg) {
	}

}
