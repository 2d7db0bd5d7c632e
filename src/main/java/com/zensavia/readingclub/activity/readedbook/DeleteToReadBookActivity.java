/*
 * Lets the user pick several of one child's to-read books and delete them in a single request.
 * queryAllToReadBook fills the adapter. The adapter's mMaps holds the picked books keyed by book
 * id, and the title-bar delete button posts those ids joined by commas. After success it refreshes
 * a live LatestReadBookActivity and closes. The static reference and the public setRigthNav let
 * other code update the button's count while this screen exists.
 */
package com.zensavia.readingclub.activity.readedbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.DeleteToReadBookAdapter;
import com.zensavia.readingclub.config.MyConfig;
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

/**
 * 批量删除孩子本月要读的书
 */
public class DeleteToReadBookActivity extends BaseBackActivity {
	/**
	 * Set in onCreate and cleared in onDestroy; it is null whenever this screen is not alive.
	 */
	public static DeleteToReadBookActivity deleteToReadBookActivity;
	private DeleteToReadBookAdapter mAdapter;
	private TextView tvNoData, tvRight;
	/**
	 * Sent in both the list URL and the delete payload; 0 when the launch carries no childId.
	 */
	private int mChildId = 0;

	public static void launch(Activity activity, int childId, String childName) {
		Intent intent = new Intent(activity, DeleteToReadBookActivity.class);
		intent.putExtra("childId", childId);
		intent.putExtra("childName", childName);
		// Started for a result with the shared request code, so the caller's onActivityResult can
		// tell this screen apart.
		activity.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_toread);
		deleteToReadBookActivity = this;
		mChildId = getIntent().getIntExtra("childId", 0);
		String childName = getIntent().getStringExtra("childName");
		// Falls back to a generic title when no child name was passed.
		setTitle(childName == null ? "删除要读的书" : String.format("删除%s要读的书", childName));
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		// Starts with no selection, so the delete button begins disabled.
		setRigthNav(0);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setVisibility(View.GONE);
		mAdapter = new DeleteToReadBookAdapter();
		ListView listView = (ListView) findViewById(R.id.lv_listview);
		listView.setAdapter(mAdapter);
		queryAllToReadBook();
	}

	@Override
	protected void onDestroy() {
		deleteToReadBookActivity = null;
		super.onDestroy();
	}

	/**
	 * 已选中的书的数量
	 */
	public void setRigthNav(int count) {
		// A count of 3 shows "删除(3)" and enables the button; 0 or less shows plain "删除" and
		// disables it.
		tvRight.setText(count > 0 ? String.format("删除(%d)", count) : "删除");
		tvRight.setEnabled(count > 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_tv:
			finish();
			break;
		case R.id.title_right_tv:
			deleteToReadBook();
			break;
		}
	}

	private void queryAllToReadBook() {
		// With no network it only shows a toast and leaves the list empty, without showing the
		// no-data text.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "http://www.readingclub.example:83/Reading.svc/queryAllToReadBook/" + MainActivity.userId + "/" + mChildId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								// J is Base64 of gzip-compressed UTF-8 JSON, decoded in that
								// order.
								String data = "" + resultMap.get("J");
								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
								mAdapter.setData(datas);
								// The no-data text follows the adapter's count after loading.
								tvNoData.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
							} else {
								CustomToast.showWorningToast(activity, "请求失败！");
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
						if (activity != null) {
							dialog.dismiss();
						}
					}
				});
	}

	private void deleteToReadBook() {
		// Nothing is picked, so no request is sent; this also covers a click while the button is
		// disabled.
		if (mAdapter.mMaps.isEmpty()) {
			return;
		}
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String bookIds = "";
		for (Integer bookId : mAdapter.mMaps.keySet()) {
			// Joins ids in mMaps' key order; keys 5 and 9 give "5,9", and no comma comes before
			// the first id.
			bookIds += bookIds.length() == 0 ? bookId : "," + bookId;
		}
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("childId", mChildId);
		dataObject.addProperty("bookIds", bookIds);
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/Reading.svc/deleteToReadBook";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (("" + resultMap.get("M")).equals("1001")) {
								// Lets the list screen reload so the deleted books disappear there
								// too.
								if (LatestReadBookActivity.latestReadBookActivity != null) {
									LatestReadBookActivity.latestReadBookActivity.onDataChangeRefresh();
								}
								// Closes only when M is "1001"; any other reply shows a toast and
								// keeps the selection.
								finish();
							} else {
								CustomToast.showWorningToast(activity, "操作失败");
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
						if (activity != null) {
							dialog.dismiss();
						}
					}
				});
	}
}
