/*
 * Shows the books of one user booklist page by page and lets the user pick several of them to
 * remove in one request. onCreate reads the booklist id and loads the first page; onRefresh and
 * onBottomLoad both go through getStoreBooks, which fills the adapter 10 rows at a time. The
 * adapter's mMaps holds the picked book keys, and setRigthNav shows the confirm button only while
 * the count is above zero. Confirming joins those keys with commas for deleteBooks. When the
 * server answers 1001 with J equal to "1", deleteBooks refreshes the open BookListInfoActivity2
 * instance and closes this screen.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.SingleDeleteUserBooklistBookAdapter;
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 从书单中选取并批量移除图书
 */
public class DeleteUserBooklistBooksActivity extends PullToRefreshBottomLoadActivity {
	/**
	 * Stays 0 when the intent has no "useBookListId" extra, since the current value is passed as
	 * the default.
	 */
	private int mUseBookListId = 0;

	private SingleDeleteUserBooklistBookAdapter mAdapter;

	private Dialog dialog;
	private TextView tvNoData;
	/**
	 * The id travels as the "useBookListId" extra, which onCreate reads back with the same key.
	 */
	public static void launch(Context cxt,int useBookListId){
		Intent intent = new Intent(cxt,DeleteUserBooklistBooksActivity.class);
		intent.putExtra("useBookListId", useBookListId);
		cxt.startActivity(intent);
	}

	/**
	 * Set to the new instance in onCreate and reset to null in onDestroy, so it is non-null only
	 * while a screen exists.
	 */
	public static DeleteUserBooklistBooksActivity deleteUserBooklistBooksActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		deleteUserBooklistBooksActivity = this;
		Intent intent = getIntent();
		if (null == intent) {
			finish();
			return;
		}	
		mUseBookListId = intent.getIntExtra("useBookListId", mUseBookListId);		
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		// Stays hidden until setRigthNav receives a count above zero.
		findViewById(R.id.title_right_tv).setVisibility(View.INVISIBLE);
		
		setTitle("移除图书");
		tvNoData = (TextView)findViewById(R.id.tvNoData);
		tvNoData.setText("暂无图书");
		mAdapter = new SingleDeleteUserBooklistBookAdapter();

		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(com.zensavia.readingclub.R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		// Loads the first page right away, with offset 0.
		onRefresh();
	}
	
	@Override
	protected void onDestroy() {
		deleteUserBooklistBooksActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// Does nothing unless at least one book is picked; the keys of mMaps are the ids that
			// get sent.
			if(null!=mAdapter.mMaps&&mAdapter.mMaps.size()>0){
				dialog = ((BaseActivity)v.getContext()).createYesNoDialog(v.getContext(), "移除", "取消", "你确定要移除么？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Joins the keys with commas: keys 3, 7 and 12 give "3,7,12," and the
							// last comma is then dropped, leaving "3,7,12".
							Iterator<Integer> iterator = mAdapter.mMaps.keySet().iterator();
							StringBuilder s = new StringBuilder();
							while (iterator.hasNext()) {
								Integer  key = iterator.next();
								s.append(key+"").append(",");
								
							}
							if(s.length()>0){
								s.deleteCharAt(s.length()-1);
							}
							deleteBooks(s);
							
						}
					}
				});
				dialog.show();
			}
			break;
		case R.id.title_left:
			finish();
			break;
		}
	}
	
	protected void notifyData() {
		// An empty adapter hides the swipe layout and shows the "no books" text; a null adapter
		// takes the else branch.
		if(null!=mAdapter&&mAdapter.getCount()==0){
			tvNoData.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setVisibility(View.GONE);
		}else{
			tvNoData.setVisibility(View.GONE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE); 
		}
	}
	
	
	

	@Override
	public void onRefresh() {
		getStoreBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		getStoreBooks(true);
	}
	
	/** 更新右上角选取数量显示 */
	public void setRigthNav(int count) {
		// For example, a count of 3 shows "确认(3)"; a count of 0 hides the button.
		TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText("确认(" + count+ ")");
		tvRight.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	private void getStoreBooks(final boolean isLoadMore){
		// Load-more continues from the rows already held; with 20 rows loaded, the next request
		// starts at 20.
		int start = 0;
		if(isLoadMore){
			start = mAdapter.getCount();
		}
		// The path carries the current user id, the booklist id, the start offset and a page size
		// of 10.
		String url = "http://www.booksite.example:83/Reading.svc/queryUserBooklistBookForDeleteBook/" + MainActivity.userId+"/"+mUseBookListId +"/"+ start+"/"+10;
		// The loading dialog is shown in onStart and dismissed in both onSuccess and onFailure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (null == activity) {
					return;
				}
				endLoad(true);
				dialog.dismiss();
				
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (null == resultMap) {// 解析失败
					// A response that fails to parse only ends the load and closes the dialog; no
					// toast is shown and notifyData does not run.
					return;
				} else {
					String message = "" + resultMap.get("M");
					if (message.equals("1001")) {// 1001为请求成功
						String body = "" + resultMap.get("J");
						// J holds Base64 text of GZIP data; it is decoded, then uncompressed as
						// UTF-8, then parsed into a list of row maps.
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(body), "UTF-8"));

						if (!isLoadMore) {// 首次点击获取 或 下拉刷新
							// A refresh clears the adapter first; load-more passes the new rows to
							// setData without clearing.
							mAdapter.clear(mLoadListView);
						}
						mAdapter.setData(datas);
						// More pages are offered only after a full page: 10 rows keeps bottom
						// loading on, 7 rows or a null list turns it off.
						mLoadListView.hasMoreLoad(null!=datas&&datas.size() >= 10);
						
						notifyData();
					} else {
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}
			}
			
			@Override
			public void onStart() {
				if (null == activity) {
					return;
				}
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (null == activity) {
					return;
				}
				endLoad(false);
				dialog.dismiss();
				notifyData();
			}
		});
	}
	
	/**
	 * Checks the network before building the request; pks is the comma-joined id list used as the
	 * last path segment.
	 */
	private void deleteBooks(StringBuilder pks) {
		if (!XutilsHttpClient.isNetWorkAvaiable(activity)) {
			CustomToast.show(activity,R.drawable.toast_worning, "检查网络设置");
			return;
		}
		String url = "http://www.booksite.example:83/Reading.svc/batchDeleteUserBooklistBook/" + pks;
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (null == activity) {
					return;
				}
				dialog.dismiss();
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (null == resultMap) {// 解析失败
					return;
				} else {
					String message = "" + resultMap.get("M");
					if (message.equals("1001")) {
						message = "" + resultMap.get("J");
						// A 1001 answer whose J is anything other than "1" leaves the screen open
						// with no message.
						if(message.equals("1")){
							if(null!=BookListInfoActivity2.bookListInfoActivity2){
								// Makes the booklist screen reload before this one closes, so
								// removed books disappear there.
								BookListInfoActivity2.bookListInfoActivity2.onRefresh();
							}
							finish();
						}						
					} else {
						CustomToast.showWorningToast(activity, "操作失败");
					}
				}
			}

			@Override
			public void onStart() {
				if (null == activity) {
					return;
				}
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (null == activity) {
					return;
				}
				dialog.dismiss();
			}
		});
	}
}
