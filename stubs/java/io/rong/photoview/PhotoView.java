// Stands in for RongCloud's PhotoView (io.rong.photoview): an ImageView that shows its picture whole and zooms it with a two-finger pinch, between its fitted size and four times that.
package io.rong.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	private static final float MAX_SCALE = 4f;

	private final ScaleGestureDetector mScaleDetector;
	/** Zoom over the fitted picture: 1 shows it whole. */
	private float mScale = 1f;
	private float mFocusX, mFocusY;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				mFocusX = detector.getFocusX();
				mFocusY = detector.getFocusY();
				updateMatrix();
				return true;
			}
		});
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// Any scale type from a layout is replaced: the view always draws through its own matrix.
		super.setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
		super.setImageDrawable(drawable);
		mScale = 1f;
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// Taps and long presses still reach the click listeners while no pinch is going on.
		return mScaleDetector.isInProgress() || super.onTouchEvent(event);
	}

	private void updateMatrix() {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Matrix matrix = new Matrix();
		RectF src = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.setRectToRect(src, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		matrix.postScale(mScale, mScale, mFocusX, mFocusY);
		setImageMatrix(matrix);
	}
}
