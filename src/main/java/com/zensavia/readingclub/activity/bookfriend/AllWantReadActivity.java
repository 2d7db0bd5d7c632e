/*
 * Lists the books on the wish lists of one reading group's members, paged through the base class,
 * which asks this class for the next offset and for the page URL.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.WantBookAdapter;

/**
 * 大家都想读什么书：书友群成员心愿单里的书
 */
public class AllWantReadActivity extends PullToRefreshPagedListActivity {
	/**
	 * -1 marks a missing group id; onCreate closes the screen before any layout is set when no id
	 * was passed.
	 */
	protected int pkId = -1;
	private WantBookAdapter mAdapter;

	public static void launch(Context cxt, int pkId) {
		Intent intent = new Intent(cxt, AllWantReadActivity.class);
		intent.putExtra("pkId", pkId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pkId = getIntent().getIntExtra("pkId", pkId);
		if (pkId == -1) {
			finish();
			return;
		}
		setContentView(R.layout.activity_all_wantread);
		setTitle("大家都想读什么书");
		mAdapter = new WantBookAdapter();
		initPagedList(mAdapter, "成员的心愿单里还没有书");
	}

	@Override
	protected int getPageOffset() {
		// The offset is the adapter's total count, so the next page starts after the rows already
		// held.
		return mAdapter.getToalCount();
	}

	@Override
	protected String getPageUrl(int offset) {
		return "http://www.readingclub.example:83/Reading.svc/queryBookFriendGroupWantToReadBook2/"
				+ MainActivity.userId + "/" + pkId + "/" + offset + "/10";
	}
}
