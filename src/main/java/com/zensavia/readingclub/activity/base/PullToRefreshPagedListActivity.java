package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.BottomLoadListView;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * A list that loads its items ten at a time with a GET of getPageUrl(offset), whose J is a
 * Base64 + GZIP JSON list; pulling down loads the first page again and tvNoData shows while the
 * list is empty.
 */
public abstract class PullToRefreshPagedListActivity extends PullToRefreshBottomLoadActivity {
	protected TextView tvNoData;
	private BaseListAdapter<Map<String, Object>> mPagedAdapter;

	/**
	 * Call after setContentView: tvNoData gets noDataText, the list shows adapter, and the first
	 * page loads.
	 */
	protected void initPagedList(BaseListAdapter<Map<String, Object>> adapter, String noDataText) {
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText(noDataText);
		tvNoData.setVisibility(View.GONE);
		mPagedAdapter = adapter;
		mLoadListView.setAdapter(adapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		onRefresh();
	}

	/** The url of the page of ten items that starts at offset. */
	protected abstract String getPageUrl(int offset);

	/** Where the next page starts: the items loaded so far. */
	protected int getPageOffset() {
		return mPagedAdapter.getCount();
	}

	@Override
	public void onRefresh() {
		queryPage(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryPage(true);
	}

	private void queryPage(final boolean isLoadMore) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			endLoad(false);
			return;
		}
		int offset = isLoadMore ? getPageOffset() : 0;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, getPageUrl(offset), new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						showPage(activity, responseInfo.result, mPagedAdapter, mLoadListView, tvNoData, !isLoadMore);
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

	/**
	 * Shows the page in a reply whose J is a Base64 + GZIP JSON list: adds it to adapter (after
	 * clearing it when clearFirst), lets listView load more when the page was full (ten items) and
	 * shows tvNoData while the adapter is empty. Another reply code shows a failure toast.
	 */
	public static void showPage(Activity activity, String result, BaseListAdapter<Map<String, Object>> adapter,
			BottomLoadListView listView, TextView tvNoData, boolean clearFirst) {
		Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
		if (resultMap != null) {
			if (("" + resultMap.get("M")).equals("1001")) {
				String data = "" + resultMap.get("J");
				List<Map<String, Object>> datas = JsonUtil
						.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
				if (clearFirst) {
					adapter.clear(listView);
				}
				adapter.setData(datas);
				listView.hasMoreLoad(datas != null && datas.size() >= 10);
				tvNoData.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			} else {
				CustomToast.showWorningToast(activity, "请求失败！");
			}
		}
	}
}
