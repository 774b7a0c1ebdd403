/*
 * Shows the full text of one notice, passed by NoteActivity under the "noteDetail" extra, with a
 * back button that closes the screen.
 */
package com.dralaren.mapshopuser;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NoteDetailActivity extends MyActivity {
	
	private final static String TAG = "NoteDetailActivity";
	
	private ImageView ivBtnBack; // 返回按钮
	private TextView tvNoteDetail; // 通知内容
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_detail);
		
		initParam();
		setListener();
		// goWork runs after initParam, so tvNoteDetail is already bound; if the extra is absent,
		// getStringExtra returns null.
		goWork();
	}
	
	/**
	 * 初始化参数
	 */
	private void initParam() {
		// title
		TextView tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("通知");
		
		tvNoteDetail = (TextView) findViewById(R.id.tvNoteDetail);
		
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
	}
	
	/**
	 * 设置监听
	 */
	private void setListener() {
		ivBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * 运行
	 */
	private void goWork() {
		// 设置内容
		tvNoteDetail.setText(getIntent().getStringExtra("noteDetail"));
	}
	
	/**
	 * Left empty: this screen ignores messages delivered to this callback.
	 */
	@Override
	public void getMessage(String message) {
		
	}
	
}
