package com.zensavia.readingclub;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The introduction of a learning group: its creation date as the title, the description as the
 * message and one button that closes it.
 */
public class XDialogLearning extends XDialog {

	public XDialogLearning(Context context) {
		super(context);
	}

	public static XDialogLearning newInstance(Context context, String createDate, String content,
			DialogInterface.OnClickListener listener) {
		XDialogLearning dialog = new XDialogLearning(context);
		dialog.setTitle(createDate);
		dialog.setMessage(content).setPositiveButton("知道了", listener);
		return dialog;
	}
}
