/*
 * Adapts the platform list's scroll callbacks to a listener typed on this class.
 * setOnScrollListener wraps the given listener in a platform AbsListView.OnScrollListener. That
 * wrapper forwards each call with this list in place of the platform's view argument, so callers
 * receive a PLA_AbsListView.
 */
package com.uu.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Base of the multi-column lists: a vertical list whose scroll events go to an
 * {@link OnScrollListener} that receives this list.
 */
public abstract class PLA_AbsListView extends ListView {

	public interface OnScrollListener {
		public void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount);
	}

	public PLA_AbsListView(Context context) {
		super(context);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This overloads rather than overrides, because the parameter type differs: the inherited
	 * setOnScrollListener(AbsListView.OnScrollListener) stays callable and would replace the
	 * wrapper. Passing null clears the platform listener instead of wrapping null, so the
	 * forwarding calls never use a null l.
	 */
	public void setOnScrollListener(final OnScrollListener l) {
		super.setOnScrollListener(l == null ? null : new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				l.onScrollStateChanged(PLA_AbsListView.this, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				l.onScroll(PLA_AbsListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}
}
