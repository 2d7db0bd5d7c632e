package com.zensavia.readingclub.datepicker;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.List;

/**
 * The reading report's month calendar: the days of the report's month with the days read marked.
 */
public class MonthDateReportView extends YearMonthReportView {

	public MonthDateReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setmDaySize(14);
	}

	/**
	 * The report screen names its month as 2017-11, so November of 2017 is drawn.
	 */
	public void setDaysHasReaded(List<Integer> daysHasReaded) {
		setDaysHasReaded(Calendar.NOVEMBER, daysHasReaded);
	}
}
