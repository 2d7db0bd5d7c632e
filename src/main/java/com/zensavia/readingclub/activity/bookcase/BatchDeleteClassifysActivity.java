/*
 * Lists the current user's book categories, lets the user tick several, and deletes the ticked
 * ones in one request after a confirm dialog. onCreate builds the list and calls onRefresh, which
 * fetches the categories. The adapter keeps the ticks in its mMaps, and the keys of that map
 * become the comma-joined id list that deleteClassifys sends. The static
 * batchDeleteClassifysActivity field points at this page from onCreate to onDestroy. After a
 * successful delete, an open ClassBooksActivity is told to reload before this page closes.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.DialogRequestCallBack;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BatchDeleteClassifysAdapter;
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

import org.json.JSONObject;

/**
 * 批量删除分类（分类下的图书仍在书房）
 */
public class BatchDeleteClassifysActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while this page exists; any
	 * caller must null-check it.
	 */
	public static BatchDeleteClassifysActivity batchDeleteClassifysActivity;
	private BatchDeleteClassifysAdapter mAdapter;
	private TextView tvNoData;

	public static void launch(Context cxt) {
		launch(cxt, BatchDeleteClassifysActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		batchDeleteClassifysActivity = this;
		setTitle("批量删除分类");
		// The right title button starts hidden; setRigthNav shows it once at least one category is
		// ticked.
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无分类");
		tvNoData.setVisibility(View.GONE);

		mAdapter = new BatchDeleteClassifysAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		// Loads the list straight away; pull-to-refresh reaches the same request through
		// onRefresh.
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		batchDeleteClassifysActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The size check keeps a click with nothing ticked from opening the dialog, so
		// deleteClassifys never gets an empty id list from here.
		if (v.getId() == R.id.title_right_tv && mAdapter.mMaps.size() > 0) {
			createYesNoDialog(this, "删除", "取消", "删除分类不会删除分类下的图书，确定删除吗？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// The keys of mMaps are joined with commas, e.g. keys 3 and 7 give
								// "3,7", which becomes the last path segment of the delete URL.
								deleteClassifys(TextUtils.join(",", mAdapter.mMaps.keySet()));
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
		// For example, count 2 shows "删除(2)". Count 0 hides the button but keeps its space,
		// because it uses INVISIBLE and not GONE.
		tvRight.setText("删除(" + count + ")");
		tvRight.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onRefresh() {
		getClassifys();
	}

	/**
	 * Left empty because one response holds every category, and each load calls
	 * hasMoreLoad(false).
	 */
	@Override
	public void onBottomLoad(ListView listView) {
	}

	private void getClassifys() {
		// The current user id appears twice: once as the requester and once as the owner of the
		// bookcase whose categories are listed.
		String url = "http://www.readingclub.example:83/Reading.svc/getUserBookTagForClassify4/"
				+ MainActivity.userId + "/" + MainActivity.userId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The callback may arrive when activity is null; the rest of the method
						// touches views, so it stops here.
						if (activity == null)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// Any M value other than "1001" shows a failure toast and leaves the
						// current list as it was.
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						// The J field is Base64 text of gzip data. It is decoded, unzipped as
						// UTF-8 and parsed into one map per category.
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
								.uncompressToString(Base64.decode("" + resultMap.get("J")), "UTF-8"));
						// Old rows and old ticks are both dropped and the button is reset to 0
						// before the new data goes in, so a refresh cannot keep ticks for
						// categories no longer shown.
						mAdapter.clear(mLoadListView);
						mAdapter.mMaps.clear();
						setRigthNav(0);
						mAdapter.setData(datas);
						mLoadListView.hasMoreLoad(false);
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

	/**
	 * @param tagIds 逗号分隔的分类id
	 */
	private void deleteClassifys(String tagIds) {
		// With no network the delete is skipped with a toast, and the page stays open.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "http://www.readingclub.example:83/Reading.svc/batchDeleteUserBookTag/" + MainActivity.userId
				+ "/" + tagIds;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
				new DialogRequestCallBack(this, "操作失败", true) {

					@Override
					protected void onDone(String data) {
						CustomToast.showRightToast(activity, "删除成功");
						// The category overview page reloads only if it is alive; its
						// updateRefresh also refreshes the bookcase's category bar.
						if (ClassBooksActivity.classBooksActivity != null) {
							ClassBooksActivity.classBooksActivity.updateRefresh();
						}
						// Closes only on success; a failure is reported by DialogRequestCallBack
						// with "操作失败".
						finish();
					}
				});
	}
}
