/*
 * Lists the books that the current user and another user both own or, when isWantRead is true,
 * both want to read, ten per page. That flag picks the endpoint, the title and the empty text.
 * onRefresh and onBottomLoad both call queryBooks with offset 0 or the current row count, and
 * PullToRefreshPagedListActivity.showPage renders each page. Tapping a row opens BookInfoActivity
 * for that book.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.adapter.BookItemAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * 我和 TA 都有的书（isWantRead 为 false），或我们都想读的书（true）。
 */
public class WeBothHRBooksActivity extends PullToRefreshBottomLoadActivity implements AdapterView.OnItemClickListener {

	/**
	 * Fixed at creation from the intent; false, meaning both own, when the extra is missing.
	 */
	private boolean isWantRead;
	private int userId;
	private BookItemAdapter mAdapter;
	private TextView tvNoData;

	public static void launch(Context cxt, boolean isWantRead, int userId, String userName) {
		Intent intent = new Intent(cxt, WeBothHRBooksActivity.class);
		intent.putExtra("isWantRead", isWantRead);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webothhrbooks);
		isWantRead = getIntent().getBooleanExtra("isWantRead", false);
		userId = getIntent().getIntExtra("userId", 0);
		String userName = getIntent().getStringExtra("userName");
		// For example, with isWantRead true and no name, the title reads 我和TA都想读的书.
		setTitle(String.format(isWantRead ? "我和%s都想读的书" : "我和%s都有的书", userName == null ? "TA" : userName));
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText(isWantRead ? "还没有都想读的书" : "还没有都有的书");
		tvNoData.setVisibility(View.GONE);
		mAdapter = new BookItemAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setOnItemClickListener(this);
		onRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the item through the list, so any header offset is applied; a null item opens
		// nothing.
		Object item = parent.getItemAtPosition(position);
		if (item != null) {
			// Rows are book maps, and BookUtils.getBookId takes the id passed to the detail
			// screen.
			BookInfoActivity.launch(this, BookUtils.getBookId((Map<String, Object>) item));
		}
	}

	@Override
	public void onRefresh() {
		queryBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryBooks(true);
	}

	/** meAndTaHaveBook 或 meAndTaWantToReadBook /我/TA/已加载数/每页数 */
	private void queryBooks(final boolean isLoadMore) {
		// The path is endpoint, current user, other user, offset and page size 10; with 10 rows
		// loaded, load-more starts at 10.
		String url = "http://www.readingclub.example:83/Reading.svc/" + (isWantRead ? "meAndTaWantToReadBook/" : "meAndTaHaveBook/")
				+ MainActivity.userId + "/" + userId + "/" + (isLoadMore ? mAdapter.getCount() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						// !isLoadMore tells showPage whether this is a first page.
						PullToRefreshPagedListActivity.showPage(activity, responseInfo.result, mAdapter, mLoadListView, tvNoData, !isLoadMore);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// A failure ends loading with false and keeps the loaded rows.
						endLoad(false);
					}
				});
	}
}
