/*
 * Searches exchange intents by the text the user enters, ten results per page. Nothing loads on
 * open. Submitting from the keyboard hides it and calls onRefresh, which, like onBottomLoad, goes
 * through search and posts the trimmed text with an offset of 0 or the current row count.
 * PullToRefreshPagedListActivity.showPage renders the results, with the no-result text as the
 * empty view. The static instance lets other screens replace an edited item through
 * onRefreshOneItem.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.ExchangeBookDynamicAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.JsonUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 按书名或内容搜索换书意向。
 */
public class SearchExchangeBookActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static SearchExchangeBookActivity searchExchangeBookActivity;

	private ExchangeBookDynamicAdapter mAdapter;
	private EditText searchET;
	private TextView tvNoData;

	public static void launch(Activity act) {
		act.startActivity(new Intent(act, SearchExchangeBookActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		searchExchangeBookActivity = this;
		setTitle("搜索换书");
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("无搜索结果");
		tvNoData.setVisibility(View.GONE);

		View header = LayoutInflater.from(this).inflate(R.layout.header_borrow_out_friends, null);
		mLoadListView.addHeaderView(header);
		searchET = (EditText) header.findViewById(R.id.et);
		searchET.setHint("书名、作者");
		// Any editor action, whatever its actionId, starts a fresh search from offset 0.
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				hideSoftInput(searchET);
				onRefresh();
				return true;
			}
		});
		// The keyboard opens at once, since the list stays empty until a search runs.
		showSoftInput(searchET);

		mAdapter = new ExchangeBookDynamicAdapter(1);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		searchExchangeBookActivity = null;
		super.onDestroy();
	}

	/** 换书意向修改后替换列表中的那一条 */
	public void onRefreshOneItem(Map<String, Object> modifyMap) {
		// Matches on pk and replaces only the first hit; results that do not contain the edited
		// item stay unchanged.
		List<Map<String, Object>> datas = mAdapter.getData();
		for (int i = 0; i < datas.size(); i++) {
			if (JsonUtil.getItemInt(datas.get(i), "pk") == JsonUtil.getItemInt(modifyMap, "pk")) {
				datas.set(i, modifyMap);
				mAdapter.notifyDataSetChanged();
				return;
			}
		}
	}

	@Override
	public void onRefresh() {
		search(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		search(true);
	}

	/** searchBookTransfer：{userId, search, offset, limit} */
	private void search(final boolean isLoadMore) {
		String search = searchET.getText().toString().trim();
		// Blank or all-space input stops here with endLoad(true) and sends no request, so the
		// existing rows remain.
		if (search.length() == 0) {
			endLoad(true);
			return;
		}
		JsonObject data = new JsonObject();
		data.addProperty("userId", MainActivity.userId);
		data.addProperty("search", search);
		// A new search starts at 0; load-more uses the row count, so with 10 rows shown it asks
		// for offset 10.
		data.addProperty("offset", isLoadMore ? mAdapter.getCount() : 0);
		data.addProperty("limit", 10);
		JsonObject json = new JsonObject();
		// The query goes as a JSON string inside J with C set to 0.
		json.addProperty("J", data.toString());
		json.addProperty("C", 0);
		String url = "http://www.bookswap.example:83/Reading.svc/searchBookTransfer";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, json.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						// !isLoadMore marks a first page for showPage.
						PullToRefreshPagedListActivity.showPage(activity, responseInfo.result, mAdapter, mLoadListView, tvNoData, !isLoadMore);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// A failure ends loading with false and keeps the current results.
						endLoad(false);
					}
				});
	}
}
