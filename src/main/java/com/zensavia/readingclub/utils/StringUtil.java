package com.zensavia.readingclub.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Text helpers. Lengths count a Chinese (non-ASCII) character as 2 and an ASCII one as 1, so a
 * limit of 24 takes 12 Chinese characters or 24 letters.
 */
public class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** True for null, "" and "0", e.g. a user id when nobody is signed in. */
	public static boolean isEmptyOrZero(String str) {
		return isNullOrEmpty(str) || "0".equals(str);
	}

	/** True when the JSON text holds nothing: null, "", "null", "[]" or "{}". */
	public static boolean arrayJsonIsEmpty(String json) {
		if (json == null) {
			return true;
		}
		String s = json.trim();
		return s.length() == 0 || "null".equals(s) || "[]".equals(s) || "{}".equals(s);
	}

	/** Joins two parts with the separator; an empty part is left out together with it. */
	public static String joinString(String first, String second, String separator) {
		if (TextUtils.isEmpty(first)) {
			return second == null ? "" : second;
		}
		if (TextUtils.isEmpty(second)) {
			return first;
		}
		return first + separator + second;
	}

	public static String arrayJoinedByString(List<?> list, String separator) {
		return list == null ? "" : TextUtils.join(separator, list);
	}

	/** Drops the last character, the separator after the last item of a joined list. */
	public static String trimEnd(String str) {
		return TextUtils.isEmpty(str) ? "" : str.substring(0, str.length() - 1);
	}

	/** Drops a trailing end, so "12." becomes "12" for ".". */
	public static String trimEndWithChar(String str, String end) {
		return str != null && str.endsWith(end) ? str.substring(0, str.length() - end.length()) : str;
	}

	/** A number's text without a fractional part of zeros: "12.0" gives "12", "12.50" gives "12.5"; no number ("") gives "". */
	public static String double2String(String number) {
		return number.isEmpty() ? "" : double2StringFormat(Double.parseDouble(number), "###0.##");
	}

	public static String double2StringFormat(double number, String pattern) {
		return new DecimalFormat(pattern).format(number);
	}

	public static int calculateContentLength(String str) {
		int length = 0;
		for (int i = 0; str != null && i < str.length(); i++) {
			length += str.charAt(i) < 128 ? 1 : 2;
		}
		return length;
	}

	/** The longest start of str whose length, counted as above, is at most maxLength. */
	public static String getLimitSubString(String str, int maxLength) {
		if (str == null) {
			return null;
		}
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			length += str.charAt(i) < 128 ? 1 : 2;
			if (length > maxLength) {
				return str.substring(0, i);
			}
		}
		return str;
	}

	/** At most maxChinese Chinese characters (twice as many letters), with "..." when cut. */
	public static String maxChineseString(String str, int maxChinese) {
		String limited = getLimitSubString(str, maxChinese * 2);
		return limited == null || limited.equals(str) ? limited : limited + "...";
	}

	/** Keeps the characters that match the regular expression out of the EditText. */
	public static void setEditTextInhibitInputSpeChat(EditText editText, final String regex) {
		editText.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				String text = source.subSequence(start, end).toString();
				String kept = text.replaceAll(regex, "");
				return kept.equals(text) ? null : kept;
			}
		} });
	}
}
