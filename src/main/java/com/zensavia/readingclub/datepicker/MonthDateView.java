/*
 * Draws one month of punch-card days and loads each month's punched days from the server as the
 * user pages through months. onDraw and onTouchEvent share the same grid arithmetic, so a tap on a
 * drawn day's cell maps back to that same day number. A tap updates the ringed day and the clicked
 * date, refreshes the optional date and weekday labels and calls the DateClick listener. Paging
 * with onLeftClick or onRightClick clears the marks and redraws. It then fetches with the type and
 * group id last set through setDaysHasReaded and drops replies for months no longer shown.
 */
package com.zensavia.readingclub.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 打卡月历: one month in a 6 x 7 grid from Sunday, the punched days in red circles, today in red
 * and the tapped day ringed. The left and right arrows go to the previous and next month and load
 * that month's punched days: the user's own (type 1) or a learning group's (type 2).
 */
public class MonthDateView extends View {

	/**
	 * Called after each tap on a valid day; the date is then read through the getmClick getters.
	 */
	public interface DateClick {
		public void onClickOnDate();
	}

	private static final int NUM_COLUMNS = 7;
	private static final int NUM_ROWS = 6;

	private int mDayColor = Color.parseColor("#333333");
	private int mCircleColor = Color.parseColor("#ff5a5f");
	private int mDaySize = 14;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Month shown (zero-based month), and the tapped day in it, 0 when none. */
	private int mSelYear, mSelMonth, mSelDay;
	/** Date last tapped (zero-based month); today at the start. */
	private int mClickYear, mClickMonth, mClickDay;
	/**
	 * Today as read at construction; these values are final and do not change while the view
	 * lives.
	 */
	private final int mCurYear, mCurMonth, mCurDay;

	/**
	 * Day numbers of the shown month to fill; onDraw checks contains for each day.
	 */
	private List<Integer> daysHasReaded = new ArrayList<Integer>();
	/**
	 * A value of 2 selects the learning-group request and any other value the user's own; it is
	 * set only through setDaysHasReaded.
	 */
	private int mType;
	private int mGroupId;
	private TextView tvDate;
	private TextView tvWeek;
	private DateClick dateClick;
	private float mDownX, mDownY;

