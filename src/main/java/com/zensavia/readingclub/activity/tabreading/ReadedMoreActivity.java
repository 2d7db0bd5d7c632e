package com.zensavia.readingclub.activity.tabreading;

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
import com.zensavia.readingclub.adapter.ReadedMoreAdapter;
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
 * 读过多次的书
 */
public class ReadedMoreActivity extends PullToRefreshBottomLoadActivity {
	private ReadedMoreAdapter mAdapter;
	private TextView tvNoData;
	private int mUserId;

	public static void launch(Context cxt, int userId) {
		Intent intent = new Intent(cxt, ReadedMoreActivity.class);
		intent.putExtra("userId", userId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readed_more);
		mUserId = getIntent().getIntExtra("userId", 0);
		setTitle("读过多次的书");
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无读过多次的书");
		tvNoData.setVisibility(View.GONE);
		mAdapter = new ReadedMoreAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		onRefresh();
	}

	@Override
	public void onRefresh() {
		queryRepeatReadingBook(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryRepeatReadingBook(true);
	}

	private void queryRepeatReadingBook(final boolean isLoadMore) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			endLoad(false);
			return;
		}
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		String url = "http://www.readingclub.example:83/Reading.svc/queryRepeatReadingBook/"
				+ MainActivity.userId + "/" + mUserId + "/" + offset + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						Map<String, Object> resultMap = (Map<String, Object>) JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								String data = "" + resultMap.get("J");
								List<Map<String, Object>> datas = (List<Map<String, Object>>) JsonUtil
										.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
								if (!isLoadMore) {
									mAdapter.clear(mLoadListView);
								}
								mAdapter.setData(datas);
								mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
								tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
							} else {
								CustomToast.showWorningToast(activity, "请求失败！");
							}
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
