/*
 * Lists the current user's book lists that can take book bookId, ten at a time through bottom
 * loading. The title-right button opens the screen for creating a new book list, passing the same
 * book. While the screen is alive, it is published through the static field, so other code can
 * call addBooksToBookList on it. That method checks the network and posts the list id with this
 * single book. On success it notifies BookListInfoActivity2's change broadcast and closes the
 * screen.
 */
package com.zensavia.readingclub.activity.booklist;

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
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.SearchBooklistsAdapter;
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
 * 把一本书加入我的某个书单：列出我的书单，点一个即加入；右上角可新建书单并加入。
 */
public class BookJoinSearchBooklistsActivity extends BottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy. Any caller must check it for null first.
	 */
	public static BookJoinSearchBooklistsActivity bookJoinSearchBooklistsActivity;

	/**
	 * The book being added. It defaults to 0 when the extra is missing and appears both in the
	 * query path and in the add request.
	 */
	private int bookId;
	private SearchBooklistsAdapter mAdapter;
	private TextView tvNoData;

	public static void launch(Context cxt, int bookId) {
		Intent intent = new Intent(cxt, BookJoinSearchBooklistsActivity.class);
		intent.putExtra("bookId", bookId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_load);
		bookJoinSearchBooklistsActivity = this;
		bookId = getIntent().getIntExtra("bookId", 0);
		setTitle("加入书单");
		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText("新建书单");
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setOnClickListener(this);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("还没有创建书单");
		tvNoData.setVisibility(View.GONE);

		mAdapter = new SearchBooklistsAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		queryBooklist();
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy, so the static field never points at a destroyed screen.
		bookJoinSearchBooklistsActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_right_tv) {
			// 新建的书单创建后直接加入这本书，并关闭本页
			CreateBookListActivity.launch(this, bookId);
		}
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Each bottom load repeats the same query; the offset moves forward because it comes from
		// the adapter count.
		queryBooklist();
	}

	/** queryBooklistForAddBook/用户/书/已加载数/每页数 */
	private void queryBooklist() {
		// The offset is the number of rows already loaded. The first call asks for 0; after one
		// full page it asks for 10.
		String url = "http://www.readingclub.example:83/Reading.svc/queryBooklistForAddBook/" + MainActivity.userId + "/"
				+ bookId + "/" + mAdapter.getCount() + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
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
						mAdapter.setData(datas);
						// A full page of 10 means more pages may follow. Fewer rows, or a null
						// list, turns bottom loading off; for example, 7 rows stops it.
						mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						// The empty text appears only when no list is loaded at all, not when the
						// latest page came back short.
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

	/** 把这本书加入书单 booklistId */
	public void addBooksToBookList(final int booklistId) {
		// When offline, the method shows a warning toast and returns before building the request,
		// so no dialog is created.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "http://www.readingclub.example:83/Reading.svc/batchAddUserBooklistBook2";
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("booklistId", booklistId);
		// bookIds is sent as a string field. Here it holds one id; for example, 42 becomes "42".
		dataObject.addProperty("bookIds", "" + bookId);
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// The add counts as done only when M is "1001" and J is "1". Any other
						// reply keeps the screen open and shows a warning.
						if (("" + resultMap.get("M")).equals("1001") && ("" + resultMap.get("J")).equals("1")) {
							CustomToast.showRightToast(activity, "添加成功");
							// Sends the change broadcast for booklistId before finish, while
							// activity is still valid as a context.
							BookListInfoActivity2.sendChangeBroadcast(activity, booklistId, true);
							finish();
						} else {
							CustomToast.showWorningToast(activity, "添加到书单失败");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
					}
				});
	}
}
