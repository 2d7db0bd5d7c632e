/*
 * Draws one row per tag in equal slices of the view height. Each row has the name in the left
 * quarter, a bar starting there whose length is count over mTotal, and the rounded percent just
 * past the bar's end. setTagsArray stores the list and the denominator and invalidates; bar
 * colours cycle through COLORS by row.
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
 * 阅读偏好图: one row per tag (its "name" and "count"), a bar as long as the tag's share of all
 * the books read, and that share in percent after the bar.
 */
public class TagStatisticalChart extends View {

	private static final int[] COLORS = { Color.parseColor("#ff5a5f"), Color.parseColor("#ffa940"),
			Color.parseColor("#52c41a"), Color.parseColor("#1890ff"), Color.parseColor("#9254de") };

	private List<Map<String, Object>> mTags = new ArrayList<Map<String, Object>>();
	private int mTotal;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TagStatisticalChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * total is the number of books read; when it is not above 0 the largest count is the whole.
	 */
	public void setTagsArray(List<Map<String, Object>> tags, int total) {
		mTags = tags != null ? tags : new ArrayList<Map<String, Object>>();
		mTotal = total;
		// E.g. counts 3 and 5 with total 0 make mTotal 5, so the second bar fills barMax and shows
		// 100%; if every count is 0, mTotal stays 0 and all shares draw as 0%.
		if (mTotal <= 0) {
			for (Map<String, Object> tag : mTags) {
				mTotal = Math.max(mTotal, JsonUtil.getItemInt(tag, "count"));
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTags.isEmpty()) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float rowHeight = (float) getHeight() / mTags.size();
		// Bars take 60% of a row but at most 16dp, and the text size below is capped the same way,
		// so short rows still fit.
		float barHeight = Math.min(rowHeight * 0.6f, 16 * density);
		float nameWidth = getWidth() / 4f;
		float percentWidth = 48 * density;
		// The bar space is what remains after the name quarter and 48dp kept at the right for the
		// percent text.
		float barMax = getWidth() - nameWidth - percentWidth;
		mPaint.setTextSize(Math.min(12 * getResources().getDisplayMetrics().scaledDensity, rowHeight * 0.6f));
		for (int i = 0; i < mTags.size(); i++) {
			Map<String, Object> tag = mTags.get(i);
			float cy = rowHeight * i + rowHeight / 2;
			// Subtracting half of ascent plus descent centres the text vertically on cy.
			float textY = cy - (mPaint.ascent() + mPaint.descent()) / 2;
			mPaint.setColor(Color.parseColor("#333333"));
			canvas.drawText(JsonUtil.getItemString(tag, "name"), 0, textY, mPaint);

			// The share is capped at 1 so a count above the total stays within barMax; e.g. count
			// 3 of 8 gives 0.375, drawn as 38% since Math.round(37.5) is 38.
			float share = mTotal > 0 ? Math.min(1f, (float) JsonUtil.getItemInt(tag, "count") / mTotal) : 0;
			float barRight = nameWidth + barMax * share;
			mPaint.setColor(COLORS[i % COLORS.length]);
			canvas.drawRect(nameWidth, cy - barHeight / 2, barRight, cy + barHeight / 2, mPaint);

			mPaint.setColor(Color.parseColor("#999999"));
			canvas.drawText(Math.round(share * 100) + "%", barRight + 4 * density, textY, mPaint);
		}
	}
}
