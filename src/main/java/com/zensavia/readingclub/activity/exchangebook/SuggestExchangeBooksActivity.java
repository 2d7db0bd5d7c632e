/*
 * For the current user and one other user, shows which books each has that the other wants to
 * read, one row per side. The whole result comes from a single request in onRefresh, run from
 * onCreate and on pull-to-refresh. Bottom loading is switched off after each successful response.
 * The body is unpacked, Base64 then gzip then JSON, into rows that replace the adapter's contents.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.SuggestExchangeBooksAdapter;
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
 * 换书提议：TA 有哪些我想读的书，我有哪些 TA 想读的书，每方一行。
 */
public class SuggestExchangeBooksActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * The other user; 0 if the extra is missing.
	 */
	private int userId;
	private SuggestExchangeBooksAdapter mAdapter;

	public static void launch(Context cxt, int userId, String userName) {
		Intent intent = new Intent(cxt, SuggestExchangeBooksActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webothhrbooks);
		userId = getIntent().getIntExtra("userId", 0);
		String userName = getIntent().getStringExtra("userName");
		// Falls back to TA when no name was passed.
		setTitle("和" + (userName == null ? "TA" : userName) + "换书");
		findViewById(R.id.tvNoData).setVisibility(View.GONE);
		mAdapter = new SuggestExchangeBooksAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	/** meAndTaWantToReadBookMatch/我/TA：每行 userId、userPicture、name（含 %1$s 本数）、bookArrayJson */
	@Override
	public void onRefresh() {
		// The path holds the current user's id, then the other user's id. There is no offset, so
		// the result arrives in one piece.
		String url = "http://www.bookswap.example:83/Reading.svc/meAndTaWantToReadBookMatch/" + MainActivity.userId + "/" + userId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						// Called before the body is checked, so load-more stays off even when the
						// response is rejected.
						mLoadListView.hasMoreLoad(false);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// Any M other than 1001 shows a failure toast and keeps the current rows.
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						// Old rows are cleared before the new list is set, so a refresh replaces
						// rather than appends.
						mAdapter.clear(mLoadListView);
						mAdapter.setData(datas);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// A failure ends loading with false and leaves the rows as they were.
						endLoad(false);
					}
				});
	}
}
