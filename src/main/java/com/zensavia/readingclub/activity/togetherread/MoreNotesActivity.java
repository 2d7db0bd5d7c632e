/*
 * Shows a paged list of study notes for one learning-group level, filterable by unit and sortable
 * by newest or hottest. onCreate reads the launch extras, builds the header and adapter, then
 * requests the level's unit list; that request's success repaints the header and calls onRefresh,
 * which clears the adapter and fetches the first page of notes. Later pages, unit changes and sort
 * changes all go through queryLearningGroupNotes, which uses the adapter's item count as its
 * offset. Every response carries a status in M and a Base64, GZIP-compressed JSON payload in J.
 * The static moreNotesActivity field exposes the live instance so its public refresh methods can
 * be called from outside.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.NotesItemAdapter;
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

public class MoreNotesActivity extends BottomLoadActivity {
	/**
	 * Holds the live instance: it is set in onCreate and cleared in onDestroy, so any caller must
	 * null-check it.
	 */
	public static MoreNotesActivity moreNotesActivity;
	private LinearLayout llUnit;
	private TextView tvRight,tvNoData;

	private TextView tvLearningUnit, tvAllUnit;

	private View header;
	private TextView tvLevelCount, tvLevelHot, tvLevelNew;
	private SelectUnitPopup mSelectUnitPopup;
	private NotesItemAdapter mAdapter;

	private int mLearningGroupId = 0;
	private int mLearningGroupLevelId = 0;
	private int mUnitId = 0;
	/**
	 * While this is 0, tapping the write button asks the user to join first. It is set to 1 after
	 * a successful join.
	 */
	private int mJoinFlag = 0;
	private String mLevelCode = "";
	/**
	 * The unit whose notes are queried and shown in the header. It starts as the launch unitId,
	 * and publishRefresh resets it to -1.
	 */
	private int mSelectedUnitId = -1;
	private int mSelectType = 1; // 1: new, 2: hot

	/**
	 * Packs the arguments under the keys that onCreate reads back. The two strings go through as
	 * given, including null.
	 */
	public static void launch(Context cxt, int learningGroupId, int learningGroupLevelId, int unitId, int joinFlag, String levelCode, String minimumUnit) {
		Intent intent = new Intent(cxt, MoreNotesActivity.class);
		intent.putExtra("learningGroupId", learningGroupId);
		intent.putExtra("learningGroupLevelId", learningGroupLevelId);
		intent.putExtra("unitId", unitId);
		intent.putExtra("joinFlag", joinFlag);
		intent.putExtra("levelCode", levelCode);
		intent.putExtra("minimumUnit", minimumUnit);
		cxt.startActivity(intent);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_notes);
		moreNotesActivity = this;

		// Each int extra falls back to the field's initial 0 when absent. The string extras have
		// no fallback, so mLevelCode and mMinimumUnit become null if they are missing.
		mLearningGroupId = getIntent().getIntExtra("learningGroupId", mLearningGroupId);
		mLearningGroupLevelId = getIntent().getIntExtra("learningGroupLevelId", mLearningGroupLevelId);
		mUnitId = getIntent().getIntExtra("unitId", mUnitId);
		mJoinFlag = getIntent().getIntExtra("joinFlag", mJoinFlag);
		mLevelCode = getIntent().getStringExtra("levelCode");
		mMinimumUnit = getIntent().getStringExtra("minimumUnit");
		// Starting from the launch unit makes the first query and the header show that unit.
		mSelectedUnitId = mUnitId;

		setTitle("学习笔记");

		tvRight = (TextView) findViewById(R.id.title_right_tv1);
		tvRight.setText("写笔记");
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setOnClickListener(this);

		tvLearningUnit = (TextView) findViewById(R.id.tvLearningUnit);
		tvAllUnit = (TextView) findViewById(R.id.tvAllUnit);
		llUnit = (LinearLayout) findViewById(R.id.llUnit);
		llUnit.setOnClickListener(this);

		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("学了，做个笔记吧...");

		// Inflated with a null parent, hence the lint suppression, and added before setAdapter,
		// which older ListView versions require.
		header = getLayoutInflater().inflate(R.layout.header_hot_new, null);
		mLoadListView.addHeaderView(header);

		tvLevelCount = (TextView) header.findViewById(R.id.tvLevelCount);
		tvLevelHot = (TextView) header.findViewById(R.id.tvLevelHot);
		tvLevelNew = (TextView) header.findViewById(R.id.tvLevelNew);

		tvLevelHot.setOnClickListener(this);
		tvLevelNew.setOnClickListener(this);

		mAdapter = new NotesItemAdapter(1);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));

		// Notes are not fetched here directly: the unit-list request loads the first page from its
		// success callback.
		getLearningGroupLevelForQueryNotes();
	}

	@Override
	protected void onDestroy() {
		moreNotesActivity = null;
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv1:
			// Non-members get a join confirmation instead of the note editor.
			if (mJoinFlag == 0) {
				twiceConfirm(v);
			} else {
				WriteNotesActivity.launch(activity, 1, -1, mLearningGroupLevelId, -1, mLevelCode, mMinimumUnit);
			}
			break;
		case R.id.llUnit: {
			// The old popup is dismissed first, and its dismiss override clears the field. A new
			// popup is then built, so it reflects the current listAllUnits and selection.
			if (mSelectUnitPopup != null) {
				mSelectUnitPopup.dismiss();
			}
			mSelectUnitPopup = new SelectUnitPopup(this);
			mSelectUnitPopup.showAsDropDown(llUnit);
			break;
		}
		case R.id.tvLevelHot:
			// Tapping the active sort does nothing. Switching it recolours the tabs and reloads
			// from offset 0.
			if (mSelectType != 2) {
				mSelectType = 2;
				setTypeStyle();
				onRefresh();
			}
			break;
		case R.id.tvLevelNew:
			if (mSelectType != 1) {
				mSelectType = 1;
				setTypeStyle();
				onRefresh();
			}
			break;
		}
	}

	private Dialog dialogAlert;

	private void twiceConfirm(View v) {
		// Closes any dialog still showing, so repeated taps don't stack dialogs.
		if (dialogAlert != null && dialogAlert.isShowing()) {
			dialogAlert.dismiss();
			dialogAlert = null;
		}
		dialogAlert = createYesNoDialog(v.getContext(), "", "加入", "取消", String.format("需要加入该小组后，才可以参与。请问要加入吗？"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button sends the join request; cancel just closes the dialog.
				if (which == Dialog.BUTTON_POSITIVE) {
					joinLearningGroup();
				}
			}
		});
		dialogAlert.show();
	}

	/**
	 * pk is ignored. For example, code "U1" and title "Intro" give "U1: Intro".
	 */
	private String getCodeTitle(int pk, String code, String title) {
		return String.format("%s: %s", code, title);
	}

	private String mMinimumUnit = "";
	private List<Map<String, Object>> listAllUnits;

	/**
	 * Writes the code, title and note count of every unit whose pk equals mSelectedUnitId into the
	 * header, and hides the header when that count is 0. If no unit matches, the labels keep their
	 * old text. listAllUnits must already be loaded.
	 */
	private void setCurrentSelectedUnit() {
		for (Map<String, Object> unitMap : listAllUnits) {
			int pk = JsonUtil.getItemInt(unitMap, "pk");
			if (pk == mSelectedUnitId) {
				int currentCount = JsonUtil.getItemInt(unitMap, "notesCount");
				tvLearningUnit.setText(getCodeTitle(pk, JsonUtil.getItemString(unitMap, "code"), JsonUtil.getItemString(unitMap, "title")));
				tvLevelCount.setText(String.format("%d条笔记", currentCount));
				header.setVisibility(currentCount == 0 ? View.GONE : View.VISIBLE);
			}
		}
	}

	private void setTypeStyle() {
		// Red marks the active sort and light gray the other.
		tvLevelHot.setTextColor(tvLevelHot.getResources().getColor(mSelectType == 2 ? R.color.red : R.color.text_light_gray));
		tvLevelNew.setTextColor(tvLevelNew.getResources().getColor(mSelectType == 1 ? R.color.red : R.color.text_light_gray));
	}

	/**
	 * Removes the first note whose pk matches. The break is required, because continuing a
	 * for-each loop after remove would throw ConcurrentModificationException. The header's note
	 * count is not updated here.
	 */
	public void refreshDeleteSuccess(int expId) {
		if (mAdapter != null) {
			for (Map<String, Object> item : mAdapter.getData()) {
				int currentPk = JsonUtil.getItemInt(item, "pk");
				if (currentPk == expId) {
					mAdapter.getData().remove(item);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Refetches one note and swaps its fields into the existing list entry, keeping its position.
	 */
	public void refreshSingleData(int notesId) {
		getLearningGroupNotes(notesId);
	}

	/**
	 * Resets to unit -1 and newest-first, then reloads the unit list. Its success callback
	 * repaints the tabs and header and reloads the notes from offset 0.
	 */
	public void publishRefresh() {
		mSelectedUnitId = -1;
		mSelectType = 1;
		getLearningGroupLevelForQueryNotes();
	}

	/**
	 * Clearing first is what makes the next query start at offset 0, since the offset is the
	 * adapter's item count.
	 */
	public void onRefresh() {
		mAdapter.clear();
		queryLearningGroupNotes();
	}

	//上拉加载
	@Override
	public void onBottomLoad(ListView listView) {
		// Requests the next page, starting after the items already shown.
		queryLearningGroupNotes();
	}

	private void getLearningGroupLevelForQueryNotes() {
		String url = "http://api.example:83/Reading.svc/getLearningGroupLevelForQueryNotes/" + MainActivity.userId + "/" + mLearningGroupLevelId;
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						// Any M other than "1001" shows a failure toast and stops. A missing M
						// concatenates to "null" and is rejected too.
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						// J is decoded from Base64, inflated from GZIP as UTF-8 text, then parsed
						// as a JSON list of unit maps.
						data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
						listAllUnits = JsonUtil.jsonToList(data);

						// The total shown is the list size minus one. For example, 6 entries
						// display 5 followed by mMinimumUnit, which prints as "null" if that extra
						// was absent.
						tvAllUnit.setText(String.format("共%d%s", listAllUnits.size() - 1, mMinimumUnit));

						// The header and tabs are set before the list is cleared and the first
						// page is requested.
						setCurrentSelectedUnit();
						setTypeStyle();
						onRefresh();
					}
				}
			}

			@Override
			public void onStart() {
				if (activity == null) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null) {
				}
			}
		});
	}

	private void queryLearningGroupNotes() {
		// The offset is the adapter count and the page size is 10. For example, after two full
		// pages the count is 20, so the next request starts at 20.
		String url = "http://api.example:83/Reading.svc/queryLearningGroupNotes/" + MainActivity.userId + "/" + mLearningGroupLevelId + "/" + mSelectedUnitId + "/" + mSelectType + "/" + mAdapter.getCount() + "/10";
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					// Loading ends before parsing, so the load indicator stops even when the
					// response is rejected.
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
						if (datas != null) {
							mAdapter.setData(datas);
							// An empty adapter shows the no-data text and hides the list's bottom
							// view.
							if (mAdapter.getCount() == 0) {
								tvNoData.setVisibility(View.VISIBLE);
								mLoadListView.hideBottomView(); //no data, hide bottom layout
							} else {
								// A page shorter than 10 ends paging. For example, 7 items
								// disables further bottom loads.
								mLoadListView.hasMoreLoad(datas == null || datas.size() < 10 ? false : true);
								tvNoData.setVisibility(View.GONE);
							}
						}
					}
				}
			}

			@Override
			public void onStart() {
				if (activity == null) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Only this request reports a network failure to the list, ending the load with
				// false. The other requests ignore failures.
				if (activity != null) {
					endLoad(false);
				}
			}
		});
	}

	private void getLearningGroupNotes(final int notesId) {
		String url = "http://api.example:83/Reading.svc/getLearningGroupNotes/" + MainActivity.userId + "/" + notesId;
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
						// Only the first returned element replaces the note.
						if (datas != null && datas.size() != 0) {
							replaceObjectWithMap(notesId, datas.get(0));
						}
					}
				}
			}

			@Override
			public void onStart() {
				if (activity == null) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null) {
				}
			}
		});
	}

	/**
	 * Updates each matching map in place with clear then putAll. The adapter's list keeps the same
	 * objects, and notifyDataSetChanged redraws them.
	 */
	private void replaceObjectWithMap(int notesId, Map<String, Object> newData) {
		for (Object obj : mAdapter.getData()) {
			Map<String, Object> currentMap = (Map<String, Object>) obj;
			int currentPk = JsonUtil.getItemInt(currentMap, "pk");
			if (currentPk == notesId) {
				currentMap.clear();
				currentMap.putAll(newData);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void joinLearningGroup() {
		// The trailing 1 is sent as-is. A non-empty result counts as success.
		String url = "http://api.example:83/Reading.svc/joinLearningGroup/" + MainActivity.userId + "/" + mLearningGroupId + "/1";
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
						if (datas != null && datas.size() > 0) {
							// After a successful join, later taps open the editor directly, and
							// the two other activities are refreshed through their static handles
							// if they are alive.
							mJoinFlag = 1;
							CustomToast.showRightToast(activity, "加入成功");
							if (LearningGroupActivity.learningGroupActivity != null) {
								LearningGroupActivity.learningGroupActivity.refresh();
							}
							if (TogetherReadActivity.togetherReadActivity != null) {
								TogetherReadActivity.togetherReadActivity.refresh();
							}
						}
					}
				}
			}

			@Override
			public void onStart() {
				if (activity == null) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null) {
				}
			}
		});
	}

	/**
	 * Called from the popup's dismiss, so the field never keeps pointing at a closed popup.
	 */
	private void closeSelect() {
		mSelectUnitPopup = null;
	}

	/**
	 * code, title and count are unused, because the header text is recomputed from listAllUnits.
	 * The popup is dismissed before the notes reload from offset 0.
	 */
	public void selectedLevelResult(int pk, String code, String title, int count) {
		mSelectedUnitId = pk;
		setCurrentSelectedUnit();

		if (mSelectUnitPopup != null) {
			mSelectUnitPopup.dismiss();
		}
		onRefresh();
	}

	/**
	 * A dropdown listing listAllUnits, with the current selection passed to its adapter. Tapping
	 * the tbg view closes it.
	 */
	private class SelectUnitPopup extends TPopupWindow {

		private final View mView;
		private final ListView lvPop;

		public SelectUnitPopup(Context context) {
			super(context);
			mView = LayoutInflater.from(context).inflate(R.layout.popup_select_level, null);
			lvPop = (ListView) mView.findViewById(R.id.lv_listview);
			lvPop.setDividerHeight(0);
			setAnimationStyle(R.style.tabdown_anim_style1);
			SelectLevelCountAdapter selectLevelAdapter = new SelectLevelCountAdapter(mSelectedUnitId, 1);
			lvPop.setAdapter(selectLevelAdapter);
			selectLevelAdapter.setData(listAllUnits);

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

}
