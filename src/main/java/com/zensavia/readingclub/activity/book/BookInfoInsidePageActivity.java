/*
 * Shows a book's inside-page photos in a pull-to-refresh list that loads more at the bottom, 18
 * items per request. onCreate adds a header with the book name, sets the title from the count
 * passed in, attaches InsidePageAdapter and triggers onRefresh. onRefresh and onBottomLoad both go
 * through queryBookInPage, which differs only in the offset and in clearing the adapter first. A
 * static field points at the live instance from onCreate until onDestroy so other code can call
 * getAllPictureUrl or updateData.
 */
package com.zensavia.readingclub.activity.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.InsidePageAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @title  内页照片(图书详情)
 */
public class BookInfoInsidePageActivity extends PullToRefreshBottomLoadActivity {
	/**
	 * Null before onCreate runs and after onDestroy.
	 */
	public static BookInfoInsidePageActivity bookInfoInsidePageActivity;
	
	private InsidePageAdapter mAdapter;
	
	private int bookId = 0;
	private int totalCount = 0;
	
	public static void launch(Context cxt, int bookId, String bookName, int totalCount) {
		Intent intent = new Intent(cxt, BookInfoInsidePageActivity.class);
		intent.putExtra("bookId", bookId);
		intent.putExtra("bookName", bookName);
		intent.putExtra("totalCount", totalCount);
		cxt.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_wantread);
		TCAgent.onPageStart(activity, "内页照片");
		
		// The header is added before setAdapter, which ListView requires on older platform
		// versions for the header to be accepted.
		View head = getLayoutInflater().inflate(R.layout.header_inside, null);
		mLoadListView.addHeaderView(head);
		
		TextView tvBookName = (TextView) head.findViewById(R.id.tvBookName);
		tvBookName.setText(getIntent().getStringExtra("bookName"));
		bookId = getIntent().getIntExtra("bookId", 0);
		totalCount = getIntent().getIntExtra("totalCount", 0);
		setTitle("内页(" + totalCount + ")");
		findViewById(R.id.title_right).setVisibility(View.GONE);
		findViewById(R.id.title_right2).setVisibility(View.GONE);
		bookInfoInsidePageActivity = this;
		
		mAdapter = new InsidePageAdapter(activity, bookId, totalCount);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		
		onRefresh();
	}
	
	/**
	 * Builds one large-image URL per adapter item, in adapter order.
	 */
	public ArrayList<String> getAllPictureUrl() {
		ArrayList<String> list = new ArrayList<String>();
		for(Map<String, Object> map : mAdapter.getData()) {
			list.add(bigPicUrl(map));
		}
		
		return list;
	}
	
	private String bigPicUrl(Map<String, Object> map) {
		// The stored width and height are scaled by SystemUtils.computeBigPictureSize, and that
		// result is passed with fileName to build the URL.
		int frontCoverWidth = JsonUtil.getItemInt(map, "width");
		int frontCoverHeight = JsonUtil.getItemInt(map, "height");
		Map<String, Object> mapBookSize = SystemUtils.computeBigPictureSize(frontCoverWidth, frontCoverHeight);
		return HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "fileName"), JsonUtil.getItemInt(mapBookSize, "width"), JsonUtil.getItemInt(mapBookSize, "height"));
	}
	
	public void updateData(List<Map<String, Object>> listData) {
		mAdapter.setData(listData);
		mAdapter.notifyDataSetChanged();
		
		// Bottom loading stays enabled only when a full page of 18 arrived; e.g. 12 items or a
		// null list turn it off.
		mLoadListView.hasMoreLoad(listData == null || listData.size() < 18 ? false : true);
	}
	
	@Override
	protected void onDestroy() {
		// Page-end tracking pairs with the onPageStart call in onCreate.
		TCAgent.onPageEnd(activity, "内页照片");
		bookInfoInsidePageActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		queryBookInPage(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryBookInPage(true);
	}
	
	@SuppressWarnings("unchecked")
	private void queryBookInPage(final boolean isLoadMore) {
		// Without a network, nothing is requested and the load state is ended with false.
		if(!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			endLoad(false);
			return;
		}
		// A refresh requests from offset 0; loading more uses the adapter's getToalCount as
		// offset, with a page size of 18 in the path.
		int count = isLoadMore ? mAdapter.getToalCount() : 0;
		String url = "http://www.service.example:83/Reading.svc/queryBookInPage/" + bookId + "/" + count + "/" + "18";
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity == null) return;
				// The load indicator is ended before parsing, so it stops even when the reply is
				// not a success.
				endLoad(true);
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					if (("" + resultMap.get("M")).equals("1001")) {
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
						// Only a refresh clears the adapter, and only after a successful response,
						// so a failed refresh keeps the old items.
						if(!isLoadMore) mAdapter.clear(mLoadListView);
						if(datas != null) {
							mAdapter.setData(datas);
							mAdapter.notifyDataSetChanged();
							// Same rule as updateData: fewer than 18 items ends bottom loading.
							mLoadListView.hasMoreLoad(datas == null || datas.size() < 18 ? false : true);
						}
					} else {
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}
			}

			@Override
			public void onStart() {
				if(activity == null) ;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity == null) return;
				// A failed request ends the load state with false and leaves the list as it was.
				endLoad(false);
			}
		});
	}
}
