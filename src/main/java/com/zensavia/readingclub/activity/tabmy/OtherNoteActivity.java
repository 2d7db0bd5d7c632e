/*
 * Shows another user's diary entries in a pull-to-refresh list that loads more pages from the
 * bottom. A refresh sends two separate GET requests. One fetches the user's name and entry count,
 * which become the title. The other fetches the first page of entries, and bottom loads fetch
 * later pages starting from the adapter's current count. Both responses are used only when field
 * "M" equals "1001"; their "J" field is Base64 text that is decoded, GZIP-uncompressed as UTF-8
 * and parsed into a list of maps. notifyData then shows or hides the empty-list label.
 */
package com.zensavia.readingclub.activity.tabmy;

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
import com.zensavia.readingclub.adapter.NoteDetailsAdapter;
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

public class OtherNoteActivity extends PullToRefreshBottomLoadActivity {

	private NoteDetailsAdapter mAdapter;// 适配器
	private TextView tvNoData;

	/**
	 * Opens the screen only for a nonzero id that differs from the logged-in user's id, which
	 * MainActivity.userId holds as a string. Viewing oneself or passing an unset id does nothing.
	 */
	public static void launch(Context cxt, int userId) {
		if (userId != 0 && userId != Integer.parseInt(MainActivity.userId)) {
			Intent intent = new Intent(cxt, OtherNoteActivity.class);
			intent.putExtra("userId", userId);
			cxt.startActivity(intent);
		}
	}

	/**
	 * Id of the user whose entries are shown; it stays 0 until onCreate reads the "userId" extra.
	 */
	protected int userId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_note);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		setTitle("TA的日志");
		userId = getIntent().getIntExtra("userId", 0);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		// The adapter must exist before onRefresh, because queryUserExperience reads its count to
		// build the offset.
		mAdapter = new NoteDetailsAdapter();
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/***
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		// The two requests run independently and each calls endLoad on its own, so the first to
		// finish ends the load state.
		getExperienceUserInfo();
		queryUserExperience(false);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onBottomLoad(ListView listView) {
		queryUserExperience(true);
	}

	/**
	 * 查询用户信息，用用户名和日志数设置标题
	 */
	private void getExperienceUserInfo() {
		// Path segments are the viewer's id, then the viewed user's id.
		String url = "http://readingclub.example:83/Reading.svc/getExperienceUserInfo" + "/"
				+ MainActivity.userId + "/" + userId;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) {
							return;
						}
						endLoad(true);

						Map<String, Object> resultMap = null;
						resultMap = JsonUtil.jsonToMap(responseInfo.result);

						if (resultMap == null) {
							return;
						}
						// The status is read by string concatenation, so a missing "M" becomes
						// "null" and counts as a failure.
						if (!("" + resultMap.get("M")).equals("1001")) { // 请求失败
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
								.uncompressToString(Base64.decode(data), "UTF-8"));

						if (datas != null) {
							// Only the first row is read; it carries "userName" and
							// "experienceCount".
							Map<String, Object> map = datas.get(0);
							int expCount = JsonUtil.getItemInt(map,
									"experienceCount");
							// Example: name "X" with 3 entries gives "X的日志(3)"; with 0 entries the
							// title is just "X的日志".
							String strTitle = JsonUtil
									.getItemString(map, "userName")
									+ "的日志"
									+ (expCount > 0 ? "(" + expCount + ")" : "");
							setTitle(strTitle);
						}
					}

					@Override
					public void onStart() {
						if (activity == null) {
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) {
							return;
						}
						endLoad(true);
					}

				});
	}

	private void queryUserExperience(final boolean isLoadMore) {
		// A refresh starts at offset 0, while load-more continues from the rows already held. For
		// example, with 20 rows loaded the next request asks for offset 20 with page size 10.
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		String url = "http://readingclub.example:83/Reading.svc/queryUserExperience" + "/"
				+ MainActivity.userId + "/" + userId + "/" + offset + "/"
				+ 10;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) {
							return;
						}
						endLoad(true);

						Map<String, Object> resultMap = null;
						resultMap = JsonUtil.jsonToMap(responseInfo.result);

						if (resultMap == null) {
							return;
						}
						if (!("" + resultMap.get("M")).equals("1001")) { // 请求失败
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
								.uncompressToString(Base64.decode(data), "UTF-8"));

						if (datas != null) {
							// Rows are cleared only after a refresh page arrives, so a failed
							// refresh keeps the old rows on screen.
							if (!isLoadMore) {
								mAdapter.clear(mLoadListView);
							}
							mAdapter.setData(datas);
							// A full page of 10 means more may follow; a shorter page, e.g. 7
							// rows, turns bottom loading off.
							mLoadListView.hasMoreLoad(datas != null
									&& datas.size() >= 10);
							notifyData();
						}
					}

					@Override
					public void onStart() {
						if (activity == null) {
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) {
							return;
						}
						// Only the list request reports failure to endLoad; the title request
						// passes true even when it fails.
						endLoad(false);
					}

				});
	}

	private void notifyData() {
		// The label text is set on every call, and with no rows the list's bottom loading view is
		// hidden as well.
		boolean hasdata = mAdapter.getCount() > 0;
		tvNoData.setText("暂无日志");
		if (hasdata) {
			tvNoData.setVisibility(View.GONE);
		} else {
			mLoadListView.hideBottomView();
			tvNoData.setVisibility(View.VISIBLE);
		}
	}
}
