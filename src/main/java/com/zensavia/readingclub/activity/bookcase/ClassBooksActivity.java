/*
 * Shows every category of a bookcase with its book count and leads to the pages that edit
 * categories. onCreate resolves the owner id, where 0 means the current user, and loads the list
 * through onRefresh. The "more" title button opens a popup that leads to ModifyBookTagActivity or
 * BatchDeleteClassifysActivity. BatchDeleteClassifysActivity reaches back through the static
 * classBooksActivity field and calls updateRefresh, which reloads this list and the bookcase's
 * current category.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.ClassifyBooksAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 给书分类：书房的全部分类及各分类的图书数，点分类查看分类下的书
 */
public class ClassBooksActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Non-null only between onCreate and onDestroy; BatchDeleteClassifysActivity calls
	 * updateRefresh through it after a delete.
	 */
	public static ClassBooksActivity classBooksActivity;
	private ClassifyBooksAdapter mAdapter;
	private TextView tvNoData;
	private int mUserId;
	private SingleChoosePopup mSingleChoosePopup;

	/**
	 * @param userId 书房所属用户，0 为当前用户
	 */
	public static void launch(Context cxt, int userId) {
		Intent intent = new Intent(cxt, ClassBooksActivity.class);
		intent.putExtra("userId", userId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlebookclassify_withdeletebook);
		classBooksActivity = this;
		mUserId = getIntent().getIntExtra("userId", 0);
		if (mUserId == 0) {
			// MainActivity.userId is a String here, so it is parsed to fill the int owner id;
			// parseInt throws NumberFormatException on non-numeric text.
			mUserId = Integer.parseInt(MainActivity.userId);
		}
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无分类");
		tvNoData.setVisibility(View.GONE);

		mAdapter = new ClassifyBooksAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		onRefresh();
	}

	@Override
	protected void initTitle() {
		initTitle(R.drawable.icon_back, R.drawable.barbuttonicon_more, "给书分类", null, this);
	}

	@Override
	protected void onDestroy() {
		classBooksActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.title_right)
			return;
		// An open popup is dismissed before a new one is built, so repeated taps do not stack two
		// popups.
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
		}
		mSingleChoosePopup = new SingleChoosePopup(this);
		String[] items = { "添加新分类", "批量删除分类" };
		mSingleChoosePopup.setData(null, items, true, new View.OnClickListener() {

			@Override
			public void onClick(View cv) {
				// Each item carries its index under tag_id: 0 is "添加新分类" and any other index is
				// "批量删除分类". A view without an Integer tag is ignored.
				Object o = cv.getTag(R.id.tag_id);
				if (!(o instanceof Integer))
					return;
				if ((Integer) o == 0) {
					ModifyBookTagActivity.launch(activity, (String) null);
				} else {
					BatchDeleteClassifysActivity.launch(activity);
				}
			}
		});
		// Placed with NO_GRAVITY at offset 0,0, using the tapped title view to find the window.
		mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * 分类有增删改后刷新，书房的分类导航也一起刷新
	 */
	public void updateRefresh() {
		onRefresh();
		// The bookcase refreshes its current category only while that page is alive.
		if (BookStoreActivity.bookStoreActivity != null) {
			BookStoreActivity.bookStoreActivity.refreshCurrentTag();
		}
	}

	@Override
	public void onRefresh() {
		getClassifys();
	}

	@Override
	public void onBottomLoad(ListView listView) {
	}

	private void getClassifys() {
		String url = "http://www.readingclub.example:83/Reading.svc/getUserBookTagForClassify4/"
				+ MainActivity.userId + "/" + mUserId;
		// The loading dialog is shown in onStart and dismissed first thing in both onSuccess and
		// onFailure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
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
						// Old rows are cleared first, so a refresh replaces the list instead of
						// adding to it.
						mAdapter.clear(mLoadListView);
						mAdapter.setData(datas);
						mLoadListView.hasMoreLoad(false);
						// The no-data text shows only when the response produced no rows.
						tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						dialog.dismiss();
						endLoad(false);
					}
				});
	}
}
