/*
 * A two-pane board browser. The left list holds the big categories from one request, and when they
 * arrive the boards of the current category are fetched into the right list. Both replies go
 * through readList, which checks M and unpacks J. Following or unfollowing a board flips its
 * followFlag in place once the server agrees, then tells the discussion fragment and
 * DiscussionActivity, if they are alive, to reload their topics. A static field points to the live
 * screen so it can be refreshed after login.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.TopicMenuAdapter;
import com.zensavia.readingclub.adapter.TopicMoreAdapter;
import com.zensavia.readingclub.fragment.DiscussFragment;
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
 * 更多板块: the big categories on the left, the boards of the chosen one on the right, each with
 * a follow button.
 */
public class MoreTopicActivity extends BottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static MoreTopicActivity moreTopicActivity;
	private TopicMenuAdapter topicMenuAdapter;
	private TopicMoreAdapter topicMoreAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_topic);
		setTitle("更多板块");
		moreTopicActivity = this;
		topicMoreAdapter = new TopicMoreAdapter();
		mLoadListView.setAdapter(topicMoreAdapter);
		mLoadListView.setDividerHeight(0);
		// The bottom view is hidden and onBottomLoad is empty, because the boards come in one
		// request with no paging.
		mLoadListView.hideBottomView();
		topicMenuAdapter = new TopicMenuAdapter();
		((ListView) findViewById(R.id.lv_leftmenu)).setAdapter(topicMenuAdapter);
		getTopicMenu();
	}

	@Override
	protected void onDestroy() {
		moreTopicActivity = null;
		super.onDestroy();
	}

	/** Reloads the boards of the chosen big category. */
	public void onRefresh() {
		topicMoreAdapter.clear();
		// The value getCurPk returns from the left menu adapter picks the big category whose
		// boards are reloaded.
		getTopics(topicMenuAdapter.getCurPk());
	}

	/** The follow states belong to the user who has just logged in. */
	public void successLoginRefresh() {
		onRefresh();
	}

	@Override
	public void onBottomLoad(ListView listView) {
	}

	private void getTopics(int pk) {
		// The path holds the viewer's id and then the big category's pk.
		String url = "http://www.bookclub.example:83/Reading.svc/queryReadingBbsCategory/" + MainActivity.userId + "/" + pk;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						List<Map<String, Object>> datas = readList(responseInfo);
						if (datas != null)
							topicMoreAdapter.setData(datas);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							endLoad(false);
					}
				});
	}

	private void getTopicMenu() {
		// Boards are asked for only after this list arrives, because getTopics needs the pk that
		// the filled menu returns.
		String url = "http://www.bookclub.example:83/Reading.svc/queryReadingBbsBigCategory3/" + MainActivity.userId + "/1";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						List<Map<String, Object>> datas = readList(responseInfo);
						if (datas != null) {
							topicMenuAdapter.setData(datas);
							// This chained call is what fills the right pane when the screen first
							// opens.
							getTopics(topicMenuAdapter.getCurPk());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							endLoad(false);
					}
				});
	}

	/** The list in a reply, or null when this screen is gone or the request failed. */
	private List<Map<String, Object>> readList(ResponseInfo<String> responseInfo) {
		// Returning null before endLoad leaves a closed screen untouched, and callers skip setData
		// on null.
		if (activity == null)
			return null;
		endLoad(true);
		Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
		if (map == null)
			return null;
		if (!(map.get("M") + "").equals("1001")) {
			CustomToast.showWorningToast(activity, "请求失败！");
			return null;
		}
		// J holds Base64 text, which is decoded, gunzipped and read as UTF-8 JSON into a list of
		// maps.
		return JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(map.get("J") + ""), "UTF-8"));
	}

	/** Follows the board, or stops following it. */
	public void followAction(final Map<String, Object> item) {
		// A followFlag of 0 makes the request send 1, and any other value sends 0; for example, a
		// flag of 2 sends 0.
		final int followed = JsonUtil.getItemInt(item, "followFlag");
		String url = "http://www.bookclub.example:83/Reading.svc/followReadingBbsCategory/" + MainActivity.userId + "/"
				+ JsonUtil.getItemInt(item, "pk") + "/" + (followed == 0 ? 1 : 0);
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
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
						Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
						if (map == null)
							return;
						if (!(map.get("M") + "").equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else if (!(map.get("J") + "").equals("1")) {
							CustomToast.showWorningToast(activity, "操作失败！");
						} else {
							// The item map is changed in place, so notifyDataSetChanged redraws
							// the list without a new request.
							item.put("followFlag", followed == 0 ? 1 : 0);
							topicMoreAdapter.notifyDataSetChanged();
							// Either discussion screen may be alive, and each one that is alive
							// reloads its followed boards.
							if (DiscussFragment.discussFragment != null) {
								DiscussFragment.discussFragment.refreshTopics();
							}
							if (DiscussionActivity.discussionActivity != null) {
								DiscussionActivity.discussionActivity.refreshTopics();
							}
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
