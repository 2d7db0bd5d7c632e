package com.zensavia.readingclub.widget.swipelistview;

import android.content.Context;
import android.util.AttributeSet;

import com.zensavia.readingclub.widget.SwipeRefreshLayout;

/**
 * Swipe container around a list: pulling the list down at its top refreshes it, as in
 * SwipeRefreshLayout.
 */
public class SwipeMenuLayout extends SwipeRefreshLayout {

	public SwipeMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
