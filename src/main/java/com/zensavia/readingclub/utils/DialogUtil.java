package com.zensavia.readingclub.utils;

import android.app.Activity;

import com.zensavia.readingclub.XDialog;

/**
 * One-button notices.
 */
public class DialogUtil {

	/** Tells the user that the camera may not be used, after the scanner was refused it. */
	public static void showAlertDialog(Activity activity) {
		showAlertDialog(activity, "无法使用相机，请在系统设置中允许本应用使用相机后再扫码。", "知道了");
	}

	/** A message with one button that closes it. */
	public static void showAlertDialog(Activity activity, String message, String buttonText) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new XDialog(activity).setMessage(message).setPositiveButton(buttonText, null).show();
	}
}
