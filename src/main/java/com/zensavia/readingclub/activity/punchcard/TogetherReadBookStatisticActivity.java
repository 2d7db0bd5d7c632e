/*
 * Shows the user's reading statistics: a month calendar with the days they read marked, plus three
 * totals. onCreate formats today's date and starts two independent GET requests, one for the
 * month's reading days and one for the totals. Each request shows its own loading dialog in
 * onStart and dismisses it on success or failure. A reply is a map whose "M" entry must equal
 * "1001"; its "J" entry is Base64 text of GZIP-compressed JSON, which is decoded, inflated as
 * UTF-8 and parsed into a list of maps. The calendar views are looked up only inside the first
 * month reply, so every later call with isFirst false relies on that earlier lookup.
 */
package com.zensavia.readingclub.activity.punchcard;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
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

public class TogetherReadBookStatisticActivity extends BaseActivity{
	
	/**
	 * Set to the running instance in onCreate and reset to null in onDestroy, so it is null
	 * whenever no instance is alive.
	 */
	public static TogetherReadBookStatisticActivity togetherReadBookStatisticActivity;
	
	/**
	 * Stay null until the first successful getPunchOfMonth call with isFirst true binds them.
	 */
	private LinearLayout ll_left, ll_right;
	private MonthDateView monthDateView;
	private TextView tv_date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_together_readbook_statistic);
		setTitle("读书统计");
		togetherReadBookStatisticActivity = this;
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);
		
		// Gives a zero-padded year-month-day string, which getPunchOfMonth appends to the request
		// path.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date=sdf.format(new Date());
		
		getPunchOfMonth(date , true);
		getTogetherReadBookStatistic();
	
	}
	
	/**
	 * Forwards the left and right arrow clicks to the calendar view. It may run only after the
	 * view lookups in getPunchOfMonth, because these fields are null before then.
	 */
	private void setOnlistener(){
		ll_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				monthDateView.onLeftClick(v);
			}
		});
		ll_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				monthDateView.onRightClick(v);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		togetherReadBookStatisticActivity = null; 
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Only the title's back view is handled; clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.title_left:
			this.finish();
			break;
		}
	}
	
	
	/**
	 * Requests the days read in the month containing date; the user id and the date both go into
	 * the path. isFirst must be true on the first call so the calendar views get bound.
	 */
	public void getPunchOfMonth(String date , boolean isFirst){
		String url = "http://api.example:83/ReadingChallenge.svc/getPunchOfMonthV2/" + MainActivity.userId + "/" + date;
		final Dialog dialog = Const.createAnimationDailog(this);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(TogetherReadBookStatisticActivity.this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Each callback does nothing while the inherited activity field is null.
				if (activity != null) {
				dialog.dismiss();
				Map<String, Object> vMap = JsonUtil.jsonToMap(responseInfo.result);
				if (vMap != null) {
					if (("" + vMap.get("M")).equals("1001")) {
						String datas = "" + vMap.get("J");
						// Same decode chain as every request here: Base64 first, then GZIP, then
						// JSON.
						List<Map<String, Object>> vReadeds = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(datas), "UTF-8"));
						List<Integer> list=new ArrayList<Integer>();
						if(vReadeds!=null&&vReadeds.size()>0){
							// The first element's "name" holds comma-separated day numbers, e.g.
							// "3,7,12" becomes [3, 7, 12]. An empty or missing name, or an empty
							// reply, leaves the list empty.
							String strName=JsonUtil.getItemString(vReadeds.get(0), "name");
							if(!TextUtils.isEmpty(strName)){
								String[] vReadedAll=strName.split(",");
								for (String item : vReadedAll) {
									list.add(Integer.parseInt(item));
								}
							}
						}
						// The views are bound here, not in onCreate, so the calendar is wired up
						// only once a valid reply has arrived.
						if(isFirst){
							ll_left=(LinearLayout) findViewById(R.id.ll_left);
							ll_right=(LinearLayout) findViewById(R.id.ll_right);
							monthDateView = (MonthDateView)findViewById(R.id.monthDateView);
							tv_date=(TextView) findViewById(R.id.date_text);
							monthDateView.setTextView(tv_date,null);
							setOnlistener();
						}
						// Runs on every matching reply, even with an empty list, so the calendar
						// is always given the latest set of read days.
						monthDateView.setDaysHasReaded(list,1,0);
						
					} else {
						// A "M" value other than "1001" shows a toast. A reply that does not parse
						// to a map shows nothing, though the dialog is already closed.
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
	
	/**
	 * Fetches the user's totals for joined days, punch days and participants, and writes them into
	 * three text views.
	 */
	public void getTogetherReadBookStatistic(){
		String url = "http://api.example:83/ReadingChallenge.svc/getReadTogetherStatisticsInfo/" + MainActivity.userId;
		final Dialog dialog = Const.createAnimationDailog(this);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(TogetherReadBookStatisticActivity.this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
				dialog.dismiss();
				Map<String, Object> vMap = JsonUtil.jsonToMap(responseInfo.result);
				if (vMap != null) {
					if (("" + vMap.get("M")).equals("1001")) {
						String datas = "" + vMap.get("J");
						List<Map<String, Object>> data = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(datas), "UTF-8"));
						// An empty or unparsable list returns early and leaves the three views
						// showing what they had before.
						if(data==null||data.size()==0){
							return;
						}
						Map<String, Object> vData = data.get(0);
						//加入天数
						TextView tvTotalJoinDay=(TextView) findViewById(R.id.tvTotalJoinDay);
						// The integer is formatted with %d inside HTML, and the double big tag
						// enlarges it ahead of the unit. For example, joinDays 12 renders as an
						// enlarged coloured "12" followed by " 天".
						tvTotalJoinDay.setText(Html.fromHtml(String.format("<big><big><font weight='normal' color='#62c56d'>%d</font></big></big> 天", JsonUtil.getItemInt(vData, "joinDays"))));
						//打卡天数
						TextView tvJanchiDay=(TextView) findViewById(R.id.tvJanchiDay);
						tvJanchiDay.setText(Html.fromHtml(String.format("<big><big><font weight='normal' color='#416ce0'>%d</font></big></big> 天", JsonUtil.getItemInt(vData, "punchDays"))));
						//参与人数
						TextView tvShequDay=(TextView) findViewById(R.id.tvShequDay);
						tvShequDay.setText(Html.fromHtml(String.format("<big><big><font weight='normal' color='#f4b448'>%d</font></big></big> 人", JsonUtil.getItemInt(vData, "numberOfParticipants"))));
						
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

}
