package com.zensavia.readingclub.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.adapter.DragListAdapter;

/**
 * 拖动排序的ListView: pressing a row's handle (drag_list_item_image, or anywhere in a row that
 * has none) lifts a picture of the row that follows the finger. The row's own place stays blank
 * and moves to wherever the finger passes, so the items of the DragListAdapter are reordered as
 * they are dragged. Letting go drops the item there; a cancelled drag puts the old order back.
 */
public class DragListView extends ListView {

	private DragListAdapter mAdapter;
	private Bitmap mDragBitmap;
	/** Top of the lifted picture, and the finger's distance below that top. */
	private int mDragY;
	private int mDragOffset;
	private int mDragPosition = INVALID_POSITION;
	private final Paint mPaint = new Paint();
	private final Rect mHandleRect = new Rect();

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The lifted picture is drawn a little see-through.
		mPaint.setAlpha(200);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getAdapter() instanceof DragListAdapter) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.drag_list_item_image);
				boolean onHandle = true;
				if (handle != null && handle != row) {
					handle.getDrawingRect(mHandleRect);
					((ViewGroup) row).offsetDescendantRectToMyCoords(handle, mHandleRect);
					onHandle = x - row.getLeft() >= mHandleRect.left && x - row.getLeft() < mHandleRect.right;
				}
				if (onHandle) {
					startDrag((DragListAdapter) getAdapter(), row, position, y);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDrag(DragListAdapter adapter, View row, int position, int y) {
		mAdapter = adapter;
		mDragBitmap = Bitmap.createBitmap(Math.max(row.getWidth(), 1), Math.max(row.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragY = row.getTop();
		mDragOffset = y - row.getTop();
		mDragPosition = position;
		mAdapter.copyList();
		mAdapter.setHeight(row.getHeight());
		mAdapter.setCurrentDragPosition(position);
		mAdapter.setInvisiblePosition(position);
		mAdapter.notifyDataSetChanged();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragTo((int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			stopDrag(false);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(true);
			break;
		}
		return true;
	}

	private void dragTo(int y) {
		mDragY = y - mDragOffset;
		int target = pointToPosition(getWidth() / 2, y);
		if (target == INVALID_POSITION && getChildCount() > 0) {
			// Above the first or below the last row shown: the nearest of them.
			target = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		if (target >= mAdapter.getCount()) {
			target = mAdapter.getCount() - 1;
		}
		if (target >= 0 && target != mDragPosition) {
			mAdapter.exchange(mDragPosition, target);
			mDragPosition = target;
			mAdapter.setCurrentDragPosition(target);
			mAdapter.setInvisiblePosition(target);
			mAdapter.notifyDataSetChanged();
		}
		// Near the top or bottom edge the list scrolls on.
		int edge = getHeight() / 6;
		int step = (int) (8 * getResources().getDisplayMetrics().density);
		if (y < edge) {
			scrollListBy(-step);
		} else if (y > getHeight() - edge) {
			scrollListBy(step);
		}
		invalidate();
	}

	private void stopDrag(boolean cancel) {
		if (cancel) {
			mAdapter.pastList();
		}
		mAdapter.setInvisiblePosition(-1);
		mAdapter.setCurrentDragPosition(-1);
		mAdapter.notifyDataSetChanged();
		mDragPosition = INVALID_POSITION;
		mDragBitmap = null;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY, mPaint);
		}
	}
}
