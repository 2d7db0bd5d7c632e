/*
 * Loads the signed-in user's books from the server ten at a time and shows them in a
 * pull-to-refresh list that also loads more at the bottom. onCreate installs the adapter and calls
 * onRefresh, which empties the adapter and requests the first page. onBottomLoad requests the next
 * page, using the adapter's current row count as the offset. Each reply is a JSON map: "M" must be
 * "1001", and "J" carries the rows as Base64 text of GZIP-compressed UTF-8 JSON.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BookCaseByCreateTimeAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class BookCaseByCreateTimeActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this screen
	 * is alive.
	 */
	public static BookCaseByCreateTimeActivity bookCaseByCreateTimeActivity;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookcase_by_createtime);
		bookCaseByCreateTimeActivity = this;

		setTitle("添加时间");
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);

		mAdapter = new BookCaseByCreateTimeAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		// The first page is loaded through the same path as a manual refresh.
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		bookCaseByCreateTimeActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	private BookCaseByCreateTimeAdapter mAdapter;

	@Override
	public void onRefresh() {
		if (mSwipeRefreshLayout != null)
			mSwipeRefreshLayout.setRefreshing(true);
		// Emptying the adapter first makes getCount() zero, so a refresh always starts again from
		// offset 0.
		mAdapter.clear();
		getBookCaseByCreateTime();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		getBookCaseByCreateTime();
	}

	private void getBookCaseByCreateTime() {
		// The path holds the user id twice, then the offset (the current row count), the page size
		// 10 and a trailing 1; for example, with 20 rows shown, the next request starts at offset
		// 20.
		String url = "http://reading-api.example:83"
				+ "/Reading.svc/queryUserBookByAddTime/"
				+ MainActivity.userId
				+ "/"
				+ MainActivity.userId
				+ "/"
				+ mAdapter.getCount() + "/10/1";

		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A null activity means the screen is gone, so the reply is dropped before
						// any view is touched.
						if (activity == null)
							return;
						endLoad(true);

						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);

						if (resultMap == null) {
							return;
						}
						// Concatenating with "" turns a missing key into the text "null" rather
						// than throwing; only "1001" counts as success.
						String mStr = "" + resultMap.get("M");
						if (!mStr.equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil
								.jsonToList(MessageGZIP.uncompressToString(
										Base64.decode(data), "UTF-8"));

						if (datas != null) {
							mAdapter.setData(datas);
							// A full page of 10 or more rows keeps bottom loading on, and a
							// shorter page ends it; a null list changes nothing.
							mLoadListView.hasMoreLoad(datas != null
									&& datas.size() >= 10);
						}
					}

					@Override
					public void onStart() {
						if (activity == null)
							return;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						endLoad(false);
					}
				});
	}

}
