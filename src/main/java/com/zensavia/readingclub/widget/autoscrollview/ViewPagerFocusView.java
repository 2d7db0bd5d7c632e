package com.zensavia.readingclub.widget.autoscrollview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 海报焦点: one dot for each poster of the banner, centred in a row; the dot of the poster shown
 * is filled white, the others grey.
 */
public class ViewPagerFocusView extends View {

	private int mCount;
	private int mCurrentIndex;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewPagerFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCount(int count) {
		mCount = count;
		if (mCurrentIndex >= count) {
			mCurrentIndex = 0;
		}
		invalidate();
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCount <= 1) {
			return;
		}
		float radius = 3 * getResources().getDisplayMetrics().density;
		float gap = radius * 4;
		float x = (getWidth() - gap * (mCount - 1)) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mCurrentIndex ? Color.WHITE : Color.parseColor("#80999999"));
			canvas.drawCircle(x + gap * i, y, radius, mPaint);
		}
	}
}
