/*
 * Shows the feed of exchange intents posted by users, ten per page, with pull-to-refresh and
 * load-more. onRefresh and onBottomLoad both go through queryFeed, which requests from offset 0 or
 * from the current row count and passes the body to PullToRefreshPagedListActivity.showPage. The
 * publish button and the search header open other screens. A successful publish comes back through
 * onActivityResult and reloads this feed, and MyExchangeBookActivity too if it is alive. Other
 * screens reach the static instance to swap in an edited item with onRefreshOneItem.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.activity.tabmy.MyExchangeBookActivity;
import com.zensavia.readingclub.adapter.ExchangeBookDynamicAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.JsonUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 换书动态：大家发布的换书意向，可发布、搜索。
 */
public class ExchangeBookDynamicActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static ExchangeBookDynamicActivity exchangeBookDynamicActivity;

	private ExchangeBookDynamicAdapter mAdapter;
	private TextView tvNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		exchangeBookDynamicActivity = this;
		setTitle("换书");
		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText("发布");
		tvRight.setOnClickListener(this);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无换书意向");
		tvNoData.setVisibility(View.GONE);

		View header = LayoutInflater.from(this).inflate(R.layout.header_search, null);
		((TextView) header.findViewById(R.id.tvSearch)).setText("搜索换书意向");
		header.findViewById(R.id.searchET).setOnClickListener(this);
		// The header sits above the rows, so list positions run one ahead of adapter positions.
		mLoadListView.addHeaderView(header);

		mAdapter = new ExchangeBookDynamicAdapter(0);
		mLoadListView.setDividerHeight(0);
		// The adapter must be in place before onRefresh, because queryFeed and its callback read
		// and fill mAdapter.
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		exchangeBookDynamicActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			ExchangeBookPublishActivity.launch(this, "");
			break;
		case R.id.searchET:
			SearchExchangeBookActivity.launch(this);
			break;
		default:
			break;
		}
	}

	/** 换书意向修改后替换列表中的那一条 */
	public void onRefreshOneItem(Map<String, Object> modifyMap) {
		// Matches on pk and replaces only the first hit; an item not loaded here is ignored.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only for RESULT_OK on MyConfig.REQUESTCODE with isAddExchangeBookSuccess true. A
		// cancelled publish or a missing Intent changes nothing.
		if (resultCode == RESULT_OK && requestCode == MyConfig.REQUESTCODE && data != null
				&& data.getBooleanExtra("isAddExchangeBookSuccess", false)) {
			onRefresh();
			// The other list is refreshed too, so it shows the new intent without a reload of its
			// own.
			if (MyExchangeBookActivity.myExchangeBookActivity != null) {
				MyExchangeBookActivity.myExchangeBookActivity.onRefresh();
			}
		}
	}

	@Override
	public void onRefresh() {
		queryFeed(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryFeed(true);
	}

	/** queryExchangeBookFeed2/用户/已加载数/每页数 */
	private void queryFeed(final boolean isLoadMore) {
		// A refresh always starts at 0. Load-more uses the row count as its offset, so with 30
		// rows loaded the next page starts at 30.
		String url = "http://www.bookswap.example:83/Reading.svc/queryExchangeBookFeed2/" + MainActivity.userId + "/"
				+ (isLoadMore ? mAdapter.getCount() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						// !isLoadMore tells showPage whether this response is a first page.
						PullToRefreshPagedListActivity.showPage(activity, responseInfo.result, mAdapter, mLoadListView, tvNoData, !isLoadMore);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// A failure ends loading with false and leaves the rows as they were.
						endLoad(false);
					}
				});
	}
}
