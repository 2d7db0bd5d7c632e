/*
 * A ListView with a footer row that asks a listener for the next page when the user reaches the
 * bottom. In auto mode, an idle scroll with the footer visible and more data pending calls
 * checkBottomLoad. In manual mode, a tap on the footer does it. Either path sets mIsLoading and
 * calls onBottomLoad, and the caller then calls endLoad followed by hasMoreLoad or setLoadFail to
 * update the footer. The view keeps itself as the list's scroll listener and passes each callback
 * on to the client's listener.
 */
package com.zensavia.readingclub.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.SystemUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 * 底部加载更多ListView
 */
public class BottomLoadListView extends ListView implements
		View.OnClickListener, AbsListView.OnScrollListener {
	private View mLoadView;
	private TextView mTextView;
	private View mProgressBar;
	/**
	 * True from a load request until endLoad. While it is set, later scroll or tap triggers are
	 * ignored, so only one page is requested at a time.
	 */
	private boolean mIsLoading;
	/**
	 * Set true in init. hasMoreLoad(false) stops both auto and tap loading.
	 */
	private boolean mHasMore;
	private boolean mIsAutoLoad = true;
	private OnScrollListener mScrollListener;

	private OnScrollBottomListener mListener;

	public BottomLoadListView(Context context) {
		super(context);

		init(null);
	}

	public BottomLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(attrs);
	}

	private void init(AttributeSet attrs) {
		this.mHasMore = true;

		// Registers through super because the overridden setOnScrollListener only stores the
		// client listener. Without this call the load checks would never run.
		super.setOnScrollListener(this);

		View footer = LayoutInflater.from(getContext()).inflate(
				R.layout.footer_bottomload, null);
		mProgressBar = footer.findViewById(R.id.pb);
		mTextView = (TextView) footer.findViewById(R.id.tv);
		footer.setOnClickListener(this);
		this.addFooterView(footer);
		mLoadView = footer;
		// The footer stays hidden until hasMoreLoad, showBottomView or setLoadFail shows it, and
		// auto loading waits until it is visible.
		mLoadView.setVisibility(View.GONE);
	}

	public void setTextColor(int iColor) {
		this.mTextView.setTextColor(iColor);
	}

	/**
	 * In manual mode the footer gets a tappable background, a 48dp minimum height and the
	 * load-more text, but only when no load is running.
	 */
	public void setIsAutoLoad(boolean bAuto) {
		this.mIsAutoLoad = bAuto;

		if (this.mIsAutoLoad) {
			this.mProgressBar.setVisibility(View.VISIBLE);
			this.mTextView.setText(R.string.bottom_load_loading);
			mLoadView.setBackgroundDrawable(null);
		} else {
			if (!this.mIsLoading) {
				this.mProgressBar.setVisibility(View.GONE);
				mLoadView.setBackgroundResource(R.xml.foot_bg);
				this.mTextView.setMinHeight(SystemUtils.dipToPixel(
						getContext(), 48));
				this.mTextView.setText(R.string.bottom_load_loadmore1);
			}
		}
	}

	public void setOnScrollBottomListener(OnScrollBottomListener listener) {
		this.mListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.mScrollListener = l;
	}

	/**
	 * Only clears the flag. The footer text stays until hasMoreLoad or setLoadFail replaces it.
	 */
	public void endLoad() {
		this.mIsLoading = false;
		if (!this.mIsAutoLoad) {
			this.mProgressBar.setVisibility(View.GONE);
		}
	}

	public void hideBottomView() {
		this.mLoadView.setVisibility(View.GONE);
	}

	public void showBottomView() {
		this.mLoadView.setVisibility(View.VISIBLE);
	}

	/**
	 * Always shows the footer. With more data, auto mode shows empty text and manual mode shows
	 * the load-more prompt. Without more data, the no-more text appears on a transparent
	 * background.
	 */
	public void hasMoreLoad(boolean bHasMore) {
		this.mHasMore = bHasMore;
		this.mLoadView.setVisibility(View.VISIBLE);
		if (bHasMore) {
			this.mProgressBar.setVisibility(View.GONE);
			if (!this.mIsAutoLoad) {
				this.mLoadView.setBackgroundResource(R.xml.foot_bg);
			}
			if (this.mIsAutoLoad) {
				this.mTextView.setText(null);
			} else {
				this.mTextView.setText(R.string.bottom_load_loadmore1);
			}
		} else {
			this.mProgressBar.setVisibility(View.GONE);
			this.mTextView.setText(R.string.bottom_load_nomore);
			mLoadView.setBackgroundResource(R.color.transparent);
		}
	}

	public void setBackground() {
		this.mTextView.setTextSize(12);
		int padding = SystemUtils.dipToPixel(this.getContext(), 10);
		this.mTextView.setPadding(0, padding, 0, padding);
		mLoadView.setBackgroundResource(R.color.background);
	}

	public void setText(String text) {
		this.mTextView.setText(text);
	}

	public void setLoadFail() {
		this.mLoadView.setVisibility(View.VISIBLE);
		this.mProgressBar.setVisibility(View.GONE);
		this.mTextView.setText(R.string.bottom_load_fail);
	}

	public boolean hasMore() {
		return mHasMore;
	}

	/**
	 * getCount includes the footer row. With 20 data rows the count is 21, so the check passes
	 * only when position 20, the footer, is the last one visible.
	 */
	public void checkBottomLoad() {
		if (!this.mIsLoading
				&& this.getLastVisiblePosition() == this.getCount() - 1) {
			this.mIsLoading = true;
			this.mProgressBar.setVisibility(View.VISIBLE);
			this.mTextView.setText(R.string.bottom_load_loading);
			if (mListener != null) {
				mListener.onBottomLoad(BottomLoadListView.this);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the idle state is checked, so a fling leads to at most one check, once it stops.
		if (this.mIsAutoLoad && mLoadView.getVisibility() == View.VISIBLE
				&& this.mHasMore && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			this.checkBottomLoad();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	@Override
	public void onClick(View v) {
		// Taps on other views, taps in auto mode, taps while loading and taps after
		// hasMoreLoad(false) do nothing.
		if (!this.mIsAutoLoad && v == this.mLoadView && mHasMore && !this.mIsLoading) {
			this.mProgressBar.setVisibility(View.VISIBLE);
			this.mIsLoading = true;
			if (mListener != null) {
				mListener.onBottomLoad(BottomLoadListView.this);
			}
		}
	}

	/**
	 * Runs the same load check and forwarding as the outer callbacks, after the image loader's
	 * pause or resume handling for the scroll state.
	 */
	protected class CustomOnScrollListener extends PauseOnScrollListener {

		public CustomOnScrollListener(ImageLoader imageLoader,
				boolean pauseOnScroll, boolean pauseOnFling) {
			super(imageLoader, pauseOnScroll, pauseOnFling);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			if (BottomLoadListView.this.mIsAutoLoad
					&& BottomLoadListView.this.mLoadView.getVisibility() == View.VISIBLE
					&& BottomLoadListView.this.mHasMore
					&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				BottomLoadListView.this.checkBottomLoad();
			}
			if (BottomLoadListView.this.mScrollListener != null) {
				BottomLoadListView.this.mScrollListener.onScrollStateChanged(
						view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
			if (BottomLoadListView.this.mScrollListener != null) {
				BottomLoadListView.this.mScrollListener.onScroll(view,
						firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

	}

	/**
	 * Called once per load request. The receiver should finish with endLoad.
	 */
	public interface OnScrollBottomListener {
		public void onBottomLoad(ListView view);
	}
}
