/*
 * Reuses the agreement page with its own title, loading the url extra passed in by the caller.
 */
package com.dralaren.mapshopuser;

/**
 * 商家推荐（团购）页面：显示url所指的网页
 */
public class GroupBuyActivity extends AgreementActivity {

	@Override
	protected int pageTitle() {
		return R.string.tv_title_group_buy;
	}

	@Override
	protected String pageUrl() {
		return getIntent().getStringExtra("url");
	}
}
