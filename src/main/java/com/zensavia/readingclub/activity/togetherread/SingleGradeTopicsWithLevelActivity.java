/*
 * Pages through the discussion topics of one learning-group level, lets the user switch to another
 * level through a popup, and allows posting only after joining. Topics load 10 at a time from
 * queryLearningGroupTopic, which uses the adapter's count as the offset. onRefresh bumps
 * mQueryGeneration and clears the list, and any reply from an older generation is dropped. The
 * popup's level list is fetched on the first tap and cached in mCategorys. modifyCategory, reached
 * through the static instance, switches the level, updates the title and reloads.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.tabdiscuss.PublishTopicActivity;
import com.zensavia.readingclub.adapter.TopicDetailsAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.GradeReadingSelectedPopup;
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
 * 讨论 of one level of a learning group, with a popup to switch to another level of the same grade
 * and a button to post a topic there.
 */
public class SingleGradeTopicsWithLevelActivity extends PullToRefreshBottomLoadActivity {

	public static void launch(Context cxt, int learningGroupLevelId, String learningGroupLevelCode, String firstLevelCode,
			int joinFlag) {
		Intent intent = new Intent(cxt, SingleGradeTopicsWithLevelActivity.class);
		intent.putExtra("learningGroupLevelId", learningGroupLevelId);
		intent.putExtra("learningGroupLevelCode", learningGroupLevelCode);
		intent.putExtra("firstLevelCode", firstLevelCode);
		intent.putExtra("joinFlag", joinFlag);
		cxt.startActivity(intent);
	}

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
	 */
	public static SingleGradeTopicsWithLevelActivity singleGradeTopicsWithLevelActivity;
	private int mLearningGroupLevelId = 0;
	private String mLearningGroupLevelCode = "";
	private String mFirstLevelCode = "";
	/**
	 * 1 means the user has joined. It decides whether the right button posts or asks to join.
	 */
	private int mJoinFlag = 0;

