/*
 * Lets the user pick one post to attach and returns it as JSON to the calling screen. One tab
 * lists posts the user published and the other lists posts they favorited. Pages of 10 rows are
 * fetched with the current row count as the offset. Each refresh clears the list and bumps a
 * sequence number, so replies to older requests are ignored. A chosen row is sent back under
 * "postinfo", and the title button sends back "isCancel".
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.AddPostsAdapter;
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
 * 选择帖子
 *
 */
public class AddPostsActivity extends BottomLoadActivity {

	/**
	 * Static handle to the live instance; onCreate sets it and onDestroy clears it, so other code
	 * can reach this screen only while it exists.
	 */
	public static AddPostsActivity addPostsActivity = null;
	/**
	 * Opens the picker for a result with MyConfig.REQUESTCODE; the caller then finds either
	 * "postinfo" or "isCancel" in the returned intent.
	 */
	public static void launch(Activity act) {
		Intent intent = new Intent(act, AddPostsActivity.class);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	private CheckBox tvItem1, tvItem2;
	private TextView tvSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPostsActivity = this;
		setContentView(R.layout.activity_addbooklist);
		findViewById(R.id.title_left).setOnClickListener(this);
		
		tvItem1 = (CheckBox) findViewById(R.id.tvItem1);
		tvItem1.setText("我发布的");
		tvItem2 = (CheckBox) findViewById(R.id.tvItem2);
		tvItem2.setText("我收藏的");
		
		View header = LayoutInflater.from(this).inflate(R.layout.header_search, null);
		mLoadListView.addHeaderView(header);
		tvSearch = (TextView) header.findViewById(R.id.tvSearch);
		tvSearch.setText("搜索帖子");
		header.findViewById(R.id.searchET).setOnClickListener(this);
		
		mAdapter = new AddPostsAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		
		tvItem1.setOnClickListener(this);
		tvItem2.setOnClickListener(this);
		
		// The first tab starts selected; type must be set before onRefresh because queryPosts
		// builds the URL from it.
		tvItem1.setChecked(true);
		type = 1;
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		addPostsActivity = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:{
			Intent intent = new Intent();
			// Cancelling still reports RESULT_OK, so the caller has to check this extra to tell it
			// apart from a real selection.
			intent.putExtra("isCancel", true);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
			
		case R.id.tvItem1: {
			tvItem1.setChecked(true);
			tvItem2.setChecked(false);
			// Reloads only when the tab really changes; clicking the tab that is already selected
			// just restores both check states, which a CheckBox would otherwise toggle.
			if (type != 1) {
				type = 1;
				onRefresh();
			}
			break;
		}
			
		case R.id.tvItem2: {
			tvItem1.setChecked(false);
			tvItem2.setChecked(true);
			if (type != 2) {
				type = 2;
				onRefresh();
			}
			break;
		}
		case R.id.searchET:{
			SearchPostsActivity.launch(activity, SearchPostsActivity.class);
			break;
		}
			
		default:
			break;
		}
	}
	
	/**
	 * Stays -1 until onCreate; 1 means published posts and 2 means favorited posts, which
	 * queryPosts maps to server codes 2 and 4.
	 */
	private int type = -1;
	
	private AddPostsAdapter mAdapter;
	/**
	 * Refresh generation counter, compared in onSuccess so replies to requests sent before the
	 * latest refresh can be dropped.
	 */
	private int refreshSeq;

	public void onRefresh() {
		// Incrementing before clearing invalidates any request still in flight, so an old page
		// cannot land in the new list.
		refreshSeq++;
		mAdapter.clear();
		queryPosts();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryPosts();
	}

	/**选择数据**/
	public void selectedPostData(Map<String, Object> item) {
		// Serialises the chosen row map to JSON under "postinfo" and closes the screen.
		Intent data = new Intent();
		data.putExtra("postinfo", JsonUtil.objectToJson(item));
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void queryPosts() {
		// Records the generation at send time.
		final int seq = refreshSeq;
		String url = String.format("%s/%s/%d/%d/%d", "http://api.example:83/Reading.svc/queryReadingBbsTopic3",
				MainActivity.userId, type == 1 ? 2 : 4, mAdapter.getCount(), 10);
		// The offset is the current row count and the page size is 10; for example, with 10
		// favorited rows loaded the path ends in /4/10/10.
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Skips the callback once the screen is gone or the list was reloaded since.
						if (activity == null || seq != refreshSeq)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							// Only an "M" of "1001" counts as success; any other value shows a
							// toast and leaves the list unchanged.
							boolean flag = ("" + resultMap.get("M")).equals("1001");
							if (!flag) {
								CustomToast.showWorningToast(activity, "请求失败！");
								return;
							}
							// "J" carries Base64 text; it is decoded, decompressed by MessageGZIP
							// as UTF-8 and then parsed as a list of row maps.
							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil
									.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null) {
								mAdapter.setData(datas);
								// A full page of 10 means more rows may exist, while a shorter
								// page turns bottom loading off.
								mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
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
						// On failure the loading state just ends, and the rows already shown stay.
						endLoad(false);
					}
				});
	}
	
}
