/*
 * Shows the categories of a bookcase or of the wish list and hands the one the user picks to the
 * page that opened it. launch packs the type, owner id and view mode into the intent, and onCreate
 * reads them back. onRefresh then fetches the list, and mType chooses the endpoint. A tap reaches
 * selectedSingleClassify, which passes the id to WantReadActivity for type 11 or to
 * BookStoreActivity for any other type, then closes this page.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.tabmy.WantReadActivity;
import com.zensavia.readingclub.adapter.ChooseClassifyAdapter;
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

import org.json.JSONObject;

/**
 * 选择分类：列出书房（或心愿单）的全部分类，点中的分类交给打开本页的页面显示
 */
public class ChooseClassifyActivity extends PullToRefreshBottomLoadActivity {

	/** 1 我的书房，2 TA的书房，11 心愿单 */
	private int mType;
	/**
	 * Owner of the bookcase. It is used only in the bookcase URL, not in the wish list URL.
	 */
	private int mUserId;
	/** 书房的查看方式（书房导航的序号+1） */
	private int mIndexType;
	private ChooseClassifyAdapter mAdapter;

	/**
	 * @param type      1 我的书房，2 TA的书房，11 心愿单
	 * @param userId    书房所属用户
	 * @param indexType 书房的查看方式（书房导航的序号+1）
	 * @param tagId     调用处都传 0，不使用
	 */
	public static void launch(Context cxt, int type, int userId, int indexType, int tagId) {
		Intent intent = new Intent(cxt, ChooseClassifyActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("userId", userId);
		intent.putExtra("indexType", indexType);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		// Missing extras fall back to type 1, view mode 1 and owner 0.
		mType = getIntent().getIntExtra("type", 1);
		mUserId = getIntent().getIntExtra("userId", 0);
		mIndexType = getIntent().getIntExtra("indexType", 1);
		setTitle("选择分类");

		mAdapter = new ChooseClassifyAdapter(this);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	/**
	 * 选中一个分类
	 */
	public void selectedSingleClassify(int pk) {
		// The receiving page is found through its static field. If that page is not alive, the id
		// is dropped but this page still closes.
		if (mType == 11) {
			if (WantReadActivity.wantReadActivity != null) {
				WantReadActivity.wantReadActivity.selectedBookCategory(pk);
			}
		} else if (BookStoreActivity.bookStoreActivity != null) {
			BookStoreActivity.bookStoreActivity.selectedBookCategory(pk);
		}
		finish();
	}

	@Override
	public void onRefresh() {
		getClassifys();
	}

	@Override
	public void onBottomLoad(ListView listView) {
	}

	/**
	 * 心愿单的分类，或书房导航条上的分类
	 */
	private void getClassifys() {
		String url;
		if (mType == 11) {
			url = "http://www.readingclub.example:83/Reading.svc/getMyBookWishlistTag/" + MainActivity.userId;
		} else {
			// 添加时间、自定义两种查看方式按书房全部书籍取分类
			int type = (mIndexType == 4 || mIndexType == 5) ? 1 : mIndexType;
			url = "http://www.readingclub.example:83/Reading.svc/getUserBookTagForBookshelfV2/"
					+ MainActivity.userId + "/" + mUserId + "/" + type;
		}
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
								.uncompressToString(Base64.decode("" + resultMap.get("J")), "UTF-8"));
						// For bookcase types the server wraps the categories: the tagArrayJson
						// string of the first element holds the real list, and that list replaces
						// datas. Wish list data is used as it comes. A null or empty list passes
						// through unchanged.
						if (mType != 11 && datas != null && datas.size() > 0) {
							datas = JsonUtil.jsonToList(JsonUtil.getItemString(datas.get(0), "tagArrayJson"));
						}
						mAdapter.setData(datas);
						// One response holds every category, so bottom loading is turned off.
						mLoadListView.hasMoreLoad(false);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						endLoad(false);
					}
				});
	}
}
