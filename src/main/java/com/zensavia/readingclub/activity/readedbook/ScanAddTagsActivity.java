/*
 * Lets the user pick, from the books whose ids were passed in, which ones to tag, then hands the
 * chosen ids to the tag screen. onCreate stores the id string and sets up the list, and
 * queryBookForClassify posts it and fills the adapter from the reply. The adapter reports each
 * checkbox toggle through onChange, which keeps selectedCount and the confirm button in step.
 * onClick then reads the adapter's selection flags to build the id array. A static field points at
 * the live instance from onCreate until onDestroy, and pageClose closes the scan screen and
 * refreshes the book store through similar static handles.
 */
package com.zensavia.readingclub.activity.readedbook;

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
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.bookcase.AddBooksTagActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.adapter.AddBookTagAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 扫描后选择图书添加标签
 *
 */

public class ScanAddTagsActivity extends PullToRefreshBottomLoadActivity
		implements AddBookTagAdapter.OnSelectedChange {
	/**
	 * Holds the running instance from onCreate until onDestroy, and is null at any other time.
	 */
	public static ScanAddTagsActivity scanAddTagsActivity = null;
	private AddBookTagAdapter mAdapter;
	private int selectedCount = 0;
	/**
	 * Id string passed by launch and sent unchanged as "bookIds" in the query.
	 */
	private String mBookIds;
	
	public static void launch(Context cxt, String bookIds) {
		Intent intent = new Intent(cxt, ScanAddTagsActivity.class);
		intent.putExtra("bookIds", bookIds);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_books_by_classify);
		setTitle("选择图书");
		
		// With no intent the screen closes at once and nothing is set up or requested.
		Intent intent = getIntent();
		if (intent == null){
			finish();
		}
		else{
			mBookIds = intent.getStringExtra("bookIds");
			scanAddTagsActivity = this;
			
			// The cancel view is reused as an icon-only back button; its clicks go to onClick,
			// which calls pageClose.
			TextView tvLeft = (TextView) findViewById(R.id.cancel);
			tvLeft.setText("");
			tvLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_back), null);
			tvLeft.setPadding(0, 0, SystemUtils.dipToPixel(activity, 15), 0);
			tvLeft.setOnClickListener(this);
			
			findViewById(R.id.title_right_tv).setOnClickListener(this);
			// The confirm button stays hidden until onChange counts at least one selected book.
			findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
			
			findViewById(R.id.llCheckItem).setVisibility(View.GONE);
			
			mAdapter = new AddBookTagAdapter(this);
			mLoadListView.setDividerHeight(0);
			mLoadListView.setSelector(R.color.transparent);
			mLoadListView.setAdapter(mAdapter);
			// Every book comes back in one reply, so there is no bottom paging; onBottomLoad does
			// nothing.
			mLoadListView.hideBottomView();	
			
			queryBookForClassify();
		}
	}

	@Override
	protected void onDestroy() {
		scanAddTagsActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// selectedList and datas are walked by the same index, so flag i belongs to row i.
			List<Boolean> selectedList = mAdapter.getSelectedList();
			List<Map<String, Object>> datas = mAdapter.getData();
			String bookIdStr = "";
			// Turns false as soon as any row is unselected, so it stays true only when every
			// loaded book is chosen.
			boolean isAllBook = true;
			for (int i = 0, size = selectedList.size(); i < size; i++) {
				if (selectedList.get(i)) {
					bookIdStr = bookIdStr + JsonUtil.getItemInt(datas.get(i), "bookId");
					bookIdStr = bookIdStr + ",";
				} else {
					isAllBook = false;
				}
			}
			// Drops the trailing comma: rows 12 and 34 selected give "12,34," and then "12,34".
			if (bookIdStr.length() > 1) {
				bookIdStr = bookIdStr.substring(0, bookIdStr.length() - 1);
			}
			
			// Splitting on commas gives the int array, so "12,34" becomes {12, 34}, and an empty
			// string gives an empty array.
			StringTokenizer st = new StringTokenizer(bookIdStr,",");
			int[] bookIds = new int[st.countTokens()];
			for (int i = 0, strLeng = st.countTokens(); i < strLeng; i++) {
				bookIds[i] = Integer.parseInt(st.nextToken());
			}
			
			AddBooksTagActivity.launch(this,bookIds,new String[]{},true, isAllBook);
			break;
		case R.id.cancel:
			pageClose();
			break;
		default:
			break;
		}

	}

	@Override
	public void onChange(int position, boolean selected) {
		if (selected) {
			selectedCount++;
		} else {
			selectedCount--;
		}
		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText("确认" + "(" + selectedCount + ")");
		tvRight.setVisibility((selectedCount > 0) ? View.VISIBLE
				: View.INVISIBLE);
	}

	/**
	 * 离开页面
	 */
	public void pageClose()
	{
		// finish runs first, then the store list is refreshed only if ids were passed in, and a
		// live scan screen is closed as well.
		finish();

		if (!StringUtil.isNullOrEmpty(mBookIds))
		{
			if (BookStoreActivity.bookStoreActivity != null)
			{
				BookStoreActivity.bookStoreActivity.refreshAll();
			}
		}

		if (SweepCodeActivity.sweepCodeActivity != null)
		{
			SweepCodeActivity.sweepCodeActivity.finish();
		}
	}
	
	/**
	 * Clears the rows, their selection flags, the count and the confirm button, then runs the
	 * query again from an empty state.
	 */
	public void refreshDatas() {
		findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
		mAdapter.clear();
		mAdapter.getSelectedList().clear();
		selectedCount = 0;
		queryBookForClassify();
	}
	
	@Override
	public void onRefresh() {
		// Pull-to-refresh ends at once without loading anything.
		endLoad(true);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		
	}

	/**
	 * 根据图书Id请求相关的图书
	 */
	@SuppressWarnings("unchecked")
	private void queryBookForClassify() {
		// Without a network only a toast is shown and no request is made.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
			return;
		}
		
		JsonObject param = new JsonObject();
		JsonObject json = new JsonObject();
			
		// userId and bookIds go into an inner JSON object, which is sent as a string under "J"
		// with "C" set to 0.
		json.addProperty("userId", MainActivity.userId);
		json.addProperty("bookIds", mBookIds);

		param.addProperty("J", json.toString());
		param.addProperty("C", 0);
			
		String requestUrl = "http://www.readingclub.example:83/Reading.svc/queryBookForClassify";
		RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
				
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The reply is ignored once activity is null, so a closed screen's adapter is
				// never touched.
				if (activity != null) {
					Map<String, Object> jsonMap = JsonUtil.jsonToMap(responseInfo.result);
					if (jsonMap != null) {
						String resCode = "" + jsonMap.get("M");
						if (resCode.equals("1001")) {
							// Only when "M" is "1001" is "J" decoded: Base64 to bytes, gunzip to a
							// UTF-8 string, then parsed as a list of row maps.
							String data = "" + jsonMap.get("J");
							byte[] bArray = Base64.decode(data);
							String decompressStr = MessageGZIP.uncompressToString(bArray,"UTF-8");
							List<Map<String, Object>> datas = JsonUtil.jsonToList(decompressStr);
							mAdapter.setData(datas);						
						} else {
							CustomToast.showWorningToast(activity,"请求失败！");
						}
					}					
				}
			}
				
			@Override
			public void onStart() {
				if (activity == null) {
					return;
				}
			}
				
			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null) {
					return;
				}
			}
		};
			
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, requestUrl,
				param.toString(), requestCallBack);
		
	}
	
	
}
