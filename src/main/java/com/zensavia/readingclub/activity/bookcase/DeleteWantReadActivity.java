/*
 * Pages through every book on the user's wish list, ten at a time, and deletes the ticked ones in
 * one request. onCreate sets up the list and loads the first page, and onBottomLoad loads each
 * next page with the adapter's count as the offset. The adapter reports each tick through
 * onChange, which keeps selectedCount and the delete button in step. deleteWantReadBooks builds
 * the id list from the adapter's selection flags; on success it tells WantReadActivity to reload,
 * then closes.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.DialogRequestCallBack;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.tabmy.WantReadActivity;
import com.zensavia.readingclub.adapter.DeleteWantBookAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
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
 * 批量删除心愿单里的书
 */
public class DeleteWantReadActivity extends BottomLoadActivity implements DeleteWantBookAdapter.OnSelectedChange {

	private DeleteWantBookAdapter mAdapter;
	/**
	 * A running total kept only by onChange, which adds 1 for each tick and subtracts 1 for each
	 * untick.
	 */
	private int selectedCount; // 已选中的图书数量
	private TextView tvNoData, tvRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_batch_delete);
		setTitle("批量删除");
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		tvRight.setVisibility(View.INVISIBLE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("心愿单里还没有书");
		tvNoData.setVisibility(View.GONE);
		mAdapter = new DeleteWantBookAdapter(this);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		queryWantReadBooks();
	}

	@Override
	public void onChange(int position, boolean selected) {
		// For example, tick, tick, untick leaves 1 and shows "删除(1)".
		selectedCount += selected ? 1 : -1;
		tvRight.setText("删除(" + selectedCount + ")");
		tvRight.setVisibility(selectedCount > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// If nothing is ticked, the method returns before sending any request.
			deleteWantReadBooks();
			break;
		case R.id.title_left_tv:
			finish();
			break;
		}
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryWantReadBooks();
	}

	private void deleteWantReadBooks() {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		List<Boolean> selectedList = mAdapter.getSelectedList();
		List<Map<String, Object>> datas = mAdapter.getData();
		String bookIds = "";
		// Flags and rows are matched by index, so both lists must share length and order. For
		// example, flags [true, false, true] over book ids 5, 8 and 9 give "5,9".
		for (int i = 0; i < selectedList.size(); i++) {
			if (selectedList.get(i)) {
				bookIds += (bookIds.length() == 0 ? "" : ",") + BookUtils.getBookId(datas.get(i));
			}
		}
		// With nothing ticked, no request is sent.
		if (bookIds.length() == 0) {
			return;
		}
		String url = "http://www.readingclub.example:83/Reading.svc/deleteBookFromWishlist/" + MainActivity.userId + "/" + bookIds;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new DialogRequestCallBack(this, "操作失败", false) {
					@Override
					protected void onDone(String data) {
						// The wish list page reloads only if it is still alive; this page closes
						// after success either way.
						if (WantReadActivity.wantReadActivity != null) {
							WantReadActivity.wantReadActivity.changeDataRefresh();
						}
						finish();
					}
				});
	}

	/**
	 * 心愿单全部分类的书，每次10本
	 */
	private void queryWantReadBooks() {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			// endLoad(false) still runs, so the list leaves its loading state even though nothing
			// was requested.
			endLoad(false);
			return;
		}
		String url = "http://www.readingclub.example:83/Reading.svc/queryWishlistV2/" + MainActivity.userId + "/"
				+ WantReadActivity.TYPE_ALL + "/" + mAdapter.getCounts() + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (!("" + resultMap.get("M")).equals("1001")) {
								CustomToast.showWorningToast(activity, "请求失败！");
								return;
							}
							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil
									.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							mAdapter.setData(datas);
							tvNoData.setVisibility(mAdapter.getCounts() == 0 ? View.VISIBLE : View.GONE);
							// A page with fewer than 10 rows ends the paging. For example, a page
							// of 7 stops further bottom loads.
							mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						}
					}

					@Override
					public void onStart() {
						if (activity == null)
							return;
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
