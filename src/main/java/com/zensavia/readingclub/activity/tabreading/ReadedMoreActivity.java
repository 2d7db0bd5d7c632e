/*
 * Pages through the books a given user has read more than once, using the shared pull-to-refresh
 * base class, with getPageUrl supplying each page's address. The user id comes from the intent set
 * by launch, and the title is the same for every user.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.ReadedMoreAdapter;

/**
 * 读过多次的书
 */
public class ReadedMoreActivity extends PullToRefreshPagedListActivity {
	private ReadedMoreAdapter mAdapter;
	private int mUserId;

	public static void launch(Context cxt, int userId) {
		Intent intent = new Intent(cxt, ReadedMoreActivity.class);
		intent.putExtra("userId", userId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readed_more);
		// 0 when the extra is missing.
		mUserId = getIntent().getIntExtra("userId", 0);
		setTitle("读过多次的书");
		mAdapter = new ReadedMoreAdapter();
		initPagedList(mAdapter, "暂无读过多次的书");
	}

	@Override
	protected String getPageUrl(int offset) {
		// The path holds the viewer's id, the shown user's id, the offset and a page size of 10.
		return "http://www.readingclub.example:83/Reading.svc/queryRepeatReadingBook/"
				+ MainActivity.userId + "/" + mUserId + "/" + offset + "/10";
	}
}
