/*
 * Shows a learning group's books as a paged list under a grid of group levels that filters the
 * list. onCreate reads the launch extras, builds the level grid as a list header, then starts both
 * requests: one loads the levels once, the other loads books. Tapping a level marks it selected,
 * stores its "pk" in mSelectedLevelId and reloads the books from offset zero. The adapter's
 * current count is the paging offset, 10 rows per request. Both responses carry a code in "M",
 * where "1001" means success, and a Base64, gzip-compressed JSON list in "J".
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.adapter.AllLevelItemAdapter;
import com.zensavia.readingclub.adapter.BookSummaryItemAdapter;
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

public class GroupBooksActivity extends BottomLoadActivity implements AdapterView.OnItemClickListener {

	/**
	 * These defaults are kept when the matching intent extra is absent, because onCreate passes
	 * each field's current value as the getIntExtra default.
	 */
	private int mlearningGroupId = 0;
	private int mlearningGroupLevelId = 0;
	/**
	 * Stays -1 until a level is tapped, and this value goes into the book request URL as it
	 * stands.
	 */
	private int mSelectedLevelId = -1;
	private int mBookCount = 0;
	private int mLessonPlanId = 0;
	private View header;
	private TextView tvNavRight;
	private GridView gridview;
	private BookSummaryItemAdapter mAdapter;
	private AllLevelItemAdapter mLevelAdapter;

	/**
	 * The extra keys written here must match the keys onCreate reads, or those fields keep their
	 * defaults.
	 */
	public static void launch(Context cxt, int learningGroupId, int learningGroupLevelId, int lessonPlanId, int bookCount) {
		Intent it = new Intent(cxt, GroupBooksActivity.class);
		it.putExtra("learningGroupId", learningGroupId);
		it.putExtra("learningGroupLevelId", learningGroupLevelId);
		it.putExtra("lessonPlanId", lessonPlanId);
		it.putExtra("bookCount", bookCount);
		cxt.startActivity(it);
	}

	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_load);

		mlearningGroupId = getIntent().getIntExtra("learningGroupId", mlearningGroupId);
		mlearningGroupLevelId = getIntent().getIntExtra("learningGroupLevelId", mlearningGroupLevelId);
		mLessonPlanId = getIntent().getIntExtra("lessonPlanId", mLessonPlanId);
		mBookCount = getIntent().getIntExtra("bookCount", mBookCount);
		// The title shows the count passed in by the caller, not the number of books loaded.
		setTitle(String.format("小组用书 (%d)", mBookCount));

		tvNavRight = (TextView) findViewById(R.id.title_right_tv);
		tvNavRight.setText("图书介绍");
		tvNavRight.setVisibility(View.VISIBLE);
		tvNavRight.setOnClickListener(this);

		header = getLayoutInflater().inflate(R.layout.header_all_level, null);
		// The header is added before setAdapter, which older ListView versions require.
		mLoadListView.addHeaderView(header);
		gridview = (GridView) header.findViewById(R.id.gridview);
		mLevelAdapter = new AllLevelItemAdapter();
		gridview.setAdapter(mLevelAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				List<Map<String, Object>> datas = mLevelAdapter.getData();
				// Guards against a tap arriving before the level list has loaded.
				if (datas != null && datas.size() > 0) {
					Map<String, Object> map = datas.get(arg2);
					// Only the tapped item gets selected=1 and all others get 0. For example,
					// tapping the third of four levels gives 0,0,1,0.
					for (int i = 0; i < datas.size(); i++) {
						Map<String, Object> checkmap = datas.get(i);
						checkmap.put("selected", i == arg2 ? 1 : 0);
					}
					mLevelAdapter.notifyDataSetChanged();
					mSelectedLevelId = JsonUtil.getItemInt(map, "pk");
					// onRefresh clears the book adapter, so the new level's books load from offset
					// 0.
					GroupBooksActivity.this.onRefresh();
				}
			}
		});

		mAdapter = new BookSummaryItemAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));
		mLoadListView.setOnItemClickListener(this);
		// The two requests are independent, so the first book page loads while mSelectedLevelId is
		// still -1.
		getAllLearningGroupLevel1();//查所有小组等级
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			//图书介绍
			WebNoteActivity.launch(v.getContext(), mLessonPlanId);
			break;
		}
	}

	private void getAllLearningGroupLevel1() {
		String url = "http://api.reading.example:83" + "/Reading.svc/getAllLearningGroupLevel1/" + MainActivity.userId +
				"/" + mlearningGroupId + "/" + 1;

		XutilsHttpClient.sendHttpJson(activity,
				HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						// Concatenating with "" turns a missing "M" into "null", which fails the
						// comparison and shows the failure toast.
						if (("" + resultMap.get("M")).equals("1001")) {
							String data = "" + resultMap.get("J");
							// "J" is Base64-decoded, gunzipped as UTF-8, then parsed as a list of
							// maps.
							List<Map<String, Object>> listLevels = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

							for (Map<String, Object> levelMap : listLevels) {
								// Reapplies the current selection to freshly loaded levels. On the
								// first load no level matches unless its pk is -1.
								levelMap.put("selected", JsonUtil.getItemInt(levelMap, "pk") == mSelectedLevelId ? 1 : 0);
							}
							mLevelAdapter.setData(listLevels);
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}

			@Override
			public void onStart() {
				if (activity != null) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
				}
			}
		});
	}


	public void onRefresh() {
		// Clearing first makes mAdapter.getCount() zero, so the request asks for the first page.
		mAdapter.clear();
		getLearningGroupLevelBook();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// The offset comes from the adapter count, so each bottom load continues after the rows
		// already shown.
		getLearningGroupLevelBook();
	}

	private void getLearningGroupLevelBook() {
		// The URL path carries the user id, group id, selected level, offset and page size. For
		// example, after two full pages the count is 20, so the next request starts at 20.
		String url = "http://api.reading.example:83" + "/Reading.svc/getLearningGroupLevelBook2/" + MainActivity.userId +
				"/" + mlearningGroupId + "/" + mSelectedLevelId + "/" + mAdapter.getCount() + "/" + 10;

		XutilsHttpClient.sendHttpJson(activity,
				HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					// Loading ends as successful whenever a response arrives, even if the code is
					// not "1001".
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else {
							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null) {
								mAdapter.setData(datas);
								// A page of 10 or more rows keeps bottom loading enabled. A page
								// of 7 rows turns it off.
								mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
							}
						}
					}
				}
			}

			@Override
			public void onStart() {
				if (activity != null) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
					// On a network failure, loading ends as failed and no data is changed.
					endLoad(false);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		try {
			// listView.getAdapter() returns the header-aware wrapper, so position, which counts
			// the header row, maps to the right book. Any exception, including a failed cast, is
			// caught and the tap is ignored.
			Map<String, Object> map = (Map<String, Object>) listView.getAdapter().getItem(position);
			BookInfoActivity.launch(activity, BookUtils.getBookId(map));
		} catch (Exception e) {
		}
	}
}
