// Stands in for zcw's ToggleButton library view: a switch drawn as a rounded track with a round spot, turned by a tap or by setToggleOn/Off.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tap flips the switch and tells the OnToggleChanged listener; a caller that sets its own
 * OnClickListener replaces that and turns the switch itself. setToggleOn and setToggleOff only
 * change the state.
 */
public class ToggleButton extends View {

	public interface OnToggleChanged {
		public void onToggle(boolean on);
	}

	private boolean mOn;
	private OnToggleChanged mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOn = !mOn;
				invalidate();
				if (mListener != null) {
					mListener.onToggle(mOn);
				}
			}
		});
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		mListener = listener;
	}

	public boolean isChecked() {
		return mOn;
	}

	public void setToggleOn() {
		mOn = true;
		invalidate();
	}

	public void setToggleOff() {
		mOn = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float border = getResources().getDisplayMetrics().density;
		float radius = getHeight() / 2f;
		mRect.set(border, border, getWidth() - border, getHeight() - border);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mOn ? Color.parseColor("#5cb85c") : Color.WHITE);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(border);
		mPaint.setColor(mOn ? Color.parseColor("#5cb85c") : Color.parseColor("#cccccc"));
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		float spotX = mOn ? getWidth() - radius : radius;
		canvas.drawCircle(spotX, radius, radius - border * 2, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.parseColor("#cccccc"));
		canvas.drawCircle(spotX, radius, radius - border * 2, mPaint);
	}
}
