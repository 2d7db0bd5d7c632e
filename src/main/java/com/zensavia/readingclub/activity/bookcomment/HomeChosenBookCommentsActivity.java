/*
 * Shows the home list of chosen book comments, ten per page, and lets other code patch single rows
 * through the static homeChosenBookCommentsActivity. onRefresh empties the adapter, so
 * getBookComment, which uses the adapter count as its offset, starts from 0. Bottom loads continue
 * from the current count. Rows are maps keyed by "pk". The patch methods find a row by pk, change
 * the map in place and call notifyDataSetChanged, which avoids a reload. Replies are decoded as
 * elsewhere: "M" must be "1001", and "J" holds Base64 of gzip-compressed JSON.
 */
package com.zensavia.readingclub.activity.bookcomment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.HomeChosenBookCommentsAdapter;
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

public class HomeChosenBookCommentsActivity extends PullToRefreshBottomLoadActivity {

	private HomeChosenBookCommentsAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_home_chosen_bookcomments);
		setTitle("精选书评");
	
		mAdapter = new HomeChosenBookCommentsAdapter(-1,this);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		
		// This static reference is how other code reaches the patch methods below, and onDestroy
		// sets it back to null.
		homeChosenBookCommentsActivity = this;
		
		onRefresh();
		
	}
	
	protected void notifyData(){
		if(mAdapter != null && mAdapter.getCount() == 0){
			mSwipeRefreshLayout.setVisibility(View.GONE);
		}else{
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onRefresh() {
		
		// Clearing comes before the request because the URL offset is read from the adapter count,
		// which becomes 0 here.
		mLoadListView.hideBottomView();
		
		mAdapter.clear();
		
		getBookComment(true, true);
	}

	@Override
	protected void onDestroy() {
        homeChosenBookCommentsActivity = null;
		super.onDestroy();
	}
	
	/**
	 * Writes vote and voteCount into the first row whose "pk" matches, then stops. With no match
	 * nothing changes, but the list is still redrawn.
	 */
	public void refreshVoteNum(int singleBookCommentId, int vote, int voteNum){
		
		if(mAdapter != null){
			
			Map<String, Object> currentBookComment = null;
			int currentPk;
			for(Object map : mAdapter.getData()){
				currentBookComment = (Map<String, Object>)map;
				currentPk = JsonUtil.getItemInt(currentBookComment, "pk");
				if(singleBookCommentId == currentPk){
					currentBookComment.put("vote", vote);
					currentBookComment.put("voteCount", voteNum);
					break;
				}
			}
			
			mAdapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Same pk lookup as refreshVoteNum. An empty or null commentArrayJson removes the key instead
	 * of storing an empty value.
	 */
	public void refreshReplyNum(int singleBookCommentId, int replyNum, String commentArrayJson){
		
		if(mAdapter != null){
			
			Map<String, Object> currentBookComment = null;
			int currentPk;
			for(Object map : mAdapter.getData()){
				currentBookComment = (Map<String, Object>)map;
				currentPk = JsonUtil.getItemInt(currentBookComment, "pk");
				if(singleBookCommentId == currentPk){
					currentBookComment.put("commentCount", replyNum);
					
					if (TextUtils.isEmpty(commentArrayJson)) {
						currentBookComment.remove("commentArrayJson");
					} else {
						currentBookComment.put("commentArrayJson", commentArrayJson);
					}

					break;
				}
			}
			
			mAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onBottomLoad(ListView listView) {
		getBookComment(false, false);
	}

	/**
	 * showDialog is true only for a refresh. goTop scrolls back to the first row after the data
	 * arrives. The offset is the adapter count at call time.
	 */
	private void getBookComment(boolean showDialog, boolean goTop) {
		
		String url = "http://www.bookclub.example:83/Reading.svc/queryChosenBookComment2/" + MainActivity.userId + "/"
				 + mAdapter.getCount()+ "/" + 10;

		// The dialog is created on every call but shown only when showDialog is set. Both outcomes
		// dismiss it either way.
		final Dialog dialog = Const.createAnimationDailog(activity);
		
		JsonObject json = new JsonObject();

		XutilsHttpClient.sendHttpJson(HomeChosenBookCommentsActivity.this,
				HttpRequest.HttpMethod.GET, url, json.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;

						endLoad(true);
						dialog.dismiss();
						Map<String, Object> lMap = JsonUtil.jsonToMap(responseInfo.result);
						if (lMap == null)
							return;

						String lCode = lMap.get("M") + "";

						if (!lCode.equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}

						String lEncodedStr = lMap.get("J") + "";

						List<Map<String, Object>> lDatas = null;

						lDatas = JsonUtil.jsonToList(MessageGZIP
								.uncompressToString(Base64.decode(lEncodedStr), "UTF-8"));
						
						// This call does not clear the adapter; a refresh has already emptied it
						// before the request was made.
						mAdapter.setData(lDatas);
						mLoadListView.hasMoreLoad(lDatas != null && lDatas.size() >= 10);
						
						if(goTop){
							mLoadListView.setSelection(0);
						}
						
						notifyData();
					}

					@Override
					public void onStart() {
						if (activity == null)
							return;

						if(showDialog){
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;

						endLoad(false);
						dialog.dismiss();
						// notifyData may hide the list when it is empty, but the next line makes
						// the refresh layout visible again anyway.
						notifyData();
						mSwipeRefreshLayout.setVisibility(View.VISIBLE);
					}
				});
	}
	
	/**
	 * Fetches one comment by pk and copies it over the matching row. Failures are ignored
	 * silently.
	 */
	public void getSingleBookComment(final int pk) {
		
		String url = "http://www.bookclub.example:83/Reading.svc/getBookComment/" + MainActivity.userId +
				"/" + pk;

		JsonObject json = new JsonObject();

		XutilsHttpClient
				.sendHttpJson(
						HomeChosenBookCommentsActivity.this,
						HttpRequest.HttpMethod.GET,
						url,
						json.toString(),
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {

								if (activity == null)
									return;

								Map<String, Object> lMap = JsonUtil
										.jsonToMap(responseInfo.result);
								if (lMap == null)
									return;

								String lCode = lMap.get("M") + "";

								if (!lCode.equals("1001")) {
									CustomToast.showWorningToast(activity,
											"请求失败！");
									return;
								}

								String lEncodedStr = lMap.get("J") + "";
								
								List<Map<String, Object>> lDatas;
								
								lDatas = JsonUtil
									.jsonToList(MessageGZIP.uncompressToString(
											Base64.decode(lEncodedStr), "UTF-8"));
								
								// Only the first returned element is used. An empty or null list
								// leaves the row as it was.
								if(lDatas != null && lDatas.size() != 0){
									replaceObjectWithMap(mAdapter, pk, lDatas.get(0));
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

							}
						});
	}
	
	/**
	 * Unlike the other lookups this loop has no break, so every row with that pk is overwritten.
	 * clear then putAll drops any keys missing from the new data while keeping the same map object
	 * in the list.
	 */
	private void replaceObjectWithMap(HomeChosenBookCommentsAdapter aAdapter, int pk, Map<String, Object> aData){
		
		Map<String, Object> currentBookComment;
		int currentPk;
		for(Object obj : aAdapter.getData()){
			
			currentBookComment = (Map<String, Object>)obj;
			currentPk = JsonUtil.getItemInt(currentBookComment, "pk");
			
			if(currentPk == pk){
				currentBookComment.clear();
				currentBookComment.putAll(aData);
			}
		}
		
		aAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes the first row whose pk matches. The loop stops right after the removal, so iteration
	 * does not go on over the data it just changed.
	 */
	public void deleteSingleBookComment(final int pk) {
		Map<String, Object> currentBookComment;
		int currentPk;
		for(Object obj : mAdapter.getData()){
			
			currentBookComment = (Map<String, Object>)obj;
			currentPk = JsonUtil.getItemInt(currentBookComment, "pk");
			
			if(currentPk == pk){
				mAdapter.removeItem(currentBookComment);
				break;
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Static handle to the running screen, or null once it is destroyed.
	 */
	public static HomeChosenBookCommentsActivity homeChosenBookCommentsActivity;
}
