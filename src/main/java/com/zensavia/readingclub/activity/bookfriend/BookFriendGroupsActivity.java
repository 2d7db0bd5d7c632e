/*
 * Shows three tabs over one list: groups the user joined, nearby groups and nearby people, each
 * with its own adapter, request method and empty text, all picked by the index mTab. Switching
 * tabs builds a fresh adapter and reloads; the joined tab loads in one request while the nearby
 * tabs page by 10. The title's right button opens the create-group screen, and a successful result
 * reloads the current tab.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.BookFriendsAdapter;
import com.zensavia.readingclub.adapter.NearbyAdapter;
import com.zensavia.readingclub.adapter.NearbyBookFriendGroupAdapter;
import com.zensavia.readingclub.config.MyConfig;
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
 * 书友会：我加入的书友会、附近的书友会和附近的人；右上角发起书友会。
 */
public class BookFriendGroupsActivity extends PullToRefreshBottomLoadActivity {

	/** 各页的接口：我加入的书友会一次取完，附近的按 已加载数/每页数 分页 */
	private static final String[] METHODS = { "getJoinedBookFriendGroupVersionTwo", "queryNearbyGroup3", "queryNearbyUser4" };
	/**
	 * METHODS, NO_DATA and TABS are parallel arrays indexed by the tab number, so a new tab needs
	 * an entry in all three.
	 */
	private static final String[] NO_DATA = { "还没有加入书友会，发起一个吧", "附近还没有书友会", "附近还没有书友" };
	private static final int[] TABS = { R.id.tvItem1, R.id.tvItem2, R.id.tvItem3 };

	private int mTab;
	private BaseListAdapter<Map<String, Object>> mAdapter;
	private TextView tvNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookfriend_groups);
		setTitle("书友会");
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		for (int id : TABS) {
			findViewById(id).setOnClickListener(this);
		}
		mLoadListView.setDividerHeight(0);
		showTab(0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_right_tv) {
			PublicBookFriendActivity.launchForResult(this);
		}
		for (int i = 0; i < TABS.length; i++) {
			// Taps on the tab already shown are ignored, so the list is not reset.
			if (v.getId() == TABS[i] && i != mTab) {
				showTab(i);
			}
		}
	}

	private void showTab(int tab) {
		mTab = tab;
		for (int i = 0; i < TABS.length; i++) {
			findViewById(TABS[i]).setSelected(i == tab);
		}
		if (tab == 0) {
			// A new adapter per switch keeps rows of the old tab out of the new one; query also
			// uses this adapter's identity to drop stale responses.
			mAdapter = new BookFriendsAdapter();
		} else if (tab == 1) {
			mAdapter = new NearbyBookFriendGroupAdapter();
		} else {
			NearbyAdapter adapter = new NearbyAdapter();
			adapter.setDataType(2);
			mAdapter = adapter;
		}
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	public void onRefresh() {
		query(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		query(true);
	}

	private void query(final boolean isLoadMore) {
		// Captures the adapter in use when the request starts, for the stale check in onSuccess.
		final BaseListAdapter<Map<String, Object>> adapter = mAdapter;
		// Example: nearby groups with 20 rows loaded and a bottom load give a path ending in
		// queryNearbyGroup3, the user id, 20 and 10; the joined tab gets no offset or size.
		String url = "http://www.readingclub.example:83/Reading.svc/" + METHODS[mTab] + "/" + MainActivity.userId
				+ (mTab == 0 ? "" : "/" + (isLoadMore ? adapter.getData().size() : 0) + "/10");
		tvNoData.setText(NO_DATA[mTab]);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Drops the response if the screen is gone or the user has switched tabs
						// since the request began.
						if (activity == null || adapter != mAdapter)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// Only M equal to "1001" counts as success; any other value shows a
						// warning and leaves the list as it is.
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						// Refresh clears the list before adding; bottom load appends.
						if (!isLoadMore) {
							adapter.clear(mLoadListView);
						}
						adapter.setData(datas);
						// More pages are offered only on the nearby tabs, and only when a full
						// page of 10 or more came back.
						mLoadListView.hasMoreLoad(mTab != 0 && datas != null && datas.size() >= 10);
						tvNoData.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							endLoad(false);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == MyConfig.REQUEST_PUBLISHBOOKLISTCODE) {
			onRefresh();
		}
	}
}
