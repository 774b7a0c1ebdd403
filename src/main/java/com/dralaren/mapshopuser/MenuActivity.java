package com.dralaren.mapshopuser;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * 登录后的主界面：底部菜单切换containerBody中的页面
 */
public class MenuActivity extends ActivityGroup {
	private LinearLayout containerBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		containerBody = (LinearLayout) findViewById(R.id.containerBody);
	}
}
