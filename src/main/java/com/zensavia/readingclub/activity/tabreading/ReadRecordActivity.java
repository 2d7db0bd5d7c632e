/*
 * Pages through one user's reading records and keeps the shown list in step after a record is
 * deleted or changed. The base class loads pages through getPageUrl. The static readRecordActivity
 * field holds the live instance from onCreate until onDestroy, so removeDataRefresh and
 * getSingleReading can be called on it. removeDataRefresh drops a record by "pk" locally.
 * getSingleReading refetches one record and puts it back at the same position.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.ReadRecordItemAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 某个用户的阅读记录
 */
public class ReadRecordActivity extends PullToRefreshPagedListActivity {
	public static ReadRecordActivity readRecordActivity;
	private ReadRecordItemAdapter mAdapter;
	private int mUserId;

	public static void launch(Context cxt, int userId, String userName) {
		Intent intent = new Intent(cxt, ReadRecordActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_record);
		readRecordActivity = this;
		// 0 when the extra is missing.
		mUserId = getIntent().getIntExtra("userId", 0);
		String userName = getIntent().getStringExtra("userName");
		// The local user's own records get the plain title; anyone else's title is prefixed with
		// the passed user name.
		setTitle(MainActivity.isLocalUser(mUserId) ? "阅读记录" : String.format("%s的阅读记录", userName));
		mAdapter = new ReadRecordItemAdapter(this);
		initPagedList(mAdapter, "暂无阅读记录");
	}

	@Override
	protected void onDestroy() {
		readRecordActivity = null;
		super.onDestroy();
	}

	/**
	 * 删除了一条阅读记录
	 */
	public void removeDataRefresh(int pk) {
		// Stops at the first record whose pk matches. If none matches, the list is unchanged but
		// still redrawn.
		for (Map<String, Object> item : mAdapter.getData()) {
			if (JsonUtil.getItemInt(item, "pk") == pk) {
				mAdapter.removeItem(item);
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
		// Removing the last record brings back the empty-list message.
		tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 重新读取一条阅读记录（修改、回复、点赞后）
	 */
	public void getSingleReading(final int readingId) {
		String url = "http://www.readingclub.example:83/Reading.svc/getReadingRecordV2/" + MainActivity.userId + "/" + readingId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// The record is read only when "M" is "1001". It arrives Base64-encoded
						// and gzipped under "J".
						if (resultMap != null && ("" + resultMap.get("M")).equals("1001")) {
							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil
									.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							// Only the first decoded record is used. It replaces the shown item
							// with the same pk at the same index, so the row keeps its place. If
							// that record is not among the loaded pages, nothing changes.
							if (datas != null && datas.size() > 0) {
								List<Map<String, Object>> items = mAdapter.getData();
								for (int i = 0; i < items.size(); i++) {
									if (JsonUtil.getItemInt(items.get(i), "pk") == readingId) {
										items.set(i, datas.get(0));
										mAdapter.notifyDataSetChanged();
										break;
									}
								}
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
					}
				});
	}

	@Override
	protected String getPageUrl(int offset) {
		// The path holds the viewer's id, the shown user's id, the offset and a page size of 10.
		return "http://www.readingclub.example:83/Reading.svc/queryUserReadingRecordV2/"
				+ MainActivity.userId + "/" + mUserId + "/" + offset + "/10";
	}
}
