/*
 * Gives true for a null or zero-size list, false otherwise.
 */
package com.zensavia.readingclub.utils;

import java.util.List;

// 检查List是否为空
public class ArrayUtils {
	public static boolean arrayIsNullOrEmpty(List<?> list) {
		if (list == null || list.size() == 0) {
			return true;
		}
		return false;
	}
}
