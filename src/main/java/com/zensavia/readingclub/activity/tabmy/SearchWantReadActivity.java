/*
 * Searches the user's wishlist as they type and shows the matches page by page in a list that
 * loads more at the bottom. Each text change calls onRefresh, which bumps mSearchSeq, clears the
 * adapter and starts a request. Reaching the bottom calls searchWishlist directly, using the
 * adapter's total count as the offset. Each request keeps the sequence number it was sent with,
 * and a reply whose number has since changed is dropped. Empty text sends no request.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.WantBookAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 搜索心愿单里的书
 */
public class SearchWantReadActivity extends BottomLoadActivity {
	private EditText et;
	private ImageView ivDeleteText;
	private TextView tvNoData;
	private WantBookAdapter mAdapter;
	/**
	 * Incremented by each new search. For example, typing "ab" and then "abc" moves it from 1 to
	 * 2, so the late reply for "ab" (seq 1) is ignored.
	 */
	private int mSearchSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_wantread);
		et = (EditText) findViewById(R.id.et);
		et.setHint("书名、作者或ISBN");
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("无搜索结果");
		tvNoData.setVisibility(View.GONE);
		ivDeleteText = (ImageView) findViewById(R.id.ivDeleteText);
		ivDeleteText.setVisibility(View.GONE);
		ivDeleteText.setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible only while there is text.
				ivDeleteText.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				// Every edit starts a fresh search, including clearing the text, which ends up in
				// the empty-text branch of searchWishlist.
				onRefresh();
			}
		});
		mAdapter = new WantBookAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		showSoftInput(et);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.ivDeleteText:
			// Setting empty text fires the watcher, which hides this button and clears the results
			// through onRefresh.
			et.setText("");
			break;
		}
	}

	public void onRefresh() {
		mSearchSeq++;
		mAdapter.clear();
		searchWishlist();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		searchWishlist();
	}

	private void searchWishlist() {
		String txt = et.getText().toString().trim();
		final int seq = mSearchSeq;
		// Empty query: end the loading state, hide the footer and do not show the "no results"
		// text. The adapter has already been cleared when this comes from onRefresh.
		if (TextUtils.isEmpty(txt)) {
			endLoad(true);
			mLoadListView.hideBottomView();
			tvNoData.setVisibility(View.GONE);
			return;
		}
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("search", txt);
		// The offset is the number of items already shown. It is 0 straight after onRefresh clears
		// the adapter, and 10 after one full page.
		dataObject.addProperty("offset", mAdapter.getToalCount());
		dataObject.addProperty("limit", 10);
		JsonObject jsonObject = new JsonObject();
		// The query object travels as a JSON string under "J", next to "C" set to 0.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/Reading.svc/searchWishlist";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Ignore the reply if the activity is gone or a newer search has started
						// since this request was sent.
						if (activity == null || seq != mSearchSeq)
							return;
						endLoad(true);
						// The raw reply, the adapter, the list and the empty-text view are handed
						// to the shared page helper of PullToRefreshPagedListActivity.
						PullToRefreshPagedListActivity.showPage(activity, responseInfo.result, mAdapter, mLoadListView, tvNoData, false);
					}

					@Override
					public void onStart() {
						if (activity == null)
							return;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failures of stale searches are dropped too, so they cannot end the
						// loading state of the current one.
						if (activity == null || seq != mSearchSeq)
							return;
						endLoad(false);
					}
				});
	}
}
