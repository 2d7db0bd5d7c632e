/*
 * Builds a horizontally scrolling row of tab views supplied by a TabAdapter, with thin divider
 * views between them, and keeps one tab marked selected. setAdapter stores the adapter and
 * ViewPager and calls initTabs, which fills the inner LinearLayout and gives each tab a click
 * handler. A click tells the OnIndexChangeListener when the index changes, marks the tab through
 * selectTab and moves the ViewPager to the same page. selectTab relies on tabs and dividers
 * alternating, so tab n is child 2n of the container, and scrolls that tab toward the centre of
 * the visible area.
 */
package com.zensavia.readingclub.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zensavia.readingclub.utils.SystemUtils;

import java.util.ArrayList;

public class TabActionBar extends HorizontalScrollView {
    
    private Drawable   mDividerDrawable;
    private final int  mDividerColor    = 0xFF636363;
    /**
     * These hold dp until the constructor rescales them in place to pixels by multiplying by
     * density and truncating; at density 1.5 the margin of 12 becomes 18 and the width of 1
     * becomes 1.
     */
    private int        mDividerMarginTop = 12;                  //logical pixels
    private int        mDividerMarginBottom = 12;               //logical pixels
    private int        mDividerWidth   = 1;                    //logical pixels
    
    /**
     * Index last passed to selectTab, not range-checked, or -1 after clearTextColorCurrentTab.
     */
    private int        mCurIndex       = 0;
    
    private final Context mContext;
    /**
     * Single child of the scroll view, holding tabs and dividers alternately in one row.
     */
    private final LinearLayout mContainer;
    private TabAdapter<?> mAdapter;
    private ViewPager  mViewPager;
    /**
     * Tab views in adapter order, cleared and refilled by initTabs.
     */
    private final ArrayList<View> mTabs = new ArrayList<View>();
    private OnIndexChangeListener mIndexChangeListener;
    
    public TabActionBar(Context context) {
        this(context, null);
    }
    
    public TabActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TabActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        mContext = context;
        //get metrics
        mDividerMarginTop = (int) (mDividerMarginTop * getResources().getDisplayMetrics().density);
        mDividerMarginBottom = (int) (mDividerMarginBottom * getResources().getDisplayMetrics().density);
        mDividerWidth = (int) (mDividerWidth * getResources().getDisplayMetrics().density);
        
