/*
 * Shows a user's score records in pages of mPageSize rows: type 1 requests the score source
 * history and type 2 the exchange history. onViewCreate adds a header whose column label and empty
 * text depend on type, then starts the first load through onRefresh. Later pages come through
 * onBottomLoad, with the adapter's row count as the offset. Each accepted reply is Base64-decoded,
 * gunzipped and parsed into ScoreDetailAdapter. After every parsed reply, notifyData shows or
 * hides the empty-state text from the adapter's count.
 */
package com.zensavia.readingclub.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.adapter.ScoreDetailAdapter;
import com.zensavia.readingclub.fragment.base.PullToRefreshBottomLoadFragment;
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

public class ScoreFragment extends PullToRefreshBottomLoadFragment {
	private ScoreDetailAdapter mAdapter;
	/**
	 * Starts hidden and is shown only when a parsed reply leaves the adapter with zero rows.
	 */
	protected TextView tvNoData;
	/**
	 * Stays -1 when the argument is absent; queryData then sends no request.
	 */
	private int type = -1;
	/**
	 * Used both as the request limit and as the full-page threshold for further loading.
	 */
	private final int mPageSize = 20;

	@Override
	protected int returnLayouResId() {
		return R.layout.lv_pulltorefresh2;
	}

	@Override
	protected void onViewCreate(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View head = inflater.inflate(R.layout.score_detail_header, null);
		// The header is added before setAdapter, which older Android ListView versions require for
		// header views.
		mLoadListView.addHeaderView(head);
		TextView tvAction = (TextView) head.findViewById(R.id.tvAction);

		if (getArguments() != null)
			type = getArguments().getInt("type", type);
		mAdapter = new ScoreDetailAdapter();
		tvNoData = (TextView) mRootView.findViewById(R.id.tvNoData);
		// Type 1 gets the operation labels; every other type gets the benefit and exchange-record
		// labels.
		tvAction.setText(type == 1 ? "操作" : "福利");
		tvNoData.setText(type == 1 ? "暂无明细" : "暂无兑换记录");
		tvNoData.setVisibility(View.GONE);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryData(true);
	}

	@Override
	public void onClick(View arg0) {
	}

	/**
	 * Both branches keep the refresh layout visible; the empty branch also hides the list's bottom
	 * view, so an empty list shows no load-more footer.
	 */
	protected void notifyData() {
		if (mAdapter != null && mAdapter.getCount() == 0) {
			tvNoData.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
			mLoadListView.hideBottomView();
		} else {
			tvNoData.setVisibility(View.GONE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		if(mSwipeRefreshLayout!=null)
			mSwipeRefreshLayout.setRefreshing(true);
		queryData(false);
	}

	/**
	 * Only types 1 and 2 issue a request.
	 */
	private void queryData(boolean isLoadMore) {
		if (type == 1)
			queryScoreSoure(isLoadMore);
		if (type == 2)
			queryScoreExchange(isLoadMore);
	}

	private void queryScoreSoure(final boolean isLoadMore) {
		// After 20 rows, the request ends in "/20/20".
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		String url = "http://api.readingclub.example:83/Reading.svc/queryScoreSoure/"
				+ MainActivity.userId + "/" + offset + "/" + mPageSize;
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							// Rows change only for status "1001"; any other code shows a toast and
							// keeps the current rows.
							if ((resultMap.get("M") + "").equals("1001")) {
								String data = resultMap.get("J") + "";
								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP
												.uncompressToString(
														Base64.decode(data),
														"UTF-8"));
								if (!isLoadMore)
									mAdapter.clear(mLoadListView);
								mAdapter.setData(datas);
								// With 20 rows returned, loading continues; with 13 it stops, and
								// a null list counts as no more.
								mLoadListView.hasMoreLoad(datas != null
										&& datas.size() >= mPageSize);
							} else {
								CustomToast.showWorningToast(getActivity(),
										"请求失败！");
							}
							// Runs after both accepted and rejected status codes, but not when the
							// body fails to parse as a map or the request fails.
							notifyData();
						}
					}

					@Override
					public void onStart() {
						if (getActivity() == null)
							return;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null)
							return;
						endLoad(false);
					}
				});
	}

	private void queryScoreExchange(final boolean isLoadMore) {
		// Pages the same way as queryScoreSoure: refresh starts at 0 and load-more continues from
		// the adapter's row count.
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		String url = "http://api.readingclub.example:83/Reading.svc/queryScoreExchange/"
				+ MainActivity.userId + "/" + offset + "/" + mPageSize;
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if ((resultMap.get("M") + "").equals("1001")) {
								String data = resultMap.get("J") + "";
								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP
												.uncompressToString(
														Base64.decode(data),
														"UTF-8"));
								if (!isLoadMore)
									mAdapter.clear(mLoadListView);
								mAdapter.setData(datas);
								mLoadListView.hasMoreLoad(datas != null
										&& datas.size() >= mPageSize);
							} else {
								CustomToast.showWorningToast(getActivity(),
										"请求失败！");
							}
							notifyData();
						}
					}

					@Override
					public void onStart() {
						if (getActivity() == null)
							return;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A detached fragment skips even ending the load state, since no view work
						// is valid then.
						if (getActivity() == null)
							return;
						endLoad(false);
					}
				});
	}

}
