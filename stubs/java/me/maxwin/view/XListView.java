// Stands in for Maxwin's XListView: a two-column list (the project's MultiColumnListView) with pull-down refresh and bottom load-more, each switched on by its setter.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uu.lib.internal.PLA_AbsListView;
import com.uu.lib.view.MultiColumnListView;

public class XListView extends MultiColumnListView implements PLA_AbsListView.OnScrollListener {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private IXListViewListener mListener;
	private final TextView mHeaderText;
	private final TextView mFooterText;
	private boolean mPullRefresh = true;
	private boolean mPullLoad = true;
	private boolean mRefreshing;
	private boolean mLoading;
	private float mDownY;
	private final int mPullDistance;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		// Header and footer texts sit in wrap-content holders, so a hidden text takes no height.
		mHeaderText = holdText(context, true);
		mFooterText = holdText(context, false);
		mFooterText.setText("查看更多");
		mFooterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setOnScrollListener(this);
	}

	private TextView holdText(Context context, boolean header) {
		LinearLayout holder = new LinearLayout(context);
		TextView text = new TextView(context);
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setGravity(Gravity.CENTER);
		holder.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		if (header) {
			text.setVisibility(View.GONE);
			addHeaderView(holder);
		} else {
			addFooterView(holder);
		}
		return text;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderText.setVisibility(View.GONE);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterText.setText("查看更多");
	}

	private void startLoadMore() {
		if (!mPullLoad || mLoading) {
			return;
		}
		mLoading = true;
		mFooterText.setText("正在加载…");
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// A pull of mPullDistance or more while the list shows its top starts a refresh.
			boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
			// Refresh is decided only on release, from how far the finger travelled. Unlike
			// Maxwin's XListView, no header stretches with the pull here, and the text shows only
			// once refreshing has begun.
			if (mPullRefresh && !mRefreshing && atTop && ev.getY() - mDownY >= mPullDistance) {
				mRefreshing = true;
				mHeaderText.setText("正在刷新…");
				mHeaderText.setVisibility(View.VISIBLE);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		// Coming to rest at the last row loads more here. Maxwin's XListView loads only on a
		// pull-up past the footer or a tap on the footer.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
