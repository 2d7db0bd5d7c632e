/*
 * Shows a user's reading calendar as a paged list that can be switched between three period types
 * by a radio group and filtered per child through a tab bar. onCreate reads the user, child and
 * count from the intent; with a zero count it only shows an empty-state message, otherwise it
 * fetches the child list, builds the tab bar from it, and that step starts the first book query.
 * Radio and tab changes rewrite the shared MRType and cChildId fields and run the query again,
 * while bottom loading asks for the next page using the adapter's row count as the offset. A
 * static reference to the live instance is kept from onCreate until onDestroy.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.readedbook.DateDetailActivity;
import com.zensavia.readingclub.activity.readedbook.ExportReadedBookActivity;
import com.zensavia.readingclub.adapter.MyReadBooksAdapter;
import com.zensavia.readingclub.adapter.TabActionBarAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TabActionBar;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 我的阅读日历
 */
public class MyReadBooksActivity extends BottomLoadActivity {
	/**
	 * Assigned in onCreate only after the user check passes, and set back to null in onDestroy.
	 */
	public static MyReadBooksActivity myReadBooksActivity;
	private TabActionBar mActionBar;
	private TabActionBarAdapter mActionBarAdapter;

	private MyReadBooksAdapter mAdapter;
	private TextView tvNoData;
	private TextView tvRight;

	/**
	 * Zero means no user; onCreate then finishes the activity at once.
	 */
	protected int userId = 0;
	/**
	 * Period type 1, 2 or 3 chosen by the radio group; it is sent in the query URL and passed on
	 * to the date detail screen.
	 */
	protected int MRType = 1;
	/**
	 * Stays -1 unless the intent or a tab selection sets it; it is sent as the child segment of
	 * the query URL.
	 */
	protected int cChildId = -1;
	/**
	 * When zero, the screen shows only the empty message and never starts a request.
	 */
	private int mCount = 0;

