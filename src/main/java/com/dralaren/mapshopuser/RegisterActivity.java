/*
 * Registration screen that checks for an email username, matching passwords, a nickname and an
 * agreement tick, then registers the account through two JSON POST calls made with one
 * AsyncHttpClient. queryUserIsExist asks whether the username is taken, and
 * sendRegisterMsgToServer creates the account and saves the credentials locally before closing the
 * screen. The two calls are chained through isCheckName and isRegister: a passed name check is
 * remembered, and a submit that arrives before that check sets isRegister so the check's success
 * goes straight on to registration. The wait dialog shown on submit closes on each registration
 * outcome, and on a name check that fails or finds the name taken only while isRegister is set.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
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

import com.dralaren.util.CheckUtil;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyActivity {
    
    private static final String TAG = "RegisterActivity";
    
    private EditText etUser, etPwd, etMobile, etVerityCode, etPwdRepeat,etNick;
    private TextView tvAgreement, tvAgreeText;
    private ImageView ivAgreementItem;//协议选项
    private Thread thread;
    private ProgressDialog progressDialog;
    private AsyncHttpClient asyncHttpClient;
    
    /**用户名是否已检查可用*/
    private boolean isCheckName = false;
    /**用户名检查通过后是否继续注册*/
    private boolean isRegister = false;
    /**用户是否已选用户协议选项*/
    private boolean isChooseAgreementItem = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        initParam();
        setListener();
    }

    @Override
    public void getMessage(String serverMsg) {
    }
        
    private void initParam(){
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.tv_title_register);
        
        etUser = (EditText)findViewById(R.id.etUser);
        etPwd = (EditText)findViewById(R.id.etPwd);
        etPwdRepeat = (EditText)findViewById(R.id.etPwdRepeat);
        etVerityCode = (EditText)findViewById(R.id.etVerityCode);
        etMobile = (EditText)findViewById(R.id.etMobile);
        ivAgreementItem = (ImageView)findViewById(R.id.ivAgreementItem);
        tvAgreement = (TextView)findViewById(R.id.tvAgreement);
        tvAgreeText = (TextView)findViewById(R.id.tvAgreeText);
        etNick = (EditText)findViewById(R.id.etNick);
        // One client serves both requests and is the one cancelled in onDestroy.
        asyncHttpClient = new AsyncHttpClient();
        
        initProgressBar();
    }
    
    private void setListener(){
        // The agreement text and its icon carry the same toggle, so tapping either flips
        // isChooseAgreementItem and swaps the icon between choose and choose_no.
        tvAgreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isChooseAgreementItem){
                    isChooseAgreementItem = false;
                    ivAgreementItem.setImageResource(R.drawable.choose_no);
                }else{
                    isChooseAgreementItem = true;
                    ivAgreementItem.setImageResource(R.drawable.choose);
                }
            }
        });
        
        ivAgreementItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isChooseAgreementItem){
                    isChooseAgreementItem = false;
                    ivAgreementItem.setImageResource(R.drawable.choose_no);
                }else{
                    isChooseAgreementItem = true;
                    ivAgreementItem.setImageResource(R.drawable.choose);
                }
            }
        });
        
        tvAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AgreementActivity.class);
                startActivity(intent);
            }
        });
        
        ImageView ivBtnBack = (ImageView)findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });
        
        etUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checking on focus loss lets the name be verified before submit; an empty field
                // is skipped, and no network shows a toast without a check. This path leaves
                // isRegister false, so its result only sets isCheckName or shows a toast and never
                // opens or closes the dialog.
                if(!hasFocus){
                    if(HttpRequest.isNetworkConnected(getApplicationContext())){
                        if(!etUser.getText().toString().equals("")){
                            queryUserIsExist();
                        }
                    }else{
                        showToast(R.string.msg_no_conn);
                    }
                }
            }
        });
        
        Button btnSubmit = (Button)findViewById(R.id.ivBtnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order and only the first failing one is reported, e.g. an
                // empty password with a valid email shows register_input_pwd even if the nickname
                // is also empty.
                if(etUser.getText().toString().equals("")){
                    showToast(R.string.register_input_user);
                }else if(!CheckUtil.isEmail(etUser.getText().toString())){
                    showToast("请输入正确的邮箱");
                }else if(etPwd.getText().toString().equals("")){
                    showToast(R.string.register_input_pwd);
                }else if(etPwdRepeat.getText().toString().equals("")){
                    showToast(R.string.register_input_pwd_repeat);
                }else if(!etPwd.getText().toString().equals(etPwdRepeat.getText().toString())){
                    showToast(R.string.register_input_pwd_no_same);
                }else if(etNick.getText().toString().equals("")){
                    showToast("请输入昵称");
                }else if(!isChooseAgreementItem){
                    showToast("请阅读协议");
                }else{
                    // The dialog is shown before either request; if the name was already checked,
                    // registration is sent at once, otherwise isRegister asks the name check's
                    // success handler to continue, e.g. submit without leaving the username field:
                    // query, flag false, then sendRegisterMsgToServer.
                    if(HttpRequest.isNetworkConnected(getApplicationContext())){
                        showProgressBar();
                        if(isCheckName){
                            sendRegisterMsgToServer();
                        }else{
                            isRegister = true;
                            queryUserIsExist();
                        }
                    }else{
                        showToast(R.string.msg_no_conn);
                    }
                }
            }
        });
    }
    
    private void sendRegisterMsgToServer(){
        // The endpoint is the base interface_url string followed by the register path, both from
        // resources.
        String interfaceURL = getString(R.string.interface_url) + getString(R.string.interface_register);
        RequestParams params = new RequestParams();
        params.put("username", etUser.getText().toString());
        params.put("userPwd", etPwd.getText().toString());
        params.put("otherName", etNick.getText().toString());
        // Only username, password and nickname are posted; the callbacks read the fields again at
        // response time, so the saved credentials are whatever the fields hold then.
        asyncHttpClient.post(interfaceURL, params, new JsonHttpResponseHandler() {
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // 408 is the HTTP request-timeout status and gets its own toast; every other
                // failure shows the generic server-error message.
                if(statusCode == 408){
                    showToast("连接超时");
                }else{
                    showToast(R.string.msg_server_error);
                }
                dimssProgressBar();
                Log.e(TAG, "sendRegisterMsgToServer返回结果异常,errorCode:" + statusCode);
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Log.i(TAG, "sendRegisterMsgToServer：" + jsonObject);
                try {
                    // A true "flag" means the account was created; the typed username and password
                    // are stored through UserMsgUtil before the dialog closes and the screen
                    // finishes. A missing flag key throws JSONException and only closes the
                    // dialog.
                    boolean flag = jsonObject.getBoolean("flag");
                    if(flag){
                        UserMsgUtil user = new UserMsgUtil(getApplicationContext());
                        user.setUserName(etUser.getText().toString());
                        user.setUserPwd(etPwd.getText().toString());
                        dimssProgressBar();
                        finish();
                        showToast("恭喜你注册成功");
                    }else{
                        Log.e(TAG, "errorCode:" + statusCode);
                        showToast("很遗憾此次注册失败");
                        dimssProgressBar();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "sendRegisterMsgToServer解析Json返回结果异常");
                    dimssProgressBar();
                    e.printStackTrace();
                }
            }
        });
    }
    
    /******************************查询用户名是否已被注册******************************/
    private Handler handler = new Handler(){

        // Handles arg1 codes on the main thread: 0 shows success and closes the dialog and the
        // screen; 1 and -1 show failure toasts and close the dialog; 2 only shows the taken-name
        // toast; 3 marks the name as checked and clears a pending register without sending it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 0:
                    showToast(R.string.register_success);
                    dimssProgressBar();
                    RegisterActivity.this.finish();
                    break;
                case 1:
                    showToast(R.string.register_fail);
                    dimssProgressBar();
                    break;
                case -1:
                    showToast(R.string.msg_server_error);
                    dimssProgressBar();
                    break;
                case 2:
                    showToast("该用户已被注册");
                    break;
                case 3:
                    isCheckName = true;
                    if(isRegister){
                        isRegister = false;
                    }
                    break;
            }
        }
        
    };
    
    /**
     * The server's "flag" is true when the username is already registered and false when it is
     * free. Results drive the chain only when isRegister is set, and isRegister is cleared on
     * every path except a JSON parse error.
     */
    private void queryUserIsExist(){
        String interfaceURL = getString(R.string.interface_url) + getString(R.string.interface_query_user_is_exists);
        RequestParams params = new RequestParams();
        params.put("username", etUser.getText().toString());
        asyncHttpClient.post(interfaceURL, params, new JsonHttpResponseHandler(){
        
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(statusCode == 408){
                    showToast("连接超时");
                }else{
                    showToast(R.string.msg_server_error);
                }
                // A failed check during submit abandons the register attempt and closes the dialog
                // opened by the submit handler.
                if(isRegister){
                    isRegister = false;
                    dimssProgressBar();
                }
                Log.e(TAG, "queryUserIsExist返回结果异常,errorCode:" + statusCode);
            }
        
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                Log.i(TAG, "是否已存在用户：" + jsonObject);
                try {
                    boolean flag = jsonObject.getBoolean("flag");
                    if(flag){
                        showToast("该用户已被注册");
                        if(isRegister){
                            isRegister = false;
                            dimssProgressBar();
                        }
                    }else{
                        // A free name is remembered so later submits skip the check; clearing
                        // isRegister before calling sendRegisterMsgToServer keeps a later focus
                        // check from starting a second registration.
                        isCheckName = true;
                        if(isRegister){
                            isRegister = false;
                            sendRegisterMsgToServer();
                        }
                        Log.e(TAG, "errorCode:" + statusCode);
                        
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "queryUserIsExist解析Json返回结果异常");
                    e.printStackTrace();
                }
            }
        });
    }
    
    /******************************查询用户名是否已被注册******************************/
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the client to cancel requests held for this activity's context, letting running
        // ones be interrupted.
        if(asyncHttpClient != null){
            asyncHttpClient.cancelRequests(this, true);
        }
    }
    
    /**
     * 初始化等待组件
    */
    public void initProgressBar(){
        // A touch outside the dialog does not close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
    }
    
    /**
     * 显示等待组件
    */
    public void showProgressBar(){
        // Needs initProgressBar to have run; dismissing first leaves one dialog showing when
        // submit is tapped again.
        progressDialog.dismiss();
        progressDialog.show();
    }
    
    /**
     * 取消等待组件
    */
    public void dimssProgressBar(){
        // Called from each response path that ends a submit attempt.
        progressDialog.dismiss();
    }
}
