/*
 * Lists public columns ten at a time, with pull-to-refresh and bottom loading both going through
 * queryPublicColumn. A static reference, held from onCreate to onDestroy, lets other screens call
 * refreshOneData. A follow change then shows in this list without reloading.
 */
package com.zensavia.readingclub.activity.specialtopics;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.AllSpecialTopicsAdapter;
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
 * 全部专题: every public column (专题), each row opening its page.
 */
public class AllSpecialTopicsActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Non-null only while this screen exists; other screens check it before calling
	 * refreshOneData.
	 */
	public static AllSpecialTopicsActivity allSpecialTopicsActivity;
	private AllSpecialTopicsAdapter mAdapter;
	private TextView tvNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_specialtopics);
		allSpecialTopicsActivity = this;
		setTitle("全部专题");
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无专题");
		mAdapter = new AllSpecialTopicsAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		allSpecialTopicsActivity = null;
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		queryPublicColumn(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryPublicColumn(true);
	}

	/**
	 * Another screen followed (follow 1) or left (0) a column: type 1 a special topic, 2 a personal
	 * column. The row of that column, when listed, takes the new state.
	 */
	public void refreshOneData(int type, int pk, int follow) {
		for (Map<String, Object> item : mAdapter.getData()) {
			// Rows without a type key match on pk alone; rows with one must match type too. For pk
			// 7, type 2 and follow 1, a row {pk 7, type 2} and a row {pk 7} both get follow 1,
			// while {pk 7, type 1} keeps its value.
			if (JsonUtil.getItemInt(item, "pk") == pk && (!item.containsKey("type") || JsonUtil.getItemInt(item, "type") == type)) {
				item.put("follow", follow);
			}
		}
		// Redraws once after every matching row has been changed.
		mAdapter.notifyDataSetChanged();
	}

	private void queryPublicColumn(final boolean isLoadMore) {
		// A refresh asks from offset 0; a bottom load starts at the current row count, so with 30
		// listed it asks for rows from 30.
		String url = "http://www.app-server.example:83/Reading.svc/queryPublicColumn2/" + MainActivity.userId + "/"
				+ (isLoadMore ? mAdapter.getCount() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						// Stops the indicator before parsing, so it also ends when the reply is
						// bad.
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
							if (!isLoadMore)
								mAdapter.clear(mLoadListView);
							mAdapter.setData(datas);
							// Fewer than 10 rows means the last page, so bottom loading stops.
							mLoadListView.hasMoreLoad(datas.size() >= 10);
						}
						// Recomputed after each reply with M "1001", even one whose J decoded to
						// null; the empty text shows whenever the adapter holds no rows.
						tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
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
