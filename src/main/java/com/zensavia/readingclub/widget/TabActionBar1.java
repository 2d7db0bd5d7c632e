/*
 * Builds a horizontally scrolling row of tabs from a TabAdapter, separated by thin divider views,
 * and keeps one tab marked selected. setAdapter stores the adapter and ViewPager and calls
 * initTabs, which fills the inner LinearLayout, gives each tab a click handler and then reselects
 * the tab held in mCurIndex. A click informs the OnIndexChangeListener if the index changed,
 * selects the tab and moves the ViewPager to the same page. selectTab assumes tabs and dividers
 * alternate, so tab n is child 2n, and scrolls that tab to the centre.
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

public class TabActionBar1 extends HorizontalScrollView {
    
    private Drawable   mDividerDrawable;
    private final int  mDividerColor    = 0xFF636363;
    /**
     * Rescaled in place by the constructor from dp to pixels, truncating; at density 2 the margin
     * of 12 becomes 24 and the width 2.
     */
    private int        mDividerMarginTop = 12;                  //logical pixels
    private int        mDividerMarginBottom = 12;               //logical pixels
    private int        mDividerWidth   = 1;                    //logical pixels
    
    /**
     * Starts at 0 and is kept across rebuilds, so initTabs reselects the same index after a new
     * adapter is set.
     */
    private int        mCurIndex       = 0;
    
    private final Context mContext;
    private final LinearLayout mContainer;
    private TabAdapter<?> mAdapter;
    private ViewPager  mViewPager;
    private final ArrayList<View> mTabs = new ArrayList<View>();
    private OnIndexChangeListener mIndexChangeListener;
    
    public TabActionBar1(Context context) {
        this(context, null);
    }
    
    public TabActionBar1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TabActionBar1(Context context, AttributeSet attrs, int defStyle) {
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
     * A null adapter skips initTabs, so the tabs already shown stay in place.
     */
    public void setAdapter(TabAdapter<?> adapter, ViewPager vp, int tabWidth) {
        mAdapter = adapter;
        mViewPager = vp;
        if (mAdapter != null) {
            initTabs(tabWidth);
        }
    }
    
    public void setOnIdexChangeListener(OnIndexChangeListener listener) {
        mIndexChangeListener = listener;
    }
    
    public TabAdapter<?> getAdapter() {
        return mAdapter;
    }
    
    public void selTab(int pos) {
        selectTab(pos);
    }
    
    /**
     * Clears the row and rebuilds it; zero or a negative count leaves it empty.
     */
    private void initTabs(int tabWidth) {
        mContainer.removeAllViews();
        mTabs.clear();
        
        if (mAdapter == null) return;
        final int count = mAdapter.getCount();
        if (count <= 0)
            return;
        
        int minwidth = SystemUtils.dipToPixel(getContext(), tabWidth);
        int width = 0;
        // width becomes the larger of the converted tabWidth and zero.
        width = (minwidth > width)?minwidth:width;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int padding = SystemUtils.dipToPixel(getContext(), 12);
        for (int i = 0; i < count; i++) {
            final int index = i;
            final View view = mAdapter.getView(i);
            // Every tab shares these params, whose side margins are five divider widths, 5 pixels
            // at density 1, set again with the same values on each pass.
            params.setMargins(mDividerWidth * 5, 0, mDividerWidth * 5, 0);
            view.setLayoutParams(params);
            view.setMinimumWidth(width);
            view.setPadding(padding, 0, padding, 0);
            mContainer.addView(view);
            view.setFocusable(true);
            mTabs.add(view);
            
            // Dividers follow every tab but the last, so n tabs give 2n-1 children and tab i is
            // child 2i.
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

        // If mCurIndex is beyond the new tab count, no tab is selected and no scroll happens.
        selectTab(mCurIndex);
        
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    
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
        
        // With left 300, width 100 and a 400-pixel bar, xmove is 300 - 200 + 50 = 150; the values
        // come from the last layout pass.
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
     * Receives the new index after a tab click that changed it.
     */
    public static interface OnIndexChangeListener {
        public abstract void onIndexChange(int index);
    }
    
}
