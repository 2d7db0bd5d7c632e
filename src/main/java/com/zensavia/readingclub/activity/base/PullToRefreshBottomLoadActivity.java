/*
 * Adds bottom auto-loading: every setContentView binds lv_listview, and the catch lets layouts
 * without that list still open.
 */
package com.zensavia.readingclub.activity.base;

import android.widget.ListView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.widget.BottomLoadListView;

public class PullToRefreshBottomLoadActivity  extends PullToRefreshActivity implements BottomLoadListView.OnScrollBottomListener {

	protected BottomLoadListView mLoadListView;
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		try{
			mLoadListView = (BottomLoadListView) findViewById(R.id.lv_listview);
			mLoadListView.setOnScrollBottomListener(this);
			mLoadListView.setIsAutoLoad(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Called after a load: stops the refresh spinner and bottom loader, and marks the list load
	 * failed when isNext is false.
	 */
	protected void endLoad(boolean isNext) {
		onfinish();
		if(mLoadListView != null){
			mLoadListView.endLoad();
			if(!isNext) {
				mLoadListView.setLoadFail();
			}
		}
	}

	@Override
	public void onBottomLoad(ListView mListView) {
		
	}
}
