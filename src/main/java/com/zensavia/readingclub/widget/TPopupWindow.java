package com.zensavia.readingclub.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The base of the app's popups: it covers the whole window, takes focus so the back key closes it,
 * and closes on a touch outside. Subclasses set the content view and dismiss it from their own
 * background or cancel views.
 */
public class TPopupWindow extends PopupWindow {

	public TPopupWindow(Context context) {
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background is needed for the back key and outside touches to reach the popup.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}
}
