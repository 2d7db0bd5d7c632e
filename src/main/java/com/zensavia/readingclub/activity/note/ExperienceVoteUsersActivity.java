/*
 * Shows a paged list of the users who voted on one experience, whose id comes from the launching
 * Intent. Opening the screen and pull-to-refresh both request the first page of ten from offset
 * zero and clear the adapter before filling it. Scrolling to the bottom requests the next page
 * from the adapter's current row count, without clearing. The response's "J" field is
 * Base64-decoded, gunzipped and parsed as a JSON list, and only a page of ten or more rows keeps
 * bottom-loading enabled.
 */
package com.zensavia.readingclub.activity.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.SingleBookCommentVoteUserAdapter;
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

public class ExperienceVoteUsersActivity extends
		PullToRefreshBottomLoadActivity {
	private SingleBookCommentVoteUserAdapter mAdapter;

	private int mExperienceId = -1;

	public static void launch(Context cxt, int experienceId) {
		Intent intent = new Intent(cxt, ExperienceVoteUsersActivity.class);
		intent.putExtra("experienceId", experienceId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peanut_category);

		// A missing extra yields 0, not the field's initial -1, and that 0 is put into the request
		// URL as is.
		mExperienceId = getIntent().getIntExtra("experienceId", 0);

		setTitle("点赞的花友");
		mAdapter = new SingleBookCommentVoteUserAdapter();
		mLoadListView.setAdapter(mAdapter);

		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);

		// Loads the first page as soon as the views are ready; there is no separate initial-load
		// path.
		onRefresh();
	}

	@Override
	public void onRefresh() {

		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}

		getBookExperienceVoteUserInfo(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		getBookExperienceVoteUserInfo(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		v.getId();
		super.onClick(v);
	}

	private void getBookExperienceVoteUserInfo(final boolean isLoadMore) {

		int startPos = 0;

		if (isLoadMore) {
			// The offset is the number of rows already shown, e.g. after two full pages the count
			// is 20, so the URL asks for rows 20 onward, ten at a time.
			startPos = mAdapter.getCount();
		}

		String url = "http://www.reading.example:83/Reading.svc/getExperienceVoteUserInfo/"
				+ MainActivity.userId + "/" + mExperienceId + "/" + startPos + "/10";
		JsonObject jsonObject = new JsonObject();

		RequestCallBack<String> callback = new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Response work runs only while the inherited activity reference is non-null.
				if (ExperienceVoteUsersActivity.this.activity != null) {
					// Ends the loading state before parsing, so it also ends when the result code
					// is not "1001" or the map is null.
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil
							.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						// "1001" is the only code treated as success; any other code shows a
						// toast, and an unparsable body does nothing further.
						if (("" + resultMap.get("M")).equals("1001")) {

							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil
									.jsonToList(MessageGZIP.uncompressToString(
											Base64.decode(data), "UTF-8"));

							if (!isLoadMore) {
								mAdapter.clear(mLoadListView);
							}

							mAdapter.setData(datas);

							// E.g. a page of 10 rows keeps bottom-loading on, a page of 7 or a
							// null list turns it off.
							mLoadListView
									.hasMoreLoad(datas == null ? false
											: datas.size() >= 10);
						} else {
							CustomToast.showWorningToast(
									ExperienceVoteUsersActivity.this.activity,
									"请求失败！");
						}
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (ExperienceVoteUsersActivity.this.activity != null) {
					endLoad(false);
				}
			}
		};
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), callback);
	}
}
