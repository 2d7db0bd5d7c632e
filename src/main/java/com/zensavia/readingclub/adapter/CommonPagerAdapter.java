package com.zensavia.readingclub.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * A PagerAdapter whose pages are plain views, built like a list adapter's rows: getView gets a
 * page view that has left the pager to reuse (null when there is none) and returns the view for
 * position. Subclasses give getCount.
 */
public abstract class CommonPagerAdapter extends PagerAdapter {
	private final LinkedList<View> mRecycledViews = new LinkedList<View>();

	protected abstract View getView(View convertView, int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = getView(mRecycledViews.poll(), position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		mRecycledViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
