/*
 * Reuses the agreement page with its own title and the grade page url, which carries the stored
 * user name as the username query parameter.
 */
package com.dralaren.mapshopuser;

import com.dralaren.util.UserMsgUtil;

/**
 * 给本软件评分：服务器上的评分页面
 */
public class GradeActivity extends AgreementActivity {

	@Override
	protected int pageTitle() {
		return R.string.tv_title_grade;
	}

	@Override
	protected String pageUrl() {
		return getString(R.string.interface_url) + getString(R.string.interface_app_grade)
				+ "?username=" + new UserMsgUtil(getApplicationContext()).getUserName();
	}
}
