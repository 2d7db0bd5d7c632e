/*
 * Shows the books read for one user, child, date type and date, with a summary header above a list
 * that loads 10 rows per page. onCreate reads the launch extras, attaches the header and adapter,
 * and builds child tabs from childJson. initTabBar selects the tab whose "pk" matches mChildId and
 * loads the first page; the header request then follows. A successful header reply reloads the
 * first page again, while an empty header reply clears the list. Switching tabs changes mChildId
 * and repeats the header-then-list cycle, and scrolling to the bottom requests the next page at an
 * offset equal to the rows already held. All replies use the "M" and "J" format: the code must be
 * "1001", and the data is Base64-encoded GZIP JSON.
 */
package com.zensavia.readingclub.activity.readedbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.DateDetailAdapter;
import com.zensavia.readingclub.adapter.TabActionBarAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TabActionBar;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class DateDetailActivity extends BottomLoadActivity {

	private TextView tvDate, tvCount;
	private TextView tvNoData;
	private DateDetailAdapter mAdapter;
	private View vHead;
	private Map<String, Object> headMap;
	private String mChildJson, mDate;
	private TabActionBar mActionBar;
    private TabActionBarAdapter mActionBarAdapter;
	/**
	 * Each of these stays 0 when the launch intent has no matching extra, because getIntExtra is
	 * given the current field value as its default.
	 */
	private int mUserId = 0, mDateType = 0, mChildId = 0;
	
	public static void launch(Activity activity,int userId,int dateType,int childId,String date,String childJson){
		Intent intent=new Intent(activity,DateDetailActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("dateType", dateType);
		intent.putExtra("childId", childId);
		intent.putExtra("date", date);
		intent.putExtra("childJson", childJson);
		activity.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_detail);
		
		mUserId=getIntent().getIntExtra("userId", mUserId);
		mDateType=getIntent().getIntExtra("dateType", mDateType);
		mChildId=getIntent().getIntExtra("childId", mChildId);
		mDate=getIntent().getStringExtra("date");
		mChildJson=getIntent().getStringExtra("childJson");
		
		setTitle(mDate);
		mAdapter=new DateDetailAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);

        // Inflated with no parent and added as a list header, so it scrolls with the rows.
        // bindHead shows it and an empty header reply hides it.
        vHead=getLayoutInflater().inflate(R.layout.header_date_detail, null);
        mLoadListView.addHeaderView(vHead);
		tvDate=(TextView) vHead.findViewById(R.id.tvDate);
		tvCount=(TextView) vHead.findViewById(R.id.tvCount);
		tvDate.setText(mDate);
		
		tvNoData=(TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无记录");
		
		mActionBar=(TabActionBar) findViewById(R.id.tabbar);
		mActionBarAdapter=new TabActionBarAdapter(this);
		
		// childJson is parsed as a list of tab maps, each carrying a "pk" child id.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> vRunActionBarDatas=JsonUtil.jsonToList(mChildJson);
  		initTabBar(vRunActionBarDatas);
  		
  		queryReadedBookHeaderV7();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	private void initTabBar(List<Map<String, Object>> datas) {
		// With fewer than two children, the bar is hidden and the list is emptied, so the adapter
		// gets no tabs. The selection loop then finds nothing, and mChildId keeps its launch
		// value.
		if (datas.size() < 2) {
			mActionBar.setVisibility(View.GONE);
			datas.clear();
		} else {
			mActionBar.setVisibility(View.VISIBLE);
		}
		mActionBarAdapter.setData(datas);
		mActionBar.setAdapter(mActionBarAdapter, null, 30);
		mActionBar.setOnIdexChangeListener(new TabActionBar.OnIndexChangeListener() {

			@Override
			public void onIndexChange(int index) {
				if (mActionBar != null && mActionBar.getAdapter() != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> tab = (Map<String, Object>) mActionBar.getAdapter().getItem(index);
					mChildId = JsonUtil.getItemInt(tab, "pk");
					mLoadListView.smoothScrollToPosition(0);
					// The header request, and through it the list reload, runs 650 ms after the
					// scroll back to the top begins.
					mLoadListView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							queryReadedBookHeaderV7();
						}
					}, 650);
				}
			}
		});
		// If several tabs match, the last one wins; if none match, the first tab is selected.
		int position = 0;
		for (int i = 0; i < datas.size(); i++) {
			int pk = JsonUtil.getItemInt(datas.get(i), "pk");
			if (pk == mChildId) {
				position = i;
			}
		}
		mActionBar.selTab(position);
		
		// Loads the first page straight away, before the header reply arrives.
		onRefresh();
	}
	
	/**
	 * Builds the header summary from the count fields and adds each part only when its count is
	 * above zero. For example, bookCount 5, englishCount 2 and chineseCount 3 give
	 * "5本,英文原版(2),中文(3)".
	 */
	private void bindHead(){
		vHead.setVisibility(View.VISIBLE);
		int count = JsonUtil.getItemInt(headMap, "bookCount");
		int englishCount = JsonUtil.getItemInt(headMap, "englishCount");
		int chineseCount = JsonUtil.getItemInt(headMap, "chineseCount");
		String strGroupTitle = "";
		if(count>0) {
			strGroupTitle=String.format("%d本", count);
		}
		if(englishCount>0) {
			strGroupTitle=String.format("%s,英文原版(%d)", strGroupTitle,englishCount);
		}
		if(chineseCount>0) {
			strGroupTitle=String.format("%s,中文(%d)", strGroupTitle,chineseCount);
		}
		tvCount.setText(strGroupTitle);
	}
	
	/**
	 * Shows the empty-state text only when the adapter exists and holds no rows.
	 */
	protected void notifyData() {
		if(mAdapter != null && mAdapter.getCount()==0){
			tvNoData.setVisibility(View.VISIBLE);
		} else {
			tvNoData.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onRefresh() {
		queryReadedBookDetailsV7(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryReadedBookDetailsV7(true);
	}

	private void queryReadedBookHeaderV7() {
		String url = "http://api.example:83/Reading.svc/queryReadedBookHeaderV7/" + mUserId + "/" + mDateType + "/" + mChildId + "/" + mDate;
		final Dialog dialog = Const.createAnimationDailog(activity);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
			    if (activity != null) {
					Map<String, Object> vMap = JsonUtil.jsonToMap(responseInfo.result);
					dialog.dismiss();
					if (vMap != null) {
						if (("" + vMap.get("M")).equals("1001")) {
							String datas = "" + vMap.get("J");
							List<Map<String, Object>> result = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(datas), "UTF-8"));
							// A non-empty header reply keeps its first map and refreshes the list.
							// An empty reply hides the header, hides the bottom loader, clears the
							// rows and shows the empty-state text.
							if (result != null && result.size() > 0) {
								headMap=result.get(0);
								bindHead();
								onRefresh();
							} else {
								vHead.setVisibility(View.GONE);
								mLoadListView.hideBottomView();
								mAdapter.clear(mLoadListView);
								notifyData();
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}
			@Override
			public void onStart() {
				if (activity != null) {
					dialog.show();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
					dialog.dismiss();
				}
			}
		});
	}
	
	private void queryReadedBookDetailsV7(final boolean isLoadMore) {
		// A refresh starts at offset 0, while loading more starts after the rows already held. For
		// example, 20 loaded rows give a path ending in "/20/10".
		int index=0;
		if(isLoadMore){
			index=mAdapter.getToalCount();
		}
		String url = "http://api.example:83/Reading.svc/queryReadedBookDetailsV7/" + mUserId + "/" + mDateType + "/" + mChildId + "/" + mDate + "/" + index + "/10";
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
			    if (activity != null) {
			        // Ends the loading state before parsing, so it is reset even when "M" does not
			        // match.
			        endLoad(true);
			        Map<String, Object> vMap = JsonUtil.jsonToMap(responseInfo.result);
					if (vMap != null) {
						if (("" + vMap.get("M")).equals("1001")) {
							String datas = "" + vMap.get("J");
							List<Map<String, Object>> result = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(datas), "UTF-8"));
							if(!isLoadMore){
								// Rows are cleared only on a refresh, so loading more keeps the
								// existing rows before setData is called.
								mAdapter.clear(mLoadListView);
							}
							mAdapter.setData(result);
							// More pages are offered only after a full page. For example, 10 rows
							// allow another load, but 7 rows, or a null result, stop it.
							mLoadListView.hasMoreLoad((result!=null&&result.size()>=10));
							notifyData();
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}
			@Override
			public void onStart() {
				// The list requests show no dialog; the header request is the only one here that
				// does.
				if (activity != null) {
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
					// Ends the loading state and marks it as failed; the existing rows stay as
					// they were.
					endLoad(false);
				}
			}
		});
	}
}
