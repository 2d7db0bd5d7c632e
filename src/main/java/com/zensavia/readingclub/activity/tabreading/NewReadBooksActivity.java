/*
 * Lists the reading records of the current user and the users they follow, paged by the shared
 * pull-to-refresh base class, which asks getPageUrl for each page's address. The static field
 * holds the live instance between onCreate and onDestroy and is null otherwise.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.os.Bundle;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.NewReadBooksAdapter;

/**
 * 最新阅读记录：我和我关注的人的阅读记录
 */
public class NewReadBooksActivity extends PullToRefreshPagedListActivity {
	public static NewReadBooksActivity newReadBooksActivity;
	private NewReadBooksAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newmyread_books);
		setTitle("阅读记录");
		newReadBooksActivity = this;
		mAdapter = new NewReadBooksAdapter();
		initPagedList(mAdapter, "还没有阅读记录");
	}

	@Override
	protected void onDestroy() {
		newReadBooksActivity = null;
		super.onDestroy();
	}

	@Override
	protected String getPageUrl(int offset) {
		// The path holds the current user id, the offset and a page size of 10. For example,
		// offset 20 asks for records 21 to 30.
		return "http://www.readingclub.example:83/Reading.svc/queryMyAndFollowReadingRecordV2/"
				+ MainActivity.userId + "/" + offset + "/10";
	}
}
