/*
 * Date helpers for the app's screens: they map a month and day to a sign name through two parallel
 * tables, turn a birthday into a child's age in months or years, and convert between Date values
 * and text patterns. The age path is calculateCommentChildAge, then calculateReadingChildAge. Each
 * formatting call builds its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.zensavia.readingclub.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

	/**
	 * Per-month cutoff days, indexed by month - 1; a day below the cutoff keeps the sign at the
	 * same index, and any later day moves to the next index.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final int dayArr[] = { 20, 19, 21, 20, 21, 22, 23, 23, 23,
			24, 23, 22 };
	/**
	 * Holds 13 entries so that month 12 on or after its cutoff can read index 12, which repeats
	 * the name at index 0.
	 */
	private static final String constellationArr[] = { "摩羯座", "水瓶座", "双鱼座",
			"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座",
			"摩羯座" };

	/**
	 * 计算星座
	 */
	public static String getConstellation(int month, int day) {
		// month must be 1 to 12 or the array lookup throws; for month 1, day 19 is below 20 and
		// gives index 0, while day 20 gives index 1.
		return day < dayArr[month - 1] ? constellationArr[month - 1]
				: constellationArr[month];
	}

	/**
	 * 获取生日格式
	 */
	public static SimpleDateFormat getBirdDataFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	/**
	 * Returns "" when either input is empty or fails to parse; both texts are read as yyyy-MM-dd.
	 */
	public static String calculateCommentChildAge(String child_birthday,
			String comment_createtime) {
		String childAge = "";

		if (!TextUtils.isEmpty(child_birthday)
				&& !TextUtils.isEmpty(comment_createtime)) {
			try {
				// Only the part before the first space is used, so a trailing time of day is
				// dropped.
				String[] commentTime = comment_createtime.split(" ");
				Date birDate = getBirdDataFormat().parse(child_birthday);
				Date commentDate = getBirdDataFormat().parse(commentTime[0]);
				long childTime = commentDate.getTime() - birDate.getTime();
				// Whole days by integer division by 86,400,000 ms; months then count as 30 days
				// each, so 400 days gives 13 months.
				long childDays = childTime / (1000 * 3600 * 24);
				int age = (int) (childDays / 30);
				childAge = calculateReadingChildAge(age);
			} catch (ParseException e) {

			}
		}
		return childAge;
	}

	/**
	 * Negative gives "", 0 is shown as one month, 1 to 23 as months, and 24 or more as whole
	 * years, so 30 gives 2 years.
	 */
	public static String calculateReadingChildAge(int age) {
		String childAge = "";
		if (age < 0) {
			childAge = "";
		} else if (age == 0) {
			childAge = "1个月";
		} else if (age > 0 && age < 24) {
			childAge = age + "个月";
		} else {
			childAge = age / 12 + "岁";
		}
		return childAge;
	}

	/**
	 * 根据生日计算年龄
	 * 
	 * @param birthday
	 * @return 返回空字符窜或者数字字符串
	 */
	public static String getAgeByBird(String birthday) {
		// Compares against today's date in the default time zone; a non-numeric part is caught and
		// logged, and the method returns "".
		Calendar cld = Calendar.getInstance();
		String birds[] = birthday.split("-");
		String childAge = "";
		if (birds != null && birds.length >= 3) {
			try {
				int yearIntervalAge = cld.get(Calendar.YEAR)
						- Integer.parseInt(birds[0]);
				// Calendar.MONTH is zero-based, the birthday month is not
				int monthIntervalAge = cld.get(Calendar.MONTH) + 1
						- Integer.parseInt(birds[1]);
				int dayIntervalAge = 0;
				if (cld.get(Calendar.DAY_OF_MONTH) >= Integer
						.parseInt(birds[2])) {
					dayIntervalAge = 0;
				} else {
					dayIntervalAge = -1;
				}
				// Age in months, one less when today's day of month is before the birth day. For
				// example, 5 years 0 months with today before the birth day gives 59 months, so
				// "4".
				int age = yearIntervalAge * 12 + monthIntervalAge
						+ dayIntervalAge;
				// A birthday in the future makes age negative and leaves the result "".
				if (age >= 0) {
					int years = age / 12;
					childAge = String.valueOf(years);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return childAge;
	}

	public static String DateToStr(Date dt, String DateFormat) {
		// An empty or null pattern falls back to yyyy-MM-dd HH:mm:ss.
		String sFormat = (TextUtils.isEmpty(DateFormat)) ? "yyyy-MM-dd HH:mm:ss"
				: DateFormat;
		SimpleDateFormat vFormat = new SimpleDateFormat(sFormat);
		return vFormat.format(dt);
	}

	public static Date StrToDate(String str) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			// Returns null when str does not match the full date-time pattern, so callers must
			// check for it.
			date = format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String String2MDFormat(String date) {
		String dateStr = "";
		if (!TextUtils.isEmpty(date)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// M.d drops leading zeros: month 3, day 5 gives "3.5".
			SimpleDateFormat sdf2 = new SimpleDateFormat("M.d");
			try {
				Date d = sdf.parse(date);
				dateStr = sdf2.format(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return dateStr;
	}

	/**
	 * 获得当月的总天数
	 */
	public static int getDayOfMonth() {
		return getDayOfType(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 获得当年总天数
	 */
	public static int getDayOfYear() {
		return getDayOfType(Calendar.DAY_OF_YEAR);
	}

	/** The start (00:00:00.000) of the day that holds the given time, in milliseconds. */
	public static long startOfDay(long millis) {
		// Uses the default time zone, so the same millis can map to a different midnight on
		// another device setting.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	private static int getDayOfType(int type) {
		Calendar aCalendar = Calendar.getInstance(Locale.CHINA);
		// getActualMaximum on today's calendar gives 28 to 31 for DAY_OF_MONTH and 365 or 366 for
		// DAY_OF_YEAR.
		return aCalendar.getActualMaximum(type);
	}
}
