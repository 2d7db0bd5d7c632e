/*
 * Draws one month as a 6-by-7 grid of day numbers, each inside a white outline circle, and fills a
 * colored circle behind every day found in daysHasReaded. Each onDraw pass works out the cell size
 * from the view's current width and height. It gets the month length and first weekday from
 * DateUtils, then places day d at grid slot d + weekNumber - 1. setDaysHasReaded is the only
 * public way to choose the month; it fixes the year at 2017 and triggers a redraw.
 */
package com.zensavia.readingclub.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.List;

public class YearMonthReportView extends View {

    /**
     * Day number at each grid cell, rebuilt on every draw; cells before day 1 and after the last
     * day stay 0.
     */
    private int[][] daysString;

    /**
     * Pixel size of one cell, set by initSize from the view's current size.
     */
    private int mColumnSize, mRowSize;

    private static final int NUM_COLUMNS = 7;

    private static final int NUM_ROWS = 6;

    private int mDayColor = Color.parseColor("#333333"); // 文本颜色

    private int mWhiteColor = Color.parseColor("#FFFFFF"); // 文本颜色


    /**
     * Multiplied by scaledDensity in onDraw, so it scales with the user's font setting.
     */
    private int mDaySize = 8; // 字体大小
    private int mCircleColor = Color.parseColor("#ff5a5f");
    /**
     * Pixel gap above each row; row r starts at r * mRowSize + mRowPadding * (r + 1).
     */
    private int mRowPadding = 4;

    private DisplayMetrics mDisplayMetrics;

    private Paint mPaint = new Paint();

    private int mSelYear; // 年

    private int mSelMonth; // 月
    /**
     * Day-of-month numbers to fill; null or empty fills no circles.
     */
    private List<Integer> daysHasReaded;

    public YearMonthReportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDisplayMetrics = getResources().getDisplayMetrics();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cell sizes are recomputed on each draw, so a resize takes effect without extra calls.
        initSize();
        daysString = new int[NUM_ROWS][NUM_COLUMNS];
        mPaint.setAntiAlias(true);
        // 绘画日子
        mPaint.setTextSize(mDaySize * mDisplayMetrics.scaledDensity);

        // 这个月多少天
        int mMonthDays = DateUtils.getMonthDays(mSelYear, mSelMonth);
        // 这个月1号星期几
        int weekNumber = DateUtils.getFirstDayWeek(mSelYear, mSelMonth);
        Log.d("DateView", "DateView:" + mSelMonth + "月1号周" + weekNumber);
        // Example: weekNumber 3 puts day index 0 at column 2, row 0, and index 5 at (5+2) = 7, so
        // column 0, row 1. The row stays inside the 6 rows only when weekNumber is 1 to 7; at most
        // (30+6)/7 = row 5.
        for (int day = 0; day < mMonthDays; day++) {
            String dayString = new StringBuilder(day+1 + "").toString();
            // 这个日子的列
            int column = (day + weekNumber - 1) % NUM_COLUMNS;
            // 这个日子的行
            int row = (day + weekNumber - 1) / NUM_COLUMNS;
            daysString[row][column] = day+1;
            // Centers the text horizontally in its column by halving the leftover width.
            int startX = (int) ((column * mColumnSize) + ((mColumnSize - mPaint.measureText(dayString)) / 2.0f));
            // ascent is negative, so subtracting (ascent+descent)/2 moves the baseline down enough
            // to center the glyphs vertically in the cell.
            int startY = (int) ((row * mRowSize) + mRowPadding * (row + 1) + (mRowSize / 2) - (mPaint.ascent() + mPaint.descent()) / 2);

            // Order matters: outline first, then fill, then text. drawCircle leaves the paint in
            // FILL style, white for read days and mDayColor for others, so the text is drawn in
            // that color.
            drawCircle2(row,column,day+1,canvas);
            drawCircle(row,column,day+1,canvas);
            canvas.drawText(dayString, startX, startY, mPaint);
        }
    }

    private void drawCircle(int row, int column, int day, Canvas canvas){
        mPaint.setColor(mDayColor);
        mPaint.setStyle(Paint.Style.FILL);
        if (daysHasReaded != null && daysHasReaded.size() > 0) {
            if (daysHasReaded.contains(day)) {
                mPaint.setColor(mCircleColor);
                // mColumnSize / 2 is integer division, so the center can sit half a pixel left for
                // odd sizes.
                float circleX = mColumnSize * column + mColumnSize / 2;
                float circley = mRowSize * row + mRowPadding * (row + 1) + mRowSize / 2;
                canvas.drawCircle(circleX, circley, (float) (mRowSize / 2.0), mPaint);
                mPaint.setColor(mWhiteColor);
            }
        }
    }

    /**
     * Stroked outline with the same center and radius as the filled circle; it sets STROKE, which
     * drawCircle then resets to FILL.
     */
    private void drawCircle2(int row, int column, int day, Canvas canvas){
        mPaint.setColor(mWhiteColor);
        mPaint.setStyle(Paint.Style.STROKE);
        float circleX = mColumnSize * column + mColumnSize / 2;
        float circley = mRowSize * row + mRowPadding * (row + 1) + mRowSize / 2;
        canvas.drawCircle(circleX, circley, (float) (mRowSize / 2.0), mPaint);
    }

    private void initSize() {
        mColumnSize = getWidth() / NUM_COLUMNS;
        // Example: height 300 and padding 4 gives (300 - 24) / 6 = 46 px per row.
        mRowSize = (getHeight() - mRowPadding * NUM_ROWS) / NUM_ROWS;
    }

    private void setSelectYearMonth(int year, int month) {
        mSelYear = year;
        mSelMonth = month;
    }

    public void setmDayColor(int mDayColor) {
        this.mDayColor = mDayColor;
    }

    public void setmDaySize(int mDaySize) {
        this.mDaySize = mDaySize;
    }

    public void setDaysHasReaded(int month, List<Integer> aDaysHasReaded) {
        setSelectYearMonth(2017, month);
        daysHasReaded = aDaysHasReaded;
        invalidate();
    }

    public void setmCircleColor(int mCircleColor) {
        this.mCircleColor = mCircleColor;
    }
}
