package com.zensavia.readingclub.activity.base;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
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
 * A list of books to choose from, loaded ten at a time with a GET of getBooksUrl(offset) whose J
 * is a Base64 + GZIP JSON list; the adapter keeps a selected flag per book, and tvRight (the
 * title's right text, hidden until something is chosen) sends the choice through submitBooks.
 */
public abstract class PullToRefreshChooseBooksActivity extends PullToRefreshBottomLoadActivity {
	protected TextView tvRight, tvNoData;
	private BaseListAdapter<Map<String, Object>> mBooksAdapter;

	/**
	 * Call after setContentView: finds tvRight and tvNoData (which gets noDataText), shows adapter
	 * in the list and loads the first page.
	 */
	protected void initBooksList(BaseListAdapter<Map<String, Object>> adapter, String noDataText) {
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		tvRight.setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText(noDataText);
		tvNoData.setVisibility(View.GONE);
		mBooksAdapter = adapter;
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(adapter);
		onRefresh();
	}

	/** The url of the page of ten books that starts at offset. */
	protected abstract String getBooksUrl(int offset);

	/** The books loaded so far (the adapter's count is in rows). */
	protected abstract int getLoadedCount();

	/** The adapter's selected flag of each book. */
	protected abstract List<Boolean> getSelectedList();

	/** Called after a page of books is shown. */
	protected void onBooksShown() {
	}

	/** Called when submitBooks succeeded, before the screen finishes. */
	protected abstract void onBooksSubmitted();

	/** 选中的书的 id，如 "12,4,30" */
	protected String getSelectedBookIds() {
		String ids = "";
		List<Boolean> flags = getSelectedList();
		for (int i = 0; i < getLoadedCount(); i++) {
			if (flags.get(i)) {
				ids += BookUtils.getBookId(mBooksAdapter.getData().get(i)) + ",";
			}
		}
		return ids.length() > 0 ? ids.substring(0, ids.length() - 1) : ids;
	}

	@Override
	public void onRefresh() {
		queryBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryBooks(true);
	}

	private void queryBooks(final boolean isLoadMore) {
		String url = getBooksUrl(isLoadMore ? getLoadedCount() : 0);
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
						if (!isLoadMore) {
							getSelectedList().clear();
							mBooksAdapter.clear(mLoadListView);
						}
						mBooksAdapter.setData(datas);
						mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						tvNoData.setVisibility(getLoadedCount() == 0 ? View.VISIBLE : View.GONE);
						onBooksShown();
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
	 * Sends the chosen books with a waiting dialog: a reply of J 1 calls onBooksSubmitted and
	 * finishes the screen, anything else shows failText.
	 */
	protected void submitBooks(HttpRequest.HttpMethod method, String url, String body, String failText) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		XutilsHttpClient.sendHttpJson(this, method, url, body,
				new DialogRequestCallBack(this, failText, true) {

					@Override
					protected void onDone(String data) {
						onBooksSubmitted();
						finish();
					}
				});
	}
}
