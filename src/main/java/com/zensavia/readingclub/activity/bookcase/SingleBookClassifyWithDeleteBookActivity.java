/*
 * Lists the books of one category page by page and lets the user tick books to take out of that
 * category, then removes them all in one request. Loading goes through getTagBooks, ten rows per
 * page, for both pull-to-refresh and bottom load. The ticked books live in the adapter's mMaps,
 * whose keys are sent as a comma-separated id list once the user confirms in a dialog. After a
 * successful removal it updates the open TagBooksActivity and ClassBooksActivity through their
 * static references and closes itself.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.DialogRequestCallBack;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshPagedListActivity;
import com.zensavia.readingclub.adapter.SingleBookClassifyWithDeleteBookItemAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

/**
 * 从一个分类中选取并批量移除图书（图书仍在书房）
 */
public class SingleBookClassifyWithDeleteBookActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Static handle to the live screen, set in onCreate and cleared in onDestroy, so it is null
	 * whenever no instance is alive.
	 */
	public static SingleBookClassifyWithDeleteBookActivity singleBookClassifyWithDeleteBookActivity;
	private int mTagId;
	private SingleBookClassifyWithDeleteBookItemAdapter mAdapter;
	private TextView tvNoData;

	public static void launch(Context cxt, int tagId, String tagName) {
		Intent intent = new Intent(cxt, SingleBookClassifyWithDeleteBookActivity.class);
		intent.putExtra("tagId", tagId);
		intent.putExtra("tagName", tagName);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		singleBookClassifyWithDeleteBookActivity = this;
		mTagId = getIntent().getIntExtra("tagId", 0);
		setTitle(getIntent().getStringExtra("tagName"));
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		// Hidden until at least one book is ticked; INVISIBLE rather than GONE keeps its space in
		// the title bar.
		findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无图书");
		tvNoData.setVisibility(View.GONE);

		mAdapter = new SingleBookClassifyWithDeleteBookItemAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		singleBookClassifyWithDeleteBookActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Ignores the click when nothing is ticked, so an empty id list is never sent.
		if (v.getId() == R.id.title_right_tv && mAdapter.mMaps.size() > 0) {
			createYesNoDialog(this, "移除", "取消", "确定把选中的图书移出该分类吗？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						removeBooks(TextUtils.join(",", mAdapter.mMaps.keySet()));
					}
				}
			}).show();
		}
	}

	/**
	 * 更新右上角选取数量
	 */
	public void setRigthNav(int count) {
		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText("移除(" + count + ")");
		// Example: count 2 shows "移除(2)" and the button; count 0 hides it again.
		tvRight.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onRefresh() {
		getTagBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		getTagBooks(true);
	}

	private void getTagBooks(final boolean isLoadMore) {
		// Refresh asks from offset 0; bottom load uses the rows already in the adapter as the
		// offset, so with 20 rows shown it asks for rows 20 onward, 10 at a time.
		String url = "http://www.readingclub.example:83/Reading.svc/queryUserBookByTag2/" + MainActivity.userId
				+ "/" + MainActivity.userId + "/" + mTagId + "/" + (isLoadMore ? mAdapter.getCount() : 0) + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The inherited activity reference is checked first; when it is null the
						// response is dropped without touching the list or the loading state.
						if (activity == null)
							return;
						endLoad(true);
						// The last argument is true only for a refresh and false for a bottom
						// load, telling showPage whether this page starts a new list.
						PullToRefreshPagedListActivity.showPage(activity, responseInfo.result, mAdapter, mLoadListView, tvNoData, !isLoadMore);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						endLoad(false);
					}
				});
	}

	/**
	 * 把选中的图书移出分类
	 * 
	 * @param bookIds 逗号分隔的图书id
	 */
	private void removeBooks(String bookIds) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "http://www.readingclub.example:83/Reading.svc/batchRemoveBookFromTag/" + MainActivity.userId
				+ "/" + mTagId + "/" + bookIds;
		// Captured before the request so the category count drops by exactly the number sent;
		// three ticked books give changeCount(-3).
		final int count = mAdapter.mMaps.size();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
				new DialogRequestCallBack(this, "操作失败", true) {

					@Override
					protected void onDone(String data) {
						CustomToast.showRightToast(activity, "已从该分类移除");
						// Either screen may already be closed, so each is touched only when its
						// static reference is set.
						if (TagBooksActivity.tagBooksActivity != null) {
							TagBooksActivity.tagBooksActivity.changeCount(-count);
							TagBooksActivity.tagBooksActivity.onRefresh();
						}
						if (ClassBooksActivity.classBooksActivity != null) {
							ClassBooksActivity.classBooksActivity.updateRefresh();
						}
						finish();
					}
				});
	}
}
