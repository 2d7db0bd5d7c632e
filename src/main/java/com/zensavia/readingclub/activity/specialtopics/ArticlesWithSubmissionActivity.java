/*
 * Lets the user browse and search their own articles to add to a column, either a public column
 * (comeFrom 1) or a personal one (comeFrom 2). Pages of 20 rows are fetched by POST from an
 * endpoint chosen by the source, with the adapter count as the offset, so clearing the adapter
 * restarts from the first page. The search box, the first load and bottom loads all use the same
 * query. A picked row can be returned to the caller as JSON through the activity result. Going
 * back refreshes an open personal column screen once noteDataChanged has been called.
 */
package com.zensavia.readingclub.activity.specialtopics;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.AddNotes2Adapter;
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
 * 专题日志投稿
 */
public class ArticlesWithSubmissionActivity extends BottomLoadActivity {
	private AddNotes2Adapter mAdapter;
	private EditText etSearch;
	/**
	 * Column id from the "pk" extra, -1 when it is missing; it is sent as columnId and also passed
	 * to the adapter.
	 */
	private int pk;
	private int mComeFrom = 1;// 日志来源，默认为1，即：公共栏目
	/**
	 * Set only by noteDataChanged and read only when leaving through the back title button.
	 */
	private boolean mDataChanged = false;//数据是否改变
	
	/**
	 * Holds the live instance between onCreate and onDestroy and is null otherwise, so other code
	 * can reach this screen.
	 */
	public static ArticlesWithSubmissionActivity articlesWithSubmissionActivity;
	
	/**
	 * * 启动此页面
	 * 
	 * @param cxt
	 * @param aPk 栏目ID
	 * @param comeFrom 从哪里来的，1为公共栏目，2为个人栏目
	 */
	public static void launch(Context cxt, int aPk, int comeFrom) {
		Intent intent = new Intent(cxt, ArticlesWithSubmissionActivity.class);
		intent.putExtra("pk", aPk);
		intent.putExtra("comeFrom", comeFrom);
		cxt.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		articlesWithSubmissionActivity=this;
		setContentView(R.layout.activity_articles_withsubmission);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		pk = intent.getIntExtra("pk", -1);
		mComeFrom = intent.getIntExtra("comeFrom", mComeFrom);
		// With comeFrom 1 the screen is titled as a submission; any other value titles it as
		// adding an article.
		setTitle(mComeFrom == 1 ? "投稿" : "添加日志");
		mAdapter = new AddNotes2Adapter(pk, mComeFrom);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		etSearch = (EditText) findViewById(R.id.etSearch);
		
		findViewById(R.id.title_left).setOnClickListener(this);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				boolean handled = false;
				// Both the search and the done key rerun the query from the first page with the
				// current text; other actions are left unhandled.
				if (arg1 == EditorInfo.IME_ACTION_SEARCH || arg1 == EditorInfo.IME_ACTION_DONE) {
					onRefresh();
					handled = true;
				}
				return handled;
			}
		});
		onRefresh();
	}
	
	@Override
	protected void onDestroy() {
		articlesWithSubmissionActivity=null;
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			// The personal column screen is refreshed only when data changed, the source is
			// personal and that screen still exists.
			if(mDataChanged && mComeFrom == 2 && SinglePersonalColumnActivity.singlePersonalColumnActivity != null){
				SinglePersonalColumnActivity.singlePersonalColumnActivity.onRefreshOne();
			}
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 日志数据改变了，比如添加
	 */
	public void noteDataChanged(){
		// Only sets the flag; nothing is refreshed until the user leaves through the back title
		// button.
		mDataChanged = true;
	}
	
	public void onRefresh() {
		// Clearing first resets the offset to 0.
		mAdapter.clear();
		queryExperienceForAddToColumn(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryExperienceForAddToColumn(true);
	}

	/**
	 * 选中日志并返回结果
	 * @param item
	 */
	public void selectedNoteData(Map<String, Object> item){
		Intent data = new Intent();
		// The row map is serialized to JSON under "noteinfo" and returned with RESULT_OK, then the
		// screen closes.
		data.putExtra("noteinfo", JsonUtil.objectToJson(item));
		setResult(RESULT_OK, data); 
		finish();
	}
	
	/**
	 * 查询我的日志，专题用日志投稿
	 * @param isLoadMore
	 */
	@SuppressWarnings("unchecked")
	protected void queryExperienceForAddToColumn(final boolean isLoadMore) {
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("columnId", pk);
		dataObject.addProperty("search", etSearch.getText().toString().trim());
		dataObject.addProperty("offset", mAdapter.getCount());
		dataObject.addProperty("limit", 20);// 每次请求20条
		// The query fields travel as a JSON string under "J" beside "C" set to 0; for example, the
		// second page sends offset 20 with limit 20.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://service.example:83/Reading.svc/";
		// comeFrom 1 selects the public-column query, and any other value selects the personal
		// one.
		url += mComeFrom == 1 ? "queryExperienceForAddToPublicColumn"
				: "queryExperienceForAddToPersonalColumn";
		// A new dialog is made for each request, and onStart shows it only for a fresh query, so
		// bottom loads keep the list visible without it.
		final Dialog dialog=Const.createAnimationDailog(ArticlesWithSubmissionActivity.this);
		XutilsHttpClient.sendHttpJson(ArticlesWithSubmissionActivity.this, HttpRequest.HttpMethod.POST, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							endLoad(true);
							// The dialog is dismissed on success and on failure alike; for a
							// bottom load it was never shown, and dismissing it then has no
							// effect.
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								if (("" + resultMap.get("M")).equals("1001")) {
									String data = "" + resultMap.get("J");
									List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
													Base64.decode(data), "UTF-8"));
									if (datas != null) {
										mAdapter.setData(datas);
										// Fewer than 20 rows ends bottom loading; exactly 20
										// allows another page.
										mLoadListView.hasMoreLoad(datas != null
												&& datas.size() >= 20);
									}
								} else {
									CustomToast.showWorningToast(activity,"请求失败！");
								}
							}
						}
					}

					public void onStart() {
						if (activity == null)
							return;
						if(!isLoadMore)
							dialog.show();
					}

					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// On failure the rows already listed stay; only the loading state and the
						// dialog are closed.
						endLoad(false);
						dialog.dismiss();
					}
				});
	}

}
