/*
 * Lists whom a user follows or who follows that user, ten rows per page, with title and empty text
 * worded for whether that user is the one logged in. Both refresh and bottom load go through
 * queryRelation, and each page goes to the shared showPage helper.
 */
package com.zensavia.readingclub.activity.bookfriend;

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
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.BookFriendRelationAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * 一个用户关注的人（type 1）或关注他的人（type 2）。
 */
public class BookFriendRelationActivity extends PullToRefreshBottomLoadActivity {

	private int type;
	private int userId;
	private BookFriendRelationAdapter mAdapter;
	private TextView tvNoData;

	public static void launch(Context cxt, int type, int userId) {
		Intent intent = new Intent(cxt, BookFriendRelationActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("userId", userId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webothhrbooks);
		// Defaults to type 1, the following list, when no type is passed.
		type = getIntent().getIntExtra("type", 1);
		userId = getIntent().getIntExtra("userId", 0);
		// The title says "我" for the logged-in user and "TA" for anyone else, e.g. "TA的粉丝".
		String who = MainActivity.isLocalUser(userId) ? "我" : "TA";
		setTitle(type == 1 ? who + "的关注" : who + "的粉丝");
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText(type == 1 ? "还没有关注的人" : "还没有粉丝");
		tvNoData.setVisibility(View.GONE);
		mAdapter = new BookFriendRelationAdapter(type, userId);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	public void onRefresh() {
		queryRelation(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryRelation(true);
	}

	/** queryBookFriendV2/当前用户/用户/类型/已加载数/每页数 */
	private void queryRelation(final boolean isLoadMore) {
		// Example: a bottom load with 30 rows shown asks for offset 30 and 10 more; refresh always
		// starts at 0.
		String url = "http://www.readingclub.example:83/Reading.svc/queryBookFriendV2/" + MainActivity.userId + "/" + userId
				+ "/" + type + "/" + (isLoadMore ? mAdapter.getCount() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Responses that arrive when the inherited activity reference is null are
						// ignored.
						if (activity == null)
							return;
						endLoad(true);
						// The last argument is true only for a refresh, telling showPage whether
						// this page starts a new list.
						PullToRefreshPagedListActivity.showPage(activity, responseInfo.result, mAdapter, mLoadListView, tvNoData, !isLoadMore);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// On failure only the loading state is ended; the list keeps what it had.
						endLoad(false);
					}
				});
	}
}
