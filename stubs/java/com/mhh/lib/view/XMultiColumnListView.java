// Stands in for the mhh library's XMultiColumnListView: a two-column list (the project's MultiColumnListView) that asks for its next page when scrolled to the bottom.
package com.mhh.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.uu.lib.internal.PLA_AbsListView;
import com.uu.lib.view.MultiColumnListView;

public class XMultiColumnListView extends MultiColumnListView implements PLA_AbsListView.OnScrollListener,
		View.OnClickListener {

	public interface OnScrollBottomListener {
		public void onBottomLoad(XMultiColumnListView listView);
	}

	private final TextView mFooter;
	private OnScrollBottomListener mListener;
	private boolean mIsAutoLoad = true;
	private boolean mHasMore;
	private boolean mIsLoading;

	public XMultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooter = new TextView(context);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		mFooter.setPadding(padding, padding, padding, padding);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setOnClickListener(this);
		addFooterView(mFooter);
		setOnScrollListener(this);
	}

	public void setOnScrollBottomListener(OnScrollBottomListener listener) {
		mListener = listener;
	}

	/** Auto mode loads on reaching the bottom; otherwise the footer is tapped to load. */
	public void setIsAutoLoad(boolean auto) {
		mIsAutoLoad = auto;
	}

	public void hasMoreLoad(boolean hasMore) {
		mHasMore = hasMore;
		mFooter.setText(hasMore ? (mIsAutoLoad ? "" : "点击加载更多") : "没有更多了");
	}

	/** Must follow each load, or no further load starts. */
	public void endLoad() {
		mIsLoading = false;
	}

	public void setLoadFail() {
		mHasMore = true;
		mFooter.setText("加载失败，点击重试");
	}

	private void load() {
		if (mIsLoading || !mHasMore) {
			return;
		}
		mIsLoading = true;
		mFooter.setText("正在加载…");
		if (mListener != null) {
			mListener.onBottomLoad(this);
		}
	}

	@Override
	public void onClick(View v) {
		load();
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		if (mIsAutoLoad && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1) {
			load();
		}
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
