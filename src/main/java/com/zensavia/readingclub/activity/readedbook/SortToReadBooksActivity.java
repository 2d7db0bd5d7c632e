/*
 * Loads a child's to-read books into a drag list so the user can reorder them, then submits the
 * new order. onCreate reads childId from the intent and calls getBookForSort, which GETs the list
 * and shows either the rows and the confirm button or a no-data label. Pressing confirm runs
 * sortToReadBooksAction, which sends the rows' "pk" values in their current order. On success it
 * refreshes the latest-read screen if one is live and finishes. Both requests show a dialog while
 * they run and close it in onSuccess or onFailure.
 */
package com.zensavia.readingclub.activity.readedbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.DragListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.DragListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SortToReadBooksActivity extends BaseBackActivity {
	private DragListView dragListView;
	private DragListAdapter dragListAdapter;
	/**
	 * Defaults to 0 when the intent has no "childId", and 0 then goes into the query path.
	 */
	private int mChildId = 0;
	private String mChildName = "";
	private TextView tvNoData;


	/**
	 * Started for a result with MyConfig.REQUESTCODE, so the caller's onActivityResult sees it
	 * when it finishes.
	 */
	public static void launch(Activity activity,int childId,String childName) {
		Intent intent = new Intent(activity, SortToReadBooksActivity.class);
		intent.putExtra("childId", childId);
		intent.putExtra("childName", childName);
		activity.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sortbooks);
		
		mChildId = getIntent().getIntExtra("childId", 0);
		mChildName = getIntent().getStringExtra("childName");
		
		mHaveTitleView = false;
		
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		// Confirm stays hidden until getBookForSort gets at least one row.
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		setTitle("排优先级");
		dragListView = (DragListView) findViewById(R.id.other_drag_list);
		dragListAdapter = new DragListAdapter();
        dragListView.setAdapter(dragListAdapter);
        
        getBookForSort();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_tv:
			finish();
			break;
		case R.id.title_right_tv:
			sortToReadBooksAction();
			break;	
		}

	}

	
	
	/**
	 * 提交排序结果
	 */
	@SuppressWarnings("unchecked")
	private void sortToReadBooksAction(){ 
		if(!XutilsHttpClient.isNetWorkAvaiable(this)){
			CustomToast.show(this, R.drawable.toast_worning,getResources().getString(R.string.check_network_error));
			return ;
		}
		
		
		JsonObject param = new JsonObject();
		JsonObject json = new JsonObject();
		// The adapter's current row order is the order that gets sent: rows with pk 7, 3, 9 give
		// "7,3,9,", then "7,3,9" once the last comma is trimmed.
		List<Map<String, Object>> datas = dragListAdapter.getData();
		String ids = "";
		for (Map<String, Object> data : datas) {
			ids = ids + JsonUtil.getItemInt(data, "pk");
			ids = ids + ",";
		}
		
		if (ids.length() > 1) {
			ids = ids.substring(0, ids.length() - 1);
		}

		// Only "ids" goes in the inner object; the child and user are not sent with the new order.
		json.addProperty("ids", ids);
		
		param.addProperty("J", json.toString());
		param.addProperty("C", 0);
		
		String requestUrl = "http://www.readingclub.example:83/Reading.svc/sortToReadBook";
		// One dialog per request; onStart shows it and onSuccess or onFailure dismisses it.
		final Dialog dialog = Const.createAnimationDailog(this);
		RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity!=null){
					dialog.dismiss();
					Map<String, Object> jsonMap = JsonUtil.jsonToMap(responseInfo.result);
					 if(jsonMap != null){
					    	String resCode = ""+jsonMap.get("M");
					    	// A "1001" reply refreshes LatestReadBookActivity through its static
					    	// handle and finishes this screen; any other value only shows a toast,
					    	// and the screen stays open.
					    	if(resCode.equals("1001")){
					    		if (LatestReadBookActivity.latestReadBookActivity != null){
									LatestReadBookActivity.latestReadBookActivity.onDataChangeRefresh();
								}
					    		finish();
					    	}else{
					    		CustomToast.showWorningToast(activity, "操作失败");
					    	}
					 }
				}
				
			}
			
			@Override
			public void onStart() {
				if(activity!=null){
					dialog.show();
					
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity!=null){
					dialog.dismiss();
				}
				
			}
		};
		
		
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST,requestUrl, param.toString(), requestCallBack);
		
	}
	
	/**
	 * 查询待排序的待读图书
	 */
	@SuppressWarnings("unchecked")
	private void getBookForSort(){ 
		if(!XutilsHttpClient.isNetWorkAvaiable(this)){
			CustomToast.show(this, R.drawable.toast_worning,getResources().getString(R.string.check_network_error));
			return ;
		}
		
		// userId and childId go into the URL path, and the body sent is an empty JSON object.
		String requestUrl = "http://www.readingclub.example:83/Reading.svc/queryAllToReadBookForSort/"+MainActivity.userId+"/"+ mChildId;
		final Dialog dialog = Const.createAnimationDailog(this);
		RequestCallBack<String> requestCallBack = new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity!=null){
					dialog.dismiss();
					Map<String, Object> jsonMap = JsonUtil.jsonToMap(responseInfo.result);
					 if(jsonMap != null){
					    	String resCode = ""+jsonMap.get("M");
					    	if(resCode.equals("1001")){
					    		String data = ""+jsonMap.get("J");
					    		byte[] bArray = Base64.decode(data);
								String decompressStr = MessageGZIP.uncompressToString(bArray,"UTF-8");
								List<Map<String, Object>> datas = JsonUtil.jsonToList(decompressStr);
								dragListAdapter.setData(datas);
								// With a non-empty list, confirm is shown and the no-data label
								// hidden; a null or empty list does the opposite.
								findViewById(R.id.title_right_tv).setVisibility(datas!=null&&datas.size()>0?View.VISIBLE:View.GONE);
								tvNoData.setVisibility((datas == null || datas.size() == 0) ? View.VISIBLE : View.GONE);
								// The drag list copies the confirm button's visibility, so it is
								// hidden exactly when there is nothing to sort.
								findViewById(R.id.other_drag_list).setVisibility(findViewById(R.id.title_right_tv).getVisibility());
					    	}else{
					    		CustomToast.showWorningToast(activity, "请求失败！");
					    	}
					 }
				}
				
			}
			
			@Override
			public void onStart() {
				if(activity!=null){
					dialog.show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity!=null){
					dialog.dismiss();
				}
				
			}
		};
		
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET,requestUrl, new JSONObject().toString(), requestCallBack);
		
	}
}
