package com.zensavia.readingclub.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * 横向滚动的列表: lays out its adapter's items from left to right, scrolls and flings
 * horizontally, reuses the views that leave the screen, and reports taps through the
 * OnItemClickListener. A wrap-content height takes the first item's height.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** Adapter position of the first and one past the last child. */
	private int mFirstPosition;
	private int mLastPosition;
	/** Left edge of the first child. */
	private int mDisplayOffset;
	/** Scroll offset that is laid out, and the one asked for. */
	private int mCurrentX;
	private int mNextX;
	private int mMaxX = Integer.MAX_VALUE;
	private boolean mDataChanged;
	private boolean mScrolling;
	private float mDownX;
	private final int mTouchSlop;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private final LinkedList<View> mRecycled = new LinkedList<View>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mNextX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		removeAllViewsInLayout();
		mRecycled.clear();
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls so that the item at position is the first one shown; the items are taken to be as
	 * wide as the first one laid out.
	 */
	@Override
	public void setSelection(int position) {
		int itemWidth = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
		scrollTo(position * itemWidth);
	}

	/**
	 * Scrolls smoothly to the horizontal offset x.
	 */
	public void scrollTo(int x) {
		mScroller.forceFinished(true);
		if (x != mNextX) {
			mScroller.startScroll(mNextX, 0, x - mNextX, 0);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			View first = mAdapter.getView(0, mRecycled.poll(), this);
			measureItem(first, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mRecycled.offer(first);
			int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	private void measureItem(View child, int heightSpec) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		int width = params != null ? params.width : ViewGroup.LayoutParams.WRAP_CONTENT;
		int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	private View addItem(int position, int index) {
		View child = mAdapter.getView(position, mRecycled.poll(), this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		int childHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		measureItem(child, MeasureSpec.makeMeasureSpec(Math.max(childHeight, 0),
				params.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
		return child;
	}

	private void recycleChild(int index) {
		mRecycled.offer(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		if (mDataChanged) {
			// New data starts again at the left edge.
			mDataChanged = false;
			while (getChildCount() > 0) {
				recycleChild(0);
			}
			mFirstPosition = 0;
			mLastPosition = 0;
			mDisplayOffset = 0;
			mCurrentX = 0;
			mNextX = 0;
			mMaxX = Integer.MAX_VALUE;
			mScroller.forceFinished(true);
		}
		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}
		mNextX = Math.max(0, Math.min(mNextX, mMaxX));
		int dx = mCurrentX - mNextX;

		// Drop the children that the move takes out of sight.
		while (getChildCount() > 0 && getChildAt(0).getRight() + dx <= 0) {
			mDisplayOffset += getChildAt(0).getMeasuredWidth();
			recycleChild(0);
			mFirstPosition++;
		}
		while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() + dx >= getWidth()) {
			recycleChild(getChildCount() - 1);
			mLastPosition--;
		}

		// Fill the gaps on the right and on the left.
		int rightEdge = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mDisplayOffset;
		while (rightEdge + dx < getWidth() && mLastPosition < mAdapter.getCount()) {
			rightEdge += addItem(mLastPosition, -1).getMeasuredWidth();
			if (mLastPosition == mAdapter.getCount() - 1) {
				mMaxX = Math.max(0, mCurrentX + rightEdge - getWidth());
			}
			mLastPosition++;
		}
		int leftEdge = getChildCount() > 0 ? getChildAt(0).getLeft() : mDisplayOffset;
		while (leftEdge + dx > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			int width = addItem(mFirstPosition, 0).getMeasuredWidth();
			leftEdge -= width;
			mDisplayOffset -= width;
		}

		mDisplayOffset += dx;
		int childLeft = mDisplayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			child.layout(childLeft, getPaddingTop(), childLeft + childWidth, getPaddingTop() + child.getMeasuredHeight());
			childLeft += childWidth;
		}
		mCurrentX = mNextX;

		// Another pass follows while a scroll runs, or when the end found here lies before the
		// offset just laid out.
		if (!mScroller.isFinished() || mNextX > mMaxX) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children keep their taps; a sideways drag past the touch slop is taken over here.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mScrolling = false;
			mGesture.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mScrolling = true;
			}
			break;
		}
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mGesture.onTouchEvent(ev);
		return true;
	}
}
