/*
 * Shows an about screen whose body text is taken from the launching intent's "strAbout" extra,
 * with a back button that closes the screen.
 */
package com.dralaren.mapshopuser;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends MyActivity implements OnClickListener {

	private static final String TAG = "AboutActivity";
	@Override
	public void getMessage(String serverMsg) {
		
	}

	private ImageView ivBtnBack; 
	private TextView tvAbout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		initParam();
		setListener();
	}

	private void initParam() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.tv_about);
		ivBtnBack = (ImageView) findViewById(R.id.ivBtnBack);
		tvAbout = (TextView) findViewById(R.id.tvAbout);
		
		// When the extra is absent, getStringExtra returns null and the text view shows nothing.
		tvAbout.setText(getIntent().getStringExtra("strAbout"));
	}

	private void setListener() {
		ivBtnBack.setOnClickListener(this);
	}
	
	/**
	 * Only the back button is given this listener, so the default branch is never reached in
	 * practice.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBtnBack:
			this.finish();
			break;

		default:
			break;
		}
	}
}
