/*
 * Lists the members of a learning group 10 at a time, with pull-to-refresh and load-more. Both go
 * through queryJoinLearningGroupUser. A refresh asks for offset 0 and replaces the list. Load-more
 * asks from the adapter's current count. The count in the title comes from the launching screen's
 * extra and is not updated by loading.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.JoinGroupUserAdapter;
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
 * 学习小组成员
 */
public class JoinGroupUserActivity extends PullToRefreshBottomLoadActivity {

	private JoinGroupUserAdapter mAdapter;
	private TextView tvNoData;
	private int mLearningGroupId = 0;

	public static void launch(Activity act, int learningGroupId, int joinUserCount) {
		Intent intent = new Intent(act, JoinGroupUserActivity.class);
		intent.putExtra("learningGroupId", learningGroupId);
		intent.putExtra("joinUserCount", joinUserCount);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_group_user);
		// Stays 0 when the extra is missing.
		mLearningGroupId = getIntent().getIntExtra("learningGroupId", mLearningGroupId);
		setTitle(String.format("成员(%d)", getIntent().getIntExtra("joinUserCount", 0)));
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无成员");
		mAdapter = new JoinGroupUserAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		// Loads the first page at creation.
		onRefresh();
	}

	@Override
	public void onRefresh() {
		queryJoinLearningGroupUser(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryJoinLearningGroupUser(true);
	}

	private void queryJoinLearningGroupUser(final boolean isLoadMore) {
		String url = "http://reading-service.example:83/Reading.svc/queryJoinLearningGroupUser/" + MainActivity.userId + "/"
				+ mLearningGroupId + "/" + (isLoadMore ? mAdapter.getCount() : 0) + "/10";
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
						// Any result other than "1001" shows a toast and leaves the list as it is.
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						if (datas != null) {
							// Only a refresh clears the adapter first. On load-more the new page
							// goes to setData without clearing.
							if (!isLoadMore)
								mAdapter.clear(mLoadListView);
							mAdapter.setData(datas);
							// A full page of 10 keeps load-more enabled. Fewer rows, for example
							// 7, mean the end has been reached.
							mLoadListView.hasMoreLoad(datas.size() >= 10);
						}
						// Computed even when decoding gave null, so the empty text matches
						// whatever the adapter holds.
						tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// A failed request ends the loading state without a toast.
						endLoad(false);
					}
				});
	}
}
