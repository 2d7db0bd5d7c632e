package com.zensavia.readingclub.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条: a grey ring that fills clockwise in red from the top as the progress grows, with
 * the percentage in its middle.
 */
public class RoundProgressBar extends View {

	private int max = 100;
	private int progress;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void setMax(int max) {
		if (max > 0) {
			this.max = max;
		}
	}

	/** Clamped to 0..max; may be called from any thread. */
	public synchronized void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float ringWidth = 8 * density;
		float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(ringWidth);
		mPaint.setColor(Color.parseColor("#dddddd"));
		canvas.drawCircle(cx, cy, radius, mPaint);

		mPaint.setColor(Color.parseColor("#e8554e"));
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(mOval, -90, 360f * progress / max, false, mPaint);

		String text = (int) (100f * progress / max) + "%";
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(radius / 2);
		mPaint.setColor(Color.parseColor("#333333"));
		canvas.drawText(text, cx - mPaint.measureText(text) / 2, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}
}
