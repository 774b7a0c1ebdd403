/*
 * Changes the user's nickname. The field is prefilled from locally stored user data, and on
 * confirm the user id and new name are posted as form fields through AsyncHttpClient. The boolean
 * "flag" in the JSON reply decides the outcome. On success the name is saved locally and the
 * screen closes. A progress dialog that ignores outside touches covers the request and is
 * dismissed in both callbacks. A Volley queue is created in goWork and cancelled by tag in
 * onDestroy.
 */
package com.dralaren.mapshopuser;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dralaren.util.HttpRequest;
import com.dralaren.util.UserMsgUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AlterNickActivity extends MyActivity {

	private static final String TAG = "AlterNick";
	private EditText  etNick;
	private Button ivBtnFinish;
	
	private RequestQueue requestQueue;
	private ProgressDialog progressDialog;
	private AsyncHttpClient asyncHttpClient;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_nick);
		initParam();
		setListener();
		// goWork must run after initParam, because it writes into etNick, which initParam looks
		// up.
		goWork();
	}

	@Override
	public void getMessage(String serverMsg) {
		
	}

	private void initParam(){
		((TextView)findViewById(R.id.tvTitle)).setText("昵称修改");
		ivBtnFinish = (Button) findViewById(R.id.ivBtnFinish);
		ivBtnFinish.setVisibility(View.VISIBLE);
		etNick = (EditText) findViewById(R.id.etNick);
		asyncHttpClient = new AsyncHttpClient();
		initProgressBar();
	}
	
	private void setListener(){
		findViewById(R.id.ivBtnBack).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AlterNickActivity.this.finish();
			}
		});
		ivBtnFinish.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only an empty field is rejected, so an unchanged nickname is still sent.
				if("".equals(etNick.getText().toString())){
					showToast("请输入新昵称");
				}else{
					if(HttpRequest.isNetworkConnected(getApplicationContext())) {
						HashMap<String, String> hashMap = new HashMap<String, String>();
						UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
						hashMap.put("userId", userMsg.getUserId());
						hashMap.put("otherName", etNick.getText().toString());
						alterUserName(hashMap);
					}else{
						showToast(R.string.msg_no_conn);
					}
				}
			}
		});
	}
	
	private void goWork(){
		requestQueue = Volley.newRequestQueue(getApplicationContext());
		UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
		etNick.setText(userMsg.getUserNickName());
	}
	
	// 修改昵称
		public void alterUserName(HashMap<String, String> hashMap) {
			showProgressBar();
			RequestParams params = new RequestParams();
			// Each map entry becomes one form field of the POST body.
			for (Map.Entry<String, String> entry : hashMap.entrySet()) {
				params.put(entry.getKey(), entry.getValue());
			}
			String url = getString(R.string.interface_url)
					+ getString(R.string.interface_modifyOtherName);
			// The response handler is created on the main thread, so its callbacks run there and
			// can touch the dialog and toasts.
			asyncHttpClient.post(url, params, new JsonHttpResponseHandler() {
				// 请求失败，请求回调，通常为服务器未响应
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					dimssProgressBar();
					// Status 408 is HTTP Request Timeout and gets its own message. Every other
					// failure code falls back to the generic server error.
					if (408 == statusCode) {
						showToast("连接超时");
					} else {
						showToast(R.string.msg_server_error);
					}
					Log.e(TAG, "queryUserIsExist返回结果异常,errorCode:" + statusCode);
				}
				// 请求成功，请求回调
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					dimssProgressBar();
					Log.i(TAG, "是否已存在用户：" + response);
					try {
						// getBoolean throws JSONException when "flag" is missing or not a boolean.
						// That is caught below, and the dialog is already dismissed, so the screen
						// stays open.
						boolean isSuccess = response.getBoolean("flag");
						if (isSuccess) {
							showToast("修改成功");
							UserMsgUtil userMsg = new UserMsgUtil(getApplicationContext());
							// The local nickname is updated only after the server reports success.
							userMsg.setUserNickName(etNick.getText().toString());
							finish();
						} else {
							showToast("修改失败");
						}
						Log.e(TAG, "errorCode:" + statusCode);
					} catch (JSONException e) {
						Log.e(TAG, "queryUserIsExist解析Json返回结果异常");
						e.printStackTrace();
					}
				}
			});
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if(requestQueue != null) {
				// cancelAll(this) only cancels Volley requests tagged with this activity. The
				// AsyncHttpClient post is not affected.
				requestQueue.cancelAll(this);
			}
		}
		
		public void initProgressBar() {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);	//屏幕外触摸不消失
		}
		
		/**
		 * Dismissing before showing leaves exactly one visible dialog, whether or not it was
		 * already showing.
		 */
		public void showProgressBar() {
			progressDialog.dismiss();
			progressDialog.show();
		}
		
		
		public void dimssProgressBar() {
			progressDialog.dismiss();
		}

	}
