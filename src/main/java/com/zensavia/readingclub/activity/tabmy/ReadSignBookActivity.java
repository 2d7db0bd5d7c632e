/*
 * Lists the sign-ins for one book in a multi-column list with pull-to-refresh and automatic bottom
 * loading. launch passes the book id, a count shown in the title and the book name shown in a
 * label; a missing book id closes the screen. Each fetch asks for ten rows starting at the
 * adapter's current count, so a refresh clears the adapter first to restart at offset 0. A loading
 * dialog is shown while each request runs, and endLoad resets the refresh spinner and the list's
 * loading state.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.ReadSignBookAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SwipeRefreshLayout;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.mhh.lib.view.XMultiColumnListView;

import java.util.List;
import java.util.Map;

public class ReadSignBookActivity extends BaseBackActivity implements
		SwipeRefreshLayout.OnRefreshListener, XMultiColumnListView.OnScrollBottomListener {

	protected XMultiColumnListView mLoadListView;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	private ReadSignBookAdapter mAdapter;

	public static void launch(Context cxt, int bookId, int num, String bname) {
		Intent intent = new Intent(cxt, ReadSignBookActivity.class);
		intent.putExtra("bookId", bookId);
		intent.putExtra("num", num);
		intent.putExtra("bname", bname);
		cxt.startActivity(intent);
	}

	/**
	 * -1 marks a missing "bookId" extra and makes onCreate finish at once.
	 */
	private int bookId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readsignbook);
		bookId = getIntent().getIntExtra("bookId", bookId);
		if (bookId == -1) {
			finish();
			return;
		}
		mSwipeRefreshLayout = (SwipeRefreshLayout) this
				.findViewById(R.id.lv_pulltorefreshview);
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setOnRefreshListener(this);
		}
		// A failure to find or set up the list is only printed here.
		try {
			mLoadListView = (XMultiColumnListView) this
					.findViewById(R.id.lv_listview);
			mLoadListView.setOnScrollBottomListener(this);
			mLoadListView.setIsAutoLoad(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The title count comes straight from the "num" extra, e.g. 12 gives "读过(12)", and the
		// server never updates it.
		setTitle("读过(" + getIntent().getIntExtra("num", 0) + ")");
		mAdapter = new ReadSignBookAdapter();
		mLoadListView.setAdapter(mAdapter);
		((TextView)findViewById(R.id.tvName)).setText(getIntent().getStringExtra("bname"));
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// Clearing first makes queryReadSign compute offset 0 from the now empty adapter.
		mAdapter.clear();
		queryReadSign();
	}

	@Override
	public void onBottomLoad(XMultiColumnListView listView) {
		queryReadSign();
	}

	/**
	 * 阅读签到信息
	 */
	private void queryReadSign() {
		// Path segments are the viewer's id, the book id, the offset taken from the adapter count,
		// and page size 10.
		String url = "http://readingclub.example:83/Reading.svc/queryReadSign" + "/"
				+ MainActivity.userId + "/" + bookId + "/" + mAdapter.getCount() + "/"
				+ 10;
		// A new dialog is created for each request; it is shown in onStart and dismissed on
		// success or failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) {
							return;
						}
						endLoad(true);
						dialog.dismiss();
						Map<String, Object> resultMap = null;
						resultMap = JsonUtil.jsonToMap(responseInfo.result);

						if (resultMap == null) {
							return;
						}
						// Only status "1001" counts as success; the payload in "J" is Base64 of
						// GZIP-compressed UTF-8 JSON.
						if (!("" + resultMap.get("M")).equals("1001")) { // 请求失败
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil
								.jsonToList(MessageGZIP.uncompressToString(
										Base64.decode(data), "UTF-8"));
						// Rows are added to what the adapter already holds; a refresh has emptied
						// it beforehand in onRefresh.
						mAdapter.setData(datas);
						// Ten rows means another page may exist; fewer rows stop automatic
						// loading.
						mLoadListView.hasMoreLoad(datas != null
								&& datas.size() >= 10);
					}

					@Override
					public void onStart() {
						if (activity != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) {
							return;
						}
						endLoad(false);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Stops the refresh spinner after a 400 ms delay rather than at once, checking that the layout
	 * exists both before posting and when the delayed task runs.
	 */
	protected void onfinish() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mSwipeRefreshLayout != null) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
			}, 400);
		}
	}

	/**
	 * Always schedules the spinner stop; when the list exists it ends its loading state and, on
	 * failure, also marks the load as failed.
	 */
	protected void endLoad(boolean success) {
		onfinish();
		if (mLoadListView != null) {
			mLoadListView.endLoad();
			if (!success) {
				mLoadListView.setLoadFail();
			}
		}
	}
}
