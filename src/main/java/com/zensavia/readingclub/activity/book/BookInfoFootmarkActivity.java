/*
 * Loads one book's reading footprints for the current user and renders them as a vertical
 * timeline. onCreate wires the views and calls getReadingFootprintInfo, whose GET callback unpacks
 * the response and hands the first record to bindData. bindData fills the per-child reading
 * summary, as a single block for one child or a grid for several. It then passes the footmark list
 * to bindFootmarkDetail, which inflates alternating left and right rows into llFootmarks, with
 * labels from geneFootmarkType and icons from geneFootmarkImage. A progress dialog is shown from
 * the request's onStart and dismissed on success or failure.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.FootmarkChildAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class BookInfoFootmarkActivity extends BaseBackActivity {
	
	private int mBookId;
	
	private View vFootSplit;
	private LinearLayout llOneChild;
	private TextView tvChildName, tvReadTimes, tvReadDate;
	private ImageView ivStart;
	private GridView mGridView;
	private FootmarkChildAdapter adpater;
	
	private LinearLayout llFootmarks;
	private LinearLayout llNoData;
	
	/**
	 * Starts this screen with the book id in the "bookId" extra, which onCreate reads back.
	 */
	public static void launch(Context cxt, int bookId) {
		Intent intent = new Intent(cxt, BookInfoFootmarkActivity.class);
		intent.putExtra("bookId", bookId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_info_footmark);
		setTitle("阅读足迹");
		
		// The current field value, 0, is the fallback when the extra is absent.
		mBookId = getIntent().getIntExtra("bookId", mBookId);
		
		vFootSplit = findViewById(R.id.vFootSplit);
		llOneChild = (LinearLayout) findViewById(R.id.llOneChild);
		tvChildName = (TextView) findViewById(R.id.tvChildName);
		tvReadTimes = (TextView) findViewById(R.id.tvReadTimes);
		tvReadDate = (TextView) findViewById(R.id.tvReadDate);
		ivStart = (ImageView) findViewById(R.id.ivStart);
		mGridView = (GridView) findViewById(R.id.gridview);
		// The grid adapter is attached empty; bindData fills it only when more than one child
		// record arrives.
		adpater = new FootmarkChildAdapter();
		mGridView.setAdapter(adpater);
		llFootmarks = (LinearLayout) findViewById(R.id.llFootmarks);
		llNoData = (LinearLayout) findViewById(R.id.llNoData);
		
		// The request is sent after every view has been looked up, because its callback writes
		// into them.
		getReadingFootprintInfo();
	}
	
	@SuppressWarnings("unchecked")
	private void bindData(Map<String, Object> map) {
		// Both lists arrive as JSON strings nested inside the record and are parsed separately.
		List<Map<String, Object>> listChilds = JsonUtil.jsonToList(JsonUtil.getItemString(map, "readCountAndTimeArrayJson"));
		List<Map<String, Object>> listFootmarks = JsonUtil.jsonToList(JsonUtil.getItemString(map, "footmarkKeyValuesArrayJson"));
		
		// With no footmarks the empty-state view is shown and the child summary is skipped as
		// well, even if child records exist.
		if(listFootmarks == null || listFootmarks.size() == 0) {
			llNoData.setVisibility(View.VISIBLE);
			return;
		}
		
		llNoData.setVisibility(View.GONE);
		
		// Both child views start hidden so that one of them, or neither, is turned on below
		// depending on the child count.
		llOneChild.setVisibility(View.GONE);
		mGridView.setVisibility(View.GONE);
		// The divider above the timeline appears only when at least one child record exists.
		vFootSplit.setVisibility((listChilds == null || listChilds.size() == 0) ? View.GONE : View.VISIBLE);
		ivStart.setVisibility(View.VISIBLE);
		if(listChilds != null) {
			if(listChilds.size() == 1){
				llOneChild.setVisibility(View.VISIBLE);
				
				tvChildName.setText(JsonUtil.getItemString(listChilds.get(0), "childName"));
				tvReadTimes.setText(String.format("标记读过%d次", JsonUtil.getItemInt(listChilds.get(0), "readCount")));
				// Dashes in the times become dots; when begin and end are then equal a single
				// value is shown, otherwise "begin - end".
				String strBeginTime = JsonUtil.getItemString(listChilds.get(0), "beginTime").replace('-', '.');
				String strEndTime = JsonUtil.getItemString(listChilds.get(0), "endTime").replace('-', '.');
				tvReadDate.setText(strBeginTime.equals(strEndTime) ? strBeginTime : String.format("%s - %s", strBeginTime, strEndTime));
			}
			else if(listChilds.size() > 1){
				// Two or more children are shown as grid cells through the adapter instead of the
				// single-child block.
				mGridView.setVisibility(View.VISIBLE);
				adpater.setData(listChilds);
			}
		}
		
		bindFootmarkDetail(listFootmarks);
	}
	
	@SuppressWarnings("unchecked")
	private void getReadingFootprintInfo() {
		// The user id and book id are path segments; the request carries an empty JSON object as
		// its body.
		String url = "http://www.service.example:83/Reading.svc/getReadingFootprintInfo/" + MainActivity.userId + "/" + mBookId;
		JsonObject jsonObject = new JsonObject();
		// The dialog is created before sending so onStart can show it and both onSuccess and
		// onFailure can dismiss the same instance.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// When activity is null the callback returns without touching the views or the
				// dialog.
				if(activity == null) return;
				dialog.dismiss();
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					// Only an M value of 1001 leads to parsing; any other value shows the failure
					// toast, and a null result map does nothing.
					if (("" + resultMap.get("M")).equals("1001")) {
						String data = "" + resultMap.get("J");
						// J holds Base64 text that is decoded, gunzipped as UTF-8 and parsed as a
						// JSON list; only its first element is bound, and an empty or null list
						// leaves the screen unchanged.
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
						if(datas != null && datas.size() > 0) {
							bindData(datas.get(0));
						}
					} else {
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}
			}

			@Override
			public void onStart() {
				if(activity != null) dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity == null) return;
				// A failed request only closes the dialog; no message is shown and the views keep
				// their initial state.
				dialog.dismiss();
			}
		});
	}
	
	/*************************** 阅读足迹图标和其他评论、摘录、书单等 ***************************/
	@SuppressWarnings("unchecked")
	private void bindFootmarkDetail(List<Map<String, Object>> listFootmarks) {
		// Existing rows are removed first so binding again does not duplicate the timeline.
		llFootmarks.removeAllViews();
		
		int size = listFootmarks.size();
		for(int i = 0; i < size; ++i) {
			// Index parity picks the side: indexes 0, 2, 4 use the left layouts and 1, 3, 5 the
			// right ones, and the repeat rows below follow the same side.
			boolean evenRow = i % 2 == 0;	// 奇数行
			Map<String, Object> item = listFootmarks.get(i);
			// The day is zero-padded and doubly enlarged before the month; e.g. day 5, month 3
			// yields "<big><big>05</big></big>3月", which Html.fromHtml then renders.
			String strDate = String.format("<big><big>%02d</big></big>%d月", JsonUtil.getItemInt(item, "day"), JsonUtil.getItemInt(item, "month"));
			int yearFlag = JsonUtil.getItemInt(item, "yearFlag");
			String year = JsonUtil.getItemInt(item, "year") + "年";
			List<Map<String, Object>> listTypes = JsonUtil.jsonToList(JsonUtil.getItemString(item, "footmarkValuesJson"));
			RelativeLayout rowRL = (RelativeLayout) LayoutInflater.from(this).inflate(evenRow ? R.layout.footmark_item_left : R.layout.footmark_item_right, null);
			
			TextView tvYear = (TextView) rowRL.findViewById(R.id.tvYear);
			TextView tvVLine = (TextView) rowRL.findViewById(R.id.tvVLine);
			// The year label and its connecting line appear only when yearFlag equals 1, so the
			// year is printed only on rows carrying that flag.
			tvYear.setVisibility(yearFlag == 1 ? View.VISIBLE : View.GONE);
			tvVLine.setVisibility(yearFlag == 1 ? View.VISIBLE : View.GONE);
			tvYear.setText(year);
			
			TextView tvDate = (TextView) rowRL.findViewById(R.id.tvDate);
			tvDate.setText(Html.fromHtml(strDate));
			ImageView ivFootmark = (ImageView) rowRL.findViewById(R.id.ivFootmark);
			// Icons cycle through 14 drawables by row index.
			ivFootmark.setImageResource(geneFootmarkImage(i));
			// The first entry of footmarkValuesJson is drawn in the main row; when that list is
			// null or empty the row keeps the type and comment views as inflated.
			if(listTypes != null && listTypes.size() > 0) {
				Map<String, Object> typeMap = listTypes.get(0);
				// Type 3 shows a rating bar set from star instead of a text label; every other
				// type gets its text from geneFootmarkType.
				int type = JsonUtil.getItemInt(typeMap, "type");
				TextView tvFootmarkType = (TextView) rowRL.findViewById(R.id.tvFootmarkType);
				LinearLayout llFootmarkComment = (LinearLayout) rowRL.findViewById(R.id.llFootmarkComment);
				// 是否是评论
				if(type == 3) {
					tvFootmarkType.setVisibility(View.GONE);
					llFootmarkComment.setVisibility(View.VISIBLE);
					RatingBar rbar1 = (RatingBar) rowRL.findViewById(R.id.rbar1);
					rbar1.setRating(JsonUtil.getItemInt(typeMap, "star"));
					
				} else {
					tvFootmarkType.setVisibility(View.VISIBLE);
					llFootmarkComment.setVisibility(View.GONE);
					tvFootmarkType.setText(geneFootmarkType(typeMap));
				}
			}
			llFootmarks.addView(rowRL);
			
			
			// 合并后重复单元
			if(listTypes != null && listTypes.size() > 1) {
				// Each further entry from index 1 gets its own repeat row under the main row, with
				// the same type-3 versus text handling.
				for(int j = 1; j < listTypes.size(); ++j) {
					RelativeLayout rowRepeatRL = (RelativeLayout) LayoutInflater.from(this).inflate(evenRow ? R.layout.footmark_item_repeat_left : R.layout.footmark_item_repeat_right, null);
					Map<String, Object> typeMap = listTypes.get(j);
					int type = JsonUtil.getItemInt(typeMap, "type");
					TextView tvFootmarkType = (TextView) rowRepeatRL.findViewById(R.id.tvFootmarkType);
					LinearLayout llFootmarkComment = (LinearLayout) rowRepeatRL.findViewById(R.id.llFootmarkComment);
					// 是否是评论
					if(type == 3) {
						tvFootmarkType.setVisibility(View.GONE);
						llFootmarkComment.setVisibility(View.VISIBLE);
						RatingBar rbar1 = (RatingBar) rowRepeatRL.findViewById(R.id.rbar1);
						rbar1.setRating(JsonUtil.getItemInt(typeMap, "star"));
					} else {
						tvFootmarkType.setVisibility(View.VISIBLE);
						llFootmarkComment.setVisibility(View.GONE);
						tvFootmarkType.setText(geneFootmarkType(typeMap));
					}
					llFootmarks.addView(rowRepeatRL);
				}
			}
			
			// 加分割线
			LinearLayout lineLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.footmark_item_split, null);
			// A split view closes every footmark group, including the last one.
			llFootmarks.addView(lineLL);
		}
		
	}
	
	/**
	 * Maps a footmark type code to its label; type 4 prefixes the child name cut by
	 * StringUtil.getLimitSubString with limit 10, and any code outside 1 to 6 returns an empty
	 * string.
	 */
	private String geneFootmarkType(Map<String, Object> map) {
		int type = JsonUtil.getItemInt(map, "type");
		String strChildName = StringUtil.getLimitSubString(JsonUtil.getItemString(map, "childName"), 10);
		String str = "";
		switch (type) {
			case 1:
				str = "加入收藏";
				break;
			case 2:
				str = "放入我家的书";
				break;
			case 3:
				str = "评价";
				break;
			case 4:
				str = strChildName + "读过";
				break;
			case 5:
				str = "放入书单";
				break;
			case 6:
				str = "完善图书被采用";
				break;
			default:
				break;
		}
		return str;
	}
	
	private int geneFootmarkImage(int row) {
		// For non-negative rows the index is 0 to 13, so each row hits a case; e.g. row 15 gives
		// index 1 and footmark1, restarting the cycle every 14 rows.
		int index = row % 14;
		int resid = 0;
		switch (index) {
			case 0:
				resid = R.drawable.footmark0;
				break;
			case 1:
				resid = R.drawable.footmark1;
				break;
			case 2:
				resid = R.drawable.footmark2;
				break;
			case 3:
				resid = R.drawable.footmark3;
				break;
			case 4:
				resid = R.drawable.footmark4;
				break;
			case 5:
				resid = R.drawable.footmark5;
				break;
			case 6:
				resid = R.drawable.footmark6;
				break;
			case 7:
				resid = R.drawable.footmark7;
				break;
			case 8:
				resid = R.drawable.footmark8;
				break;
			case 9:
				resid = R.drawable.footmark9;
				break;
			case 10:
				resid = R.drawable.footmark10;
				break;
			case 11:
				resid = R.drawable.footmark11;
				break;
			case 12:
				resid = R.drawable.footmark12;
				break;
			case 13:
				resid = R.drawable.footmark13;
			default:
				break;
		}
		return resid;
	}
	
}
