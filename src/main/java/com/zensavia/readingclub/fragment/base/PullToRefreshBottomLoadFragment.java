package com.zensavia.readingclub.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.widget.BottomLoadListView;
import com.zensavia.readingclub.widget.SwipeRefreshLayout;

/**
 * The fragment counterpart of PullToRefreshBottomLoadActivity: a pull-to-refresh list that loads
 * the next page at its bottom. The layout (returnLayouResId) holds a SwipeRefreshLayout with id
 * lv_pulltorefreshview and a BottomLoadListView with id lv_listview; the view is built once and
 * kept, and onViewCreate then fills it.
 */
public class PullToRefreshBottomLoadFragment extends Fragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, BottomLoadListView.OnScrollBottomListener {

	protected View mRootView;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected BottomLoadListView mLoadListView;

	protected int returnLayouResId() {
		return R.layout.ly_pulltorefresh_listview;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mRootView == null) {
			mRootView = inflater.inflate(returnLayouResId(), container, false);
			mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.lv_pulltorefreshview);
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setOnRefreshListener(this);
			}
			mLoadListView = (BottomLoadListView) mRootView.findViewById(R.id.lv_listview);
			mLoadListView.setOnScrollBottomListener(this);
			mLoadListView.setIsAutoLoad(true);
			onViewCreate(inflater, container, savedInstanceState);
		} else if (mRootView.getParent() != null) {
			// The kept view is shown again in a new container.
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}

	/** Called once, after the list and the refresh layout are found. */
	protected void onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	}

	@Override
	public void onClick(View v) {
	}

	/** The default refresh only stops the spinner; subclasses load their data. */
	@Override
	public void onRefresh() {
		onfinish();
	}

	@Override
	public void onBottomLoad(ListView listView) {
	}

	/** Stops the refresh spinner shortly after a page has come. */
	protected void onfinish() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mSwipeRefreshLayout != null) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
			}, 400);
		}
	}

	/** Call after every page request; false marks the bottom load as failed. */
	protected void endLoad(boolean isNext) {
		onfinish();
		if (mLoadListView != null) {
			mLoadListView.endLoad();
			if (!isNext) {
				mLoadListView.setLoadFail();
			}
		}
	}
}
