/*
 * Shows a paged list of chosen book comments for one category, chosen through launch, which passes
 * the category id and title as extras. onCreate reads these extras, wires the adapter and calls
 * onRefresh, which requests offset 0; bottom loads request from the current adapter count. A reply
 * is accepted only when its "M" code is "1001". Its "J" field is Base64 of gzip-compressed UTF-8
 * JSON, which is decoded into row maps. The static chosenBookCommentsActivity holds the live
 * instance from onCreate until onDestroy.
 */
package com.zensavia.readingclub.activity.bookcomment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.ChosenBookCommentAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

public class ChosenBookCommentsActivity extends PullToRefreshBottomLoadActivity {
	
	private ChosenBookCommentAdapter mAdapter;
	
	private TextView tvNoData;
	
	private int mCategoryId;
	
	/**
	 * The extra keys "categoryId" and "categoryName" must match the ones onCreate reads back.
	 */
	public static void launch(Context cxt, int categoryId, String categoryName){
		
		Intent lIntent = new Intent(cxt, ChosenBookCommentsActivity.class);

		lIntent.putExtra("categoryId", categoryId);
		lIntent.putExtra("categoryName", categoryName);

		cxt.startActivity(lIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		if(intent == null){
			finish();
			return;
		}
		
		// The default is the field's current value, which is still 0 here, so a missing extra
		// requests category 0.
		mCategoryId = intent.getIntExtra("categoryId", mCategoryId);
		
		setContentView(R.layout.activity_pulltorefresh4);
		
		// The static reference is cleared again in onDestroy.
		chosenBookCommentsActivity = this;

		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无记录");
		tvNoData.setVisibility(View.GONE);
		TextView titleTxt = (TextView)findViewById(R.id.title_txt);
		titleTxt.setText(intent.getStringExtra("categoryName"));
		findViewById(R.id.title_search).setVisibility(View.GONE);
		
		TCAgent.onPageStart(activity, "书评栏目列表");
		mAdapter = new ChosenBookCommentAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		
		// Shows the refresh spinner when the layout has one, then requests the first page.
		onRefresh();
		
	}
	
	@Override
	protected void onDestroy() {
		
		TCAgent.onPageEnd(activity, "书评栏目列表");
        chosenBookCommentsActivity = null;
		super.onDestroy();
	}
	
	@Override
	public void onRefresh() {
		if(mSwipeRefreshLayout != null){
			mSwipeRefreshLayout.setRefreshing(true);
		}
		queryChosenBookComments(false);
	}
	
	@Override
	public void onBottomLoad(ListView listView) {
		queryChosenBookComments(true);
	}
	
	/**
	 * Runs after each successful load. An empty adapter hides the list and shows the "no records"
	 * text, and any rows bring the list back.
	 */
	protected void notifyData(){
		if(mAdapter != null && mAdapter.getCount() == 0){
			tvNoData.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setVisibility(View.GONE);
		}else{
			tvNoData.setVisibility(View.GONE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		}
	}
	
	//更多推荐书籍
	private void queryChosenBookComments(boolean isLoadMore){
		
		// Paging offset. For example, after two full pages the adapter holds 20 rows, so the next
		// request starts at 20. A refresh always starts at 0.
		int lFromId = isLoadMore ? mAdapter.getCount() : 0;
		
		// Path segments are user id, category id, offset and page size. The page size 10 must
		// match the 10 checked in hasMoreLoad below.
		String lUrl = "http://www.bookclub.example:83/Reading.svc/queryChosenBookCommentByCategory/" + MainActivity.userId + "/" 
							+ mCategoryId + "/" + lFromId + "/10";
		JsonObject lReq = new JsonObject();
		
		XutilsHttpClient
		.sendHttpJson(
				ChosenBookCommentsActivity.this,
				HttpRequest.HttpMethod.GET,
				lUrl,
				lReq.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (activity == null)
							return;

					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// Work in each callback is skipped when the base class's activity
						// reference is null.
						if (activity == null)
							return;

						endLoad(false);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						if (activity == null)
							return;

						// Loading ends before the body is checked, so a rejected or unparseable
						// reply still stops the spinner.
						endLoad(true);

						Map<String, Object> lMap = JsonUtil.jsonToMap(responseInfo.result);
						if (lMap == null)
							return;

						// Concatenating with "" turns a missing "M" into the text "null", which
						// fails the comparison instead of throwing.
						String lCode = lMap.get("M") + "";

						if (!lCode.equals("1001")) {
							CustomToast.showWorningToast(activity,
									"请求失败！");
							return;
						}

						// The payload is decoded in reverse order of packing: Base64, then gzip
						// decompression as UTF-8, then JSON list parsing.
						String lEncodedStr = lMap.get("J") + "";

						List<Map<String, Object>> lDatas = null;

						lDatas = JsonUtil
								.jsonToList(MessageGZIP.uncompressToString(Base64.decode(lEncodedStr), "UTF-8"));

						// Only a refresh clears existing rows, so a bottom load keeps the earlier
						// pages in place.
						if (!isLoadMore) {
							mAdapter.clear(mLoadListView);
						}
						mAdapter.setData(lDatas);
						// A next page is offered only when a full page came back. For example, 10
						// rows gives true and 7 rows gives false.
						mLoadListView.hasMoreLoad(lDatas != null
								&& lDatas.size() >= 10);
						
						notifyData();
					}

				});
		
	}

	/**
	 * Static handle to the running screen, or null once it is destroyed.
	 */
	public static ChosenBookCommentsActivity chosenBookCommentsActivity;
		
}
