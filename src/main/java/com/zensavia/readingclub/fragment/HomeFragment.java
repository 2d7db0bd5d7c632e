/*
 * Builds the home tab as one list whose header holds posters, entry links, the new-user task link,
 * comment categories, tag lists and recommended books. Below the header is a feed that switches
 * between two adapters. onRefresh starts each section's request through getList, which unpacks the
 * reply and hands the list to that section's OnList callback. A broadcast sent through
 * sendDataChange reaches the receiver registered in onCreate, which reloads the recommended books
 * only when the changed book is among them. Bottom loading and tab switches go through queryFeed,
 * which pages the feed ten at a time into whichever adapter isFocus selects.
 */
package com.zensavia.readingclub.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.bookcomment.ChosenBookCommentsActivity;
import com.zensavia.readingclub.activity.booklist.ActivityBooklistActivity;
import com.zensavia.readingclub.activity.freebook.NewUserTaskActivity;
import com.zensavia.readingclub.activity.punchcard.TogetherReadBookActivity;
import com.zensavia.readingclub.activity.showpicture.ShowPicturesWithRecentlyActivity;
import com.zensavia.readingclub.activity.specialtopics.AllSpecialTopicsActivity;
import com.zensavia.readingclub.activity.tabhome.HomeSearchActivity;
import com.zensavia.readingclub.activity.tabhome.HotBooksActivity;
import com.zensavia.readingclub.activity.tabhome.HotBooksNewActivity;
import com.zensavia.readingclub.activity.togetherread.TogetherReadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.FindBookTagsAdapter;
import com.zensavia.readingclub.adapter.FocusBookClubDynamicAdapter;
import com.zensavia.readingclub.adapter.HomeRecommendBookAdapter;
import com.zensavia.readingclub.adapter.HomeTypeBookAdapter;
import com.zensavia.readingclub.adapter.ImageViewAdapter;
import com.zensavia.readingclub.adapter.PartCategoryItemAdapter;
import com.zensavia.readingclub.fragment.base.PullToRefreshBottomLoadFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.BottomLoadListView;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.zensavia.readingclub.widget.ListViewEx;
import com.zensavia.readingclub.widget.SwipeRefreshLayout;
import com.zensavia.readingclub.widget.autoscrollview.ViewPagerFocusView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 首页：海报、热书、榜单和晒图入口、新手任务包、书评分类、各年龄段的找书标签、猜你喜欢，下面是精选内容或关注的动态
 */
public class HomeFragment extends PullToRefreshBottomLoadFragment {

	/**
	 * Intent action shared by sendDataChange and the receiver's filter; both must use this same
	 * string.
	 */
	public static final String dataChange = "com.zensavia.readingclub.msg.home.dataChange";

	/**
	 * Registered on the activity in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiverDataChange;

	private ImageViewAdapter mPosterAdapter;
	private PartCategoryItemAdapter mCategoryAdapter;
	private FindBookTagsAdapter mTagsAdapter;
	private HomeRecommendBookAdapter mRecommendAdapter;
	private HomeTypeBookAdapter mTypeAdapter;
	private FocusBookClubDynamicAdapter mFocusAdapter;
	/** 下面的列表：false 精选内容，true 关注的动态 */
	private boolean isFocus = false;
	private TextView tvTabType, tvTabFocus, tvRecommendTitle, tvNewUserTask;

