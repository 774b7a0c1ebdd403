/*
 * Screen for setting a management password: the user enters the login password and the new
 * management password twice, and checkEditText validates them in a fixed order before checking the
 * network and calling setManagePwdToServer. A progress dialog is paired with a background timer
 * thread that counts seconds while showProgressBar is true and, once timeOut is exceeded, posts to
 * handlerProgressBar to dismiss the dialog and warn about the connection. Dismissing the dialog
 * interrupts the timer through the listener installed in initProgressBar, which onCreate runs via
 * goWork, so it exists before the dialog is shown or hidden.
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

import com.dralaren.util.HttpRequest;
import com.dralaren.util.UserMsgUtil;

public class ManagePwdSetActivity extends MyActivity {

	private static final String TAG = "ManagePwdSetActivity";
	private Button btnYes;										//确定按钮
	private EditText etLogin;									//登录密码
	private EditText etManagePwd;									//新管理密码
	private EditText etManagePwdRepeat;							//新管理密码再次输入
	private ImageView ivBtnBack;								//返回键
	/**
	 * Dispatches on arg1: 1 dismisses the progress dialog and closes the screen, 2 and -1 show an
	 * error toast and dismiss it, and any other value is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
				case 1://设置管理密码成功
					dimssProgressBar();
					ManagePwdSetActivity.this.finish();
					break;
				case 2://网络错误
					showToast(R.string.msg_server_error);
					dimssProgressBar();
					break;
				case -1://设置管理密码失败
					showToast("设置管理密码失败");
					dimssProgressBar();
					break;
			}
		}
	};

	private ProgressDialog progressDialog;                        //进度提示条
	/**
	 * Loop condition of the timer thread, written both on the UI thread and by the timer thread
	 * itself when it times out.
	 */
	private boolean showProgressBar = false;
	private int timeCount = 0;                                    //计时器
	/**
	 * Because the check is timeCount > timeOut after each one-second sleep, the timeout fires on
	 * the 61st tick, about 61 seconds in.
	 */
	private int timeOut = 60;                                    //设置计时器最大时间是60秒
	private Thread thread;

	private Handler handlerProgressBar = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg1) {
				case 1:
					/*
					 * 网络超时
					 */
					dimssProgressBar();
					showToast(R.string.msg_conn_bad);
					break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_pwd_set);

		initParam();
		setListener();
		goWork();
	}

	private void initParam() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("设置管理密码");

		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);

		etManagePwd = (EditText) findViewById(R.id.etManagePwd);
		etManagePwdRepeat = (EditText) findViewById(R.id.etManagePwdRepeat);
		etLogin = (EditText) findViewById(R.id.etLogin);
		btnYes = (Button) findViewById(R.id.btnYes);
	}

	private void setListener() {
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//返回键点击事件
				ManagePwdSetActivity.this.finish();
			}
		});

		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//确定按钮点击事件
				checkEditText();
			}
		});
	}

	private void goWork() {
		initProgressBar();
	}

	@Override
	public void getMessage(String msg) {

	}

	/**
	 * Checks stop at the first failure and show only that toast; all three fields must be
	 * non-empty, each length must be 6 to 16 inclusive, both new entries must match, and only then
	 * is the login password compared with the stored one.
	 */
	private void checkEditText()
	{
		if(etLogin.getText().toString().equals(""))
		{
			showToast("请输入登录密码");
		}
		else if(etManagePwd.getText().toString().equals(""))
		{
			showToast("请输入新管理密码");
		}
		else if(etManagePwdRepeat.getText().toString().equals(""))
		{
			showToast("请再次输入新管理密码");
		}
		else if(etLogin.getText().toString().length()<6)
		{
			showToast("登录密码不能小于6位");
		}else if(etLogin.getText().toString().length()>16)
		{
			showToast("登录密码不能大于16位");
		}
		else if(etManagePwd.getText().toString().length()<6 || etManagePwdRepeat.getText().toString().length()<6)
		{
			showToast("管理密码不能小于6位");
		}
		else if(etManagePwd.getText().toString().length()>16 || etManagePwdRepeat.getText().toString().length()>16)
		{
			showToast("管理密码不能大于16位");
		}
		else if(!etManagePwd.getText().toString().equals(etManagePwdRepeat.getText().toString()))
		{
			showToast("输入的管理密码不一致");
		}
		else if(!new UserMsgUtil(getApplicationContext()).getUserPwd().equals(etLogin.getText().toString()))
		{
			showToast("输入的登录密码不一致");
		}
		else {
			//判断网络
			boolean isNetworkConnected = HttpRequest.isNetworkConnected(getApplicationContext());
			if (isNetworkConnected) {
				//有网
				setManagePwdToServer();
			} else {
				//无网
				showToast(R.string.msg_no_conn);
			}
		}
	}

	private void setManagePwdToServer()
	{
	}

	public void initProgressBar()
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// thread stays null until showProgressBar has run once.
				if (thread != null) {
					if (thread.isAlive() == true
							&& !thread.isInterrupted()) {
						thread.interrupt();
					}
					Log.i("ManagePwdSetActivity", "线程已停止，线程状态：" + thread.isAlive());
				}
			}
		});
	}

	/**
	 * 显示进度开始时间计时
	 */
	public void showProgressBar() {
		// If the dialog is already showing, this dismiss fires the listener, which interrupts the
		// previous timer thread before a new one starts.
		progressDialog.dismiss();
		progressDialog.show();
		showProgressBar = true;
		// Restarts the count so each display gets its own full timeout window.
		timeCount = 0;

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop ends once showProgressBar is false, set either by dimssProgressBar
					// or by the timeout below; a dismissal also interrupts the sleep.
					while (showProgressBar) {
						Thread.sleep(1000);
						timeCount++;
						// Example: after the 61st sleep timeCount is 61, which exceeds 60, so the
						// flag is cleared and the loop ends after this pass.
						if (timeCount > timeOut) {
							timeCount = 0;
							showProgressBar = false;
							Message msg = new Message();
							msg.arg1 = 1;
							// handlerProgressBar was created with the no-argument Handler
							// constructor, so the message is handled on the thread that built the
							// activity, where touching the dialog and toasts is allowed.
							handlerProgressBar.sendMessage(msg);
						}
					}
					Log.i("ManagePwdSetActivity", "计时线程已停止！");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * 隐藏进度条
	 */
	public void dimssProgressBar() {
		// Clearing the flag ends the loop on its next check, and the dismiss interrupts a thread
		// that is still sleeping.
		showProgressBar = false;
		progressDialog.dismiss();
	}
}
