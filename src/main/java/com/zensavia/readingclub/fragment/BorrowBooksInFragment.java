/*
 * Lists another user's books under one tag, in pages of 10 from queryUserBookByTag2, and lets rows
 * be selected when allowed. userId, tagId and canSelected come from arguments in onViewCreate.
 * Each selection change is forwarded to the static ChooseBorrowInWithOtherCaseActivity instance,
 * if one exists. A loading dialog is created for each request, shown in onStart and dismissed on
 * success or failure.
 */
package com.zensavia.readingclub.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowInWithOtherCaseActivity;
import com.zensavia.readingclub.adapter.BorrowBooksInWithOtherBookCaseAdapter;
import com.zensavia.readingclub.fragment.base.PullToRefreshBottomLoadFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class BorrowBooksInFragment extends PullToRefreshBottomLoadFragment implements
		BorrowBooksInWithOtherBookCaseAdapter.OnSelectedChange {
	private static final String TAG = BorrowBooksInFragment.class
			.getSimpleName();
	private BorrowBooksInWithOtherBookCaseAdapter mAdapter;

	/**
	 * Owner of the bookcase being viewed; MainActivity.userId is the viewer, and both go into the
	 * URL.
	 */
	private int userId;
	private int tagId;
	/**
	 * Defaults to true only when there are no arguments; with arguments, a missing key gives
	 * getBoolean's false.
	 */
	private boolean canSelected;

	@Override
	protected void onViewCreate(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mAdapter = new BorrowBooksInWithOtherBookCaseAdapter(this);
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		canSelected = true;
		if (getArguments() != null) {
			userId = getArguments().getInt("userId", 0);
			tagId = getArguments().getInt("tagId", 0);
			canSelected = getArguments().getBoolean("canSelected");
		}
		mAdapter.setCanSelected(canSelected);
		onRefresh();
	}

	public BorrowBooksInWithOtherBookCaseAdapter getAdapter() {
		return this.mAdapter;
	}

	@Override
	public void onChange(int position, boolean selected) {
		// Static activity reference; null when that screen is not open, and the change is then
		// dropped.
		if (ChooseBorrowInWithOtherCaseActivity.chooseBorrowInWithOtherCaseActivity != null)
			ChooseBorrowInWithOtherCaseActivity.chooseBorrowInWithOtherCaseActivity
					.selected(selected);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Only stores the tag; the list is not reloaded until the next onRefresh or onBottomLoad
	 * builds a URL with it.
	 */
	public void changeTagId(int tagId) {

		if (this.tagId != tagId) {
			this.tagId = tagId;
		}

	}

	@Override
	public void onRefresh() {
		// Clears before querying, so the offset taken from the adapter for the request starts from
		// the emptied list.
		mAdapter.clear();
		queryTopics();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryTopics();
	}

	private void queryTopics() {
		// Segments: viewer id, owner id, tag, offset from the adapter's count, page size 10.
		String url = "http://api.app.example:83/Reading.svc"
				+ "/queryUserBookByTag2/"
				+ MainActivity.userId+"/"+userId +"/"+tagId
				+ "/" + mAdapter.getCounts() + "/10";
		// One dialog per request, tied to this callback's lifecycle.
		final Dialog dialog = Const.createAnimationDailog(getActivity());
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null)
							return;
						endLoad(true);
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							// "1001" is the success code; "J" carries Base64 gzipped JSON.
							if (("" + resultMap.get("M")).equals("1001")) {
								String data = "" + resultMap.get("J");
								data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
								MyLog.v(TAG, "data = " + data);
								List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
								// A null parse result leaves both the rows and the has-more state
								// unchanged.
								if (datas != null) {
									mAdapter.setData(datas);
									// Fewer than 10 rows means the last page was reached.
									mLoadListView
											.hasMoreLoad(datas != null
													&& datas.size() >= 10);
								}

							} else {
								CustomToast.showWorningToast(getActivity(), "请求失败！");
							}
						}
					}

					@Override
					public void onStart() {
						MyLog.v(TAG,"onStart()");
						// The dialog is shown only while the fragment is still attached.
						if (getActivity() == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						MyLog.v(TAG,"onFailure() : msg = "+msg);
						if (getActivity() == null)
							return;
						// false marks the load as failed for the base class before the dialog is
						// closed.
						endLoad(false);
						dialog.dismiss();
					}
				});
	}

}
