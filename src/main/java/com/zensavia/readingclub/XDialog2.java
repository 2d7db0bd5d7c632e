package com.zensavia.readingclub;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's message dialog with a single button: XDialog with an optional title, a message and
 * one button that closes it and then calls the listener with BUTTON_POSITIVE.
 */
public class XDialog2 extends XDialog {

	private XDialog2(Context context) {
		super(context);
	}

	public static XDialog2 newInstance(Context context, String title, String message, String buttonText,
			DialogInterface.OnClickListener listener) {
		XDialog2 dialog = new XDialog2(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(buttonText, listener);
		return dialog;
	}
}