        //set attributes
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        
        //create container
        mContainer = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContainer.setLayoutParams(params);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContainer);
    }
    
    /**
     * Selects the first tab by default.
     */
    public void setAdapter(TabAdapter<?> adapter, ViewPager vp, int tabWidth) {
    	setAdapter(adapter, vp, tabWidth, 0);
    }
    
    /**
     * A null adapter skips initTabs, so the tabs already shown stay in place.
     */
    public void setAdapter(TabAdapter<?> adapter, ViewPager vp, int tabWidth, int defIndex) {
        mAdapter = adapter;
        mViewPager = vp;
        if (mAdapter != null) {
            initTabs(tabWidth, defIndex);
        }
    }
    
    /**
     * The listener is called only from a tab click that changes the index, never from selTab or
     * setAdapter.
     */
    public void setOnIdexChangeListener(OnIndexChangeListener listener) {
        mIndexChangeListener = listener;
    }
    
    public TabAdapter<?> getAdapter() {
        return mAdapter;
    }
    
    /**
     * Selects and scrolls to a tab from outside, for example when the ViewPager page changes; it
     * neither calls the listener nor moves the ViewPager.
     */
    public void selTab(int pos) {
        selectTab(pos);
    }
    
    /**
     * Rebuilds the row from scratch, so calling it again replaces every tab and divider; zero or a
     * negative count leaves the row empty.
     */
    private void initTabs(int tabWidth, int defIndex) {
        mContainer.removeAllViews();
        mTabs.clear();
        
        if (mAdapter == null) return;
        final int count = mAdapter.getCount();
        if (count <= 0)
            return;
        
        int minwidth = SystemUtils.dipToPixel(getContext(), tabWidth);
        int width = 0;
        // width ends up as the larger of the converted tabWidth and zero, so a negative tabWidth
        // sets no minimum.
        width = (minwidth > width)?minwidth:width;
        // One LayoutParams object is shared by every tab view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int padding = SystemUtils.dipToPixel(getContext(), 8);
        for (int i = 0; i < count; i++) {
            final int index = i;
            final View view = mAdapter.getView(i);
        	view.setLayoutParams(params);
        	view.setMinimumWidth(width);
            view.setPadding(padding, 0, padding, 0);
            mContainer.addView(view);
            view.setFocusable(true);
            mTabs.add(view);
            
            // A divider follows every tab but the last, so n tabs give 2n-1 children; with 3 tabs
            // the tabs are children 0, 2 and 4.
            if (i != (mAdapter.getCount() - 1)) {
                mContainer.addView(getSeparator());
            }
            
            view.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The listener runs before the selection changes, and only when the clicked
                    // index differs from mCurIndex.
                    if (mCurIndex != index && mIndexChangeListener != null) {
                        mIndexChangeListener.onIndexChange(index);
                    }
                    mCurIndex = index;
                    selectTab(index);
                    // The ViewPager is moved, with animation, only when it is not already on that
                    // page.
                    if (mViewPager != null && mViewPager.getCurrentItem() != index) {
                        mViewPager.setCurrentItem(index, true);
                    }
                }
            });
            
        }

        // A negative defIndex builds the tabs without selecting one, and mCurIndex keeps its
        // earlier value.
        if (defIndex >= 0) {
        	mCurIndex = defIndex;
        	selectTab(mCurIndex);
        }
        
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    
    /**
     * Makes one divider, mDividerWidth pixels wide and full height less the top and bottom
     * margins, filled with the drawable if one is set and the fixed grey colour otherwise.
     */
    private View getSeparator() {
        final View v = new View(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                mDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, mDividerMarginTop, 0, mDividerMarginBottom);
        v.setLayoutParams(params);
        if (mDividerDrawable != null) {
            v.setBackgroundDrawable(mDividerDrawable);
        } else {
            v.setBackgroundColor(mDividerColor);
        }
        return v;
    }
    
    /**
     * Marks only tab pos as selected, then scrolls so its centre lines up with the centre of this
     * view.
     */
    private void selectTab(int pos) {

        mCurIndex = pos;
        // tabs sit at even child positions, separators in between
        for (int i = 0, j = 0; i < mContainer.getChildCount(); i += 2, j++) {
            View view = mContainer.getChildAt(i);
            view.setSelected(j == pos);
        }
        
        // The check skips scrolling when pos is past the last tab; positions come from the last
        // layout pass, and with left 300, width 100 and a 400-pixel bar, xmove is 300 - 200 + 50 =
        // 150.
        if ((pos * 2) < mContainer.getChildCount()) {
            View v = mContainer.getChildAt(pos * 2);
            int w = v.getMeasuredWidth();
            int l = v.getLeft();
            int xmove = l - getWidth() / 2 + w / 2;;
            //进行居中的滚动
            smoothScrollTo(xmove, getScrollY());
        }
    }
    
    /**
     * Deselects every tab and sets mCurIndex to -1, so the next click on any tab reaches the
     * listener.
     */
    public void clearTextColorCurrentTab(){
    	
    	 for (int i = 0, j = 0; i < mContainer.getChildCount(); i += 2, j++) {
            View view = mContainer.getChildAt(i);
            view.setSelected(false);
        }
    	 mCurIndex = -1;
    }
    
    
    
    /**
     * Receives the new index after a tab click that changed it.
     */
    public static interface OnIndexChangeListener {
        public abstract void onIndexChange(int index);
    }
    
}
