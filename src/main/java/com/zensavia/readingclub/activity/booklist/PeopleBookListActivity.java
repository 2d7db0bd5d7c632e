/*
 * Lists the booklists created by one user, ten at a time, with pull-to-refresh and bottom loading.
 * launch uses the signed-in user's id when it is passed 0, and onCreate finishes at once if the id
 * is still 0. onCreate also builds the title from the name and starts the first load.
 * queryBooklist decodes the compressed response into rows for PeopleBookListAdapter, which blanks
 * each row's state text. notifyData then shows either the list or the empty message.
 */
package com.zensavia.readingclub.activity.booklist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.BookListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/** 根据用户ID，查书单 */
public class PeopleBookListActivity extends PullToRefreshBottomLoadActivity {
	protected int userId = 0;
	private TextView tvNoData;
	private PeopleBookListAdapter mAdapter;
	public static void launch(Context cxt, int userId, String name){
		// 0 means the signed-in user; if MainActivity.userId cannot be parsed as an int, the id
		// stays 0 and onCreate finishes.
		if(userId == 0){
			try{
				userId = Integer.parseInt(MainActivity.userId);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(cxt,PeopleBookListActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("name", name);
		cxt.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the field's 0 when the extra is missing, which triggers the finish below.
		userId = getIntent().getIntExtra("userId", userId);
		if ( 0==userId) {
			finish();
			return;
		}
		setContentView(R.layout.activity_webothhrbooks);
		tvNoData=(TextView)findViewById(R.id.tvNoData);
		// Kept hidden until notifyData decides between the list and this message.
		tvNoData.setVisibility(View.GONE);
		tvNoData.setText("暂无创建书单");
		String name = getIntent().getStringExtra("name");
		// A name of "Ann" gives the title "Ann的书单"; a null or empty name gives "TA的书单".
		if(TextUtils.isEmpty(name)){
			name = "TA的书单";
		}else {
			name = name+"的书单";
		}
		setTitle(name);
		mAdapter = new PeopleBookListAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		onRefresh();
	}
	
	private void notifyData(){
		// Any row at all shows the list; zero rows shows only the "no booklists" text.
		boolean flag = mAdapter.getCount()>0;
		mLoadListView.setVisibility(flag?View.VISIBLE:View.GONE);
		tvNoData.setVisibility(flag?View.GONE:View.VISIBLE);
	}
	
	/** 下拉刷新最新 */
	@Override
	public void onRefresh() {
		// Shows the refresh spinner for a pull and also for the first load called from onCreate.
		if (null != mSwipeRefreshLayout){
			mSwipeRefreshLayout.setRefreshing(true);
		}
		queryBooklist(false);
	}
	
	/** 底部上拉加载 */
	@Override
	public void onBottomLoad(ListView listView) {
		queryBooklist(true);
	}
	
	private void queryBooklist(final boolean isLoadMore){
		int start = 0;
		if(isLoadMore){
			// Load-more uses the current row count as the offset, for example 10 after the first
			// full page.
			start = mAdapter.getCount();
		}
		// The path carries the viewing user's id, the owner's id, a fixed 0, the offset and a page
		// size of 10.
		String url = "http://www.booksite.example:83/Reading.svc/queryUserBooklistByUser2/" + MainActivity.userId+"/"+this.userId +"/0/"+ start+"/"+10;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (null == activity) {
					return;
				}
				endLoad(true);

				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (null == resultMap) {// 解析失败
					return;
				} else {
					String message = "" + resultMap.get("M");
					if (message.equals("1001")) {// 1001为请求成功
						String body = "" + resultMap.get("J");
						// J is Base64 text of GZIP-compressed UTF-8 JSON; it is decoded,
						// uncompressed and then parsed into row maps.
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(body), "UTF-8"));

						if (!isLoadMore) {// 首次点击获取 或 下拉刷新
							// A refresh clears the adapter first; load-more hands the new rows to
							// setData without clearing.
							mAdapter.clear(mLoadListView);
						}

						mAdapter.setData(datas);
						// Bottom loading stays on only when a full page of 10 arrived.
						mLoadListView.hasMoreLoad(datas!=null&& datas.size() >= 10);
					} else {
						CustomToast.showWorningToast(activity, "请求失败！");
					}
					
					// Runs for both the 1001 branch and the error-toast branch, but not after a
					// parse failure, which returns earlier.
					notifyData();
				}
			}
			
			@Override
			public void onStart() {
				// No loading dialog is used here; the pull spinner is the only progress display.
				if (null == activity) {
					return;
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (null == activity) {
					return;
				}
				endLoad(false);
				notifyData();
			}
		});
	}
	
	private class PeopleBookListAdapter extends BookListAdapter{
		@Override
		protected void setValue(BaseListAdapter<Map<String, Object>>.AbsViewHolder holddr, int position) {
			// Reuses the parent's binding of each row, then clears the state text for this screen.
			super.setValue(holddr, position);
			BookListAdapter.ViewHolder h = (BookListAdapter.ViewHolder)holddr;
			h.tvState.setText("");
		}
	}
}
