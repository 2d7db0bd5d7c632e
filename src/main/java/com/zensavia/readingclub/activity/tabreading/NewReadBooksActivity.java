package com.zensavia.readingclub.activity.tabreading;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.NewReadBooksAdapter;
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
 * 最新阅读记录：我和我关注的人的阅读记录
 */
public class NewReadBooksActivity extends PullToRefreshBottomLoadActivity {
	public static NewReadBooksActivity newReadBooksActivity;
	private NewReadBooksAdapter mAdapter;
	private TextView tvNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newmyread_books);
		setTitle("阅读记录");
		newReadBooksActivity = this;
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("还没有阅读记录");
		tvNoData.setVisibility(View.GONE);
		mAdapter = new NewReadBooksAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		newReadBooksActivity = null;
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		queryReadingRecord(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryReadingRecord(true);
	}

	private void queryReadingRecord(final boolean isLoadMore) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			endLoad(false);
			return;
		}
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		String url = "http://www.readingclub.example:83/Reading.svc/queryMyAndFollowReadingRecordV2/"
				+ MainActivity.userId + "/" + offset + "/10";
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
