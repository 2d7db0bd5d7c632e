/*
 * Shows the add-child form inherited from AddEditChildActivity as a required step after
 * registration or for a user with no child. It sets NOCHILD to 1 so LauncherActivity reopens this
 * step on every start, and hides the title's back button.
 */
package com.zensavia.readingclub.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabmy.AddEditChildActivity;
import com.zensavia.readingclub.activity.tabmy.MyChildListActivity;
import com.zensavia.readingclub.config.DataStruct;

/**
 * 注册第二步（注册或首次三方登录后）：添加孩子，再到孩子列表确认进入主页面
 */
public class RegisterNextTwoActivity extends AddEditChildActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加孩子之前，下次启动仍回到这一步
		MyApplication.getApplication().sp.edit().putInt(DataStruct.USER.NOCHILD, 1).commit();
		setTitle("添加孩子");
		findViewById(R.id.title_left).setVisibility(View.INVISIBLE);
		TextView tvTip = (TextView) findViewById(R.id.tvTip);
		tvTip.setText("添加你的孩子，记录孩子读过的书");
		tvTip.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onChildSaved() {
		// Saving a child opens the child list with 1 and closes this step; NOCHILD is not cleared
		// here.
		MyChildListActivity.launch(this, 1);
		finish();
	}
}
