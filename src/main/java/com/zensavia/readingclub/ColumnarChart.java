/*
 * Draws one bar per month from the list given to setMonthsArray. The width is split into equal
 * slots, and each bar is half a slot wide, centred in its slot. Each bar rises from a baseline
 * line in proportion to bookCount over the maximum, with the count drawn above it and the month
 * label below. setMonthsArray stores both values and calls invalidate, and onDraw reads only those
 * two fields.
 */
package com.zensavia.readingclub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zensavia.readingclub.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 月阅读柱状图: one column per month, as high as that month's "bookCount" against the largest,
 * with the count above the column and the month ("month", as 5月) below it.
 */
public class ColumnarChart extends View {

	private List<Map<String, Object>> mMonths = new ArrayList<Map<String, Object>>();
	private int mMax;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColumnarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMonthsArray(List<Map<String, Object>> months, int maxBookCount) {
		mMonths = months != null ? months : new ArrayList<Map<String, Object>>();
		mMax = maxBookCount;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no months nothing is drawn. A maximum of zero or below also draws nothing, which
		// keeps the division by mMax below from dividing by zero.
		if (mMonths.isEmpty() || mMax <= 0) {
			return;
		}
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		float textHeight = mPaint.descent() - mPaint.ascent();
		float columnWidth = (float) getWidth() / mMonths.size();
		float barWidth = columnWidth / 2;
		// The bottom 1.5 text heights hold the month labels, and 1.5 more at the top leave room
		// for the count above the tallest bar; e.g. height 200 with textHeight 20 gives baseline
		// 170 and barMax 140.
		float baseline = getHeight() - textHeight * 1.5f;
		float barMax = baseline - textHeight * 1.5f;

		mPaint.setColor(Color.parseColor("#dddddd"));
		canvas.drawLine(0, baseline, getWidth(), baseline, mPaint);
		for (int i = 0; i < mMonths.size(); i++) {
			Map<String, Object> month = mMonths.get(i);
			int bookCount = JsonUtil.getItemInt(month, "bookCount");
			float cx = columnWidth * i + columnWidth / 2;
			// Counts above mMax are capped so no bar rises past barMax; with mMax 10 and bookCount
			// 5 the top is baseline minus half of barMax.
			float top = baseline - barMax * Math.min(bookCount, mMax) / mMax;

			mPaint.setColor(Color.parseColor("#ff5a5f"));
			canvas.drawRect(cx - barWidth / 2, top, cx + barWidth / 2, baseline, mPaint);

			String count = String.valueOf(bookCount);
			mPaint.setColor(Color.parseColor("#333333"));
			// Shifting x by half the measured width centres the text on cx, and its baseline sits
			// the descent plus 2 pixels above the bar top.
			canvas.drawText(count, cx - mPaint.measureText(count) / 2, top - mPaint.descent() - 2, mPaint);

			String label = JsonUtil.getItemInt(month, "month") + "月";
			mPaint.setColor(Color.parseColor("#999999"));
			canvas.drawText(label, cx - mPaint.measureText(label) / 2, baseline + textHeight * 1.2f, mPaint);
		}
	}
}
