package com.zensavia.readingclub.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.zensavia.readingclub.R;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * JSON text to maps and lists, and reading their values. Whole numbers come back as Long, so
 * "" + map.get("J") shows 1 and not 1.0.
 */
public class JsonUtil {
	public static final Gson gson = new GsonBuilder()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	/** Zodiac pictures by zodiac 1-12, for a son (0) and a daughter (1). */
	private static final int[][] ZODIACS = {
			{ R.drawable.zodiac1_0, R.drawable.zodiac1_1 }, { R.drawable.zodiac2_0, R.drawable.zodiac2_1 },
			{ R.drawable.zodiac3_0, R.drawable.zodiac3_1 }, { R.drawable.zodiac4_0, R.drawable.zodiac4_1 },
			{ R.drawable.zodiac5_0, R.drawable.zodiac5_1 }, { R.drawable.zodiac6_0, R.drawable.zodiac6_1 },
			{ R.drawable.zodiac7_0, R.drawable.zodiac7_1 }, { R.drawable.zodiac8_0, R.drawable.zodiac8_1 },
			{ R.drawable.zodiac9_0, R.drawable.zodiac9_1 }, { R.drawable.zodiac10_0, R.drawable.zodiac10_1 },
			{ R.drawable.zodiac11_0, R.drawable.zodiac11_1 }, { R.drawable.zodiac12_0, R.drawable.zodiac12_1 } };

	/** A JSON object as a map; null for null, empty or malformed text. */
	public static Map<String, Object> jsonToMap(String json) {
		return fromJson(json, new TypeToken<Map<String, Object>>() {});
	}

	/** A JSON array of objects as a list of maps; null for null, empty or malformed text. */
	public static List<Map<String, Object>> jsonToList(String json) {
		return fromJson(json, new TypeToken<List<Map<String, Object>>>() {});
	}

	public static Object jsonToBean(String json, Class<?> cls) {
		return gson.fromJson(json, cls);
	}

	public static String objectToJson(Object object) {
		return gson.toJson(object);
	}

	private static <T> T fromJson(String json, TypeToken<T> type) {
		try {
			return gson.fromJson(json, type.getType());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The value as text: "" when absent or null, JSON text for a nested object or array. */
	public static String getItemString(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		if (value == null) {
			return "";
		}
		return value instanceof Map || value instanceof Collection ? gson.toJson(value) : value.toString();
	}

	public static int getItemInt(Map<String, Object> map, String key) {
		return parseInt(map == null ? null : map.get(key));
	}

	public static double getItemDouble(Map<String, Object> map, String key) {
		return parseDouble(map == null ? null : map.get(key));
	}

	/** A number, or its text ("12", "12.0"), as an int; 0 for anything else. */
	public static int parseInt(Object value) {
		return (int) parseDouble(value);
	}

	/** A number, or its text, as a double; 0 for anything else. */
	public static double parseDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return Double.parseDouble(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The zodiac picture of a child: daughterOrSon 1 is a daughter; zodiac runs from 1 to 12. */
	public static int getZodiac(int daughterOrSon, int zodiac) {
		int[] pair = ZODIACS[Math.min(Math.max(zodiac, 1), 12) - 1];
		return pair[daughterOrSon == 1 ? 1 : 0];
	}
}
