package com.zensavia.readingclub.datepicker;

import java.util.Calendar;

/**
 * 日历视图用的日期计算；month 从 0 开始（0 为一月）
 */
public class DateUtils {

	/**
	 * 这个月多少天
	 */
	public static int getMonthDays(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 这个月1号星期几：1 为星期日，7 为星期六
	 */
	public static int getFirstDayWeek(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, 1);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}
}
