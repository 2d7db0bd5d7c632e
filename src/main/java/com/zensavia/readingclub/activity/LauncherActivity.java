/*
 * Routes app start by the stored user id. An empty or zero id opens login. Otherwise the id is set
 * as MainActivity.userId, and the screen opens the add-child step when NOCHILD is 1 or the main
 * screen otherwise. Extras are passed on, and the launcher finishes itself.
 */
package com.zensavia.readingclub.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.config.DataStruct;
import com.zensavia.readingclub.utils.StringUtil;

/**
 * 启动页：已登录用户进入主页面（还未添加孩子的进入添加孩子），否则进入登录页
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uId = MyApplication.getApplication().sp.getString(DataStruct.USER.USERID, "");
		Intent intent;
		if (StringUtil.isEmptyOrZero(uId)) {
			intent = new Intent(this, LoginActivity.class);
		} else {
			MainActivity.userId = uId;
			if (MyApplication.getApplication().sp.getInt(DataStruct.USER.NOCHILD, 0) == 1) {
				intent = new Intent(this, RegisterNextTwoActivity.class);
			} else {
				intent = new Intent(this, MainActivity.class);
			}
		}
		// 推送通知的内容交给主页面打开
		if (getIntent().getExtras() != null) {
			// The extras are copied to whichever screen was chosen, the login screen included.
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}
