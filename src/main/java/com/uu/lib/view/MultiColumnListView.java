package com.uu.lib.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.uu.lib.internal.PLA_AbsListView;

/**
 * List that shows its adapter's items side by side in columns: each list row holds the next
 * COLUMN_COUNT items in equal widths. Header and footer views span the full width.
 */
public class MultiColumnListView extends PLA_AbsListView {

	private static final int COLUMN_COUNT = 2;
	/** View type kept for a cell that holds no item. */
	private static final int EMPTY_CELL = Integer.MIN_VALUE;

	public MultiColumnListView(Context context) {
		super(context);
	}

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
	}

	/**
	 * Groups the items of the caller's adapter into rows. A row keeps its cell views and hands
	 * each back to the item adapter as convertView when the item there has the same view type.
	 */
	private static class RowAdapter extends BaseAdapter {
		private final ListAdapter mItems;
		private final DataSetObserver mItemsObserver;
		private int mObserverCount;

		RowAdapter(ListAdapter items) {
			mItems = items;
			mItemsObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			};
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			if (mObserverCount++ == 0) {
				mItems.registerDataSetObserver(mItemsObserver);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			if (--mObserverCount == 0) {
				mItems.unregisterDataSetObserver(mItemsObserver);
			}
		}

		@Override
		public int getCount() {
			return (mItems.getCount() + COLUMN_COUNT - 1) / COLUMN_COUNT;
		}

		@Override
		public Object getItem(int row) {
			return mItems.getItem(row * COLUMN_COUNT);
		}

		@Override
		public long getItemId(int row) {
			return row;
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			LinearLayout rowView;
			int[] types;
			if (convertView instanceof LinearLayout && convertView.getTag() instanceof int[]) {
				rowView = (LinearLayout) convertView;
				types = (int[]) convertView.getTag();
			} else {
				rowView = new LinearLayout(parent.getContext());
				rowView.setOrientation(LinearLayout.HORIZONTAL);
				types = new int[COLUMN_COUNT];
				for (int c = 0; c < COLUMN_COUNT; c++) {
					types[c] = EMPTY_CELL;
					rowView.addView(new View(parent.getContext()), cellParams());
				}
				rowView.setTag(types);
			}
			for (int c = 0; c < COLUMN_COUNT; c++) {
				int position = row * COLUMN_COUNT + c;
				View old = rowView.getChildAt(c);
				View cell;
				if (position < mItems.getCount()) {
					int type = mItems.getItemViewType(position);
					cell = mItems.getView(position, type == types[c] ? old : null, rowView);
					types[c] = type;
				} else {
					// An empty cell keeps the other cells at their column width.
					cell = types[c] == EMPTY_CELL ? old : new View(parent.getContext());
					types[c] = EMPTY_CELL;
				}
				if (cell != old) {
					rowView.removeViewAt(c);
					rowView.addView(cell, c, cellParams());
				}
			}
			return rowView;
		}

		private static LinearLayout.LayoutParams cellParams() {
			return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		}
	}
}
