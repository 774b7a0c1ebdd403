/*
 * Hosts three tab pages as embedded activities inside containerBody through the
 * LocalActivityManager, highlighting the pressed bottom button. A badge shows unread chat messages
 * plus notices. It is updated on resume and on every app broadcast, through a receiver registered
 * from onCreate until onDestroy. The chat service is started in onCreate and stopped in onDestroy,
 * so it runs as long as this screen exists.
 */
package com.dralaren.mapshopuser;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralaren.db.ChatDB;
import com.dralaren.util.FileUtil;

/**
 * 登录后的主界面：底部菜单把首页、我的、更多放入containerBody，显示未读信息数，启动聊天后台服务
 */
public class MenuActivity extends ActivityGroup implements View.OnClickListener {
	private LinearLayout containerBody;
	private ImageView ivBtnIndex, ivBtnMsg, ivBtnMore;
	private TextView tvNewMsg;

	// 收到聊天服务器信息后更新未读数
	private BroadcastReceiver newMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUnReadCount();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		containerBody = (LinearLayout) findViewById(R.id.containerBody);
		ivBtnIndex = (ImageView) findViewById(R.id.ivBtnIndex);
		ivBtnMsg = (ImageView) findViewById(R.id.ivBtnMsg);
		ivBtnMore = (ImageView) findViewById(R.id.ivBtnMore);
		tvNewMsg = (TextView) findViewById(R.id.tvNewMsg);
		ivBtnIndex.setOnClickListener(this);
		ivBtnMsg.setOnClickListener(this);
		ivBtnMore.setOnClickListener(this);
		IntentFilter filter = new IntentFilter("com.dralaren.broadcast");
		// From API 33 a runtime receiver can be marked not exported, which limits delivery to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(newMsgReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(newMsgReceiver, filter);
		}
		// 聊天图片、语音、拍照等使用的文件夹
		FileUtil fileUtil = new FileUtil();
		// Folders are created only when external storage is present.
		if (fileUtil.checkExistSD()) {
			fileUtil.creatFolder();
		}
		// 连接聊天服务器
		startService(new Intent(getApplicationContext(), MyService.class));
		// Calling the click handler directly sets all three button images and shows the home page
		// at startup.
		onClick(ivBtnIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUnReadCount();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(newMsgReceiver);
		stopService(new Intent(getApplicationContext(), MyService.class));
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Each button shows its pressed image only when it is the clicked view.
		ivBtnIndex.setImageResource(v == ivBtnIndex ? R.drawable.btn_menu_index_down : R.drawable.btn_menu_index);
		ivBtnMsg.setImageResource(v == ivBtnMsg ? R.drawable.btn_menu_me_down : R.drawable.btn_menu_me);
		ivBtnMore.setImageResource(v == ivBtnMore ? R.drawable.btn_menu_more_down : R.drawable.btn_menu_more);
		if (v == ivBtnIndex) {
			showPage("index", IndexInnerDetailViewActivity.class);
		} else if (v == ivBtnMsg) {
			showPage("me", MeActivity.class);
		} else {
			showPage("more", MoreActivity.class);
		}
	}

	/**
	 * 把页面放入containerBody
	 */
	private void showPage(String id, Class<?> page) {
		// Removes the previous page's view before the new one is added.
		containerBody.removeAllViews();
		// The id keys the embedded activity. With SINGLE_TOP the manager reuses a running activity
		// of the same class under that id instead of recreating it, so a tab keeps its state when
		// reselected.
		Intent intent = new Intent(this, page).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
		containerBody.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 未读聊天信息与通知数
	 */
	private void showUnReadCount() {
		ChatDB chatDB = new ChatDB(getApplicationContext());
		// The badge shows one total of unread chat messages and unread notices.
		int count = chatDB.queryUnReadMsg() + chatDB.queryUnReadNote();
		tvNewMsg.setText(String.valueOf(count));
		tvNewMsg.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
