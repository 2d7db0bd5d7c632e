/*
 * Shows a paged list for one user in one of two modes chosen by mSelectBigType: 0 loads rows into
 * mAdapter1 through queryMyLearningGroupExperience, and 1 loads rows into mAdapter through
 * queryUserLearningGroupNotes. onRefresh swaps the list's adapter, clears both adapters and
 * requests the first page. Bottom loads fetch later pages, using the active adapter's row count as
 * the offset and a page size of 10. Each list reply must carry M equal to "1001" and a J field
 * with Base64 text of GZIP-compressed UTF-8 JSON rows. The static myNotesActivity points at the
 * live instance so refreshDeleteSuccess and refreshSingleData can edit rows of mAdapter in place.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.ExperienceItemAdapter;
import com.zensavia.readingclub.adapter.NotesItemAdapter;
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

public class MyNotesActivity extends BottomLoadActivity {
	private ExperienceItemAdapter mAdapter1;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive and
	 * callers must check it first.
	 */
	public static MyNotesActivity myNotesActivity;
	private NotesItemAdapter mAdapter;
	private RadioButton tvItem1;
	private RadioButton tvItem2;
	private TextView tvNoData;
	/**
	 * 0 selects mAdapter1 with the experience query, 1 selects mAdapter with the notes query, in
	 * both onRefresh and onBottomLoad.
	 */
	private int mSelectBigType = 0; // 当前所选的按钮
	/**
	 * Set in onCreate from mComeFrom (1 gives 2, anything else gives 1) and sent only in the
	 * mAdapter1 query URL.
	 */
	private int mSelectType = 1; // 查询类型: 1我写的; 2收藏的
	private int mUserId = 0; // 要查看的用户Id
	private int mComeFrom = 0; // 0:我的小结  1:收藏的小结
	private LinearLayout llType;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_notes);
        myNotesActivity = this;
		mUserId = getIntent().getIntExtra("userId", mUserId);
		mComeFrom = getIntent().getIntExtra("comeFrom", mComeFrom);
		mSelectType = mComeFrom == 1 ? 2 : 1;
		llType = (LinearLayout) findViewById(R.id.llType);
		llType.setVisibility(mComeFrom == 0 ? View.VISIBLE : View.GONE);
		// With comeFrom 1 the switcher is hidden and the radio buttons are never looked up, so
		// tvItem1 and tvItem2 stay null; setBigSelectedStyle is reached only through their clicks
		// in the other mode.
		if (mComeFrom == 1) {
			setTitle("收藏的小结");
		} else {
			tvItem1 = (RadioButton) findViewById(R.id.tvItem1);
			tvItem2 = (RadioButton) findViewById(R.id.tvItem2);
			tvItem1.setOnClickListener(this);
			tvItem2.setOnClickListener(this);
		}
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("你还没有写过学习小结");
		mAdapter = new NotesItemAdapter(1);
		mAdapter1 = new ExperienceItemAdapter(0);
		mLoadListView.setDividerHeight(0);
		// onRefresh replaces this adapter at once, and with mSelectBigType at 0 it shows mAdapter1
		// first.
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		myNotesActivity = null;
		super.onDestroy();
	}

	public static void launch(Context cxt, int userId, int comeFrom) {
		Intent intent = new Intent(cxt, MyNotesActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("comeFrom", comeFrom);
		cxt.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvItem1:
			mSelectBigType = 0;
			setBigSelectedStyle();
			onRefresh();
			break;
		case R.id.tvItem2:
			mSelectBigType = 1;
			setBigSelectedStyle();
			onRefresh();
			break;
		default:
			break;
		}
	}
	
	/**
	 *  删除成功数据处理
	 * @param expId 学习小结主键Id
	 */
	public void refreshDeleteSuccess(int expId) {
		// Removes only the first mAdapter row whose pk equals expId, and mAdapter1 is never
		// touched. The break stops iteration right after removal, since a standard Java
		// collection's iterator throws ConcurrentModificationException if advanced after a removal
		// made through the collection. The notify runs even when no row matched.
		if (mAdapter != null) {
			for (Map<String, Object> data : mAdapter.getData()) {
				int currentPk = JsonUtil.getItemInt(data, "pk");
				if (currentPk == expId) {
					mAdapter.getData().remove(data);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setBigSelectedStyle() {

		tvItem1.setChecked(mSelectBigType == 0 ? true : false);
		tvItem2.setChecked(mSelectBigType == 1 ? true : false);
	}

	/**
	 * Reloads one row by id from the server; the list changes only when that reply succeeds,
	 * through replaceObjectWithMap.
	 */
	public void refreshSingleData(int notesId) {
		getLearningGroupNotes(notesId);
	}

	public void onRefresh() {
		mLoadListView.hideBottomView();
		mLoadListView.setAdapter(mSelectBigType == 0 ? mAdapter1 : mAdapter);
		// Both adapters are cleared so that the next query's offset, read from getCount, starts at
		// 0.
		mAdapter.clear();
		mAdapter1.clear();
		if (mSelectBigType == 0) {
			queryMyLearningGroupExperience();
		} else {
			queryUserLearningGroupNotes();
		}
	}
	

	@Override
	public void onBottomLoad(ListView listView) {
		// The offset is the number of rows already held, so after two full pages the next request
		// asks from offset 20.
		if (mSelectBigType == 0) {
			queryMyLearningGroupExperience();
		} else {
			queryUserLearningGroupNotes();
		}
	}
	
	/**
	 * 获取我的体会列表数据
	 */
	private void queryMyLearningGroupExperience() {
		// For the second page of type 1 the URL ends in /1/10/10: the type, an offset of 10 and a
		// page size of 10.
		String url = "http://www.service.example:83/Reading.svc/queryMyLearningGroupExperience/" + MainActivity.userId + "/" + mSelectType +"/" + mAdapter1.getCount() + "/10";
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					// endLoad(true) runs before the body is checked, so a reply with a wrong code
					// or bad JSON still ends loading as a success.
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						// A missing M turns into the string "null" here and counts as a failure.
						if (!(resultMap.get("M") + "").equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else {
							String data = resultMap.get("J") + "";
							// J is Base64-decoded, GZIP-decompressed as UTF-8 text and parsed as a
							// JSON array of row maps.
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null) {
								mAdapter1.setData(datas);
								// A page shorter than 10 rows, such as 7, ends bottom loading;
								// exactly 10 keeps it on, so a total that is a multiple of 10
								// costs one more request that comes back empty.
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
					endLoad(false);
				}
			}

		});
	}
	
	/**
	 * 通过接口获取自己或别人的学习小结列表数据
	 */
	private void queryUserLearningGroupNotes() {
		// Asks for mUserId's rows as seen by the signed-in user, paged by mAdapter's row count in
		// steps of 10.
		String url = "http://www.service.example:83/Reading.svc/queryUserLearningGroupNotes/" + MainActivity.userId +"/" + mUserId + "/" + mAdapter.getCount() + "/10";
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (!(resultMap.get("M") + "").equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else {
							String data = resultMap.get("J") + "";
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null) {
								mAdapter.setData(datas);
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
					endLoad(false);
				}
			}
		});
	}

	/**
	 * 通过接口获取某一条学习小结数据
	 * 
	 * @param notesId 学习小结主键Id
	 */
	private void getLearningGroupNotes(final int notesId) {
		// This request ends no loading state because it is not part of list paging, and its
		// failure callback does nothing.
		String url = "http://www.service.example:83/Reading.svc/getLearningGroupNotes/" + MainActivity.userId + "/" + notesId;
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (!(resultMap.get("M") + "").equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
						} else {
							String data = resultMap.get("J") + "";
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							// Only the first returned row is used; an empty or missing list leaves
							// the shown row unchanged.
							if (datas != null && datas.size() != 0) {
								replaceObjectWithMap(notesId, datas.get(0));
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
				}
			}
		});

	}

	/**
	 * Overwrites every mAdapter row whose pk matches, keeping the same map objects the adapter
	 * holds; unlike the delete path it does not stop at the first match.
	 */
	private void replaceObjectWithMap(int notesId, Map<String, Object> aData) {
		for (Map<String, Object> data : mAdapter.getData()) {
			int currentPk = JsonUtil.getItemInt(data, "pk");
			if (currentPk == notesId) {
				data.clear();
				data.putAll(aData);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
}
