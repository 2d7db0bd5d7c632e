/*
 * Shows the topics posted by the user whose id comes in the intent, ten per request. A refresh
 * asks for offset 0 and swaps the list only when a good reply arrives, while bottom loading asks
 * from the current count and adds on. An empty-state label shows whenever the adapter is left with
 * no items.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.TopicDetailsAdapter;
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

/**
 * TA的讨论: the topics another user has posted.
 */
public class OtherDiscussActivity extends PullToRefreshBottomLoadActivity {

	private TopicDetailsAdapter mAdapter;
	private TextView tvNoData;
	/**
	 * The user whose topics are listed, not MainActivity.userId, the viewer, which comes first in
	 * the URL.
	 */
	private int userId = 0;

	public static void launch(Context cxt, int userId) {
		Intent intent = new Intent(cxt, OtherDiscussActivity.class);
		intent.putExtra("userId", userId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_discuss);
		setTitle("TA的讨论");
		userId = getIntent().getIntExtra("userId", 0);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无记录");
		mAdapter = new TopicDetailsAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		// The first load takes the same offset-0 path as pull-to-refresh.
		onRefresh();
	}

	@Override
	public void onRefresh() {
		queryTopics(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryTopics(true);
	}

	private void queryTopics(final boolean isLoadMore) {
		// The offset is 0 on refresh and the item count on load-more; with 20 topics shown,
		// load-more ends in /20/10.
		String url = "http://api.example:83/Reading.svc/queryReadingBbsTopicByUser/" + MainActivity.userId + "/" + userId
				+ "/" + (isLoadMore ? mAdapter.getCount() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						if (datas != null) {
							if (!isLoadMore)
								mAdapter.clear(mLoadListView);
							mAdapter.setData(datas);
							// Fewer than 10 items ends paging for this user.
							mLoadListView.hasMoreLoad(datas.size() >= 10);
						}
						// This runs even when datas is null, so a first load that returns no list
						// still shows the empty label.
						tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// Ends the loading state and leaves the list as it was.
						endLoad(false);
					}
				});
	}
}