	private TopicDetailsAdapter mAdapter;
	private TextView tvSelectedTag;
	private TextView tvNoData;
	private List<Map<String, Object>> mCategorys;
	private GradeReadingSelectedPopup mGradeReadingSelectedPopup;
	private Dialog dialogAlert;
	/**
	 * Incremented by each onRefresh. Replies carry the value they were sent with and are ignored
	 * once it has changed. For example, a page for the old level returning after a level switch is
	 * dropped.
	 */
	private int mQueryGeneration = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_grade_readings);
		singleGradeTopicsWithLevelActivity = this;
		mFirstLevelCode = getIntent().getStringExtra("firstLevelCode");
		mLearningGroupLevelId = getIntent().getIntExtra("learningGroupLevelId", mLearningGroupLevelId);
		mLearningGroupLevelCode = getIntent().getStringExtra("learningGroupLevelCode");
		mJoinFlag = getIntent().getIntExtra("joinFlag", mJoinFlag);
		setTitle(String.format("%s-%s讨论", mFirstLevelCode, mLearningGroupLevelCode));

		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		findViewById(R.id.tvRight).setOnClickListener(this);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setVisibility(View.GONE);
		tvNoData.setText("暂无记录");

		View headerView = getLayoutInflater().inflate(R.layout.header_single_grade_readingwithlevels, null);
		// The header is added before setAdapter, which older ListView versions require.
		mLoadListView.addHeaderView(headerView);
		mAdapter = new TopicDetailsAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);

		tvSelectedTag = (TextView) headerView.findViewById(R.id.tvSelectedTag);
		tvSelectedTag.setOnClickListener(this);
		// An empty level code keeps the layout's own text.
		if (!TextUtils.isEmpty(mLearningGroupLevelCode))
			tvSelectedTag.setText(mLearningGroupLevelCode);

		onRefresh();
	}

	@Override
	protected void onDestroy() {
		singleGradeTopicsWithLevelActivity = null;
		dismissPopup();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:
			// Users who have not joined get a join prompt instead of the post screen.
			if (mJoinFlag != 1) {
				twiceConfirm(v);
			} else {
				// Opens the post screen with the current level id and code.
				PublishTopicActivity.launch(this, 0, 1, mLearningGroupLevelId, mLearningGroupLevelCode);
			}
			break;
		case R.id.tvSelectedTag:
			// The first tap fetches the levels, and the popup opens from the reply. Later taps
			// reuse the cache, but an empty cached list is fetched again.
			if (mCategorys == null || mCategorys.size() == 0)
				getLearningGroupLevel1And3(v);
			else
				showPopup(v);
			break;
		}
	}

	private void twiceConfirm(final View v) {
		// Only one prompt at a time: any prompt still showing is closed first.
		if (dialogAlert != null && dialogAlert.isShowing()) {
			dialogAlert.dismiss();
		}
		dialogAlert = createYesNoDialog(v.getContext(), "", "加入", "取消",
				String.format("需要加入%s小组后，才可以参与。请问要加入吗？", mFirstLevelCode), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button joins; cancel just closes the prompt.
						if (which == Dialog.BUTTON_POSITIVE) {
							joinLearningGroupLevel1();
						}
					}
				});
		dialogAlert.show();
	}

	private void joinLearningGroupLevel1() {
		final Dialog dialog = Const.createAnimationDailog(activity);
		// The path holds the user id, the current level id and 1.
		String url = "http://service.example:83/Reading.svc/joinLearningGroupLevel1/" + MainActivity.userId + "/"
				+ mLearningGroupLevelId + "/1";
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						// The decoded payload is only checked for null; its content is not used.
						if (JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + resultMap.get("J")),
								"UTF-8")) == null) {
							CustomToast.showWorningToast(activity, "操作失败！");
							return;
						}
						CustomToast.showRightToast(activity, String.format("已成功加入%s小组", mFirstLevelCode));
						// From now on the right button goes straight to the post screen.
						mJoinFlag = 1;
						if (TogetherReadActivity.togetherReadActivity != null)
							TogetherReadActivity.togetherReadActivity.refresh();
					}

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
					}
				});
	}

	@Override
	public void onRefresh() {
		// The spinner is also shown for refreshes started in code, such as a level switch.
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		// Bump the generation before clearing so that in-flight replies are dropped. The cleared
		// adapter also makes the next offset 0.
		mQueryGeneration++;
		mAdapter.clear();
		queryLearningGroupTopic();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Load-more keeps the current generation and continues from the adapter's count.
		queryLearningGroupTopic();
	}

	private void dismissPopup() {
		// The field is nulled only when the popup was showing. showPopup replaces it either way.
		if (mGradeReadingSelectedPopup != null && mGradeReadingSelectedPopup.isShowing()) {
			mGradeReadingSelectedPopup.dismiss();
			mGradeReadingSelectedPopup = null;
		}
	}

	private void showPopup(View v) {
		dismissPopup();
		mGradeReadingSelectedPopup = new GradeReadingSelectedPopup(this);
		// Passes the cached levels, the first-level code, the current level id, 5 and the join
		// flag.
		mGradeReadingSelectedPopup.init(mCategorys, mFirstLevelCode, mLearningGroupLevelId, 5, mJoinFlag);
		mGradeReadingSelectedPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	private void getLearningGroupLevel1And3(final View v) {
		final Dialog dialog = Const.createAnimationDailog(activity);
		String url = "http://service.example:83/Reading.svc/getLearningGroupLevel1And3/" + MainActivity.userId + "/"
				+ mLearningGroupLevelId;
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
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
							// Cache the levels so that later taps open the popup without a
							// request.
							mCategorys = datas;
							showPopup(v);
						}
					}

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
					}
				});
	}

	/** Another level was chosen in the popup, or a topic was posted to this one. */
	public void modifyCategory(int categoryId, String categoryName) {
		// The chosen category id becomes the level id that the topic queries use.
		mLearningGroupLevelId = categoryId;
		mLearningGroupLevelCode = categoryName;
		if (tvSelectedTag != null)
			tvSelectedTag.setText(mLearningGroupLevelCode);
		setTitle(String.format("%s-%s讨论", mFirstLevelCode, mLearningGroupLevelCode));
		// Reload for the new level, then close the popup.
		onRefresh();
		dismissPopup();
	}

	private void queryLearningGroupTopic() {
		String url = "http://service.example:83/Reading.svc/queryLearningGroupTopic/" + MainActivity.userId + "/"
				+ mLearningGroupLevelId + "/" + mAdapter.getCount() + "/10";
		final int generation = mQueryGeneration;
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Drop the reply if the activity is gone or a refresh or level switch has
						// happened since this request was sent.
						if (activity == null || generation != mQueryGeneration)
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
							// A full page of 10 keeps load-more enabled; fewer rows mean the last
							// page has been reached.
							mLoadListView.hasMoreLoad(datas.size() >= 10);
						}
						tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Stale failures are dropped too, so they cannot end the loading state of
						// the current query.
						if (activity == null || generation != mQueryGeneration)
							return;
						endLoad(false);
					}
				});
	}
}
