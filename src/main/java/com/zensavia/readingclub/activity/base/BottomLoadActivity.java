/*
 * Swipe-back base for list screens. After setContentView it finds lv_listview, routes its
 * bottom-scroll events to onBottomLoad with auto-load on, and endLoad lets subclasses end the
 * loading state, marking failure when a load did not succeed.
 */
package com.zensavia.readingclub.activity.base;

import android.widget.ListView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.widget.BottomLoadListView;

public class BottomLoadActivity extends BaseBackActivity implements BottomLoadListView.OnScrollBottomListener {
	/**
	 * Stays null when the layout has no view of this type under lv_listview; endLoad checks for
	 * that.
	 */
	protected BottomLoadListView mLoadListView;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// A missing or differently typed view throws here and is only logged, so screens without
		// the list still load.
		try {
			mLoadListView = (BottomLoadListView) findViewById(R.id.lv_listview);
			//listView监听事件
			mLoadListView.setOnScrollBottomListener(this);
			//是否自动加载更多
			mLoadListView.setIsAutoLoad(true);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call after each page request; success false also puts the list into its load-failed state.
	 */
	protected void endLoad(boolean success){
		if(mLoadListView!=null){
			mLoadListView.endLoad();
			if(!success){
				mLoadListView.setLoadFail();
			}
		}
	}
	/**
	 * Empty by default; subclasses override it to fetch the next page.
	 */
	@Override
	public void onBottomLoad(ListView listView) {
	}
}
