/*
 * Shows a title bar with a back button and loads one page into a WebView. onCreate asks
 * pageTitle() and pageUrl() for the content, so subclasses override only those two. Chat server
 * messages are ignored.
 */
package com.dralaren.mapshopuser;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 用户协议：显示服务器上的协议页面。评分、团购页面与它只是标题和地址不同
 */
public class AgreementActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ageement);
		((TextView) findViewById(R.id.tvTitle)).setText(pageTitle());
		((ImageView) findViewById(R.id.ivBtnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(pageUrl());
	}

	protected int pageTitle() {
		return R.string.tv_title_agreement;
	}

	protected String pageUrl() {
		// Server base address followed by the agreement path, both taken from string resources.
		return getString(R.string.interface_url) + getString(R.string.interface_agreement);
	}

	@Override
	public void getMessage(String serverMsg) {
	}
}
