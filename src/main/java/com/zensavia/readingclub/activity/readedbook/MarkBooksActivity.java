/*
 * Lets the user choose which children should get a set of books as "to read", then submits all the
 * choices in one request. onCreate posts the book ids from the launch intent and fills the list
 * from the decoded reply. markData keeps a de-duplicated list of "childId_bookId_action" keys as
 * items are ticked or unticked. Tapping 完成 flattens those keys into numbered fields and posts
 * them; the screen closes only when the reply has code "1001" and payload "1". Pull-to-refresh
 * just ends the spinner, and bottom loading does nothing.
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
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.MarkBooksAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：加入要读页面
 */
public class MarkBooksActivity extends PullToRefreshBottomLoadActivity {
	
	/**
	 * Sent to the server as received from the intent; it is never parsed here.
	 */
	private String mBookIds = "";
	private MarkBooksAdapter mAdapter;
	
	/**
	 * Selection keys in the order they were first ticked, with no duplicates.
	 */
	private List<String> mListData = new ArrayList<String>();
	
	public static void launch(Activity activity, String bookIds){
		Intent intent = new Intent(activity, MarkBooksActivity.class);
		intent.putExtra("bookIds", bookIds);
		activity.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pulltorefresh3);
		mBookIds = getIntent().getStringExtra("bookIds");
		
		
		setTitle("");
		TextView tvRight = ((TextView)findViewById(R.id.title_right_tv));
		tvRight.setText("完成");
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		
		mAdapter = new MarkBooksAdapter(this);
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		
		getBookInfoForAddToReadBook();
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored unless ExitUtil reports this screen as the current page.
		if (ExitUtil.getInstance().isCurrentPage(this)) {
			switch (v.getId()) {
			case R.id.title_right_tv: // 完成
				addToReadBook();
				break;
				
			case R.id.title_left_tv: // 返回
				finish();
				break;
				
			default:
				break;
			}
		}
	}
	
	/** 编辑时标记编辑的数据 **/
	public void markData(int childId, int bookId, int action, boolean selected){
		// For example, child 3, book 42 and action 1 give the key "3_42_1". Ticking it twice
		// stores it once, and unticking removes exactly that key.
		String strData = String.format("%d_%d_%d", childId, bookId, action);
		if(selected){
			if(!mListData.contains(strData)){
				mListData.add(strData);
			}
		}else{
			mListData.remove(strData);
		}
	}

	@Override
	public void onRefresh() {
		// Nothing is reloaded; the spinner is simply stopped.
		endLoad(true);
	}
	
	@Override
	public void onBottomLoad(ListView listView) {
		
	}
	/** 查询要加入要读的图书信息 **/ 
	protected void getBookInfoForAddToReadBook(){
		// Request body shape: an outer object whose "J" holds the inner JSON as a string, plus "C"
		// set to 0.
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("bookIds", mBookIds);
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);

		String url = "http://reading.example:83/Reading.svc/getBookInfoForAddToReadBook";
		// The dialog is shown in onStart and dismissed on success or failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this,HttpRequest.HttpMethod.POST,url,jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(activity != null){
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if(resultMap != null){
								if(("" + resultMap.get("M")).equals("1001")){
									String data = "" + resultMap.get("J");
									List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
									mAdapter.setData(datas);
									// Every book arrives in this one reply, so load-more is turned
									// off.
									mLoadListView.hasMoreLoad(false);
								}else{
									CustomToast.showWorningToast(activity, "请求失败");
								}
							}
						}
					}

					@Override
					public void onStart() {
						if(activity != null){
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity != null){
							dialog.dismiss();
							CustomToast.showWorningToast(activity, "请求失败");
						}
					}
				});
	}
	
	/** 批量添加要读书籍 **/
	protected void addToReadBook(){
		// Flattens the keys into numbered fields. For example, ["3_42_1", "4_42_1"] give
		// addToReadBookCount 2, addToReadBook_0_childId "3", addToReadBook_0_bookId "42",
		// addToReadBook_1_childId "4", and so on; the values stay strings. With nothing ticked,
		// only the count 0 and the user id are sent.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userId", MainActivity.userId);
		map.put("addToReadBookCount", mListData.size());

		int index = 0;
		for(String data : mListData){
			String[] arrDatas = data.split("_");
			map.put(String.format("addToReadBook_%d_childId", index), arrDatas[0]);
			map.put(String.format("addToReadBook_%d_bookId", index), arrDatas[1]);
			map.put(String.format("addToReadBook_%d_action", index), arrDatas[2]);
			index++;
		}
		
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		// The whole flattened map is serialized into the "J" string.
		jsonObject.addProperty("J", JsonUtil.objectToJson(map));
		jsonObject.addProperty("C", 0);

		String url = "http://reading.example:83/Reading.svc/addToReadBook";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this,HttpRequest.HttpMethod.POST,url,jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(activity != null){
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if(resultMap != null){
								if(("" + resultMap.get("M")).equals("1001")){
									String data = "" + resultMap.get("J");
									// Only the payload "1" closes the screen; any other payload
									// leaves it open with no message.
									if("1".equals(data)){
										finish();
									}
								}else{
									CustomToast.showWorningToast(activity, "请求失败");
								}
							}
						}
					}

					@Override
					public void onStart() {
						if(activity != null){
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity != null){
							// A failed request only closes the dialog, with no toast, so the
							// selections remain and can be submitted again.
							dialog.dismiss();
						}
					}
				});
	}
}
