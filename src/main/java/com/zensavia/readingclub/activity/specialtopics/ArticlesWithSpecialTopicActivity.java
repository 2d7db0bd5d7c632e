/*
 * Shows the articles of one special topic in a list with pull-to-refresh and bottom paging, split
 * into two tabs (type 1 and type 2) that two check boxes control. Each refresh empties the adapter
 * and asks for the next page, using the adapter's row count as the offset, so refreshes and bottom
 * loads share one query method. A broadcast named "ExperienceSubmissionSuccess" switches the
 * screen to tab 2 and reloads it. The add button first asks the server whether the user has
 * articles that can be submitted, then either opens the writer directly or offers a popup to write
 * a new article or pick an existing one.
 */
package com.zensavia.readingclub.activity.specialtopics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.note.WebWriteArticleActivity;
import com.zensavia.readingclub.adapter.NoteDetailsAdapter;
import com.zensavia.readingclub.model.ExperienceSaveObject;
import com.zensavia.readingclub.model.ModelExperience;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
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

/**
 * 专题日志
 */
public class ArticlesWithSpecialTopicActivity extends PullToRefreshBottomLoadActivity {
	/**
	 * Topic id read from the launch intent's "pk" extra, 0 when it is missing; it is sent in both
	 * the list query and the submission flow.
	 */
	private int pk;
	/**
	 * Current tab, 1 or 2, sent as the type segment of the query URL; onClick reloads only when it
	 * changes.
	 */
	private int type;
	private NoteDetailsAdapter mAdapter;
	private CheckBox tvItem1;
	private CheckBox tvItem2;
	// 投稿成功的广播接收器
	private BroadcastReceiver receiverSubmissionSuccess;
	/**
	 * Current choice popup; dismissPopup closes it before a new one is built, so only one is kept.
	 */
	private SingleChoosePopup mSingleChoosePopup;

	/**
	 * Holds the live instance from onCreate until onDestroy and is null otherwise, so other code
	 * can reach this screen while it exists.
	 */
	public static ArticlesWithSpecialTopicActivity articlesWithSpecialTopicActivity;

	/**
	 * * 启动此页面
	 * 
	 * @param cxt
	 * @param cls
	 * @param aPk
	 */
	public static void launch(Context cxt, Class<?> cls, int aPk) {
		// The caller supplies the activity class to start; only the "pk" extra is set, and
		// onCreate reads it.
		Intent intent = new Intent(cxt, cls);
		intent.putExtra("pk", aPk);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_articleswithspecialtopic);
		// Set before the intent check, so even a screen that finishes at once stays reachable
		// until onDestroy clears it.
		articlesWithSpecialTopicActivity=this;
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		pk = intent.getIntExtra("pk", 0);
		if (receiverSubmissionSuccess == null) {
			// The receiver does no work itself; it posts the reload through MyApplication's main
			// handler, which runs it after onReceive returns.
			receiverSubmissionSuccess = new BroadcastReceiver() {
				public void onReceive(Context arg0, Intent intent) {
					// 如果成功投稿，刷新新的日志列表
					MyApplication.getMainHandler().post(new Runnable() {
						public void run() {
							refreshNewArticle();
						}
					});
				}
			};
		}
		IntentFilter filter = new IntentFilter("ExperienceSubmissionSuccess");
		// Registered once here and unregistered in onDestroy; the filter matches only the
		// "ExperienceSubmissionSuccess" action.
		registerReceiver(receiverSubmissionSuccess, filter);

