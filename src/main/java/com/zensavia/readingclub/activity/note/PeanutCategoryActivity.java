/*
 * Shows the notes of one category or, when type is 2, one label, in a pull-to-refresh list that
 * loads ten more at the bottom. Both refresh and bottom load go through queryExperience. It builds
 * a paged URL, then either replaces the adapter's rows or appends to them.
 */
package com.zensavia.readingclub.activity.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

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

/**
 * The notes (日志) of one category (type 1) or one label (type 2), titled by its name.
 */
public class PeanutCategoryActivity extends PullToRefreshBottomLoadActivity {

	private NoteDetailsAdapter mAdapter;
	/**
	 * Stays 1, meaning category, when the launch carries no type extra.
	 */
	private int mType = 1;
	private int mId = 0;

	public static void launch(Context cxt, int type, int id, String name) {
		Intent intent = new Intent(cxt, PeanutCategoryActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peanut_category);
		mType = getIntent().getIntExtra("type", mType);
		mId = getIntent().getIntExtra("id", mId);
		setTitle(getIntent().getStringExtra("name"));
		mAdapter = new NoteDetailsAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		// Loads the first page right away instead of waiting for a pull.
		onRefresh();
	}

	@Override
	public void onRefresh() {
		queryExperience(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryExperience(true);
	}

	private void queryExperience(final boolean isLoadMore) {
		// Builds endpoint/userId/id/offset/10. A refresh always asks from offset 0; a bottom load
		// uses the rows already shown, so with 20 listed it asks for rows from 20.
		String url = "http://www.app-server.example:83/Reading.svc/"
				+ (mType == 2 ? "queryExperienceByLabel/" : "queryExperienceByCategoryV2/") + MainActivity.userId + "/" + mId
				+ "/" + (isLoadMore ? mAdapter.getCount() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						// Stops the refresh or load indicator before parsing, so it also ends when
						// the reply is bad.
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
						if (datas != null) {
							// Only a refresh clears the old rows; a bottom load appends.
							if (!isLoadMore)
								mAdapter.clear(mLoadListView);
							mAdapter.setData(datas);
							// A full page of 10 allows another bottom load, while 7 rows stop it.
							// When exactly 10 remain, the next load returns an empty page and
							// turns loading off then.
							mLoadListView.hasMoreLoad(datas.size() >= 10);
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
