/*
 * Shows the columns a note can be put into, page by page, and filters them by a search text. The
 * mode from the launching Intent picks both the title and the endpoint: 1 lists public columns,
 * and any other value lists the user's own. Each request posts the user id, note id, trimmed
 * search text, the adapter's count as offset and a limit of 10. A refresh empties the adapter
 * first, so the list starts over. Only a request made while the adapter is empty shows the loading
 * dialog.
 */
package com.zensavia.readingclub.activity.specialtopics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.SearchColumnAdapter;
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
 * Puts a note into columns: comeFrom 1 submits it to a public column (投稿), 2 adds it to the
 * user's own columns. The columns can be searched by name.
 */
public class SubmissionToColumnActivity extends BottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static SubmissionToColumnActivity submissionToColumnActivity;
	private SearchColumnAdapter mAdapter;
	private EditText etSearch;
	/**
	 * Mode from the "comeFrom" extra, defaulting to 1. Any value other than 1 is treated as the
	 * personal-column mode.
	 */
	private int mComeFrom = 1;
	/**
	 * Note id from the "experienceId" extra, 0 when absent; it goes to the adapter and into every
	 * query.
	 */
	private int mExperienceId = 0;

	public static void launch(Activity act, int comeFrom, int experienceId) {
		Intent intent = new Intent(act, SubmissionToColumnActivity.class);
		intent.putExtra("comeFrom", comeFrom);
		intent.putExtra("experienceId", experienceId);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		submissionToColumnActivity = this;
		setContentView(R.layout.activity_articles_withsubmission);
		mComeFrom = getIntent().getIntExtra("comeFrom", mComeFrom);
		mExperienceId = getIntent().getIntExtra("experienceId", mExperienceId);
		setTitle(mComeFrom == 1 ? "投稿" : "添加到专题");
		mAdapter = new SearchColumnAdapter(mComeFrom, mExperienceId);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setHint("搜索专题");
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search and done keys restart the list with the current text, and returning
				// true marks the action handled. Any other action returns false.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					onRefresh();
					return true;
				}
				return false;
			}
		});
		// First load; onRefresh clears the adapter, so it asks from the start.
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		submissionToColumnActivity = null;
		super.onDestroy();
	}

	public void onRefresh() {
		// Clearing comes first, so the query counts from an empty adapter and the new search text
		// is listed from its first row.
		mAdapter.clear();
		queryColumnForAddArticle();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// A bottom load keeps the current search text and continues at the adapter's count.
		queryColumnForAddArticle();
	}

	private void queryColumnForAddArticle() {
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("experienceId", mExperienceId);
		// Trimmed, so a text of only spaces is sent as an empty search.
		dataObject.addProperty("search", etSearch.getText().toString().trim());
		dataObject.addProperty("offset", mAdapter.getCount());
		dataObject.addProperty("limit", 10);
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		// Mode 1 hits queryPublicColumnForAddArticle; any other mode hits
		// queryPersonalColumnForAddArticle.
		String url = "http://service.example:83/Reading.svc/"
				+ (mComeFrom == 1 ? "queryPublicColumnForAddArticle" : "queryPersonalColumnForAddArticle");
		final Dialog dialog = Const.createAnimationDailog(this);
		// Captured before sending, while the count still reflects the request; later pages show no
		// dialog.
		final boolean isFirstPage = mAdapter.getCount() == 0;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						// Both the load state and the dialog end before parsing, so an unusable
						// body leaves neither running.
						endLoad(true);
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						if (datas != null) {
							mAdapter.setData(datas);
							// Fewer than 10 columns means the last page, so bottom loading is
							// turned off.
							mLoadListView.hasMoreLoad(datas.size() >= 10);
						}
					}

					@Override
					public void onStart() {
						// The dialog shows only for the first page and only while the activity
						// reference is set.
						if (activity != null && isFirstPage)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// Failure ends the load state and closes the dialog, and shows no message.
						endLoad(false);
						dialog.dismiss();
					}
				});
	}
}
