/*
 * Shows the learning groups in a pull-to-refresh list and opens the user's own summaries from the
 * title bar. onCreate sets up the list and calls refresh, which also runs on each pull. refresh
 * fetches all groups for the current user in one GET, unpacks the reply and replaces the adapter's
 * rows. Bottom loading stays off, since the whole list arrives at once.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.TogetherReadAdapter;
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
 * 学习小组: the groups the user joined and the others, each row opening its group; 我的小结 opens the
 * user's own summaries and notes.
 */
public class TogetherReadActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
	 */
	public static TogetherReadActivity togetherReadActivity;
	private TogetherReadAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learning_group);
		togetherReadActivity = this;
		setTitle("学习小组");
		TextView tvMine = (TextView) findViewById(R.id.title_right_tv);
		tvMine.setText("我的小结");
		tvMine.setVisibility(View.VISIBLE);
		tvMine.setOnClickListener(this);
		mAdapter = new TogetherReadAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.hideBottomView();
		refresh();
	}

	@Override
	protected void onDestroy() {
		togetherReadActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_right_tv) {
			// Opens the summaries list for the signed-in user; userId is parsed to an int here.
			MyNotesActivity.launch(this, Integer.parseInt(MainActivity.userId), 0);
		}
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onBottomLoad(ListView listView) {
	}

	/** Reloads the groups, e.g. after one was joined or left. */
	public void refresh() {
		String url = "http://reading-service.example:83/Reading.svc/getAllLearningGroup2/" + MainActivity.userId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						// endLoad runs before parsing, so the pull indicator stops even when the
						// reply is unreadable or rejected.
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// Any M other than "1001" counts as a failed request.
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						// J is Base64-decoded, un-gzipped to a UTF-8 JSON array and parsed into
						// one map per group.
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						if (datas != null) {
							// setData appends, so the old rows are cleared first; if the array
							// can't be parsed, the old rows stay.
							mAdapter.clear(mLoadListView);
							mAdapter.setData(datas);
						}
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
