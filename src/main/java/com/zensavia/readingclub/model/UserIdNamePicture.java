package com.zensavia.readingclub.model;

import android.icu.text.Transliterator;

import com.google.gson.reflect.TypeToken;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One entry of a bookcase directory, read from the server's JSON by field name: an id, a name and
 * a picture with its size, plus the reader's and the average star rating. pinYin, the name's
 * pinyin in capitals, orders the directory and gives its index letter; names that do not start
 * with a letter are filed under "#".
 */
public class UserIdNamePicture {
	public int userId;
	public String userName;
	public String picture;
	public int width;
	public int height;
	public int myStar;
	public int star;
	public String pinYin;
	/** Whether the entry is ticked in a choosing list. */
	public boolean selectedBook;

	private static final String OTHER_INDEX = "#";
	private static Transliterator sToLatin;

	/** The entries of a JSON array, each with its pinYin; an empty list for empty text. */
	public static List<UserIdNamePicture> jsonToArray(String json) {
		List<UserIdNamePicture> list = null;
		if (!StringUtil.isNullOrEmpty(json)) {
			list = JsonUtil.gson.fromJson(json, new TypeToken<List<UserIdNamePicture>>() {}.getType());
		}
		if (list == null) {
			list = new ArrayList<UserIdNamePicture>();
		}
		for (UserIdNamePicture item : list) {
			item.pinYin = toPinYin(item.userName);
		}
		return list;
	}

	/** The entries ordered by pinYin, with the "#" entries last. */
	public static ArrayList<UserIdNamePicture> returnSortChineseArrar(List<UserIdNamePicture> list) {
		ArrayList<UserIdNamePicture> sorted = new ArrayList<UserIdNamePicture>(list);
		Collections.sort(sorted, new Comparator<UserIdNamePicture>() {
			@Override
			public int compare(UserIdNamePicture a, UserIdNamePicture b) {
				return sortKey(a.pinYin).compareTo(sortKey(b.pinYin));
			}
		});
		return sorted;
	}

	/** The index letters that the entries start with, in order, "#" last. */
	public static ArrayList<String> indexArray(List<UserIdNamePicture> list) {
		ArrayList<String> letters = new ArrayList<String>();
		for (UserIdNamePicture item : returnSortChineseArrar(list)) {
			String letter = item.pinYin.substring(0, 1);
			if (!letters.contains(letter)) {
				letters.add(letter);
			}
		}
		return letters;
	}

	/** "#" sorts after the letters. */
	private static String sortKey(String pinYin) {
		return pinYin.startsWith(OTHER_INDEX) ? "\uffff" + pinYin : pinYin;
	}

	private static synchronized String toPinYin(String name) {
		if (StringUtil.isNullOrEmpty(name)) {
			return OTHER_INDEX;
		}
		if (sToLatin == null) {
			sToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		}
		String latin = sToLatin.transliterate(name).replace(" ", "").toUpperCase();
		char first = latin.length() > 0 ? latin.charAt(0) : ' ';
		return first >= 'A' && first <= 'Z' ? latin : OTHER_INDEX + latin;
	}
}
