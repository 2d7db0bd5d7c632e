/*
 * Shows a group's study summaries, one level at a time, with a picker to change the level and a
 * toggle between newest-first and most-popular order. Startup first fetches the group's level
 * list; that callback fills the level header and then loads the first page of summaries. Each
 * summary request is built from the shared fields for user, group, selected level, sort type and
 * the adapter's item count, which acts as the offset. A public static reference to the live
 * instance is set while it exists, so outside code can call the public refresh methods. Writing a
 * summary is allowed only after the group is joined.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.ExperienceItemAdapter;
import com.zensavia.readingclub.adapter.SelectLevelCountAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TPopupWindow;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

// 更多小结
public class MoreExperienceActivity extends BottomLoadActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive and
	 * callers must check it first.
	 */
	public static MoreExperienceActivity moreExperienceActivity=null;

	private int mLearningGroupId = 0;
	private int mLearningGroupLevelId = 0;
	private int mJoinFlag = 0;
	/**
	 * Sent as the level segment of each summary query and matched against each level's pk;
	 * publishRefresh sets it back to -1.
	 */
	private int mSelectedLevelId = -1;
	private int mCurrentLevelCount = 0;
	/**
	 * Sent to the server as the sort segment of the summary query.
	 */
	private int mSelectType=1;//1:按时间排，2：按热度排

	private LinearLayout llLevel;
	private TextView tvAllLevel;
	private TextView tvLearningLevel;
	private TextView tvLevelCount;
	private TextView tvLevelHot;
	private TextView tvLevelNew;
	private TextView tvRight;
	private TextView tvNoData;
	private SelectLevelPopup mSelectLevelPopup;
	private ExperienceItemAdapter mAdapter;
	private View header;
	/**
	 * Filled by the level query, so it stays null until that request succeeds.
	 */
	private List<Map<String, Object>> listAllLevels;
	private Dialog dialogAlert;

	/**
	 * All three ids travel as int extras; onCreate reads them back with 0 as the default.
	 */
	public static void launch(Context cxt, int learningGroupId, int learningGroupLevelId, int joinFlag) {
		Intent intent = new Intent(cxt, MoreExperienceActivity.class);
		intent.putExtra("learningGroupId", learningGroupId);
		intent.putExtra("learningGroupLevelId", learningGroupLevelId);
		intent.putExtra("joinFlag", joinFlag);
		cxt.startActivity(intent);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_notes);
		moreExperienceActivity = this;
		mLearningGroupId = getIntent().getIntExtra("learningGroupId", mLearningGroupId);
		mLearningGroupLevelId = getIntent().getIntExtra("learningGroupLevelId", mLearningGroupLevelId);
		mJoinFlag = getIntent().getIntExtra("joinFlag", mJoinFlag);

		// The level passed in is selected first, so the first page shows that level's summaries.
		mSelectedLevelId = mLearningGroupLevelId;

		setTitle("学习小结");
		tvRight = (TextView) findViewById(R.id.title_right_tv1);
		tvRight.setText("写小结");
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setOnClickListener(this);

		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("学了，写个小结吧...");

		tvLearningLevel = (TextView) findViewById(R.id.tvLearningUnit);
		tvAllLevel = (TextView) findViewById(R.id.tvAllUnit);
		llLevel = (LinearLayout) findViewById(R.id.llUnit);
		llLevel.setOnClickListener(this);

		// The header is added before setAdapter, because older ListView versions reject
		// addHeaderView once an adapter is set.
		header = getLayoutInflater().inflate(R.layout.header_hot_new, null);
		mLoadListView.addHeaderView(header);
		tvLevelCount = (TextView) header.findViewById(R.id.tvLevelCount);
		tvLevelHot = (TextView) header.findViewById(R.id.tvLevelHot);
		tvLevelNew = (TextView) header.findViewById(R.id.tvLevelNew);
		tvLevelHot.setOnClickListener(this);
		tvLevelNew.setOnClickListener(this);

		mAdapter = new ExperienceItemAdapter(mLearningGroupId);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));

		// Only the level list is requested here; its success callback starts the first summary
		// load, so the summaries wait for the levels.
		getLearningGroupLevelForQueryExperience();
	}

	@Override
	protected void onDestroy() {
		moreExperienceActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv1:// 写下小结
			// With mJoinFlag at 0 the user is asked to join first, and the writing screen opens
			// only on later taps after a successful join.
			if (mJoinFlag == 0)// 没有参与
				twiceConfirm(v);
			else
				AddLearningGroupExperienceActivity.launch(activity, mLearningGroupId);
			break;
		case R.id.llUnit:// 选择阶段
			// Any open picker is dismissed first, so only one is on screen; its dismiss also
			// clears the field.
			if (mSelectLevelPopup != null)
				mSelectLevelPopup.dismiss();
			mSelectLevelPopup = new SelectLevelPopup(this);
			mSelectLevelPopup.showAsDropDown(llLevel);
			break;
		case R.id.tvLevelHot:// 按热度排
			// The list is reloaded only when the sort type changes, so a second tap on the current
			// sort does nothing.
			if(mSelectType!=2){
				mSelectType=2;
				setTypeStyle();
				onRefresh();
			}
			break;
		case R.id.tvLevelNew:// 按时间排
			if(mSelectType!=1){
				mSelectType=1;
				setTypeStyle();
				onRefresh();
			}
			break;
		}
	}

	private void twiceConfirm(View v) {
		// Any dialog still showing is closed first, so repeated taps do not stack dialogs.
		if (dialogAlert != null && dialogAlert.isShowing()) {
			dialogAlert.dismiss();
			dialogAlert = null;
		}
		dialogAlert = createYesNoDialog(v.getContext(), "", "加入", "取消",
				String.format("需要加入该小组后，才可以参与。请问要加入吗？"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Only the positive "加入" button sends the join request; cancel just closes
						// the dialog.
						if (arg1 == DialogInterface.BUTTON_POSITIVE) {
							joinLearningGroup();
						}
					}
				});
		dialogAlert.show();
	}

	/**
	 * Drop-down level picker that shares listAllLevels and mSelectedLevelId with the activity.
	 */
	private class SelectLevelPopup extends TPopupWindow {
		private final View mView;
		private final ListView lvPop;

		public SelectLevelPopup(Context context) {
			super(context);
			mView = LayoutInflater.from(context).inflate(R.layout.popup_select_level, null);
			lvPop = (ListView) mView.findViewById(R.id.lv_listview);
			lvPop.setDividerHeight(0);

			setAnimationStyle(R.style.tabdown_anim_style1);

			// The adapter receives the current selection so it can mark it; the meaning of the 2
			// is set inside the adapter.
			SelectLevelCountAdapter selectLevelAdapter = new SelectLevelCountAdapter(mSelectedLevelId, 2);
			lvPop.setAdapter(selectLevelAdapter);

			selectLevelAdapter.setData(listAllLevels);

			// 点击popup底部背景，关闭选择
			mView.findViewById(R.id.tbg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			setContentView(mView);
		}

		@Override
		public void dismiss() {
			super.dismiss();
			closeSelect();
		}
	}

	private void closeSelect() {// 关闭阶段选择页面
		mSelectLevelPopup = null;
	}

	/**
	 * Only pk is used. It becomes the selection, updates the header, closes the picker and reloads
	 * from offset 0; code, title and count are ignored.
	 */
	public void selectedLevelResult(int pk, String code, String title, int count) {
		mSelectedLevelId = pk;
		setCurrentSelectedLevel();
		if (mSelectLevelPopup != null)
			mSelectLevelPopup.dismiss();
		onRefresh();
	}

	public void refreshDeleteSuccess(int expId) {// 删除某一项之后
		if (mAdapter != null) {
			List<Map<String, Object>> datas = mAdapter.getData();
			// The loop stops after the first matching pk, because removing from the list and then
			// iterating on would throw ConcurrentModificationException.
			for (Map<String, Object> aData : datas) {
				int currentPk = JsonUtil.getItemInt(aData, "pk");
				if (currentPk == expId) {
					mAdapter.getData().remove(aData);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fetches one summary by id and swaps it into the list in place, leaving the scroll position
	 * and other rows as they are.
	 */
	public void refreshSingleData(int expId) {// 刷新一条数据
		getLearningGroupExperience(expId);
	}

	public void publishRefresh() {// 发布刷新
		// After publishing, the view goes back to level -1 in newest-first order and the level
		// list is fetched again, which also reloads the summaries.
		mSelectedLevelId = -1;
		mSelectType=1;
		getLearningGroupLevelForQueryExperience();
	}

	// 公共的刷新方法
	public void onRefresh() {
		// Clearing first makes the adapter count 0, so the next query asks from offset 0.
		mAdapter.clear();
		mLoadListView.setSelection(0);
		queryLearningGroupExperience();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryLearningGroupExperience();
	}

	/**
	 * 查询心得列表
	 */
	private void queryLearningGroupExperience() {
		// The offset is the current adapter count and the page size is 10; for example, with 20
		// items loaded a bottom load asks for items from offset 20.
		String url = "http://api.example:83/Reading.svc/queryLearningGroupExperience2/" + MainActivity.userId + "/" + mLearningGroupId
				+ "/" + mSelectedLevelId + "/" + mSelectType+"/" + mAdapter.getCount() + "/10";

		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							// The loading state ends as soon as a reply arrives, before it is
							// parsed, so a bad body does not leave the list stuck in loading.
							endLoad(true);
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String M = resultMap.get("M") + "";
								if (M.equals("1001")) {
									String data = resultMap.get("J") + "";
									// The J field is decoded from Base64, then gunzipped into a
									// UTF-8 JSON array of summaries.
									data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
									List<Map<String, Object>> datas = JsonUtil
											.jsonToList(data);
									if(datas!=null)
									{
										mAdapter.setData(datas);
										
										// An empty adapter shows the "write a summary" hint and
										// hides the bottom loader instead of offering more pages.
										if (mAdapter.getCount() == 0) {
											tvNoData.setVisibility(View.VISIBLE);
											mLoadListView.hideBottomView();
										} else {
											// A full page of 10 means more may exist; a page of 7,
											// for example, turns bottom loading off.
											mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
											tvNoData.setVisibility(View.GONE);
										}
									}
								} else
									CustomToast.showWorningToast(activity, "请求失败！");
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
							// Only the loading state is reset on failure; no message is shown.
							endLoad(false);
						}
					}
				});
	}

	/**
	 * 查询单元列表
	 */
	private void getLearningGroupLevelForQueryExperience() {
		// Level list for this group, decoded the same way as the summary pages.
		String url = "http://api.example:83/Reading.svc/getLearningGroupLevelForQueryExperience/" + MainActivity.userId + "/"
				+ mLearningGroupId;

		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String M = resultMap.get("M") + "";
								if (M.equals("1001")) {
									String data = resultMap.get("J") + "";
									data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
									listAllLevels = JsonUtil.jsonToList(data);
									// The total shown is the list size less one; a list of 6
									// entries shows 共5级.
									tvAllLevel.setText(String.format("共%d级", listAllLevels.size() - 1));
									// The header, the sort colours and then the first page are
									// updated in this order, because setCurrentSelectedLevel needs
									// listAllLevels and onRefresh needs the selection.
									setCurrentSelectedLevel();
									setTypeStyle();
									onRefresh();
								} else
									CustomToast.showWorningToast(activity, "请求失败！");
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

	// 查询最新的一条数据
	private void getLearningGroupExperience(final int expId) {
		// Requests a single summary by id for refreshSingleData.
		String url = "http://api.example:83/Reading.svc/getLearningGroupExperience/" + MainActivity.userId + "/" + expId;

		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String M = resultMap.get("M") + "";
								if (M.equals("1001")) {
									String data = resultMap.get("J") + "";
									data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
									List<Map<String, Object>> datas = JsonUtil
											.jsonToList(data);
									// Only the first returned entry is used; an empty or missing
									// list leaves the row unchanged.
									if (datas != null && datas.size() != 0) {
										replaceObjectWithMap(expId, datas.get(0));
									}
								} else
									CustomToast.showWorningToast(activity, "请求失败！");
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
	 * Each entry with a matching pk is overwritten in place with clear and putAll, so the list
	 * keeps the same map objects and all duplicates are updated.
	 */
	private void replaceObjectWithMap(int expId, Map<String, Object> aData) {
		List<Map<String, Object>> datas = mAdapter.getData();
		for (Map<String, Object> currentData : datas) {
			int currentPk = JsonUtil.getItemInt(currentData, "pk");
			if (currentPk == expId) {
				currentData.clear();
				currentData.putAll(aData);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 加入小组
	 */
	private void joinLearningGroup() {
		// Sends a join request for the current user and group with a fixed trailing segment of 1.
		String url = "http://api.example:83/Reading.svc/joinLearningGroup/" + MainActivity.userId + "/" + mLearningGroupId + "/1";

		JsonObject json = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, json.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
					if (map != null) {
						String M = map.get("M") + "";
						if (M.equals("1001")) {
							String data = map.get("J") + "";
							data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
							List<Map<String, Object>> listData = JsonUtil.jsonToList(data);
							// Only a non-empty result list counts as joined; mJoinFlag becomes 1,
							// so the next tap on the right title opens the writing screen.
							if (listData != null && listData.size() > 0) {
								mJoinFlag = 1;
								CustomToast.showRightToast(activity, "加入成功");
								// Other screens are refreshed through their static references, and
								// only while those references are non-null.
								if (LearningGroupActivity.learningGroupActivity != null)// 大厅也要刷新
									LearningGroupActivity.learningGroupActivity.refresh();
								if (TogetherReadActivity.togetherReadActivity != null) {
									TogetherReadActivity.togetherReadActivity.refresh();
								}
							}
						} else
							CustomToast.showWorningToast(activity, "请求失败！");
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
	 * Scans every level for one whose pk equals the selection; on a match it sets the label, the
	 * count text and the header's visibility. If nothing matches, the labels keep their previous
	 * values.
	 */
	private void setCurrentSelectedLevel() {
		for (Map<String, Object> aMap : listAllLevels) {
			int pk = JsonUtil.getItemInt(aMap, "pk");
			String code = JsonUtil.getItemString(aMap, "code");
			String name = JsonUtil.getItemString(aMap, "name");
			if (pk == mSelectedLevelId) {
				mCurrentLevelCount = JsonUtil.getItemInt(aMap, "count");
				tvLearningLevel.setText(getCodeTitle(pk, code, name));
				tvLevelCount.setText(String.format("%d条小结", mCurrentLevelCount));
				// A level with 0 summaries hides the whole sort header along with the count.
				header.setVisibility(mCurrentLevelCount == 0 ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	//设置排序样式
	private void setTypeStyle()
	{
		// Type 2 turns the hot label red and type 1 turns the new label red; the other label is
		// shown grey.
		tvLevelHot.setTextColor(tvLevelHot.getResources().getColor(mSelectType == 2 ? R.color.red: R.color.text_light_gray));
		tvLevelNew.setTextColor(tvLevelNew.getResources().getColor(mSelectType == 1 ? R.color.red: R.color.text_light_gray));
	}

	/**
	 * A code of "A1" with title "Intro" gives "A1: Intro"; a null or empty code returns the title
	 * alone.
	 */
	private String getCodeTitle(int pk, String code, String title) {
		if (!TextUtils.isEmpty(code)) {
			return String.format("%s: %s", code, title);
		} else {
			return title;
		}
	}
}
