/*
 * Shows a reading group's learning statistics for the current user, with one calendar tab and two
 * feed tabs picked through three check boxes. On creation it sends two GET requests: one for the
 * month's punch-in days, and one for the group's totals. Most responses are read the same way:
 * field "M" must equal "1001", and field "J" is Base64-decoded, gunzipped and parsed as a JSON
 * list of maps. The calendar views are looked up and wired only when the first month response
 * arrives. A tap on a day then requests that day's lessons. The feed tabs page through results ten
 * at a time, using the adapter's item count as the offset.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.ReadTogetherFeedAdapter;
import com.zensavia.readingclub.datepicker.MonthDateView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

//学习统计
public class LearningStatisticsActivity extends BottomLoadActivity {

	/**
	 * Holds the live instance from onCreate until onDestroy, so other code can reach the open
	 * screen or see that it is closed.
	 */
	public static LearningStatisticsActivity learningStatisticsActivity = null;

	private MonthDateView monthDateView;
	private TextView tv_date;
	private LinearLayout ll_left, ll_right;
	/**
	 * Selected tab: 0 is the calendar, and 1 or 2 is a feed. The value is sent in the feed URL and
	 * copied to the adapter's mComeFrom.
	 */
	private int mBigType = 0;
	private LinearLayout llLearningDynamic;
	private ReadTogetherFeedAdapter mAdapter;
	private CheckBox tvItem1;
	private CheckBox tvItem2;
	private CheckBox tvItem3;
	private ScrollView scrLearningCalender;
	private int mGroupId = 0;
	private TextView tvGroupText;

	/**
	 * Starts the screen for one group. onCreate reads the "groupId" extra and falls back to 0 when
	 * it is absent.
	 */
	public static void launch(Context cxt, int groupId) {
		Intent intent = new Intent(cxt, LearningStatisticsActivity.class);
		intent.putExtra("groupId", groupId);
		cxt.startActivity(intent);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_learning_statistics);
		learningStatisticsActivity = this;

		// The current value, 0, serves as the default, so a launch without the extra asks the
		// server about group 0.
		mGroupId = getIntent().getIntExtra("groupId", mGroupId);
		tvGroupText = (TextView) findViewById(R.id.tvGroupText);
		scrLearningCalender = (ScrollView) findViewById(R.id.scrLearningCalender);
		llLearningDynamic = (LinearLayout) findViewById(R.id.llLearningDynamic);
		tvItem1 = (CheckBox) findViewById(R.id.tvItem1);
		tvItem2 = (CheckBox) findViewById(R.id.tvItem2);
		tvItem3 = (CheckBox) findViewById(R.id.tvItem3);
		tvItem1.setOnClickListener(this);
		tvItem2.setOnClickListener(this);
		tvItem3.setOnClickListener(this);
		tvItem1.setChecked(true);

		// 动态列表
		mAdapter = new ReadTogetherFeedAdapter(mBigType);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(new Date());
		// Passing true makes the first response look up and wire the calendar views. Until that
		// response arrives, monthDateView, ll_left and ll_right are null.
		getPunchOfMonth(date, true);
		getTogetherReadBookStatistic();

		scrLearningCalender.setVisibility(View.VISIBLE);
		llLearningDynamic.setVisibility(View.GONE);

	}

	// 日历左右的监听
	private void setOnlistener() {
		// Only the arrow clicks are handed to the calendar here. Day taps are wired separately in
		// getPunchOfMonth.
		ll_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				monthDateView.onLeftClick(v);
			}

		});
		ll_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				monthDateView.onRightClick(v);

			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so the static field never points at a destroyed screen.
		learningStatisticsActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The three check boxes act like a radio group. Each click re-checks the tapped box,
		// because a CheckBox click would otherwise uncheck it when it was already selected.
		switch (v.getId()) {
		case R.id.title_left:
			finish();
			break;
		case R.id.tvItem1:
			tvItem1.setChecked(true);
			tvItem2.setChecked(false);
			tvItem3.setChecked(false);

			// Re-tapping the current tab changes nothing and sends no request.
			if (mBigType != 0) {
				mBigType = 0;
				scrLearningCalender.setVisibility(View.VISIBLE);
				llLearningDynamic.setVisibility(View.GONE);
			}
			break;
		case R.id.tvItem2:
			tvItem1.setChecked(false);
			tvItem2.setChecked(true);
			tvItem3.setChecked(false);

			// Switching to a feed tab always reloads from offset 0. refreshLearningDynamic clears
			// the adapter first, so entries from the other feed type are never mixed in.
			if (mBigType != 1) {
				mBigType = 1;
				scrLearningCalender.setVisibility(View.GONE);
				llLearningDynamic.setVisibility(View.VISIBLE);

				refreshLearningDynamic();
			}
			break;
		case R.id.tvItem3:
			tvItem1.setChecked(false);
			tvItem2.setChecked(false);
			tvItem3.setChecked(true);

			if (mBigType != 2) {
				mBigType = 2;
				scrLearningCalender.setVisibility(View.GONE);
				llLearningDynamic.setVisibility(View.VISIBLE);

				refreshLearningDynamic();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取指定日期的学习计划
	 * 
	 * @param date
	 * @param isGetData
	 *            是否请求网络拿数据
	 */
	public void getLearningLessonOfDay(String date, boolean isGetData) {
		// With false, the lesson line is only cleared and hidden, and no request is made.
		if (!isGetData) {
			tvGroupText.setVisibility(View.GONE);
			tvGroupText.setText("");
			return;
		}

		// The date goes into the path as given. showClickDate supplies it in year-month-day form
		// with a two-digit month and day.
		String url = "http://api.server.example:83/Reading.svc/getLearningLessonOfDay3/" + MainActivity.userId + "/" + mGroupId + "/" + date;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;

				dialog.dismiss();

				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap == null)
					return;
				// Any other status shows a failure toast and leaves the lesson line as it was.
				if (!("" + resultMap.get("M")).equals("1001")) {
					CustomToast.showWorningToast(activity, "请求失败！");
					return;
				}
				String data = "" + resultMap.get("J");
				// Hidden and emptied first, so a day that has no lessons clears the text left from
				// the previously tapped day.
				List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

				tvGroupText.setVisibility(View.GONE);
				tvGroupText.setText("");
				if (datas != null && datas.size() > 0) {
					tvGroupText.setVisibility(View.VISIBLE);

					String strResult = "";
					int index = 0;
					// Joins each item's "englishTitle" with commas and leaves no trailing comma.
					// For titles A, B and C: "A," then "A,B," then "A,B,C", because the separator
					// is dropped when index equals size minus 1.
					for (Map<String, Object> itemIdName : datas) {
						strResult = String.format("%s%s%s", strResult, JsonUtil.getItemString(itemIdName, "englishTitle"), datas.size() - 1 == index ? "" : ",");
						index++;
					}
					tvGroupText.setText(String.format("学习：%s", strResult));
				}
			}

			@Override
			public void onStart() {
				if (activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				dialog.dismiss();

			}
		});
	}

	/**
	 * 获取当月打卡情况
	 */
	private void getPunchOfMonth(String date, boolean isFirst) {
		// Asks for the punch record of the month that contains the given date for this user and
		// group.
		String url = "http://api.server.example:83/Reading.svc/getLearningGroupPunchOfMonthV2_2/" + MainActivity.userId + "/" + mGroupId + "/" + date;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;

				dialog.dismiss();

				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap == null)
					return;

				if (!("" + resultMap.get("M")).equals("1001")) {
					CustomToast.showWorningToast(activity, "请求失败！");
					return;
				}
				String data = "" + resultMap.get("J");
				List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

				List<Integer> list = new ArrayList<Integer>();
				if (datas != null && datas.size() > 0) {
					// Only the first item is read. Its "name" holds comma-separated day numbers;
					// for example, "3,5,12" becomes [3, 5, 12]. Each piece must parse as an int,
					// or parseInt throws NumberFormatException.
					String strName = JsonUtil.getItemString(datas.get(0), "name");
					if (!TextUtils.isEmpty(strName)) {
						String[] vReadeds = strName.split(",");
						for (String item : vReadeds) {
							list.add(Integer.parseInt(item));
						}
					}
				}

				// Runs only on the first response, so the listeners and the date callback are
				// attached once.
				if (isFirst) {

					ll_left = (LinearLayout) findViewById(R.id.ll_left);
					ll_right = (LinearLayout) findViewById(R.id.ll_right);
					monthDateView = (MonthDateView) findViewById(R.id.monthDateView);
					tv_date = (TextView) findViewById(R.id.date_text);

					monthDateView.setTextView(tv_date, null);

					setOnlistener();

					// A day tap loads that day's lessons only when the calendar reports a selected
					// day greater than 0.
					monthDateView.setDateClick(new MonthDateView.DateClick() {
						@SuppressLint("DefaultLocale")
						@Override
						public void onClickOnDate() {
							if (monthDateView.getmSelDay() > 0) {
								showClickDate();
							}
						}
					});
					// Loads the lessons for the date already selected when the calendar first
					// appears.
					showClickDate();
				}

				// With no data, the list is empty and no day is marked. This line assumes
				// monthDateView is already set, which the isFirst branch ensures on the first
				// call.
				monthDateView.setDaysHasReaded(list, 2, mGroupId);
			}

			@Override
			public void onStart() {
				if (activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				dialog.dismiss();

			}
		});
	}

	private void showClickDate() {
		if (monthDateView != null) {
			// The month is stored zero-based, hence the +1: month 0 and day 5 give "01" and "05".
			// The %02d width pads only to two digits, so the year prints in full.
			String date = String.format("%02d-%02d-%02d", monthDateView.getmClickYear(), monthDateView.getmClickMonth() + 1, monthDateView.getmClickDay());
			getLearningLessonOfDay(date, true);
		}
	}

	/**
	 * 获取共读剧本统计
	 */

	public void getTogetherReadBookStatistic() {
		// Group totals are requested without a date. Only the first item of the decoded list is
		// read.
		String url = "http://api.server.example:83/Reading.svc/getLearningGroupPunchStatisticsInfoV2/" + MainActivity.userId + "/" + mGroupId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;

				dialog.dismiss();

				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap == null)
					return;

				if (!("" + resultMap.get("M")).equals("1001")) {
					CustomToast.showWorningToast(activity, "请求失败！");
					return;
				}
				String data = "" + resultMap.get("J");
				List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

				if (datas == null || datas.size() == 0) {
					return;
				}else{
					// Each number is wrapped in double <big> tags and a colour, then followed by a
					// unit: days for joinDays and punchDays, and people for numberOfParticipants.
					Map<String, Object> vMap = datas.get(0);
					TextView tvTotalJoinDay = (TextView) findViewById(R.id.tvTotalJoinDay);
					tvTotalJoinDay.setText(Html.fromHtml(String.format("<big><big><font weight='normal' color='#62c56d'>%d</font></big></big> 天", JsonUtil.getItemInt(vMap, "joinDays"))));
					
					TextView tvJanchiDay = (TextView) findViewById(R.id.tvJanchiDay);
					tvJanchiDay.setText(Html.fromHtml(String.format("<big><big><font weight='normal' color='#416ce0'>%d</font></big></big> 天", JsonUtil.getItemInt(vMap, "punchDays"))));
					
					TextView tvShequDay = (TextView) findViewById(R.id.tvShequDay);
					tvShequDay.setText(Html.fromHtml(String.format("<big><big><font weight='normal' color='#f4b448'>%d</font></big></big> 人", JsonUtil.getItemInt(vMap, "numberOfParticipants"))));
				}

			}

			@Override
			public void onStart() {
				if (activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				dialog.dismiss();

			}
		});

	}

	// *********************************** 学习动态 *************************************//

	/**
	 * 刷新
	 */
	private void refreshLearningDynamic() {
		// The adapter learns the active feed type before it is emptied and refilled.
		mAdapter.mComeFrom = mBigType;
		// Emptying the adapter makes getCount return 0, so the next request starts at the first
		// page.
		mAdapter.clear();
		getReadTogetherFeed();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Fetches the next page. The offset is how many items the adapter already holds.
		getReadTogetherFeed();
	}

	/**
	 * 动态
	 */
	private void getReadTogetherFeed() {
		// The path ends with the offset and page size. With 20 items loaded, it requests offset 20
		// with a size of 10.
		String url = "http://api.server.example:83/Reading.svc/getLearningGroupPunchFeedV2/" + MainActivity.userId + "/" + mGroupId + "/" + mBigType + "/" + mAdapter.getCount() + "/" + 10;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				// The list's loading state is ended before parsing, so even an unreadable body or
				// a failure status stops the loading indicator.
				endLoad(true);

				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap == null)
					return;

				if (!("" + resultMap.get("M")).equals("1001")) {
					CustomToast.showWorningToast(activity, "请求失败！");
					return;
				}
				String data = "" + resultMap.get("J");
				List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
				if (datas != null) {
					mAdapter.setData(datas);
					// More pages are offered only when a full page of at least 10 items came back.
					// A short page ends bottom loading.
					mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
				}
			}

			@Override
			public void onStart() {
				if (activity == null)
					return;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				endLoad(false);

			}
		});
	}

}
