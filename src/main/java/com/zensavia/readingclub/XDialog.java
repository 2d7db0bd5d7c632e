/*
 * Builds the dialog from the xdialog layout and keeps its four text views for the setters.
 * setMessage and the button setters return this, so calls chain, as in
 * setMessage(...).setPositiveButton(...). Both button setters share setButton, which makes the
 * button visible; a button never set keeps the visibility the layout gives it.
 */
package com.zensavia.readingclub;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * The app's message dialog: an optional title, a message and up to two buttons. A button
 * closes the dialog, then tells its listener which button it was (BUTTON_POSITIVE or
 * BUTTON_NEGATIVE).
 */
public class XDialog extends Dialog {
	private final TextView mTitle, mMessage, mPositive, mNegative;

	public XDialog(Context context) {
		super(context, R.style.xdialog);
		setContentView(R.layout.xdialog);
		mTitle = (TextView) findViewById(R.id.xdialog_title);
		mMessage = (TextView) findViewById(R.id.xdialog_message);
		mPositive = (TextView) findViewById(R.id.xdialog_positive);
		mNegative = (TextView) findViewById(R.id.xdialog_negative);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
		// A null or empty title hides the title view, so a dialog without a title takes no space
		// for one.
		mTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public XDialog setMessage(String message) {
		mMessage.setText(message);
		return this;
	}

	public XDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		return setButton(mPositive, text, listener, BUTTON_POSITIVE);
	}

	public XDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		return setButton(mNegative, text, listener, BUTTON_NEGATIVE);
	}

	private XDialog setButton(TextView button, String text,
			final DialogInterface.OnClickListener listener, final int which) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is already closed when the listener runs; with a null listener the
				// button only closes it.
				dismiss();
				if (listener != null) {
					listener.onClick(XDialog.this, which);
				}
			}
		});
		return this;
	}
}