	/**
	 * A zero userId is replaced by MainActivity.userId parsed as an int; if parsing throws, the
	 * trace is printed and 0 is sent, so onCreate finishes the new activity immediately.
	 */
	public static void launch(Context cxt, int userId, int childId, int count) {
		if (userId == 0) {
			try {
				userId = Integer.parseInt(MainActivity.userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(cxt, MyReadBooksActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("childId", childId);
		intent.putExtra("count", count);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The defaults are the fields' initial values, so missing extras leave userId 0, childId
		// -1 and count 0.
		userId = getIntent().getIntExtra("userId", userId);
		cChildId = getIntent().getIntExtra("childId", cChildId);
		mCount = getIntent().getIntExtra("count", mCount);
		// Checked before setContentView, so nothing is inflated when there is no user.
		if (userId == 0) {
			finish();
			return;
		}
		setContentView(R.layout.activity_read_books);
		myReadBooksActivity = this;

		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setText("导出");
		// Export is shown only for the local user, and the zero-count branch below hides it again.
		tvRight.setVisibility(MainActivity.isLocalUser(userId) ? View.VISIBLE
				: View.GONE);
		tvRight.setOnClickListener(this);

		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("这里可以看到每天、每月、每年\r\n孩子读了哪些书，等你来记录哦！");
		tvNoData.setVisibility(View.GONE);
		RadioGroup rgDate = (RadioGroup) findViewById(R.id.rg);
		mActionBar = (TabActionBar) findViewById(R.id.tabbar);

		// mAdapter and mActionBarAdapter are created only in the else branch, so the zero-count
		// screen has neither.
		if (mCount == 0) {
			tvRight.setVisibility(View.GONE);
			rgDate.setVisibility(View.GONE);
			mActionBar.setVisibility(View.GONE);
			setTitle("阅读日历");
			tvNoData.setVisibility(View.VISIBLE);
		} else {
				// Each check change maps the button id to MRType 1, 2 or 3 and reloads from offset
				// 0; an unmatched id leaves MRType as it was but still reloads.
				rgDate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup rg, int arg1) {
						switch (rg.getCheckedRadioButtonId()) {
						case R.id.tvItem1:
							MRType = 1;
							break;
						case R.id.tvItem2:
							MRType = 2;
							break;
						case R.id.tvItem3:
							MRType = 3;
							break;
						}
						onRefresh();
					}
				});
				mAdapter = new MyReadBooksAdapter();
				mLoadListView.setAdapter(mAdapter);
				mLoadListView.setDividerHeight(0);
				mActionBarAdapter = new TabActionBarAdapter(this);
				// The first list query waits for the child list, because initTabBar ends by
				// calling onRefresh.
				getChildCategory();
		}
	}

	/**
	 * Reloads the first page, replacing the current rows.
	 */
	public void onRefresh() {
		queryReadedBookV7(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Appends the next page, starting at the current row count.
		queryReadedBookV7(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		myReadBooksActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			ExportReadedBookActivity.launch(activity,
					ExportReadedBookActivity.class);
			break;
		}
	}

	/**
	 * Fetches the children again, rebuilds the tab bar, selects the current child again and
	 * reloads the list.
	 */
	public void refreshAll() {
		getChildCategory();
	}

	/**
	 * Passes the current period type, the current child and listChilds as JSON; listChilds is null
	 * until the child request has succeeded.
	 */
	public void viewDateDetail(String aDate) {
		DateDetailActivity.launch(activity, userId, MRType, cChildId, aDate,
				JsonUtil.objectToJson(listChilds));
	}

	/**
	 * Holds the same list object that initTabBar receives, so clearing it there also empties this
	 * field.
	 */
	private List<Map<String, Object>> listChilds;

	private void initTabBar(List<Map<String, Object>> datas) {

		// With fewer than two children the bar is hidden and the list is cleared; cChildId then
		// keeps its intent value because the selection loop below finds nothing.
		if (datas.size() < 2) {
			mActionBar.setVisibility(View.GONE);
			datas.clear();
		} else {
			mActionBar.setVisibility(View.VISIBLE);
		}
		mActionBarAdapter.setData(datas);
		mActionBar.setAdapter(mActionBarAdapter, null, 30);
		mActionBar
				.setOnIdexChangeListener(new TabActionBar.OnIndexChangeListener() {
					public void onIndexChange(int index) {
						// On a tab change the chosen item's pk becomes cChildId, the list scrolls
						// to the top, and the reload is posted 650 ms later rather than run at
						// once.
						if (mActionBar != null
								&& mActionBar.getAdapter() != null) {
							Map<String, Object> map = (Map<String, Object>) mActionBar
									.getAdapter().getItem(index);
							cChildId = JsonUtil.getItemInt(map, "pk");
							mLoadListView.smoothScrollToPosition(0);
							mLoadListView.postDelayed(new Runnable() {
								@Override
								public void run() {
									onRefresh();
								}
							}, 650);
						}
					}
				});

		// Picks the tab whose pk equals cChildId, and the last match wins; e.g. pks [5, 7] with
		// cChildId 7 give position 1, while cChildId -1 with no matching pk gives tab 0.
		int position = 0;
		for (int i = 0; i < datas.size(); i++) {
			int pk = JsonUtil.getItemInt(datas.get(i), "pk");
			if (pk == cChildId) {
				position = i;
			}
		}
		mActionBar.selTab(position);
		onRefresh();
	}

	/**
	 * GET whose path holds MainActivity.userId and then the shown userId, with an empty JSON body;
	 * on field M equal to "1001", field J is Base64 text of gzip-compressed UTF-8 JSON that
	 * becomes the list of child maps.
	 */
	private void getChildCategory() {
		String url = "http://www.app-server.example:83/Reading.svc"
				+ "/getReadBookPeople2/" + MainActivity.userId
				+ "/" + userId;

		JsonObject jsonObject = new JsonObject();

		final Dialog dialog = Const.createAnimationDailog(activity);

		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Returns without touching the dialog or views when the activity field is
						// null.
						if (activity == null)
							return;
						dialog.dismiss();

						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);

						// A response that does not parse as a map is ignored silently, with no
						// toast.
						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								String data = "" + resultMap.get("J");
								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP.uncompressToString(
												Base64.decode(data), "UTF-8"));// 将Base64解码后的数据解压
								// A null list leaves the tab bar as it was and starts no book
								// query.
								if (datas != null) {
									listChilds = datas;
									initTabBar(datas);
								}
							} else {
								CustomToast.showWorningToast(activity,
										"请求失败！");
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						dialog.dismiss();
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				});
	}

	/**
	 * When offline, shows a network warning and ends the load as failed without sending a request.
	 */
	private void queryReadedBookV7(final boolean isLoadMore) {

		if (!XutilsHttpClient.isNetWorkAvaiable(activity)) {
			CustomToast.show(activity, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
			endLoad(false);
			return;
		}

		// The offset is 0 for a refresh and the current row count for a bottom load, e.g. 23 rows
		// loaded gives a request from 23.
		int aStart = isLoadMore ? mAdapter.getCount() : 0;
		// Fixed at 10, the same value used below as the threshold for further loading.
		int aEnd = 10;

		String url = "http://www.app-server.example:83/Reading.svc"
				+ "/queryReadedBookV7_2/" + userId
				+ "/" + MRType + "/" + cChildId + "/" + aStart + "/" + aEnd;

		JsonObject jsonObject = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(activity);

		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						// The load indicator is ended as successful before parsing, even when M is
						// not "1001".
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);

						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								String data = "" + resultMap.get("J");
								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP.uncompressToString(
												Base64.decode(data), "UTF-8"));// 将Base64解码后的数据解压
								// Only a refresh clears the adapter first; a bottom load gives the
								// new rows to setData without clearing.
								if (!isLoadMore)
									mAdapter.clear(mLoadListView);
								mAdapter.setData(datas);
								// A null list or fewer than 10 rows turns off further bottom
								// loads, e.g. 7 rows gives false.
								mLoadListView.hasMoreLoad(datas != null
										&& datas.size() >= 10);
							} else {
								CustomToast.showWorningToast(activity,
										"请求失败！");
							}
						}
					}

					@Override
					public void onStart() {
						// The blocking dialog appears only for a refresh, never for a bottom load.
						if (activity != null && !isLoadMore)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failed request only ends the load as failed; no message is shown.
						if (activity == null)
							return;
						dialog.dismiss();
						endLoad(false);
					}
				});
	}
}
