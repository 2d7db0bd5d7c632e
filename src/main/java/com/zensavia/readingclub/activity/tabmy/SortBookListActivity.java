/*
 * Lets the user reorder the books of one booklist by dragging and then submit the new order.
 * onCreate reads the booklist id passed by launch and loads every book through queryBooksForSort.
 * That reply is Base64-decoded, gunzipped as UTF-8 and parsed into maps for the DragListAdapter.
 * The submit button in the title becomes visible only after the load returns at least one book.
 * sortBooks joins the adapter's current "pk" values in display order, posts them, and on result
 * "1001" broadcasts the change and closes.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.DialogRequestCallBack;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity2;
import com.zensavia.readingclub.adapter.DragListAdapter;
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

/**
 * 书单图书排序：载入书单的全部图书，拖动排好后提交新顺序。
 */
public class SortBookListActivity extends BaseBackActivity {

	private int mBooklistId;
	private DragListAdapter dragListAdapter;
	private TextView tvNoData;

	public static void launch(Context cxt, int booklistId) {
		Intent intent = new Intent(cxt, SortBookListActivity.class);
		intent.putExtra("booklistId", booklistId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mHaveTitleView = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sortbooks);
		// 0 when the extra is missing.
		mBooklistId = getIntent().getIntExtra("booklistId", 0);
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		// Kept hidden until the load shows that there are books to sort.
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("书单中还没有图书");
		tvNoData.setVisibility(View.GONE);
		DragListView dragListView = (DragListView) findViewById(R.id.other_drag_list);
		dragListAdapter = new DragListAdapter();
		dragListView.setAdapter(dragListAdapter);
		queryBooksForSort();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_tv:
			finish();
			break;
		case R.id.title_right_tv:
			sortBooks();
			break;
		default:
			break;
		}
	}

	/** getAllUserBooklistBookForSort/用户/书单：书单中的全部图书，按现有顺序 */
	private void queryBooksForSort() {
		String url = "http://www.readingclub.example:83/Reading.svc/getAllUserBooklistBookForSort/" + MainActivity.userId
				+ "/" + mBooklistId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new DialogRequestCallBack(this, "请求失败！", false) {

					@Override
					protected void onDone(String data) {
						// The reply payload is Base64, then gzip, then a UTF-8 JSON list of book
						// maps.
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode(data), "UTF-8"));
						dragListAdapter.setData(datas);
						// A null or empty list hides both the list and the submit button and shows
						// the "no books" text instead.
						boolean hasData = datas != null && datas.size() > 0;
						findViewById(R.id.title_right_tv).setVisibility(hasData ? View.VISIBLE : View.GONE);
						findViewById(R.id.other_drag_list).setVisibility(hasData ? View.VISIBLE : View.GONE);
						tvNoData.setVisibility(hasData ? View.GONE : View.VISIBLE);
					}
				});
	}

	/** 按拖动后的顺序提交书单图书的 pk，如 "12,4,30" */
	private void sortBooks() {
		// Without a network connection, show a toast and send nothing.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String ids = "";
		// The adapter's data is in the order after dragging, so this order is the one submitted.
		for (Map<String, Object> data : dragListAdapter.getData()) {
			ids += JsonUtil.getItemInt(data, "pk") + ",";
		}
		// Drop the trailing comma: "12,4,30," becomes "12,4,30". An empty list leaves the empty
		// string unchanged.
		if (ids.length() > 0) {
			ids = ids.substring(0, ids.length() - 1);
		}
		JsonObject json = new JsonObject();
		json.addProperty("booklistId", mBooklistId);
		json.addProperty("ids", ids);
		JsonObject param = new JsonObject();
		param.addProperty("J", json.toString());
		param.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/Reading.svc/sortUserBooklistBook2";
		// One loading dialog per submit. It is shown in onStart and dismissed on either success or
		// failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, param.toString(),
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
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// An unparsable reply only dismisses the dialog; the screen stays open.
						if (resultMap == null)
							return;
						// "M" is compared in string form, and "1001" is the only value treated as
						// success.
						if (("" + resultMap.get("M")).equals("1001")) {
							// Tell BookListInfoActivity2 that this booklist changed, then close
							// the sort screen.
							BookListInfoActivity2.sendChangeBroadcast(activity, mBooklistId, true);
							finish();
						} else {
							CustomToast.showWorningToast(activity, "操作失败");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
					}
				});
	}
}
