/*
 * Lists a user's special topics in pages of ten, with pull-to-refresh and bottom loading. The
 * comeFrom extra picks the mode: 1 shows a create button that opens AddPersonalColumnActivity, 3
 * queries followed columns and turns on the adapter's follow display, and any other value queries
 * personal columns. Each refresh or bottom load runs queryMySpecialTopic, which fetches and
 * decodes rows and hands them to the adapter, after which notifyData switches the empty message
 * and list footer by row count. A static instance reference lives from onCreate to onDestroy, so
 * createSuccess can be called on it to reload.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Dialog;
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
import com.zensavia.readingclub.activity.specialtopics.AddPersonalColumnActivity;
import com.zensavia.readingclub.adapter.MySpecialTopicsAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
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
 * 我的专题列表
 */
public class MySpecialTopicsActivity extends PullToRefreshBottomLoadActivity {
	/**
	 * Set in onCreate and set back to null in onDestroy.
	 */
	public static MySpecialTopicsActivity mySpecialTopicsActivity;
	private MySpecialTopicsAdapter mAdapter;
	private TextView tvNoData;
	private TextView tvRight;

	/**
	 * Defaults to 1; the value 3 selects followed columns, and only 1 shows the create button.
	 */
	private int mComeFrom = 1;
	private int mUserId = 0;
	private String mUserName = "";

	public static void launch(Context cxt, int comeFrom, int userId,
			String userName) {
		Intent intent = new Intent(cxt, MySpecialTopicsActivity.class);
		intent.putExtra("comeFrom", comeFrom);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_subject);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		mySpecialTopicsActivity = this;

		mComeFrom = getIntent().getIntExtra("comeFrom", mComeFrom);
		mUserId = getIntent().getIntExtra("userId", mUserId);
		// getStringExtra gives null when the extra is absent, and string concatenation then puts
		// "null" into the title.
		mUserName = getIntent().getStringExtra("userName");

		setTitle(mUserName + "的专题");

		tvRight = (TextView) findViewById(R.id.tvRight);
		tvRight.setVisibility(mComeFrom == 1 ? View.VISIBLE : View.GONE);
		tvRight.setOnClickListener(this);

		mAdapter = new MySpecialTopicsAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		// The follow display is switched on before the first load, so the first rows already use
		// it.
		if (mComeFrom == 3) {
			mAdapter.setShowFollow(true);
		}
		// The first page is requested as soon as the screen is built.
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		mySpecialTopicsActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:
			AddPersonalColumnActivity.launch(activity, 1, "");
			break;
		}
	}

	/**
	 * With no rows it shows the empty message and hides the footer, otherwise it shows the footer
	 * and hides the message; it runs after a successful decode and after a failure.
	 */
	private void notifyData() {
		boolean hasdata = mAdapter.getCount() > 0 ? true : false;
		if (!hasdata) {
			tvNoData.setText("暂无内容");
			mLoadListView.hideBottomView();
			tvNoData.setVisibility(View.VISIBLE);
		} else {
			mLoadListView.showBottomView();
			tvNoData.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads the first page so that a newly created topic shows up.
	 */
	public void createSuccess() {
		onRefresh();
	}

	@Override
	public void onRefresh() {
		queryMySpecialTopic(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryMySpecialTopic(true);
	}

	private void queryMySpecialTopic(final boolean isLoadMore) {
		String strServerUrl;
		if (mComeFrom == 3)
			strServerUrl = "http://www.app-server.example:83/Reading.svc"
					+ "/queryUserFollowedColumn";
		else {
			strServerUrl = "http://www.app-server.example:83/Reading.svc"
					+ "/queryUserPersonalColumn";

		}
		// The offset is 0 for a refresh and the row count for a bottom load, e.g. 20 rows gives
		// start 20, with 10 as the fixed final segment.
		int aStart = isLoadMore ? mAdapter.getCount() : 0;
		int aEnd = 10;

		// The path holds the viewer's MainActivity.userId and then the listed user's id, followed
		// by the offset and 10.
		String url = strServerUrl + "/" + MainActivity.userId + "/" + mUserId
				+ "/" + aStart + "/" + aEnd;

		JsonObject jsonObject = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(activity);

		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						// The load is ended as successful before parsing, even when M is not
						// "1001".
						endLoad(true);
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);

						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								String data = "" + resultMap.get("J");
								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP.uncompressToString(
												Base64.decode(data), "UTF-8"));// 将Base64解码后的数据解压

								// Only a refresh clears the adapter; a bottom load adds to the
								// rows already shown.
								if (!isLoadMore)
									mAdapter.clear(mLoadListView);
								mAdapter.setData(datas);
								// A null list or fewer than 10 rows stops bottom loading.
								mLoadListView.hasMoreLoad(datas != null
										&& datas.size() >= 10);
								// Runs only in the "1001" branch, so other result codes leave the
								// empty state as it was.
								notifyData();
							} else {
								CustomToast.showWorningToast(activity,
										"请求失败！");
							}
						}
					}

					@Override
					public void onStart() {
						if (activity == null)
							return;
						// The blocking dialog appears only for a refresh.
						if (!isLoadMore)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// A failure shows no message; notifyData then sets the empty state from
						// whatever rows are already loaded.
						endLoad(false);
						dialog.dismiss();
						notifyData();
					}
				});
	}
}
