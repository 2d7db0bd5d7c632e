/*
 * Shows a reading punch-card header above a paged feed list. On create the header is wired up and
 * getPunchCard fetches the punch-card record. On success the first decoded row is stored in
 * mMapPunchCard, the header is redrawn, and onRefresh starts the first feed load. Every request
 * here expects the same reply: a JSON map whose "M" must equal "1001" and whose "J" is decoded as
 * Base64, then GZIP, then UTF-8 JSON into a list of maps. mType selects the feed tab.
 * mFeedRequestId lets a refresh make older feed replies obsolete.
 */
package com.zensavia.readingclub.activity.punchcard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.adapter.ReadTogetherFeedAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class TogetherReadBookActivity extends PullToRefreshBottomLoadActivity {

	/** 坚持读书 */
	public static TogetherReadBookActivity togetherReadBookActivity = null;
	private ReadTogetherFeedAdapter readTogetherFeedAdapter;
	/**
	 * Holds the first row from getReadTogetherInfo or joinReadTogether. doTalk and doPunchCard do
	 * nothing while it is null, and doPunchCard writes punch results back into it.
	 */
	private Map<String, Object> mMapPunchCard;
	private TextView tvNoReaded;
	private View header;
	// 分类
	private int mType = 1;
	/**
	 * Ignores further taps on the punch image while a punch request is in flight. Either callback
	 * resets it.
	 */
	private boolean isDoing = false;
	// 列表请求序号
	private int mFeedRequestId = 0;
	private CheckBox tvItem1;
	private CheckBox tvItem2;
	private CheckBox tvItem3;

	@Override
	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_together_readbook);
		setTitle("坚持读书");
		togetherReadBookActivity = this;
		// The header is inflated without a parent and added before setAdapter, which older
		// ListView versions require.
		header = LayoutInflater.from(this).inflate(R.layout.header_together_readbook, null);
		mLoadListView.addHeaderView(header);
		// 打卡
		tvNoReaded = (TextView) header.findViewById(R.id.tvNoReaded);
		tvItem1 = (CheckBox) header.findViewById(R.id.tvItem1);
		tvItem2 = (CheckBox) header.findViewById(R.id.tvItem2);
		tvItem3 = (CheckBox) header.findViewById(R.id.tvItem3);
		// The adapter starts with mType 1, matching the checkbox checked below.
		readTogetherFeedAdapter = new ReadTogetherFeedAdapter(mType);
		mLoadListView.setAdapter(readTogetherFeedAdapter);
		mLoadListView.setDividerHeight(0);
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setVisibility(View.VISIBLE);
		header.findViewById(R.id.tvFocus).setOnClickListener(this);
		header.findViewById(R.id.tvRecentlyReaded).setOnClickListener(this);
		header.findViewById(R.id.imgPunchCard).setOnClickListener(this);
		header.findViewById(R.id.llWeek).setOnClickListener(this);
		tvItem1.setOnClickListener(this);
		tvItem2.setOnClickListener(this);
		tvItem3.setOnClickListener(this);
		// No feed request is made here; the feed first loads when getPunchCard succeeds and calls
		// onRefresh.
		tvItem1.setChecked(true);
		getPunchCard();
	}

	@Override
	protected void onDestroy() {
		togetherReadBookActivity = null;
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		readTogetherFeedAdapter.mComeFrom = mType;
		// The id is bumped before clearing, so a reply still pending from the previous tab is
		// discarded. Clearing makes getCount return 0, so the next request asks from offset 0.
		mFeedRequestId++;
		readTogetherFeedAdapter.clear();
		getReadTogetherFeed();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// The current adapter count is the offset, so after 10 rows the next page starts at 10.
		getReadTogetherFeed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_right_tv:
				doTalk(v);
				break;
			case R.id.title_left:
				finish();
				break;
			// A CheckBox toggles itself on click, so each case forces an exclusive state;
			// re-tapping the checked tab would otherwise uncheck it. A refresh runs only when the
			// tab actually changes.
			case R.id.tvItem1:
				tvItem1.setChecked(true);
				tvItem2.setChecked(false);
				tvItem3.setChecked(false);
				if (mType != 1) {
					mType = 1;
					onRefresh();
				}
				break;
			case R.id.tvItem2:
				tvItem1.setChecked(false);
				tvItem2.setChecked(true);
				tvItem3.setChecked(false);
				if (mType != 2) {
					mType = 2;
					onRefresh();
				}
				break;
			case R.id.tvItem3:
				tvItem1.setChecked(false);
				tvItem2.setChecked(false);
				tvItem3.setChecked(true);
				if (mType != 3) {
					mType = 3;
					onRefresh();
				}
				break;
			case R.id.imgPunchCard:// 打卡
				doPunchCard();
				break;
			case R.id.tvRecentlyReaded:// 去读书
				doRecordingBook();
				break;
			case R.id.tvFocus:// 加入
				doJoin();
				break;
			case R.id.llWeek:// 统计
				TogetherReadBookStatisticActivity.launch(v.getContext(), TogetherReadBookStatisticActivity.class);
				break;
			default:
				break;
		}

	}

	// 加入
	private void doJoin() {
		// Uses the same reply format as getPunchCard. It redraws the header, but the feed is not
		// reloaded.
		String URL = "http://api.example:83/ReadingChallenge.svc/joinReadTogether/" + MainActivity.userId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, URL, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The activity comes from the base class. Each callback checks it before touching
				// the dialog or the views.
				if (activity != null) {
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						// Prefixing "" turns a missing "M" into the text "null" instead of
						// throwing, so the reply ends in the failure toast.
						String strM = "" + resultMap.get("M");
						if (strM.equals("1001")) {
							String data = "" + resultMap.get("J");
							// The reply is decoded Base64, then GZIP, then UTF-8, then a JSON
							// array of maps; only the first map is used.
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null && datas.size() != 0) {
								mMapPunchCard = datas.get(0);
								refreshPunchCardUI(mMapPunchCard);
							}

						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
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

	private void doRecordingBook() {
		ExitUtil.getInstance().launchMain(1, false);
	}

	// 讨论
	private void doTalk(View v) {
		if (mMapPunchCard != null) {
			// The topic id comes from the punch-card record; -1 and an empty string fill the
			// remaining launch arguments.
			DiscussDetailsActivity.launch(v.getContext(), DiscussDetailsActivity.class, JsonUtil.getItemInt(mMapPunchCard, "topicId"), -1, "");
		}
	}

	// 打卡
	private void doPunchCard() {
		if (mMapPunchCard != null && !isDoing) {
			isDoing = true;
			final String strDate = JsonUtil.getItemString(mMapPunchCard, "date");
			// The request carries the user id and the record's date. The server's punchFlag reply
			// decides whether the toast reports punching or cancelling, so the same tap toggles
			// the day.
			String URL = "http://api.example:83/ReadingChallenge.svc/punchV2/" + MainActivity.userId + "/" + strDate;
			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, URL, new JsonObject().toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity != null) {
						isDoing = false;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String strM = "" + resultMap.get("M");
							if (strM.equals("1001")) {
								String data = "" + resultMap.get("J");
								List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
										Base64.decode(data), "UTF-8"));
								if (datas != null && datas.size() != 0) {

									Map<String, Object> vPunchV2Result = datas.get(0);
									// Only these three fields are merged, so joinFlag, date and
									// dayOfTheWeek keep their values from the earlier record.
									mMapPunchCard.put("punchDays", JsonUtil.getItemInt(vPunchV2Result, "punchDays"));
									mMapPunchCard.put("punchFlag", JsonUtil.getItemInt(vPunchV2Result, "punchFlag"));
									mMapPunchCard.put("thisWeekPunch", JsonUtil.getItemString(vPunchV2Result, "thisWeekPunch"));
									int punchFlag = JsonUtil.getItemInt(vPunchV2Result, "punchFlag");
									CustomToast.showRightToast(activity, punchFlag == 1 ? "今日打卡成功" : "已取消今日打卡");
									refreshPunchCardUI(mMapPunchCard);
								}
							} else {
								CustomToast.showWorningToast(activity, "请求失败！");
							}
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
						isDoing = false;
						dialog.dismiss();
					}
				}
			});
		}

	}

	// 获取打卡信息
	public void getPunchCard() {
		String URL = "http://api.example:83/ReadingChallenge.svc/getReadTogetherInfo/" + MainActivity.userId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, URL, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String strM = "" + resultMap.get("M");
						if (strM.equals("1001")) {
							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null && datas.size() != 0) {
								mMapPunchCard = datas.get(0);
								refreshPunchCardUI(mMapPunchCard);
								// The feed is first loaded here, so the list stays empty until the
								// punch info request succeeds.
								onRefresh();
							}

						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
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

	private void refreshPunchCardUI(Map<String, Object> mapPunchCard) {
		if (mapPunchCard != null) {
			int joinFlag = JsonUtil.getItemInt(mapPunchCard, "joinFlag");
			// Both panels are hidden first so that exactly one is visible afterwards. If joinFlag
			// is 0, the join panel with the participant count is shown; any other value shows the
			// punch panel.
			header.findViewById(R.id.llNoPunchCard).setVisibility(View.GONE);
			header.findViewById(R.id.llPunchCard).setVisibility(View.GONE);
			if (joinFlag == 0) {
				header.findViewById(R.id.llNoPunchCard).setVisibility(View.VISIBLE);
				int numberOfParticipants = JsonUtil.getItemInt(mapPunchCard, "numberOfParticipants");
				((TextView) header.findViewById(R.id.tvNoPunchCardContent)).setText((Html.fromHtml(String.format(
						"争取每天陪孩子读书30分钟<br/>已有<font color='#1ecd7b'>%d</font>人参与", numberOfParticipants))));
			} else {
				header.findViewById(R.id.llPunchCard).setVisibility(View.VISIBLE);
				// 日期
				String strDate = JsonUtil.getItemString(mapPunchCard, "date");
				if (!TextUtils.isEmpty(strDate)) {
					// The date is split on "-", and its first three parts fill the year, month and
					// day template in order.
					String[] dates = strDate.split("-");
					String strDealDate = String.format("%s年%s月%s日", dates[0], dates[1], dates[2]);
					((TextView) header.findViewById(R.id.tvDate)).setText(strDealDate);
				}
				// 打卡标志
				int punchFlag = JsonUtil.getItemInt(mapPunchCard, "punchFlag");
				ImageView imgPunchCard = (ImageView) header.findViewById(R.id.imgPunchCard);
				imgPunchCard.setImageDrawable(getResources().getDrawable(
						punchFlag == 1 ? R.drawable.punch_card_selected : R.drawable.punch_card_default));
				header.findViewById(R.id.tvRecentlyReaded).setVisibility(punchFlag == 1 ? View.VISIBLE : View.GONE);
				tvNoReaded.setVisibility(punchFlag == 1 ? View.GONE : View.VISIBLE);
				// 本周打卡分区
				int dayOfTheWeek = JsonUtil.getItemInt(mapPunchCard, "dayOfTheWeek");
				String thisWeekPunch = JsonUtil.getItemString(mapPunchCard, "thisWeekPunch");
				// thisWeekPunch holds comma-separated integer flags, and position i drives
				// tvWeek(i+1). For "1,0,1", the first and third days get the selected calendar
				// icon and the second gets the default one. The day equal to dayOfTheWeek is
				// coloured green, and the others light gray.
				String[] weeks = thisWeekPunch.split(",");
				for (int i = 0; i < weeks.length; i++) {
					int intSelected = Integer.parseInt(weeks[i]);
					TextView tvWeek = (TextView) header.findViewById(getWeekText(i + 1));
					tvWeek.setTextColor(tvWeek.getResources().getColor(
							dayOfTheWeek == i + 1 ? R.color.punch_card_green : R.color.text_light_gray));
					Drawable drawable = getResources().getDrawable(
							intSelected == 1 ? R.drawable.calendar_selected : R.drawable.calendar_default);
					// setCompoundDrawables draws nothing without bounds, unlike the
					// WithIntrinsicBounds variant, so the bounds are set to the minimum size
					// first.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					tvWeek.setCompoundDrawables(null, null, null, drawable);
					tvWeek.setCompoundDrawablePadding(SystemUtils.dipToPixel(tvWeek.getContext(), 10));
				}

				// 共坚持多少天
				int punchDays = JsonUtil.getItemInt(mapPunchCard, "punchDays");
				((TextView) header.findViewById(R.id.tvAllWeek)).setText(String.format("已坚持%d天", punchDays));

			}
		}
	}

	private int getWeekText(int index) {
		// Indexes 1 to 6 pick their own view, and any other value falls through to tvWeek7.
		return index == 1 ? R.id.tvWeek1 : index == 2 ? R.id.tvWeek2 : index == 3 ? R.id.tvWeek3 : index == 4 ? R.id.tvWeek4
				: index == 5 ? R.id.tvWeek5 : index == 6 ? R.id.tvWeek6 : R.id.tvWeek7;
	}




	// 获取当前页数列表
	private void getReadTogetherFeed() {
		// Maps the tab index to a server type: 1 gives 1, 2 gives 3, and 3 gives 2. Any other
		// mType keeps 1.
		int vBackType = 1;
		switch (mType) {
			case 1:
				vBackType = 1;
				break;
			case 2:
				vBackType = 3;
				break;
			case 3:
				vBackType = 2;
				break;
		}
		final int vRequestId = mFeedRequestId;
		// The path ends with the offset, equal to the current adapter count, and a page size of
		// 10.
		String URL = "http://api.example:83/ReadingChallenge.svc/getReadTogetherFeed/" + MainActivity.userId + "/"
				+ vBackType + "/" + readTogetherFeedAdapter.getCount() + "/10";
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, URL, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A stale reply returns before endLoad, so it neither stops the loading state nor
				// adds rows.
				if (activity != null && vRequestId == mFeedRequestId) {
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String strM = "" + resultMap.get("M");
						if (strM.equals("1001")) {
							String data = "" + resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null) {
								readTogetherFeedAdapter.setData(datas);
								// Paging continues only when a full page of 10 rows arrives. For
								// example, 7 rows turns bottom loading off.
								mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}

			@Override
			public void onStart() {
				// Feed loads show no dialog; the refresh indicator is set in onRefresh and ended
				// through endLoad.
				if (activity != null) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity != null) {
					// A failure also ends the loading state, passing false where a success passes
					// true.
					endLoad(false);
				}
			}
		});
	}

}
