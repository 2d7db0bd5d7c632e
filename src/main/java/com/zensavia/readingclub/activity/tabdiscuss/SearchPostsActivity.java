/*
 * Searches posts by the typed text with a POST whose J field carries the query, offset and page
 * size of ten. The keyboard's search or done action, or a pull-to-refresh, clears the list and
 * starts again from offset 0, and bottom loading goes on from the current count. Tapping a result
 * runs AddPostsAdapter's own click handling and then closes this screen.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.AddPostsAdapter;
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
 * 搜索帖子 for AddPostsActivity: a tapped post is chosen there, and both screens close.
 */
public class SearchPostsActivity extends PullToRefreshBottomLoadActivity {

	private AddPostsAdapter mAdapter;
	private EditText searchET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mHaveTitleView = false;
		setContentView(R.layout.activity_search_topic);
		findViewById(R.id.cancel).setOnClickListener(this);

		mAdapter = new AddPostsAdapter() {
			@Override
			public void onClick(View view) {
				super.onClick(view);
				// super.onClick runs first, so the adapter handles the tapped post before this
				// screen finishes.
				finish();
			}
		};
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);

		searchET = (EditText) findViewById(R.id.et);
		searchET.setHint("搜索帖子");
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					onRefresh();
					// Returning true consumes the search and done actions; any other action is
					// left to the default handling.
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onRefresh() {
		// Clearing first makes the offset 0, because searchPosts reads it from getCount.
		mAdapter.clear();
		searchPosts();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		searchPosts();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			hideSoftInput(searchET);
			finish();
		}
	}

	private void searchPosts() {
		String search = searchET.getText().toString();
		if (search.trim().length() == 0) {
			// Blank or all-space text sends no request, but endLoad(true) still stops the pull or
			// bottom loader that called this.
			endLoad(true);
			return;
		}
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("search", search);
		// The offset is the number of posts already shown, so the third page asks with offset 20
		// and limit 10.
		dataObject.addProperty("offset", mAdapter.getCount());
		dataObject.addProperty("limit", 10);
		JsonObject jsonObject = new JsonObject();
		// The query object travels as a JSON string inside J, with C set to 0.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		// The text is sent untrimmed; trim is used only for the blank check.
		String url = "http://api.bookclub.example:83/Reading.svc/searchReadingBbsTopic";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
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
						if (datas != null) {
							mAdapter.setData(datas);
							// A page shorter than 10 ends paging, and a null list leaves both the
							// list and the paging state unchanged.
							mLoadListView.hasMoreLoad(datas.size() >= 10);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Ends the loading state and keeps the posts already shown.
						if (activity != null)
							endLoad(false);
					}
				});
	}
}
