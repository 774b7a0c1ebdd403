/*
 * Shows the user's nickname and user name plus the unread notice count. These are refreshed in
 * onResume, and the count also whenever a chat server message arrives through getMessage. One
 * shared click handler opens the activity for each of the six entry rows.
 */
package com.dralaren.mapshopuser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralaren.db.ChatDB;
import com.dralaren.util.UserMsgUtil;

/**
 * 我的：用户名，以及我的评论、通知、收藏、最近浏览、修改密码、修改昵称的入口
 */
public class MeActivity extends MyActivity implements View.OnClickListener {
	private TextView tvUserName;
	private TextView tvNoteCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.tv_title_me);
		findViewById(R.id.ivBtnBack).setVisibility(View.INVISIBLE);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvNoteCount = (TextView) findViewById(R.id.tvNoteCount);
		int[] entries = { R.id.tvMyReview, R.id.tvNote, R.id.tvCollect, R.id.tvNearSee,
				R.id.tvAlterPwd, R.id.tvAlterNick };
		for (int id : entries) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserMsgUtil user = new UserMsgUtil(getApplicationContext());
		tvUserName.setText(user.getUserNickName() + "（" + user.getUserName() + "）");
		showNoteCount();
	}

	private void showNoteCount() {
		// Read fresh from the chat database on each call. The badge is hidden when the count is
		// zero.
		int count = new ChatDB(getApplicationContext()).queryUnReadNote();
		tvNoteCount.setText(String.valueOf(count));
		tvNoteCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		Class<?> page;
		switch (v.getId()) {
		case R.id.tvMyReview:
			page = MeReviewListActivity.class;
			break;
		case R.id.tvNote:
			page = NoteActivity.class;
			break;
		case R.id.tvCollect:
			page = CollectActivity.class;
			break;
		case R.id.tvNearSee:
			page = NearSeeActivity.class;
			break;
		case R.id.tvAlterPwd:
			page = AlterPwdActivity.class;
			break;
		// The default branch covers tvAlterNick, so any id not matched above also opens
		// AlterNickActivity.
		default:
			page = AlterNickActivity.class;
			break;
		}
		startActivity(new Intent(getApplicationContext(), page));
	}

	@Override
	public void getMessage(String serverMsg) {
		showNoteCount();
	}
}
