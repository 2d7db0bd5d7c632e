/*
 * Shows the books that carry one comment tag, filtered by an age range picked from a tab bar.
 * onCreate reads the tag id, tag name and ages id from the launch intent, then fetches the age
 * list. Its callback builds the tabs through initTabBar, which selects the tab matching the
 * incoming ages id and starts the first book query. Pull-to-refresh and tab changes reload page
 * one through queryBookByTagAndAges(false). Reaching the list bottom appends the next page of 10,
 * using the adapter's row count as the offset. Both requests read field J as Base64 text holding
 * GZIP data and parse the unpacked text as a list of maps.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.FindBookTagAgeBooksAdapter;
import com.zensavia.readingclub.adapter.TabActionBarAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TabActionBar;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class FindBookTagAgeBooksActivity extends PullToRefreshBottomLoadActivity {
	
	private FindBookTagAgeBooksAdapter mAdapter;
	/**
	 * Age-range key sent with the book query; it starts from the intent and is then replaced by
	 * the pk of whichever tab the user picks.
	 */
	private int mAgesId = 0;
	private int mTagId = 0;
	private String mTagName = "";
	
	protected TabActionBar mActionBar;
	protected TabActionBarAdapter mActionBarAdapter;
	
	/**
	 * Started for a result with MyConfig.REQUESTCODE; the three extra keys must match the ones
	 * onCreate reads.
	 */
	public static void launch(Activity activity, int tagId, String tagName, int agesId) {
		Intent intent = new Intent(activity, FindBookTagAgeBooksActivity.class);
		intent.putExtra("tagId", tagId);
		intent.putExtra("tagName", tagName);
		intent.putExtra("agesId", agesId);
		activity.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_latest_read_book);
		// Missing int extras fall back to 0.
		mTagId = getIntent().getIntExtra("tagId", 0);
		mTagName = getIntent().getStringExtra("tagName");
		mAgesId = getIntent().getIntExtra("agesId", 0);
		setTitle(mTagName);
		
		mAdapter = new FindBookTagAgeBooksAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setDividerHeight(0);
		findViewById(R.id.title_right).setVisibility(View.GONE);
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);
		
		mActionBar = (TabActionBar) findViewById(R.id.tabbar);
		mActionBarAdapter = new TabActionBarAdapter(this);
		
		// Books are not loaded here: the first list load happens only after the age tabs arrive,
		// in initTabBar. With no network, only a toast is shown.
		getAgesInfoByBookCommentTag();
	}
	@Override
	public void onRefresh() {
		// Shows the spinner also when this is called from code (a tab change or initTabBar), not
		// only from a pull gesture.
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		queryBookByTagAndAges(false);
	}
	@Override
	public void onBottomLoad(ListView listView) {
		queryBookByTagAndAges(true);
	}
	
	/**
	 * 初始化表头
	 */
	private void initTabBar(List<Map<String, Object>> datas) {
		// An empty age list hides the bar; the list is still refreshed at the end with the
		// launch-time mAgesId.
		mActionBar.setVisibility(datas.size() > 0 ? View.VISIBLE : View.GONE);
		mActionBarAdapter.setData(datas);
		mActionBar.setAdapter(mActionBarAdapter, null, 15);
		mActionBar.setOnIdexChangeListener(new TabActionBar.OnIndexChangeListener() {
			@Override
			public void onIndexChange(int index) {
				if (mActionBar != null && mActionBar.getAdapter() != null) {
					// The tapped tab's pk becomes the new age filter for every later query.
					Map<String, Object> map = (Map<String, Object>) mActionBar.getAdapter().getItem(index);
					mAgesId = JsonUtil.getItemInt(map, "pk");
					
					// The reload starts 650 ms after the smooth scroll to the top begins, so the
					// scroll has time to run before the adapter is cleared.
					mLoadListView.smoothScrollToPosition(0);
					mLoadListView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							onRefresh();
						}
					}, 650);
				}
			}
		});
		
		// Finds the tab whose pk equals the ages id given at launch. For example, with pks [3, 5,
		// 7] and mAgesId 5 the loop stops at i = 1. If none matches, index 0 is used and this loop
		// leaves mAgesId unchanged.
		int selectIndex = 0;
		for (int i = 0; i < datas.size(); i++) {
			int tmp = JsonUtil.getItemInt(datas.get(i), "pk");
			if (mAgesId == tmp) {
				selectIndex = i;
				break;
			}
		}
		
		mActionBar.selTab(selectIndex);
		onRefresh();
	}
	
	private void queryBookByTagAndAges(final boolean isLoadMore) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, 
					getResources().getString(R.string.check_network_error));
			endLoad(false);
		} else {
			// Offset is the number of rows already shown, so the second page of a 10-row limit
			// starts at 10.
			int offset = 0;
			if (isLoadMore) {
				offset = mAdapter.getCount();
			}
			// Path segments in order: current user, tag, age range, offset, page size 10.
			String url = "http://service.example:83/Reading.svc/queryBookByTagAndAges"
				    + "/" + MainActivity.userId 
				    + "/" + mTagId 
				    + "/" + mAgesId 
				    + "/" + offset 
				    + "/" + 10;
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET,
					url, new JsonObject().toString(),
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Callbacks act only while activity is non-null.
							if (activity != null) {
								endLoad(true);
								Map<String, Object> resultMap = 
										JsonUtil.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									// Only an M value equal to the string 1001 is read as data.
									// Any other value, including a missing M (which concatenates
									// to "null"), shows a warning toast.
									if (!("" + resultMap.get("M")).equals("1001")) {
										CustomToast.showWorningToast(activity, "请求失败！");
									} else {
										String data = "" + resultMap.get("J");
										List<Map<String, Object>> datas = 
												JsonUtil.jsonToList( 
														MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
										// A fresh query replaces the rows; a load-more appends to
										// them.
										if (!isLoadMore) {
											mAdapter.clear(mLoadListView);
										}
										mAdapter.setData(datas);
										// A full page of 10 rows allows further bottom loading; a
										// shorter or null page stops it.
										mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
									}
								}
							}
						}

						@Override
						public void onStart() {
							if (activity == null) {

							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (activity != null) {
								// Only the loading state is ended; no message is shown on failure.
								endLoad(false);
							}
						}
					});
		}
	}
	
	private void getAgesInfoByBookCommentTag() {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, 
					getResources().getString(R.string.check_network_error));
		} else {
			String url = "http://service.example:83/Reading.svc/getAgesInfoByBookCommentTag"
				    + "/" + MainActivity.userId 
				    + "/" + mTagId;
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET,
					url, new JsonObject().toString(),
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								Map<String, Object> resultMap = 
										JsonUtil.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									if (!("" + resultMap.get("M")).equals("1001")) {
										CustomToast.showWorningToast(activity, "请求失败！");
									} else {
										String data = "" + resultMap.get("J");
										List<Map<String, Object>> datas = 
												JsonUtil.jsonToList( 
														MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
										// Building the tabs also starts the first book query.
										initTabBar(datas);
										
									}
								}
							}
						}

						@Override
						public void onStart() {
							if (activity == null) {

							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (activity == null) {

							}
						}
					});
		}
	}
}
