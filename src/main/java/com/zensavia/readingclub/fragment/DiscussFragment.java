/*
 * Builds the discussion page as a list with two header views above the discussions: first the
 * search box, then the award events and followed boards. All three parts are filled from the
 * server through query, which does the GET, unpacks the reply and passes the list to a
 * ListCallback. The ListCallback's onFailure does nothing unless a caller overrides it. onRefresh
 * reloads all three parts, while bottom loading appends further pages of discussions only. A
 * static field points at the live instance so other code can reach it until it is destroyed.
 */
package com.zensavia.readingclub.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussionActivity;
import com.zensavia.readingclub.activity.tabdiscuss.SelectTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.TopicSearchActivity;
import com.zensavia.readingclub.adapter.AwardEventAdapter;
import com.zensavia.readingclub.adapter.DiscussAreaAdapter;
import com.zensavia.readingclub.adapter.TopicsUpdateAdapter;
import com.zensavia.readingclub.fragment.base.PullToRefreshBottomLoadFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 讨论 (the discussion tab, and DiscussionActivity's page): a search box, the award events, the
 * boards the user follows with a "more" entry, then every discussion, newest first.
 */
public class DiscussFragment extends PullToRefreshBottomLoadFragment {

	/**
	 * Set when the view is built and cleared in onDestroy only if it still refers to this
	 * instance, so an older fragment's destruction does not wipe a newer one's reference.
	 */
	public static DiscussFragment discussFragment;
	private AwardEventAdapter mAwardAdapter;
	private DiscussAreaAdapter mAreaAdapter;
	private TopicsUpdateAdapter mTopicsAdapter;

	@Override
	protected int returnLayouResId() {
		return R.layout.activity_discusstion;
	}

	@Override
	protected void onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		discussFragment = this;
		((TextView) mRootView.findViewById(R.id.title_txt)).setText("讨论");
		// Only the stand-alone page has a way back; the tab has none.
		View back = mRootView.findViewById(R.id.title_left);
		back.setVisibility(getActivity() instanceof DiscussionActivity ? View.VISIBLE : View.INVISIBLE);
		back.setOnClickListener(this);
		mRootView.findViewById(R.id.title_right_tv).setOnClickListener(this);

		View searchHeader = inflater.inflate(R.layout.header_search, null);
		((TextView) searchHeader.findViewById(R.id.tvSearch)).setText("搜索帖子");
		searchHeader.findViewById(R.id.searchET).setOnClickListener(this);
		// Both headers are added before setAdapter, which ListView on older Android versions
		// requires.
		mLoadListView.addHeaderView(searchHeader);
		View header = inflater.inflate(R.layout.header_discuss_area, null);
		mLoadListView.addHeaderView(header);

		mAwardAdapter = new AwardEventAdapter();
		((ListView) header.findViewById(R.id.lvAward)).setAdapter(mAwardAdapter);
		mAreaAdapter = new DiscussAreaAdapter();
		((ListView) header.findViewById(R.id.lvArea)).setAdapter(mAreaAdapter);
		mTopicsAdapter = new TopicsUpdateAdapter();
		mLoadListView.setAdapter(mTopicsAdapter);
		mLoadListView.setDividerHeight(0);
		// The adapters exist only from this point on, which is why onRefresh and refreshTopics
		// check them first.
		onRefresh();
	}

	@Override
	public void onDestroy() {
		if (discussFragment == this) {
			discussFragment = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			getActivity().finish();
			break;
		case R.id.title_right_tv:
			// An empty or zero user id means nobody is logged in, so the login screen is shown
			// instead of topic selection.
			if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
				MainActivity.mainActivity.toLogin((BaseActivity) getActivity());
			} else {
				SelectTopicActivity.launch(getActivity(), "");
			}
			break;
		case R.id.searchET:
			BaseActivity.launch(getActivity(), TopicSearchActivity.class);
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh may fire before onViewCreate has made the adapters; nothing is loaded
		// then.
		if (mAreaAdapter == null) {
			return;
		}
		refreshTopics();
		queryAwardWinningActivities();
		refreshAllDiscussion();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryTopics(true);
	}

	/** Reloads the boards the user follows. */
	public void refreshTopics() {
		if (mAreaAdapter == null) {
			return;
		}
		query("queryFollowReadingBbsCategory3/" + MainActivity.userId, new ListCallback() {
			@Override
			void onList(List<Map<String, Object>> datas) {
				// A map with pk -1 is appended as the last entry for the "more" row, so the board
				// list has one item even when the user follows no boards.
				Map<String, Object> more = new HashMap<String, Object>();
				more.put("pk", -1);
				datas.add(more);
				mAreaAdapter.clear();
				mAreaAdapter.setData(datas);
			}
		});
	}

	/** Reloads the discussions from the newest. */
	public void refreshAllDiscussion() {
		if (mTopicsAdapter != null) {
			queryTopics(false);
		}
	}

	private void queryAwardWinningActivities() {
		query("queryAwardWinningActivities/" + MainActivity.userId, new ListCallback() {
			@Override
			void onList(List<Map<String, Object>> datas) {
				mAwardAdapter.setData(datas);
			}
		});
	}

	private void queryTopics(final boolean isLoadMore) {
		// The page size is 10. Loading more uses the number of rows shown as the offset, so 20
		// rows ends the path with 1/20/10; a refresh always starts at 0.
		query("queryReadingBbsTopic3/" + MainActivity.userId + "/1/" + (isLoadMore ? mTopicsAdapter.getCount() : 0) + "/10",
				new ListCallback() {
					@Override
					void onList(List<Map<String, Object>> datas) {
						endLoad(true);
						if (!isLoadMore) {
							// A refresh empties the list before adding the first page; loading
							// more appends to it.
							mTopicsAdapter.clear(mLoadListView);
						}
						mTopicsAdapter.setData(datas);
						// Fewer than 10 rows means the last page, so bottom loading stops.
						mLoadListView.hasMoreLoad(datas.size() >= 10);
					}

					@Override
					void onFailure() {
						endLoad(false);
					}
				});
	}

	/**
	 * The award and board reloads keep the empty onFailure, so their failures change nothing on
	 * screen.
	 */
	private abstract class ListCallback {
		abstract void onList(List<Map<String, Object>> datas);

		void onFailure() {
		}
	}

	/** GETs a Reading.svc method whose J is a gzipped list, and hands the list on. */
	private void query(String method, final ListCallback callback) {
		String url = "http://www.bookclub.example:83/Reading.svc/" + method;
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The reply may arrive after the fragment has left its activity; it is
						// then dropped and no callback runs.
						if (getActivity() == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						List<Map<String, Object>> datas = null;
						// A reply whose M is not 1001 shows a toast and leaves datas null, so
						// onFailure runs. An unparsable reply also reaches onFailure, but with no
						// toast.
						if (resultMap != null && !("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(getActivity(), "请求失败！");
						} else if (resultMap != null) {
							datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + resultMap.get("J")),
									"UTF-8"));
						}
						if (datas != null) {
							callback.onList(datas);
						} else {
							callback.onFailure();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() != null)
							callback.onFailure();
					}
				});
	}
}
