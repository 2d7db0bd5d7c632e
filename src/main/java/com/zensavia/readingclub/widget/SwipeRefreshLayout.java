package com.zensavia.readingclub.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zensavia.readingclub.R;

/**
 * 下拉刷新布局: holds one scrolling child. Pulling down while the child is at its top shows a
 * spinner; letting go past the trigger distance starts the refresh and calls the listener. The
 * spinner stays until setRefreshing(false).
 */
public class SwipeRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private View mTarget;
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private boolean mBeingDragged;
	private float mDownY;
	/** How far the spinner has been pulled down, in px. */
	private int mPull;
	private final int mTouchSlop;
	private final int mTriggerDistance;
	private final int mSpinnerSize;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcRect = new RectF();

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = getResources().getDisplayMetrics().density;
		mTriggerDistance = (int) (64 * density);
		mSpinnerSize = (int) (36 * density);
		setWillNotDraw(false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * Shows or hides the spinner; it does not call the listener.
	 */
	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		if (!refreshing) {
			mPull = 0;
		}
		invalidate();
	}

	private View getTarget() {
		if (mTarget == null && getChildCount() > 0) {
			mTarget = getChildAt(0);
		}
		return mTarget;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		View target = getTarget();
		if (target != null) {
			target.measure(
					MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()),
							MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View target = getTarget();
		if (target != null) {
			target.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + target.getMeasuredWidth(),
					getPaddingTop() + target.getMeasuredHeight());
		}
	}

	private boolean canChildScrollUp() {
		View target = getTarget();
		return target != null && target.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mRefreshing || canChildScrollUp()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - mDownY > mTouchSlop) {
				mBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Half the finger travel, at most one and a half trigger distances.
			mPull = (int) Math.max(0, Math.min((ev.getY() - mDownY - mTouchSlop) / 2, mTriggerDistance * 1.5f));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPull >= mTriggerDistance) {
				setRefreshing(true);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else {
				mPull = 0;
				invalidate();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mPull <= 0 && !mRefreshing) {
			return;
		}
		int bottom = mRefreshing ? mTriggerDistance : mPull;
		float cx = getWidth() / 2f;
		float cy = bottom - mSpinnerSize / 2f;
		float radius = mSpinnerSize / 2f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(getResources().getColor(R.color.white));
		canvas.drawCircle(cx, cy, radius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(radius / 6);
		mPaint.setColor(getResources().getColor(R.color.background));
		canvas.drawCircle(cx, cy, radius, mPaint);
		mPaint.setColor(getResources().getColor(R.color.title_red));
		mArcRect.set(cx - radius / 2, cy - radius / 2, cx + radius / 2, cy + radius / 2);
		// The arc grows with the pull and stays at its full sweep while refreshing.
		int sweep = mRefreshing ? mTriggerDistance : Math.min(mPull, mTriggerDistance);
		canvas.drawArc(mArcRect, -90, 300f * sweep / mTriggerDistance, false, mPaint);
	}
}
