/*
 * A BottomLoadListView that ignores drag moves and measures to the full height of its rows.
 * Returning false for ACTION_MOVE in both intercept and touch handling leaves move events to other
 * views. The AT_MOST spec of Integer.MAX_VALUE >> 2, the largest size that fits MeasureSpec's size
 * bits, lets every row be laid out.
 */
package com.zensavia.readingclub.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The ListView Compatiable Model
 *
 */
public class BottomLoadListViewEx extends BottomLoadListView {

	public BottomLoadListViewEx(Context context) {
		super(context);

	}

	public BottomLoadListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
