/*
 * Pages through the books a given user has read, using the shared pull-to-refresh base class, with
 * getPageUrl supplying each page's address. launch passes the user id. The title depends on
 * whether that id is the local user's, and the adapter receives the id as well.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.ReadedItemAdapter;

/**
 * 读过的书
 */
public class ReadedActivity extends PullToRefreshPagedListActivity {
	private ReadedItemAdapter mAdapter;
	private int mUserId;

	public static void launch(Context cxt, int userId) {
		Intent intent = new Intent(cxt, ReadedActivity.class);
		intent.putExtra("userId", userId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readed);
		// 0 when the extra is missing.
		mUserId = getIntent().getIntExtra("userId", 0);
		setTitle(MainActivity.isLocalUser(mUserId) ? "我读过的书" : "TA读过的书");
		mAdapter = new ReadedItemAdapter(mUserId);
		initPagedList(mAdapter, "暂无读过的书");
	}

	@Override
	protected String getPageUrl(int offset) {
		// The path holds the viewer's id, the shown user's id, the offset and a page size of 10.
		return "http://www.readingclub.example:83/Reading.svc/queryReadedBookV6/"
				+ MainActivity.userId + "/" + mUserId + "/" + offset + "/10";
	}
}
