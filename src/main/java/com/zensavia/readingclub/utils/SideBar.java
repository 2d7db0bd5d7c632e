/*
 * Draws a column of index letters, each centred in an equal-height cell, and turns touches into
 * letter choices. onTouchEvent maps the touch's y to a cell, keeps it in mChoose and reports the
 * letter when the cell changes. onDraw highlights that cell until the finger lifts.
 */
package com.zensavia.readingclub.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 右侧字母索引栏: draws the index letters from top to bottom in equal cells; touching or sliding
 * over a letter reports it, once each time the touched letter changes.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	private List<String> mLetters = new ArrayList<String>();
	private OnTouchingLetterChangedListener mListener;
	/**
	 * Index of the touched letter, -1 for none; a letter is reported only when this changes.
	 */
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setIndexLetter(List<String> letters) {
		mLetters = letters;
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mLetters.isEmpty()) {
			return;
		}
		// For example, a 520 px bar with 26 letters gives 20 px cells.
		float cell = (float) getHeight() / mLetters.size();
		for (int i = 0; i < mLetters.size(); i++) {
			String letter = mLetters.get(i);
			mPaint.setColor(i == mChoose ? Color.parseColor("#e8554e") : Color.parseColor("#666666"));
			mPaint.setFakeBoldText(i == mChoose);
			float x = (getWidth() - mPaint.measureText(letter)) / 2;
			// Ascent is negative, so subtracting half of ascent plus descent puts the baseline
			// where the text sits centred in its cell.
			float y = cell * i + cell / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
			canvas.drawText(letter, x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLetters.isEmpty()) {
			return false;
		}
		// For example, y 105 on 520 px with 26 letters gives 5.25, so cell 5; sliding below the
		// bar gives 26 or more, which the range check skips.
		int index = (int) (event.getY() / getHeight() * mLetters.size());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			break;
		default:
			if (index != mChoose && index >= 0 && index < mLetters.size()) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(mLetters.get(index));
				}
			}
			break;
		}
		// Returning true keeps the gesture's later moves coming to this view.
		invalidate();
		return true;
	}
}
