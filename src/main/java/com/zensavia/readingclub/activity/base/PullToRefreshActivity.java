/*
 * Base activity that, on every setContentView, looks up lv_pulltorefreshview and, if the layout
 * has it, registers itself as that view's refresh listener; layouts without it still work.
 */
package com.zensavia.readingclub.activity.base;

import android.view.View;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.widget.SwipeRefreshLayout;

public abstract class PullToRefreshActivity extends ChoosePhotoActivity implements SwipeRefreshLayout.OnRefreshListener
{

	protected SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.lv_pulltorefreshview);
		if(mSwipeRefreshLayout!=null) {
			mSwipeRefreshLayout.setOnRefreshListener(this);
		}
	}

	@Override
	public void onClick(View v)
	{
	}
	
	@Override
	public void onRefresh() {
		onfinish();
	}

	/**
	 * Stops the refresh spinner 400 ms later. Subclasses call this when loading ends, and the
	 * default onRefresh calls only this.
	 */
	protected void onfinish() {
		if(mSwipeRefreshLayout!=null){
			mSwipeRefreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mSwipeRefreshLayout!=null) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
			}, 400);
		}
	}
}
