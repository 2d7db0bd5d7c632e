/*
 * Runs the collect screen in 闲置 mode: isIdle returning true switches the layout, title, request
 * codes and targets. addIdleBooksActivity points at the instance from onCreate to onDestroy.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 闲置：从书房选书、搜索或扫描把书标记为闲置，或取消闲置
 */
public class AddIdleBooksActivity extends AddCollectBooksActivity {

	public static AddIdleBooksActivity addIdleBooksActivity;

	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, AddIdleBooksActivity.class));
	}

	@Override
	protected boolean isIdle() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addIdleBooksActivity = this;
	}

	@Override
	protected void onDestroy() {
		addIdleBooksActivity = null;
		super.onDestroy();
	}
}
