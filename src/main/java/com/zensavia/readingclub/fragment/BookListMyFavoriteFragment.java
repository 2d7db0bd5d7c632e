/*
 * Shows a pull-to-refresh, bottom-loading list of book lists for the current user. The "type"
 * argument chooses the variant: 1 adds a header that opens ActivityBooklistActivity, and 2 uses
 * BookListFavoriteAdapter, whose ivDel clicks lead to a confirmed unfollow request. Pages of 10
 * are fetched from queryMyBooklist, and the "J" payload is Base64-decoded, gunzipped and parsed as
 * a JSON list. A broadcast receiver registered in onCreate and unregistered in onDestroy reloads
 * the list whenever sendChangeBroadcast is called anywhere with a context.
 */
package com.zensavia.readingclub.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.booklist.ActivityBooklistActivity;
import com.zensavia.readingclub.adapter.BookListAdapter;
import com.zensavia.readingclub.adapter.BookListFavoriteAdapter;
import com.zensavia.readingclub.fragment.base.PullToRefreshBottomLoadFragment;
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

public class BookListMyFavoriteFragment extends PullToRefreshBottomLoadFragment {

	/**
	 * Any broadcast with this action reloads the whole list; the "blid" extra is not read by the
	 * receiver here.
	 */
	public static final String action = "com.zensavia.readingclub.msg.booklist.modify";

	private BookListAdapter mAdapter;
	/**
	 * Read from arguments in onViewCreate and sent as a path segment in the query URL; -1 when no
	 * argument is given.
	 */
	private int type = -1; // 1.我已经创建的书单 2  关注的书单
	private View header;
	private BroadcastReceiver receiver;
	protected TextView tvNoData;
	private Dialog dialog;

