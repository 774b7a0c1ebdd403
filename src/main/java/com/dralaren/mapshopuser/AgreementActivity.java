package com.dralaren.mapshopuser;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 用户协议：显示服务器上的协议页面
 */
public class AgreementActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ageement);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.tv_title_agreement);
		((ImageView) findViewById(R.id.ivBtnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(getString(R.string.interface_url) + getString(R.string.interface_agreement));
	}

	@Override
	public void getMessage(String serverMsg) {
	}
}
