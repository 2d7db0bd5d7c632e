/*
 * Clips the image view's drawing to a path whose top-left and top-right corners are rounded with a
 * radius of 10 dp, so the picture's upper corners are round and its lower corners square.
 */
package com.zensavia.readingclub.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose two upper corners are rounded (a card's top picture); the lower corners stay
 * square.
 */
public class UpRoundImageView extends ImageView {

	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();

	public UpRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = 10 * getResources().getDisplayMetrics().density;
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		// The eight radii are x,y pairs going clockwise from the top-left corner: the top-left and
		// top-right corners get r, and the bottom-right and bottom-left corners get 0. At density
		// 2, r is 20 px.
		mClipPath.addRoundRect(mRect, new float[] { r, r, r, r, 0, 0, 0, 0 }, Path.Direction.CW);
		// The save and restore pair keeps the clip to this draw alone.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