		tvItem1 = (CheckBox) findViewById(R.id.tvItem1);
		tvItem2 = (CheckBox) findViewById(R.id.tvItem2);
		mAdapter = new NoteDetailsAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);

		tvItem1.setOnClickListener(this);
		tvItem2.setOnClickListener(this);
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.addArticleInSpetial).setOnClickListener(this);

		// The screen starts on tab 1; onRefresh then clears the list and fetches the first page at
		// offset 0.
		tvItem1.setChecked(true);
		type = 1;
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		articlesWithSpecialTopicActivity=null;
		// 接收器只在onCreate中注册一次，故在此注销
		if (receiverSubmissionSuccess != null) {
			unregisterReceiver(receiverSubmissionSuccess);
			receiverSubmissionSuccess = null;
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.tvItem1:
			// Clicking a CheckBox toggles it, so both boxes are set explicitly to keep the clicked
			// tab checked, even when it was already checked; the list reloads only if type
			// actually changes.
			tvItem1.setChecked(true);
			tvItem2.setChecked(false);
			if (type != 1) {
				type = 1;
				onRefresh();
			}
			break;
		case R.id.tvItem2:
			tvItem1.setChecked(false);
			tvItem2.setChecked(true);
			if (type != 2) {
				type = 2;
				onRefresh();
			}
			break;
		case R.id.addArticleInSpetial:
			hasMyExperienceForSubmission(v);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// The null check lets a refresh run even when there is no swipe layout to animate.
		if (mSwipeRefreshLayout != null)
			mSwipeRefreshLayout.setRefreshing(true);
		// Emptying the adapter first makes getCount() zero, so the query asks for the first page.
		mAdapter.clear();
		queryArticlesWithSpecialTopic();
	}

	/**
	 * 刷新数据
	 */
	public void refreshNewArticle() {
		// Forces tab 2 and reloads it even if tab 2 was already showing; the submission broadcast
		// calls this.
		tvItem1.setChecked(false);
		tvItem2.setChecked(true);
		type = 2;
		onRefresh();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// A bottom load keeps the current rows, so the adapter count becomes the offset of the
		// next page of 10.
		queryArticlesWithSpecialTopic();
	}

	/**
	 * 查询专题日志
	 */
	@SuppressWarnings("unchecked")
	private void queryArticlesWithSpecialTopic() {
		String url;
		// Path segments are userId, topic pk, type, offset and page size; for example, tab 2 with
		// 10 rows already shown requests .../pk/2/10/10.
		url = "http://service.example:83/SpecialTopic.svc/queryExperienceInSpecialTopic/" + MainActivity.userId + "/" + pk + "/" + type + "/" + mAdapter.getCount() + "/" + 10;
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, (new JsonObject()).toString(), new RequestCallBack<String>() {
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					// endLoad(true) runs before parsing, so the loading state ends even when the
					// reply carries another code or no usable list.
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						// Only an M value of "1001" is handled as a list; J then holds Base64
						// text, which is decoded, gunzipped as UTF-8 and parsed into a list of row
						// maps.
						if (("" + resultMap.get("M")).equals("1001")) {
							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null) {
								mAdapter.setData(datas);
								// A page with fewer than 10 rows stops bottom loading; a page of
								// exactly 10 keeps it on.
								mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}

			public void onStart() {
				if (activity == null)
					return;
			}

			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				// On failure the load ends with false, and the rows already shown stay in the
				// adapter.
				endLoad(false);
			}
		});
	}

	/**
	 * 关闭popup
	 */
	private void dismissPopup() {
		// Only a popup that is still showing is dismissed and dropped; a hidden one keeps its
		// reference until it is replaced.
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	/**
	 * 写日志
	 */
	private void writeArticle(View v) {
		ExperienceSaveObject vExperienceSaveObject = ModelExperience
				.getSaveFailedExperienceObject();
		// Writing is refused while a failed save is pending or an article is still being saved, so
		// only one article is in progress at a time.
		if (vExperienceSaveObject != null || ModelExperience.isSavingExperience()) {
			CustomToast.showWorningToast(activity, "还有日志在上传中，请处理后再操作");
			return;
		}
		// 写日志界面
		WebWriteArticleActivity.launch(v.getContext(), pk, 1, "");
	}

	/**
	 * 选择日志
	 */
	private void hasMyExperienceForSubmission(final View v) {
		// This check depends only on the user id; pk is used only after the user makes a choice.
		String url = "http://service.example:83/"
				+ "Reading.svc/existsExperienceForPublicColumnSubmission/" + MainActivity.userId;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@SuppressWarnings("unchecked")
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								if (("" + resultMap.get("M")).equals("1001")) {
									String data = "" + resultMap.get("J");

									// J carries a number here: -1 shows a failure toast, 0 opens
									// the writer at once, and any other value shows the two-option
									// popup.
									int result = Integer.parseInt(data);
									if (result == -1) {
										CustomToast.showWorningToast(activity, "操作失败！");
										return;
									} else if (result == 0) {
										writeArticle(v);
										return;
									} 

									// Any earlier popup is closed first, so only one choice popup
									// is open.
									dismissPopup();
									mSingleChoosePopup = new SingleChoosePopup(
											ArticlesWithSpecialTopicActivity.this);
									String[] datas = { "写日志", "从我的日志中选择" };
									mSingleChoosePopup.setData(null, datas,
											true, new View.OnClickListener() {
												public void onClick(View v) {
													// Each option is identified by the index in its
													// R.id.tag_id tag: 0 writes a new article and 1
													// picks one of the user's articles; an untagged view
													// does nothing.
													if (v.getTag(R.id.tag_id) != null) {
														int index = Integer
																.parseInt(v
																		.getTag(
																				R.id.tag_id)
																		.toString());
														if (index == 0) {
															// 写一篇文章
															writeArticle(v);
														} else if (index == 1) {
															// Opens the picker for this topic with comeFrom 1,
															// the public-column source.
															ArticlesWithSubmissionActivity
																	.launch(
																			v.getContext(),
																			pk,
																			1);
														}
													}
												}
											});
									mSingleChoosePopup.showAtLocation(v,
											Gravity.NO_GRAVITY, 0, 0);
								} else {
									CustomToast.showWorningToast(activity, "请求失败！");
								}
							}
						}
					}

					public void onStart() {
						if (activity == null)
							return;
					}

					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// Unlike the list query, a failed check only shows a toast, because there
						// is no loading state to end.
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				});
	}

}
