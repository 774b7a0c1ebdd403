/*
 * Collects the text of a reply to a product review. It reads the comment id and the review's
 * author, text and time from the launching intent. When the reply button is pressed, it checks for
 * non-empty text and a non-empty comment id, then, only with a network connection, calls
 * sendReplayMsgToServer. Results arrive as handler messages whose arg1 selects the toast to show.
 */
package com.dralaren.mapshopuser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaren.util.HttpRequest;
import com.dralaren.util.UserMsgUtil;

public class ReviewReplayActivity extends MyActivity {
	private static final String TAG="ReviewReplayActivity";
	private EditText etReplay;
	private String reviewUser,reviewContent,reviewTime;
	private String productCommentId="";
	
	/**
	 * arg1 0 means a server error, 1 success, 2 a rejected reply; on success a flag is set so the
	 * shop product review list reloads, and this screen closes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 需要做的事:更新界面
			super.handleMessage(msg);
			switch (msg.arg1) {
			case 0:
				showToast(R.string.msg_server_error);
				break;
			case 1:
				showToast(R.string.msg_replay_review_success);
				new UserMsgUtil(getApplicationContext()).setIsReFreshShopProductReviewList(true);//设置有效，用于刷新商品评论列表
				finish();
				break;
			case 2:
				showToast(R.string.msg_replay_review_fail);
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_replay);

		initParam();
		setListener();
	}

	private void initParam(){
		
		Intent intetnData=getIntent();
		// The launching intent must carry productCommentId: getStringExtra returns null for a
		// missing extra, and the click handler calls equals on this value.
		productCommentId=intetnData.getStringExtra("productCommentId");
		reviewUser=intetnData.getStringExtra("user");
		reviewContent=intetnData.getStringExtra("userReview");
		reviewTime=intetnData.getStringExtra("userTime");
		//UI
		TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.tv_title_review_replay);
		
		TextView tvUser=(TextView)findViewById(R.id.tvUser);
		etReplay=(EditText)findViewById(R.id.etShopReplay);
	}
	
	private void  setListener(){
		//返回键监听
		ImageView ivBtnBack=(ImageView)findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//回复按钮监听
		Button btnReplay=(Button)findViewById(R.id.btnReplay);
		btnReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//提交回复信息
				if(etReplay.getText().toString().equals("")){
					showToast(R.string.msg_input_replay_msg);
				}else if(productCommentId.equals("")){
					showToast(R.string.msg_replay_review_fail);
				}else{
					//判断网络是否连接
					if(HttpRequest.isNetworkConnected(getApplicationContext())){
						sendReplayMsgToServer();
					}else{
						showToast(R.string.msg_no_conn);
					}
				}
			}
		});
	}
	
	public void sendReplayMsgToServer(){
	}
	@Override
	public void getMessage(String serverMsg) {
		
	}

}
