/*
 * Lets a user set a new password. A click handler checks the verification code field, the two
 * password fields and the network, then shows a progress dialog and posts the mobile number and
 * password from a background thread. That worker reports its outcome to handler through msg.arg1:
 * 0 when accepted, 1 when rejected, 2 on an exception. On the UI thread the handler shows a toast
 * and closes the dialog, and on 0 it also stores the password and finishes. A timer thread started
 * with the dialog counts seconds while showProgressBar is true, and on timeout it asks
 * handlerProgressBar to close the dialog with a connection toast.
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
import com.dralaren.util.JsonParse;
import com.dralaren.util.UserMsgUtil;

import java.util.HashMap;
import java.util.Map;

/***************************************************
 * 修改密码：用户输入手机号码和新密码之后，发送到服务器，服务器就把用户的密码重设；
 **************************************************/
public class ResetPwdActivity extends MyActivity implements View.OnClickListener {
    private static final String TAG = "ResetPwdActivity";
    private EditText etMobile, etVerity, etPwdOne, etPwdTwo;// 输入手机号，输入验证码；输入新密码
    private Button ivBtnYes;// 完成确定按钮
    private ImageView ivBtnVerity, ivBtnDelMobile, ivBtnBack;

    /**
     * Request thread started by sendPwdToServer; the dialog's dismiss listener reads it without a
     * null check and interrupts it if it is still alive.
     */
    private Thread thread;
    /**
     * Created on the UI thread, so handleMessage runs there and may touch views and finish the
     * activity; msg.arg1 carries the outcome chosen in sendPwdToServer.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 0:// 修改密码成功；
                    showToast(R.string.reset_pwd_success);
                    UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
                    // etPwdTwo equals etPwdOne here, because onClick only sends the request when
                    // both fields match.
                    userMsg.setUserPwd(etPwdTwo.getText().toString());
                    // Clearing showProgressBar inside dimssProgressBar also lets the timer loop
                    // end at its next tick, so no timeout toast follows the result.
                    dimssProgressBar();
                    finish();
                    break;
                case 1:// 修改密码失败；但给用户的提示也是修改密码成功；
                    showToast(R.string.reset_pwd_success);
                    dimssProgressBar();
                    break;
                case 2:
                    showToast(R.string.msg_server_error);
                    dimssProgressBar();
                    break;
            }
        }
    };
    private ProgressDialog progressDialog;
    /**
     * Loop flag for the timer thread: set true by showProgressBar and false by dimssProgressBar or
     * by the timeout itself.
     */
    private boolean showProgressBar = false;
    /**
     * timeCount holds whole seconds of the current wait; the timeout fires once it exceeds
     * timeOut, which is on the 61st one-second pass.
     */
    private int timeCount = 0, timeOut = 60;// 最长一分钟为限制；
    /**
     * Receives the timer thread's timeout message (arg1 1) on the UI thread.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        initParam();
        setListener();
    }

    @Override
    public void getMessage(String serverMsg) {

    }

    private void initParam() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.tv_title_reset_pwd);

        etMobile = (EditText) findViewById(R.id.etMobile);
        etVerity = (EditText) findViewById(R.id.etVerity);
        etPwdOne = (EditText) findViewById(R.id.etPwdOne);
        etPwdTwo = (EditText) findViewById(R.id.etPwdTwo);
        ivBtnYes = (Button) findViewById(R.id.ivBtnYes);
        ivBtnVerity = (ImageView) findViewById(R.id.ivBtnGetVerity);
        ivBtnDelMobile = (ImageView) findViewById(R.id.ivDelMobile);
        ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);

        initProgressBar();
    }

    private void setListener() {
        ivBtnDelMobile.setOnClickListener(this);
        ivBtnVerity.setOnClickListener(this);
        ivBtnYes.setOnClickListener(this);
        ivBtnBack.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBtnBack:
                ResetPwdActivity.this.finish();
                break;
            case R.id.ivDelMobile:
                etMobile.setText("");
                break;
            case R.id.ivBtnYes:// 完成操作；
                // Checks run in order and stop at the first failure: code not empty, both
                // passwords given, both equal, length 6 to 16 inclusive, then a network present.
                // For example "abc12" (5 characters) is too short, 16 characters pass and 17 fail.
                if (!"".equals(etVerity.getText().toString())) {
                    if ("".equals(etPwdOne.getText().toString())
                            || "".equals(etPwdTwo.getText().toString())) {
                        showToast(R.string.reset_pwd_pwd);
                    } else if (!etPwdOne.getText().toString()
                            .equals(etPwdTwo.getText().toString())) {// 两次输入密码不一致
                        showToast(R.string.reset_pwd_pwd_no_same);
                    } else {// 两次输入密码一致；
                        if (etPwdOne.getText().toString().length() < 6) {
                            showToast(R.string.reset_pwd_pwd_pwd_small);
                        } else if (etPwdOne.getText().toString().length() > 16) {
                            showToast(R.string.reset_pwd_pwd_pwd_big);
                        } else {
                            if (HttpRequest
                                    .isNetworkConnected(getApplicationContext())) {// 有网络连接；
                                // The dialog and its timer start before the request, so the
                                // one-minute limit covers the whole call.
                                showProgressBar();
                                sendPwdToServer();// 发送信息到服务器；
                            } else {// 没网络通;
                                showToast(R.string.msg_no_conn);
                            }
                        }

                    }
                } else {
                    showToast(R.string.reset_pwd_verity);
                }

                break;
            case R.id.ivBtnGetVerity:
                // Only the mobile field is checked here: an empty field gives one toast and a
                // number that CheckUtil.isMobile rejects gives another.
                if (!"".equals(etMobile.getText().toString())) {
                    if (!CheckUtil.isMobile(etMobile.getText().toString())) {// 手机检验不通过；
                        showToast(R.string.reset_pwd_pwd_mobile_error);
                    }
                } else {
                    showToast(R.string.reset_pwd_mobile);
                }
                break;
        }
    }

    /**
     * Runs the POST off the UI thread and passes one Message to handler; the body carries only
     * mobileTelephone and userPwd, encoded as UTF-8.
     */
    private void sendPwdToServer() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message backResultMsg = new Message();
                try {
                    String path = getString(R.string.interface_url)
                            + getString(R.string.interface_reset_pwd);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("mobileTelephone", etMobile.getText().toString());
                    params.put("userPwd", etPwdTwo.getText().toString());
                    String strBackMsg = HttpRequest
                            .sendPostRequestBackString(path, params, "UTF-8");
                    Log.i(TAG, "serverBackMsg:" + strBackMsg);

                    // A true parse means the server accepted the change; any other response sets
                    // arg1 to 1.
                    if (JsonParse.parseTrueOrFalse(strBackMsg)) {
                        backResultMsg.arg1 = 0;// 修改成功
                    } else {
                        if (!JsonParse.parseTrueOrFalse(strBackMsg)) {
                            backResultMsg.arg1 = 1;// 修改失败
                        } else {// 死亡代码；
                            backResultMsg.arg1 = 2;
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "修改密码失败，连接服务器异常");
                    // Any exception from building the request, the network call or the parsing
                    // ends up as arg1 2, the server-error toast.
                    backResultMsg.arg1 = 2;// 证明服务器可能挂掉了；
                    e.printStackTrace();
                }

                // Exactly one message is sent per run, whichever branch set arg1.
                handler.sendMessage(backResultMsg);
            }
        });
        thread.start();
    }

    /**
     * The dismiss listener stops the request thread if it is still running, so closing the dialog,
     * whether by result, timeout or user, also abandons the request.
     */
    public void initProgressBar() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (thread.isAlive()) {
                    if (!thread.isInterrupted()) {
                        thread.interrupt();
                    }
                }
                Log.i(TAG, "线程已停止，线程状态：" + thread.isAlive());
            }
        });
    }

    /**
     * Dismissing first closes any dialog already open; then the counter is reset and a new timer
     * thread starts. It sleeps one second per pass while showProgressBar stays true.
     */
    public void showProgressBar() {
        progressDialog.dismiss();
        progressDialog.show();
        showProgressBar = true;
        timeCount = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (showProgressBar) {
                        Thread.sleep(1000);
                        timeCount++;
                        if (timeCount > timeOut) {
                            // Resetting the counter and clearing the flag ends the loop after this
                            // pass, so the timeout message is posted only once.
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

    /**
     * Clearing the flag lets the timer thread leave its loop after its current sleep; the dismiss
     * also triggers the listener set in initProgressBar.
     */
    public void dimssProgressBar() {
        showProgressBar = false;
        progressDialog.dismiss();
    }
}
