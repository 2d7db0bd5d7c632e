package com.zensavia.readingclub.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zensavia.readingclub.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Shared helpers of the screens: the loading dialog, ids, hashes and the soft keyboard.
 */
public class Const {

	/**
	 * The loading dialog that screens show while a request runs. It is only created here; the
	 * caller shows and dismisses it.
	 */
	public static Dialog createAnimationDailog(Context context) {
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(R.layout.dialog_loading);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** A new unique id, sent with a new post so that the server can tell repeats apart. */
	public static String getGUId(Context context) {
		return UUID.randomUUID().toString();
	}

	/** The MD5 of the UTF-8 text as 32 lower-case hex digits, as passwords are sent. */
	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void showSoftInputWindow(EditText et) {
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) et.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftInputFromWindow(Activity activity, EditText et) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
}