	public MonthDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Calendar calendar = Calendar.getInstance();
		mCurYear = mSelYear = mClickYear = calendar.get(Calendar.YEAR);
		mCurMonth = mSelMonth = mClickMonth = calendar.get(Calendar.MONTH);
		mCurDay = mSelDay = mClickDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int columnSize = getWidth() / NUM_COLUMNS;
		int rowSize = getHeight() / NUM_ROWS;
		// Circles take 40% of the smaller cell side: 140 × 100 px cells give a radius of 40.
		float radius = Math.min(columnSize, rowSize) * 0.4f;
		mPaint.setTextSize(mDaySize * getResources().getDisplayMetrics().scaledDensity);
		int monthDays = DateUtils.getMonthDays(mSelYear, mSelMonth);
		int weekNumber = DateUtils.getFirstDayWeek(mSelYear, mSelMonth);
		for (int day = 1; day <= monthDays; day++) {
			// weekNumber is 1 for Sunday, so the grid starts on Sunday. In a month starting on
			// Wednesday (4), day 1 lands at column 3, row 0 and day 30 at column 4, row 4. The
			// largest index is 31 + 7 - 2 = 36, which is row 5, so six rows always suffice.
			int column = (day + weekNumber - 2) % NUM_COLUMNS;
			int row = (day + weekNumber - 2) / NUM_COLUMNS;
			float cx = column * columnSize + columnSize / 2f;
			float cy = row * rowSize + rowSize / 2f;
			boolean readed = daysHasReaded.contains(day);
			if (readed) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(mCircleColor);
				canvas.drawCircle(cx, cy, radius, mPaint);
			}
			if (day == mSelDay) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
				// On a punched day the ring uses the day color so it shows against the filled red
				// circle.
				mPaint.setColor(readed ? mDayColor : mCircleColor);
				canvas.drawCircle(cx, cy, radius, mPaint);
			}
			boolean today = mSelYear == mCurYear && mSelMonth == mCurMonth && day == mCurDay;
			mPaint.setStyle(Paint.Style.FILL);
			// Punched days get white text, otherwise today is red, otherwise the day color.
			mPaint.setColor(readed ? Color.WHITE : today ? mCircleColor : mDayColor);
			String dayString = String.valueOf(day);
			// The x offset centres the text horizontally; subtracting half of ascent plus descent
			// centres it vertically on cy.
			canvas.drawText(dayString, cx - mPaint.measureText(dayString) / 2,
					cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			// Returning true on the down event is what makes the view receive the matching up
			// event.
			return true;
		case MotionEvent.ACTION_UP:
			int columnSize = getWidth() / NUM_COLUMNS;
			int rowSize = getHeight() / NUM_ROWS;
			// Before layout the cell sizes are zero, and the divisions below would fail.
			if (columnSize == 0 || rowSize == 0) {
				break;
			}
			int column = (int) (mDownX / columnSize);
			int row = (int) (mDownY / rowSize);
			// Only a tap that lifts in the same cell it went down in counts; a drag across cells
			// is ignored.
			if (column != (int) (event.getX() / columnSize) || row != (int) (event.getY() / rowSize)) {
				break;
			}
			// This inverts onDraw's placement. Column 4, row 4 in a month starting on Wednesday
			// (4) gives 28 + 4 - 4 + 2 = 30. Cells before day 1 or after the last day fall outside
			// the range and are ignored.
			int day = row * NUM_COLUMNS + column - DateUtils.getFirstDayWeek(mSelYear, mSelMonth) + 2;
			if (day >= 1 && day <= DateUtils.getMonthDays(mSelYear, mSelMonth)) {
				mSelDay = day;
				mClickYear = mSelYear;
				mClickMonth = mSelMonth;
				mClickDay = day;
				setTextViews();
				invalidate();
				if (dateClick != null) {
					dateClick.onClickOnDate();
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * tvDate shows the month, as 2017年5月; tvWeek (may be null) the weekday of the tapped day.
	 */
	public void setTextView(TextView tvDate, TextView tvWeek) {
		this.tvDate = tvDate;
		this.tvWeek = tvWeek;
		setTextViews();
	}

	private void setTextViews() {
		if (tvDate != null) {
			// The month is stored zero-based, hence the +1.
			tvDate.setText(mSelYear + "年" + (mSelMonth + 1) + "月");
		}
		if (tvWeek != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(mClickYear, mClickMonth, mClickDay);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 of the string is Sunday.
			tvWeek.setText("星期" + "日一二三四五六".charAt(calendar.get(Calendar.DAY_OF_WEEK) - 1));
		}
	}

	/**
	 * The punched days of the month shown; type 1 for the user's own punches, 2 for the learning
	 * group groupId. The two decide what later months load.
	 */
	public void setDaysHasReaded(List<Integer> daysHasReaded, int type, int groupId) {
		// A null list becomes an empty one, so onDraw's contains never sees null.
		this.daysHasReaded = daysHasReaded != null ? daysHasReaded : new ArrayList<Integer>();
		this.mType = type;
		this.mGroupId = groupId;
		invalidate();
	}

	public void setDateClick(DateClick dateClick) {
		this.dateClick = dateClick;
	}

	public void onLeftClick(View v) {
		// January steps back to December of the previous year; onRightClick mirrors this from
		// December to January.
		showMonth(mSelMonth == 0 ? mSelYear - 1 : mSelYear, mSelMonth == 0 ? 11 : mSelMonth - 1);
	}

	public void onRightClick(View v) {
		showMonth(mSelMonth == 11 ? mSelYear + 1 : mSelYear, mSelMonth == 11 ? 0 : mSelMonth + 1);
	}

	private void showMonth(int year, int month) {
		mSelYear = year;
		mSelMonth = month;
		// The tapped day stays ringed only in its own month.
		mSelDay = (year == mClickYear && month == mClickMonth) ? mClickDay : 0;
		// Old marks are cleared at once so the new month is not drawn with the previous month's
		// days while loading.
		daysHasReaded = new ArrayList<Integer>();
		setTextViews();
		invalidate();
		getPunchOfMonth();
	}

	/**
	 * Loads the punched days of the month shown; the reply's first item names them as "1,5,12".
	 */
	private void getPunchOfMonth() {
		// The month is captured so the reply can be checked against what is shown when it arrives.
		final int year = mSelYear;
		final int month = mSelMonth;
		// Year 2017 with month 4 (May) gives 2017-05-01.
		String date = String.format("%d-%02d-01", year, month + 1);
		String url = mType == 2
				? "http://www.readingclub.example:83/Reading.svc/getLearningGroupPunchOfMonthV2_2/"
						+ MainActivity.userId + "/" + mGroupId + "/" + date
				: "http://www.readingclub.example:83/ReadingChallenge.svc/getPunchOfMonthV2/"
						+ MainActivity.userId + "/" + date;
		XutilsHttpClient.sendHttpJson(getContext(), HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// A reply for a month that is no longer shown is dropped.
						if (resultMap == null || !("" + resultMap.get("M")).equals("1001") || year != mSelYear
								|| month != mSelMonth) {
							return;
						}
						// J holds Base64 text of gzip-compressed JSON; the decoded list's first
						// item carries the day names.
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						List<Integer> list = new ArrayList<Integer>();
						if (datas != null && datas.size() > 0) {
							String strName = JsonUtil.getItemString(datas.get(0), "name");
							if (!TextUtils.isEmpty(strName)) {
								for (String item : strName.split(",")) {
									list.add(Integer.parseInt(item));
								}
							}
						}
						// Passing the current type and group id leaves them unchanged and triggers
						// the redraw.
						setDaysHasReaded(list, mType, mGroupId);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failure for a month the user has already left shows no message.
						if (year == mSelYear && month == mSelMonth) {
							CustomToast.showWorningToast(getContext(), "打卡记录加载失败");
						}
					}
				});
	}

	public int getmSelDay() {
		return mSelDay;
	}

	public int getmClickYear() {
		return mClickYear;
	}

	public int getmClickMonth() {
		return mClickMonth;
	}

	public int getmClickDay() {
		return mClickDay;
	}
}