	/**
	 * 图书状态(读过、心愿单、书评)变化后通知首页
	 *
	 * @param isRefresh 猜你喜欢里有这本书时立即重新加载
	 */
	public static void sendDataChange(Context cxt, int bookId, boolean isRefresh) {
		// These extra keys must match the ones read in onReceive: bookId and isRefresh.
		Intent intent = new Intent(dataChange);
		intent.putExtra("bookId", bookId);
		intent.putExtra("isRefresh", isRefresh);
		cxt.sendBroadcast(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiverDataChange = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing bookId reads as 0.
				final int bookId = intent.getIntExtra("bookId", 0);
				// A broadcast without isRefresh set to true changes nothing.
				if (!intent.getBooleanExtra("isRefresh", false)) {
					return;
				}
				// The scan and reload are posted as a Runnable to the application's main handler
				// instead of running inside onReceive.
				MyApplication.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// The adapter exists only after onCreateView, which may not have run when
						// a broadcast arrives.
						if (mRecommendAdapter == null) {
							return;
						}
						// The recommendations reload at most once per broadcast: the loop breaks
						// on the first match, so bookId 42 among the recommendations triggers one
						// getRecommendBooks.
						for (Map<String, Object> book : mRecommendAdapter.getData()) {
							if (BookUtils.getBookId(book) == bookId) {
								getRecommendBooks();
								break;
							}
						}
					}
				});
			}
		};
		getActivity().registerReceiver(receiverDataChange, new IntentFilter(dataChange));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is built once and returned again on later calls, so the headers,
		// listeners, adapters and first onRefresh happen only the first time.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_home, null);
			mRootView.findViewById(R.id.tvSearch).setOnClickListener(this);
			mRootView.findViewById(R.id.tvScan).setOnClickListener(this);
			mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.lv_pulltorefreshview);
			mSwipeRefreshLayout.setOnRefreshListener(this);
			mLoadListView = (BottomLoadListView) mRootView.findViewById(R.id.lv_listview);
			mLoadListView.setOnScrollBottomListener(this);
			mLoadListView.setIsAutoLoad(true);

			View header = inflater.inflate(R.layout.home_header, null);
			// The header is added before setAdapter, which ListView on older Android versions
			// requires.
			mLoadListView.addHeaderView(header);

			ViewPager vpPoster = (ViewPager) header.findViewById(R.id.vpPoster);
			mPosterAdapter = new ImageViewAdapter((ViewPagerFocusView) header.findViewById(R.id.focusView),
					(TextView) header.findViewById(R.id.tvPosterTitle));
			vpPoster.setAdapter(mPosterAdapter);
			// The poster adapter also serves as the page-change listener, driving the focus view
			// and title it was given.
			vpPoster.setOnPageChangeListener(mPosterAdapter);

			header.findViewById(R.id.tvHotBooks).setOnClickListener(this);
			header.findViewById(R.id.tvHotTop).setOnClickListener(this);
			header.findViewById(R.id.tvRanking).setOnClickListener(this);
			header.findViewById(R.id.tvShowPicture).setOnClickListener(this);
			header.findViewById(R.id.tvSpecialTopics).setOnClickListener(this);
			header.findViewById(R.id.tvLearningGroup).setOnClickListener(this);
			header.findViewById(R.id.tvReadTogether).setOnClickListener(this);
			tvNewUserTask = (TextView) header.findViewById(R.id.tvNewUserTask);
			tvNewUserTask.setOnClickListener(this);

			HorizontialListView hlCategory = (HorizontialListView) header.findViewById(R.id.hlCategory);
			mCategoryAdapter = new PartCategoryItemAdapter();
			hlCategory.setAdapter(mCategoryAdapter);
			hlCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String, Object> category = mCategoryAdapter.getItem(position);
					// A position with no item is ignored.
					if (category != null) {
						ChosenBookCommentsActivity.launch(view.getContext(), JsonUtil.getItemInt(category, "pk"),
								JsonUtil.getItemString(category, "name"));
					}
				}
			});

			ListViewEx lvTags = (ListViewEx) header.findViewById(R.id.lvTags);
			mTagsAdapter = new FindBookTagsAdapter();
			lvTags.setDividerHeight(0);
			lvTags.setAdapter(mTagsAdapter);

			tvRecommendTitle = (TextView) header.findViewById(R.id.tvRecommendTitle);
			ListViewEx lvRecommend = (ListViewEx) header.findViewById(R.id.lvRecommend);
			mRecommendAdapter = new HomeRecommendBookAdapter(0);
			lvRecommend.setDividerHeight(0);
			lvRecommend.setAdapter(mRecommendAdapter);

			tvTabType = (TextView) header.findViewById(R.id.tvTabType);
			tvTabFocus = (TextView) header.findViewById(R.id.tvTabFocus);
			tvTabType.setOnClickListener(this);
			tvTabFocus.setOnClickListener(this);

			mTypeAdapter = new HomeTypeBookAdapter();
			mFocusAdapter = new FocusBookClubDynamicAdapter();
			mLoadListView.setAdapter(mTypeAdapter);
			mLoadListView.setDividerHeight(0);
			mLoadListView.setSelector(R.color.transparent);
			// showTab needs tvTabType and tvTabFocus found above. Passing false also sets isFocus
			// to false, so the first feed goes to mTypeAdapter, matching the adapter set just
			// above.
			showTab(false);
			onRefresh();
		}
		return mRootView;
	}

	@Override
	public void onDestroy() {
		if (receiverDataChange != null) {
			getActivity().unregisterReceiver(receiverDataChange);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvSearch:
				BaseActivity.launch(getActivity(), HomeSearchActivity.class);
				break;
			case R.id.tvScan:
				SweepCodeActivity.launch(getActivity(), SweepCodeActivity.CODE_21, "扫一扫");
				break;
			case R.id.tvHotBooks:
				HotBooksActivity.launch(getActivity(), 1);
				break;
			case R.id.tvHotTop:
				BaseActivity.launch(getActivity(), HotBooksNewActivity.class);
				break;
			case R.id.tvRanking:
				BaseActivity.launch(getActivity(), ActivityBooklistActivity.class);
				break;
			case R.id.tvShowPicture:
				BaseActivity.launch(getActivity(), ShowPicturesWithRecentlyActivity.class);
				break;
			case R.id.tvSpecialTopics:
				BaseActivity.launch(getActivity(), AllSpecialTopicsActivity.class);
				break;
			case R.id.tvLearningGroup:
				BaseActivity.launch(getActivity(), TogetherReadActivity.class);
				break;
			case R.id.tvReadTogether:
				BaseActivity.launch(getActivity(), TogetherReadBookActivity.class);
				break;
			case R.id.tvNewUserTask:
				BaseActivity.launch(getActivity(), NewUserTaskActivity.class);
				break;
			case R.id.tvTabType:
			case R.id.tvTabFocus:
				// Both tab labels share this case; focus is true only for the focus tab.
				boolean focus = v.getId() == R.id.tvTabFocus;
				// Tapping the tab already shown does nothing. A switch swaps the list's adapter
				// and reloads the new feed from offset 0.
				if (focus != isFocus) {
					showTab(focus);
					mLoadListView.setAdapter(focus ? mFocusAdapter : mTypeAdapter);
					queryFeed(false);
				}
				break;
		}
	}

	private void showTab(boolean focus) {
		isFocus = focus;
		int red = getResources().getColor(R.color.red);
		int gray = getResources().getColor(R.color.text_light_gray);
		// The selected tab's text is red and the other is light gray.
		tvTabType.setTextColor(focus ? gray : red);
		tvTabFocus.setTextColor(focus ? red : gray);
	}

	@Override
	public void onRefresh() {
		if (mSwipeRefreshLayout != null) {
			// endLoad is called from queryFeed's reply and from failed getList requests.
			// Successful poster, category, tag and recommendation replies do not call it.
			mSwipeRefreshLayout.setRefreshing(true);
		}
		getList("getHomePoster9/" + MainActivity.userId, new OnList() {
			@Override
			public void onList(List<Map<String, Object>> list) {
				mPosterAdapter.setData(list);
			}
		});
		getList("getBookCommentCategory/" + MainActivity.userId, new OnList() {
			@Override
			public void onList(List<Map<String, Object>> list) {
				mCategoryAdapter.setData(list);
			}
		});
		getList("getHomeFindBookTag/" + MainActivity.userId, new OnList() {
			@Override
			public void onList(List<Map<String, Object>> list) {
				// Tags and recommendations are cleared before setData, so a refresh replaces them;
				// posters and categories rely on setData alone.
				mTagsAdapter.clear();
				mTagsAdapter.setData(list);
			}
		});
		getRecommendBooks();
		queryFeed(false);
		whetherDisplayNewbieTaskPackageEntrance();
	}

	/**
	 * 新手任务包没有全部完成时显示入口(J为1)
	 */
	private void whetherDisplayNewbieTaskPackageEntrance() {
		String url = "http://www.readingclub.example:83/Reading.svc/whetherDisplayNewbieTaskPackageEntrance/" + MainActivity.userId;
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null) return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// Only M of 1001 with J of 1 shows the link; any other reply hides it, and
						// a failed request leaves it as it was.
						boolean show = resultMap != null && ("" + resultMap.get("M")).equals("1001")
								&& ("" + resultMap.get("J")).equals("1");
						tvNewUserTask.setVisibility(show ? View.VISIBLE : View.GONE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryFeed(true);
	}

	/**
	 * 猜你喜欢
	 */
	private void getRecommendBooks() {
		getList("recommendBookV2_4/" + MainActivity.userId, new OnList() {
			@Override
			public void onList(List<Map<String, Object>> list) {
				mRecommendAdapter.clear();
				mRecommendAdapter.setData(list);
				// The title is hidden when no recommended book comes back.
				tvRecommendTitle.setVisibility(mRecommendAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * 精选内容或关注的动态，每页10条
	 */
	private void queryFeed(final boolean isLoadMore) {
		// The adapter and mode are fixed when the request starts. With 20 rows already loaded,
		// loading more ends the path with 20/10.
		final BaseListAdapter<Map<String, Object>> adapter = isFocus ? mFocusAdapter : mTypeAdapter;
		String method = isFocus ? "queryFollowFeedVersionTwo7/" : "getFindBookHomeInfo3/";
		int offset = isLoadMore ? adapter.getCount() : 0;
		getList(method + MainActivity.userId + "/" + offset + "/" + 10, new OnList() {
			@Override
			public void onList(List<Map<String, Object>> list) {
				// endLoad runs even when the reply is then dropped below.
				endLoad(true);
				// If the tab changed while the request was out, the reply belongs to the other
				// feed and is dropped.
				if (adapter != (isFocus ? mFocusAdapter : mTypeAdapter)) {
					return;
				}
				if (!isLoadMore) {
					adapter.clear(mLoadListView);
				}
				adapter.setData(list);
				// No list, or fewer than 10 rows, means no more pages.
				mLoadListView.hasMoreLoad(list != null && list.size() >= 10);
			}
		});
	}

	private interface OnList {
		void onList(List<Map<String, Object>> list);
	}

	/**
	 * GET Reading.svc/path; a reply of 1001 hands its list (J: Base64 of gzip JSON) to onList.
	 */
	private void getList(String path, final OnList onList) {
		String url = "http://www.readingclub.example:83/Reading.svc/" + path;
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A reply arriving after the fragment has left its activity is ignored.
						if (getActivity() == null) return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// A reply with no map, or with an M other than 1001, ends loading with a
						// failure and shows a toast; onList is not called.
						if (resultMap == null || !("" + resultMap.get("M")).equals("1001")) {
							endLoad(false);
							CustomToast.showWorningToast(getActivity(), "请求失败！");
							return;
						}
						// J holds Base64 text of gzip-compressed JSON. It is decoded, unpacked as
						// UTF-8 and parsed into the list passed on.
						onList.onList(JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8")));
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null) return;
						// A network failure ends loading without showing a message.
						endLoad(false);
					}
				});
	}
}
