package com.zensavia.readingclub.datepicker;

import java.util.Calendar;

/**
 * Month arithmetic for the calendar views; months are zero-based as in Calendar.
 */
public class DateUtils {

	private static Calendar firstOfMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, 1);
		return calendar;
	}

	/** Number of days in the month. */
	public static int getMonthDays(int year, int month) {
		return firstOfMonth(year, month).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** Weekday of the month's first day: 1 for Sunday up to 7 for Saturday. */
	public static int getFirstDayWeek(int year, int month) {
		return firstOfMonth(year, month).get(Calendar.DAY_OF_WEEK);
	}
}
