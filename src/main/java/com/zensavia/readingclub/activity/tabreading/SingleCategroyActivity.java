/*
 * Shows a paged list of the books one child has read under one tag. onCreate reads the child id,
 * tag id, tag name and count, titles the screen "name(count)" and makes the first request with the
 * loading dialog. BottomLoadActivity's onBottomLoad fetches further pages without the dialog. Each
 * request uses the adapter's current item count as the offset with a page size of 10. Further
 * loading stays enabled only when a full page comes back, and notifyData switches the empty-state
 * text.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.FindBookTagAgeBooksAdapter;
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
 * 分类图书列表
 *
 */
public class SingleCategroyActivity extends BottomLoadActivity {

	/**
	 * Stays 0 when the extra is missing, and that 0 goes straight into the request path.
	 */
	private int mChildId = 0;
	protected int mTagId = 0;                       //标签Id
	private FindBookTagAgeBooksAdapter mAdapter;
	
	private TextView tvNoData;
	
	public static void launch(Context cxt,int childId,int tagId,String tagName,int count){
		Intent intent = new Intent(cxt, SingleCategroyActivity.class);
		intent.putExtra("childId",childId);
		intent.putExtra("tagId",tagId);
		intent.putExtra("tagName", tagName);
		intent.putExtra("count", count);
		cxt.startActivity(intent);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChildId = getIntent().getIntExtra("childId",mChildId);
		mTagId = getIntent().getIntExtra("tagId", mTagId);
		setContentView(R.layout.activity_single_tag);
		// For example, tagName "Science" with count 12 gives the title "Science(12)"; a missing
		// count shows 0.
		setTitle(String.format("%s(%d)", getIntent().getStringExtra("tagName"),
				getIntent().getIntExtra("count", 0)));
		findViewById(R.id.llHead).setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无图书");
		
		// The adapter must exist before the first query, because the request URL reads its count.
		mAdapter = new FindBookTagAgeBooksAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		queryUserBookByTagV2(true);
	}
	
	
	/**
	 * 刷新列表
	 */
	protected void notifyData(){
		// An empty adapter hides the bottom loading view and shows "暂无图书"; otherwise the text is
		// hidden.
		if (mAdapter!=null&&mAdapter.getCount()==0) {
			mLoadListView.hideBottomView();
			tvNoData.setVisibility(View.VISIBLE);
		}
		else {
			tvNoData.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBottomLoad(ListView listView) {
		queryUserBookByTagV2(false);
	}
	
	
	/**
	 * 根据标签获取图书列表
	 */
	private void queryUserBookByTagV2(boolean showDialog){
		// The offset is the adapter's current count and the page size is 10: with 20 items loaded,
		// the next request asks from offset 20.
		String url = "http://www.bookfeed.example:83/Reading.svc"+
				"/queryChildReadedBookByTag/"+MainActivity.userId+"/"+this.mChildId+"/"+this.mTagId+"/"+this.mAdapter.getCount()+"/10";
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(SingleCategroyActivity.this, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {

					public void onSuccess(final ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							// Loading ends before the result code is checked, so a rejected
							// request still clears the bottom loader.
							endLoad(true);
							final Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast.showWorningToast(activity, "请求失败！");
								} else {
									String data = resultMap.get("J")+"";
									List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
									mAdapter.setData(datas);
									// Paging continues only when at least 10 items arrive: 7 items
									// end it, and a null list also ends it.
									mLoadListView.hasMoreLoad(datas!=null&&datas.size()>=10);
									notifyData();
								}
							}
						}
					}

					@Override
					public void onStart() {
						// Bottom loads pass false, so only the first load shows the dialog.
						if (activity != null&&showDialog) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure loading is ended as unsuccessful, and notifyData still shows
						// the empty text if nothing has loaded yet.
						if (activity != null) {
							endLoad(false);
							dialog.dismiss();
							notifyData();
						}
					}
				});
	}
}
