/*
 * Shows the user's borrowing history under two tabs, one per record direction, and each tab has
 * its own adapter. A tab click sets type and calls onRefresh. onRefresh clears that tab's adapter,
 * turns bottom loading back on and requests the first page. onBottomLoad requests the next page.
 * Each request asks for rows starting at the current adapter count, ten at a time, and bottom
 * loading stays enabled only while full pages come back.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BorrowInBooksHistoryAdapter;
import com.zensavia.readingclub.adapter.BorrowOutBooksHistoryAdapter;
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
 * 借阅历史
 * 
 *
 */
public class BorrowBooksHistoryActivity extends PullToRefreshBottomLoadActivity {
	private BorrowInBooksHistoryAdapter borrowInBooksHistoryAdapter;
	private BorrowOutBooksHistoryAdapter borrowOutBooksHistoryAdapter;
	private CheckBox tvItem1;
	private CheckBox tvItem2;
	/**
	 * TYPE_OUT is 0 and TYPE_IN is 1. type holds the selected tab and picks both the adapter and
	 * the endpoint.
	 */
	private static final int TYPE_OUT = 0;
	private static final int TYPE_IN = TYPE_OUT + 1;
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_borrow_books_history);
		type = TYPE_OUT;
		tvItem1 = (CheckBox) findViewById(R.id.tvItem1);
		tvItem2 = (CheckBox) findViewById(R.id.tvItem2);
		tvItem1.setOnClickListener(this);
		tvItem2.setOnClickListener(this);
		tvItem1.setChecked(true);
		borrowInBooksHistoryAdapter = new BorrowInBooksHistoryAdapter();
		borrowOutBooksHistoryAdapter = new BorrowOutBooksHistoryAdapter();
		mLoadListView.setAdapter(borrowOutBooksHistoryAdapter);
		onRefresh();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Each tab checks itself and unchecks the other, so the two checkboxes act as one
			// two-way switch. Re-tapping a checked tab keeps it checked and reloads it.
			case R.id.tvItem1:
				tvItem1.setChecked(true);
				tvItem2.setChecked(false);
				type = TYPE_OUT;
				onRefresh();
				break;
			case R.id.tvItem2:
				tvItem2.setChecked(true);
				tvItem1.setChecked(false);
				type = TYPE_IN;
				onRefresh();
				break;
		}
		// Runs after the switch for every clicked view, the two tabs included.
		super.onClick(v);
	}
	
	@Override
	public void onRefresh() {
		if(type == TYPE_OUT){
			// Only the current tab's adapter is cleared, so the other tab keeps its rows.
			borrowOutBooksHistoryAdapter.clear(mLoadListView);
		}else if(type == TYPE_IN){
			borrowInBooksHistoryAdapter.clear(mLoadListView);
		}
		
		// Re-enables bottom loading that an earlier short page may have turned off.
		mLoadListView.hasMoreLoad(true);
		getBorrowHistories(type);
	}
	
	@Override
	public void onBottomLoad(ListView listView) {
		// The offset comes from the adapter count, so each call continues where the list ends.
		getBorrowHistories(type);
	}
	
	private void getBorrowHistories(final int historyType){
		// With no network, the method only shows a toast and ends the load. No request is sent.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			endLoad(false);
			CustomToast.show(BorrowBooksHistoryActivity.this,
					R.drawable.toast_worning,getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "";
		if(historyType == TYPE_OUT){
			url = "http://www.booksite.example:83/Reading.svc/queryBorrowOutRecord2";
		}else if(historyType == TYPE_IN){
			url = "http://www.booksite.example:83/Reading.svc/queryBorrowInRecord2";
		}
		// The path is /userId/offset/10/1. After a first page of 10 rows the offset is 10, so the
		// next call starts at row 10.
		url += "/"+MainActivity.userId+"/"+(type == TYPE_OUT ? borrowOutBooksHistoryAdapter.getCount()
				: borrowInBooksHistoryAdapter.getCount())+"/"+10+"/"+1;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity != null){
					endLoad(true);
					dialog.dismiss();
					Map<String,Object> resultMap=JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if(!(resultMap.get("M")+"").equals("1001")){
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = resultMap.get("J") + "";
						List<Map<String,Object>> datas = JsonUtil.jsonToList(
								MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
						if(datas != null){
							if(historyType == TYPE_OUT){
								borrowOutBooksHistoryAdapter.setData(datas);
								// A page of 10 rows keeps bottom loading on. A page of 7 rows is
								// taken as the end of the history and turns it off.
								mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
							}else{
								borrowInBooksHistoryAdapter.setData(datas);
								mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
							}
						}
					}
				}
			}
			
			@Override
			public void onStart() {
				if(activity != null){
					endLoad(true);
					dialog.show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// A failure only ends the load and closes the dialog. The rows already shown stay
				// as they are.
				if(activity != null){
					endLoad(false);
					dialog.dismiss();
				}
			}
		});
	}
}