	@Override
	protected int returnLayouResId() {
		return R.layout.lv_pulltorefresh2;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration and unregistration both depend on getActivity() being non-null at that
		// moment.
		if (receiver == null){
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Posting to the main handler keeps onRefresh and its view updates on the UI
					// thread.
					MyApplication.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							onRefresh();
						}
					});
				}
			};
		}
		IntentFilter filter = new IntentFilter(action);
		if (getActivity() != null)
		getActivity().registerReceiver(receiver,filter);
	}

	/**
	 * Shows the empty text only when the adapter exists and holds 0 items; a null adapter falls
	 * through to the else branch.
	 */
	protected void notifyData(){
		if (mAdapter != null && mAdapter.getCount() == 0){
			tvNoData.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
			mLoadListView.hideBottomView();
		}else{
			tvNoData.setVisibility(View.GONE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null){
			if (getActivity() != null)
				getActivity().unregisterReceiver(receiver);
		}
	}

	public static void sendChangeBroadcast(Context cxt,int id){
		Intent intent = new Intent(action);
		intent.putExtra("blid",id);
		cxt.sendBroadcast(intent);
	}

	@Override
	protected void onViewCreate(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getArguments() != null) {
			// type has to be read before the header and adapter are chosen below.
			type = getArguments().getInt("type", type);
		}

		if (type == 1){
			// The header is added before setAdapter, which older ListView versions require.
			header = LayoutInflater.from(getActivity()).inflate(R.layout.header_my_booklist, null);
			mLoadListView.addHeaderView(header);
			header.findViewById(R.id.ivMyBooklistHead).setOnClickListener(this);
		}
		if (type == 2)
			mAdapter = new BookListFavoriteAdapter(this);
		else
			mAdapter = new BookListAdapter();

		tvNoData = (TextView) mRootView.findViewById(R.id.tvNoData);
		tvNoData.setText("暂无关注书单");
		tvNoData.setVisibility(View.GONE);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		
		// Initial load; refresh starts at offset 0.
		onRefresh();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()){
			case R.id.ivMyBooklistHead:
				ActivityBooklistActivity.launch(getActivity(),ActivityBooklistActivity.class);
				break;
			case R.id.ivDel:
				// The tag holds the item's map; without it there is nothing to unfollow.
				if (v.getTag() == null)
					return;

				if (getActivity() == null)
					return;

				if (getActivity() instanceof BaseActivity){
					// Dismisses any earlier confirmation so that only one dialog is showing.
					if (dialog != null && dialog.isShowing()){
						dialog.dismiss();
						dialog = null;
					}
					dialog = ((BaseActivity)getActivity()).createYesNoDialog(getActivity(), "确认",
							"忽略", "确认取消关注该书单么？",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface
															dialog, int witch) {
									if (witch == DialogInterface.BUTTON_POSITIVE) {
										favoriteBook(v.getContext(), (Map<String, Object>) v.getTag());
									}
								}
							});
					dialog.show();
				}
				break;
			default:
				break;
		}
	}

	private void favoriteBook(final Context cxt, final Map<String,Object> map){
		int vote = JsonUtil.getItemInt(map,"favoriteFlag") - 1; // 0 1
		// Path segments: current user, 2, the book list's "pk", and 0.
		String url = "http://api.app.example:83/Reading.svc/favoriteBooklist/"
				+ MainActivity.userId + "/2/"+JsonUtil.getItemInt(map,"pk") + "/" +
				0;
		final Dialog dialog = Const.createAnimationDailog(cxt);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								// "M" equal to "1001" marks success, the same check used in
								// queryBooklist.
								if (("" + resultMap.get("M")).equals("1001")) {
									int vote = JsonUtil.getItemInt(map,"favoriteFlag") - 1; // 0 1
									// The flag is forced to 0, so the count is always decremented
									// (for example 5 becomes 4) and the toast reads as cancelled.
									vote = 0;
									map.put("favoriteFlag", vote);
									map.put("favoriteCount", JsonUtil.getItemInt(map, "favoriteCount") + (vote == 1 ? 1 : -1));
									CustomToast.showRightToast(cxt,vote == 1 ? "关注成功" : "已取消关注");
									// The item is dropped from the list right away, without a
									// reload.
									mAdapter.removeItem(map);
									mAdapter.notifyDataSetChanged();

									String data = "" + resultMap.get("J");
									JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

								} else {
									CustomToast.showWorningToast(cxt, "请求失败！");
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (cxt != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (cxt != null) {
							dialog.dismiss();
						}
					}
				});
	}

	@Override
	public void onRefresh() {
		if (mSwipeRefreshLayout != null)
			mSwipeRefreshLayout.setRefreshing(true);
		queryBooklist(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryBooklist(true);
	}

	/**
	 * Offset is 0 on refresh and the current item count on load-more; with 20 items loaded the
	 * next request asks for offset 20, page size 10.
	 */
	private void queryBooklist(final boolean isLoadMore) {
		int i = 0;
		if (isLoadMore)
			i = mAdapter.getCount();
		String url = "http://api.app.example:83/Reading.svc/queryMyBooklist/"+
					MainActivity.userId + "/" + type + "/" +
					i + "/" + 10;
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url,
				(new JsonObject()).toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null)
							return;
						// Ends the refresh/load indicator before parsing, so it stops even if the
						// server reports an error.
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								String data = "" + resultMap.get("J");
								List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
								if (!isLoadMore){
									// Clears only on refresh so load-more appends to the existing
									// rows.
									mAdapter.clear(mLoadListView);
								}
								mAdapter.setData(datas);
								// A full page of 10 means more may exist; fewer, or null, stops
								// bottom loading.
								mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);

							} else {
								CustomToast.showWorningToast(getActivity(), "请求失败！");
							}
							// Runs after both a success code and an error code, but not when the
							// response could not be parsed into a map.
							notifyData();
						}
					}

					@Override
					public void onStart() {
						if (getActivity() == null)
							return;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (getActivity() == null)
							return;
						// false tells the base class that the load failed; the empty-state check
						// still runs.
						endLoad(false);
						notifyData();
					}

				});
	}

}
