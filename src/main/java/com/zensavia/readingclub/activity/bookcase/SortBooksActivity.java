/*
 * Loads the books of one category, or all books, in their current custom order into a drag list,
 * and on "完成" posts the reordered ids back. getBooksForSort fetches up to SORT_LIMIT books in one
 * request, unpacks the Base64, gzip-compressed JSON list and hands it to the DragListAdapter.
 * sortBooksAction reads the adapter's list in its dragged order, joins the book ids and posts
 * them; on success the bookcase screen is asked to re-sort and this screen closes.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.DialogRequestCallBack;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.DragListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.DragListView;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 书房自定义排序：拖动图书排好顺序后提交，书房按自定义查看时按此顺序显示
 */
public class SortBooksActivity extends BaseBackActivity {
	/** 一次取出排序的图书数 */
	private static final int SORT_LIMIT = 1000;
	private DragListAdapter dragListAdapter;
	private int mTagId;
	private TextView tvNoData;

	/**
	 * @param tagId   分类id，-2 为全部
	 * @param tagName 分类名
	 */
	public static void launch(Activity activity, int tagId, String tagName) {
		Intent intent = new Intent(activity, SortBooksActivity.class);
		intent.putExtra("tagId", tagId);
		intent.putExtra("tagName", tagName);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sortbooks);
		// -2 is the default, the same value launch documents for all books.
		mTagId = getIntent().getIntExtra("tagId", -2);
		setTitle(getIntent().getStringExtra("tagName"));
		((TextView) findViewById(R.id.title_left_tv)).setText("取消");
		((TextView) findViewById(R.id.title_right_tv)).setText("完成");
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		// Kept hidden until the load shows there is something to sort.
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无图书");
		tvNoData.setVisibility(View.GONE);
		dragListAdapter = new DragListAdapter();
		((DragListView) findViewById(R.id.other_drag_list)).setAdapter(dragListAdapter);
		getBooksForSort();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_tv:
			finish();
			break;
		case R.id.title_right_tv:
			sortBooksAction();
			break;
		}
	}

	/**
	 * 按书房当前的自定义顺序取图书
	 */
	private void getBooksForSort() {
		// The offset is fixed at 0 and the page size at SORT_LIMIT, so all books to sort come in
		// one request instead of by paging.
		String url = "http://www.readingclub.example:83/Reading.svc/queryUserBookByTagV3/" + MainActivity.userId
				+ "/" + MainActivity.userId + "/1/" + mTagId + "/5/0/" + SORT_LIMIT;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
				new DialogRequestCallBack(this, "请求失败！", false) {

					@Override
					protected void onDone(String data) {
						// The payload is Base64 text of gzip-compressed UTF-8 JSON, so it is
						// Base64-decoded first and uncompressed second before parsing into rows.
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
								.uncompressToString(Base64.decode(data), "UTF-8"));
						dragListAdapter.setData(datas);
						// A null or empty list hides both the done button and the drag list and
						// shows the empty message instead.
						boolean hasBooks = datas != null && datas.size() > 0;
						findViewById(R.id.title_right_tv).setVisibility(hasBooks ? View.VISIBLE : View.GONE);
						findViewById(R.id.other_drag_list).setVisibility(hasBooks ? View.VISIBLE : View.GONE);
						tvNoData.setVisibility(hasBooks ? View.GONE : View.VISIBLE);
					}
				});
	}

	/**
	 * 提交拖动后的顺序
	 */
	private void sortBooksAction() {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String ids = "";
		// The adapter's list is in the order the user dragged it, so ids are appended in display
		// order; books 7, 3, 9 give "7,3,9," and the trailing comma is cut below.
		for (Map<String, Object> data : dragListAdapter.getData()) {
			ids += BookUtils.getBookId(data) + ",";
		}
		// Keeps substring from running on an empty string when there are no rows.
		if (ids.length() > 0) {
			ids = ids.substring(0, ids.length() - 1);
		}
		JsonObject json = new JsonObject();
		json.addProperty("userId", MainActivity.userId);
		json.addProperty("tagId", mTagId);
		json.addProperty("ids", ids);
		JsonObject param = new JsonObject();
		// The request body carries the fields as a JSON string under "J", alongside "C" set to 0.
		param.addProperty("J", json.toString());
		param.addProperty("C", 0);

		String url = "http://www.readingclub.example:83/Reading.svc/sortBookV2";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, param.toString(),
				new DialogRequestCallBack(this, "操作失败", false) {

					@Override
					protected void onDone(String data) {
						// Refreshes the bookcase only if that screen is still alive, then closes.
						if (BookStoreActivity.bookStoreActivity != null) {
							BookStoreActivity.bookStoreActivity.sortRefresh();
						}
						finish();
					}
				});
	}
}
