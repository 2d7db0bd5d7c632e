/*
 * Shows a paged list of the user's discussion topics, either their own or the ones they favorited.
 * Which one depends on the comeFrom value passed to launch. In the "own" mode two tabs switch
 * mSelectType between 2 and 3, and favorites always use 4. onRefresh and onBottomLoad both go
 * through queryTopics. A refresh reloads from offset 0 with a progress dialog and scrolls to the
 * top, while load-more appends from the current row count. After each reply an empty-state label
 * is shown or hidden to match the adapter's row count.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.TopicDetailsAdapter;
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
 * 我的讨论
 *
 */
public class AllDiscussActivity extends PullToRefreshBottomLoadActivity{

	private LinearLayout llType;
	private TextView tv1, tv2, tvLine1, tvLine2, tvNoData;
	
	/**
	 * Server list code placed in the URL: 2 and 3 are the two tabs of the own-topics mode, and 4
	 * is used for favorites.
	 */
	private int mSelectType = 2;
	/**
	 * 0 means the user's own topics with tabs; any other value shows favorites.
	 */
	private int mComeFrom = 0;
	
	public static void launch(Context cxt, int comeFrom) {
		Intent intent = new Intent(cxt, AllDiscussActivity.class);
		intent.putExtra("comeFrom", comeFrom);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_discuss);
		mComeFrom = getIntent().getIntExtra("comeFrom", mComeFrom);
		setTitle(mComeFrom == 0 ? "我的讨论" : "收藏的讨论");
		
		llType = (LinearLayout) findViewById(R.id.llType);
		llType.setVisibility(mComeFrom == 0 ? View.VISIBLE : View.GONE);
		
		// The tab views are looked up only in mode 0 and stay null otherwise, so setSelectedStyle
		// may run only when mComeFrom is 0, as onRefresh ensures.
		if (mComeFrom == 0) {
			tv1 = (TextView) findViewById(R.id.tv1);
			tv2 = (TextView) findViewById(R.id.tv2);
			tvLine1 = (TextView) findViewById(R.id.tvLine1);
			tvLine2 = (TextView) findViewById(R.id.tvLine2);
			tv1.setOnClickListener(this);
			tv2.setOnClickListener(this);
		} else {
			// Favorites mode fixes the code to 4 and keeps the tab bar hidden.
			mSelectType = 4;
		}
		
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无记录");
		tvNoData.setVisibility(View.GONE);
		
		mAdapter = new AllTopicAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		
		onRefresh();
	}
	
	/**
	 * Greys both tabs, then paints the one matching mSelectType red; any value other than 2 or 3
	 * leaves both grey.
	 */
	private void setSelectedStyle() {
		final int intLightGray = getResources().getColor(R.color.text_light_gray);
		final int intRed = getResources().getColor(R.color.red);
		
		tv1.setTextColor(intLightGray);
		tv2.setTextColor(intLightGray);
		tvLine1.setBackgroundResource(0);
		tvLine2.setBackgroundResource(0);
		
		switch (mSelectType) {
		
		case 2: {
			tv1.setTextColor(intRed);
			tvLine1.setBackgroundResource(R.color.red);
			break;
		}
		
		case 3:{
			tv2.setTextColor(intRed);
			tvLine2.setBackgroundResource(R.color.red);
			break;
		}
			
		default:
			break;
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.tv1:
		case R.id.tv2:{
			// The list code comes from the clicked view's tag, which must hold integer text or
			// parseInt throws; only 2 and 3 get a highlighted tab.
			mSelectType = Integer.parseInt(v.getTag().toString());
			onRefresh();
			break;
		}
		
		default:
			break;
		}
		
		// Every click, tab or not, also reaches the base class handler.
		super.onClick(v);
	}
	
	private AllTopicAdapter mAdapter;

	/**
	 * Appends a red " [精]" (#FF5A60) after the title when recommendFlag is 1; for example, title
	 * "A" with flag 1 shows as "A [精]", and with flag 0 just as "A".
	 */
	private class AllTopicAdapter extends TopicDetailsAdapter{
		
		@Override
		protected void setValue(BaseListAdapter<Map<String, Object>>.AbsViewHolder holder, int position) {
			super.setValue(holder, position);
			Map<String, Object> map = getItem(position);
			if (map != null) {
				TopicDetailsAdapter.ViewHolder vHolder = (TopicDetailsAdapter.ViewHolder) holder;
				vHolder.titleTV.setText(Html.fromHtml(JsonUtil
						.getItemString(map, "title")
						+ "<font color=\"#FF5A60\">"
						+ (JsonUtil.getItemInt(map, "recommendFlag") == 1 ? " [精]"
								: "") + "</font>"));
			}
		}
	}
	
	/**
	 * Shows the empty-state text when the adapter has no rows and hides it otherwise; it runs
	 * after a parsed list or a failure.
	 */
	protected void notifyData() {
		if (mAdapter != null && mAdapter.getCount() == 0) {
			tvNoData.setVisibility(View.VISIBLE);
		} else {
			tvNoData.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		if (mComeFrom == 0) {
			setSelectedStyle();
		}
		queryTopics(true, true, false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Appends the next page from the current row count, without the dialog and without
		// scrolling.
		queryTopics(false, false, true);
	}

	private void queryTopics(final boolean showDialog, final boolean goTop, final boolean isLoadMore) {
		// For example, with 20 rows loaded, load-more asks for offset 20, giving a path ending in
		// /20/10.
		final int offset = isLoadMore ? mAdapter.getCount() : 0;
		
		final String url = "http://api.example:83/Reading.svc/queryReadingBbsTopic3"+"/"+MainActivity.userId+"/"+mSelectType+"/"+offset+"/10";
		// A new dialog is made for each request; onStart shows it only for refreshes, and success
		// or failure dismisses it.
		final Dialog dialog = Const.createAnimationDailog(activity);

		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				endLoad(true);
				dialog.dismiss();
				Map<String, Object> resultMap = JsonUtil
						.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					boolean flag = ("" + resultMap.get("M")).equals("1001");
					if (!flag) {
						CustomToast.showWorningToast(activity, "请求失败！");
						return;
					}
					String data = "" + resultMap.get("J");
					List<Map<String, Object>> datas = JsonUtil
							.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
					if (datas != null) {
						// Rows are cleared only after a reply parses, so a refresh that fails or
						// returns an error code keeps the old rows visible.
						if (!isLoadMore) {
							mAdapter.clear(mLoadListView);
						}
						mAdapter.setData(datas);
						// Fewer than 10 rows in a page means the end was reached, so bottom
						// loading stops.
						mLoadListView.hasMoreLoad(datas != null&& datas.size() >= 10);
						if (goTop) {
							mLoadListView.setSelection(0);
						}
						notifyData();
					}
				}
			}

			@Override
			public void onStart() {
				if (activity == null)
					return;
				if (showDialog) {
					dialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				endLoad(false);
				dialog.dismiss();
				// Rechecks the empty state, so a failed first load with no rows shows the "暂无记录"
				// label.
				notifyData();
			}
			
		});
	}
	
}
