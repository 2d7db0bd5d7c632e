package com.zensavia.readingclub.utils;

import android.util.DisplayMetrics;

import com.zensavia.readingclub.MyApplication;

/**
 * Sizes on the application's display.
 */
public class DipUtil {

	/** dp in pixels, rounded. */
	public static int getIntDip(float dp) {
		return (int) (dp * metrics().density + 0.5f);
	}

	/** The screen width in pixels. */
	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	/** The screen height in pixels. */
	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

	private static DisplayMetrics metrics() {
		return MyApplication.getApplication().getResources().getDisplayMetrics();
	}
}
