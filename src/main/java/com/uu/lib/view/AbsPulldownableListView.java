/*
 * Adds a pull-down gesture to a multi-column list. Dragging down while the header is fully visible
 * at the top grows the top padding of mPulldownView, and releasing past a threshold enters a
 * running state. addHeaderView must be called first, because _init creates the Scroller and
 * derives the padding bounds that touch handling and the animations read. While the finger is
 * down, touch events set the padding directly; on release, a Scroller stepped by a posted Runnable
 * animates it. Subclasses react through onPulldownPaddingTop, onStartRun and onEndRun.
 */
package com.uu.lib.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import com.uu.lib.internal.PLA_AbsListView;

public abstract class AbsPulldownableListView extends MultiColumnListView implements PLA_AbsListView.OnScrollListener {
    private View mHeadView;
    /**
     * 拉动View
     */
    protected View mPulldownView;
    /**
     * 正在运行
     */
    protected boolean mIsRunning;
    /**
     * 跑跑的效果
     */
    private Scroller mScroller;
    /**
     * Duration in milliseconds of each padding animation started by
     * startChangPulldownViewPaddingTop.
     */
    private final int SCROLL_TIME = 60;
    /**
     * 是否在滑动中
     */
    private boolean mIsStartPulldown;
    /**
     * Resting padding top: the header's own top padding, and the lower clamp in
     * setPulldownPaddingTop.
     */
    protected int mPaddingTopMin;
    /**
     * Upper clamp for the padding top during a drag or an animation.
     */
    protected int mPaddingTopMax;
    /**
     * Padding top at which a release starts a run, and the padding held while running.
     */
    protected int mPaddingTop;
    /***
     * 是一个手指正在点击
     */
    protected boolean mIsTouching;
    /**
     * 是否能响应下拉状态
     */
    private boolean mCanPulldown;
    private final Rect rect = new Rect();
    /**
     * Damping divisor: a 32 px finger move changes the padding by 20 px.
     */
    private final float mRate = 1.6f;
    protected int mFirstVisibleItem;
    /**
     * Scroll bar state saved when a pull starts, restored when the pull ends.
     */
    protected boolean mIsVerticalScrollBarEnabled;
    private float mLastToucY;

    public AbsPulldownableListView(Context context) {
        super(context);
    }

    public AbsPulldownableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsPulldownableListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addHeaderView(View v) {
        // Each call replaces the stored header and runs _init again, which adds it to the list and
        // rebuilds the Scroller and bounds.
        mHeadView = v;
        _init();
    }

    private void _init() {
        mScroller = new Scroller(getContext());
        if (mHeadView == null) {
            // A blank View stands in when null is passed, so header-based checks still have a view
            // to measure.
            mHeadView = new View(getContext());
        }
        super.addHeaderView(mHeadView);
        measurePullDownView(mHeadView);
        int nPaddingTop = mHeadView.getPaddingTop();
        int Height = mHeadView.getMeasuredHeight();
        // Example: at density 2 the run height is 100. With header padding 10 and measured height
        // 80, mPaddingTop is 110, the minimum is 10 and the maximum is 110 + 80 + 100 = 290.
        mPaddingTop = getPulldownRunHeight() + nPaddingTop;
        mPaddingTopMin = nPaddingTop;
        // 最大下拉距离在头部高度之外再多留一个运行高度
        mPaddingTopMax = mPaddingTop + Height + getPulldownRunHeight();
    }

    /**
     * 下拉超过这个高度松手后进入 {@link #startRun()}
     */
    public int getPulldownRunHeight() {
        // 50 dp converted to pixels, truncated toward zero.
        return (int) (50 * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps the latest first visible position for subclasses; nothing else here reads it.
        mFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
    }

    public abstract void onPulldownPaddingTop(int PaddingTop);

    public abstract void onEndRun();

    public abstract void onStartRun();

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // The list's own intercept decision is returned unchanged; this method only arms the pull.
        final boolean evAction = super.onInterceptTouchEvent(ev);
        if (action == MotionEvent.ACTION_DOWN && getHeaderViewsCount() > 0) {
            mHeadView.getGlobalVisibleRect(rect);
            // Arming here on ACTION_DOWN records the start Y, so the first move measures from the
            // touch point.
            if (isRefreshAble() && !mCanPulldown) {
                mLastToucY = ev.getY();
                mCanPulldown = true;
            }
        }
        return evAction;
    }

    private boolean isRefreshAble() {
        boolean able;
        if (getHeaderViewsCount() > 0) {
            mHeadView.getGlobalVisibleRect(rect);
            // True only when the list is at position 0, the header's visible rect does not start
            // at screen top 0, and the header is shown at full height.
            if (getFirstVisiblePosition() == 0 && rect.top != 0
                    && rect.bottom - rect.top >= mHeadView.getHeight()) {
                able = true;
            } else {
                able = false;
            }
        } else {
            able = false;
        }
        return able;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean evAction = false;
        final int action = ev.getAction();
        final float fTouchY = ev.getY();
        if (action == MotionEvent.ACTION_MOVE) {

            // Y delta since the last event, damped by mRate; positive means the finger moved down.
            float fDisY = (fTouchY - mLastToucY) / mRate;
            mLastToucY = fTouchY;

            mIsTouching = true;
            if (isRefreshAble() && !mCanPulldown) {
                mCanPulldown = true;
            }
            // The first downward move while armed starts the pull. The scroll bar is hidden, the
            // parent is stopped from stealing the gesture, and the list still sees this event. An
            // upward move disarms, so the list scrolls normally.
            if (mCanPulldown && !mIsStartPulldown) {
                if (fDisY > 0) {
                    mIsVerticalScrollBarEnabled = isVerticalScrollBarEnabled();
                    setVerticalScrollBarEnabled(false);
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    super.onTouchEvent(ev);
                    mIsStartPulldown = true;
                    return true;
                } else if (fDisY < 0) {
                    mCanPulldown = false;
                }
            }
            if (mIsStartPulldown) {
                int nPaddingTopCur = mPulldownView.getPaddingTop();
                int nPaddingTop = (int) (nPaddingTopCur + fDisY);
                if (fDisY > 0) {
                    // A downward step that would pass the maximum is skipped rather than clamped,
                    // but the event is still consumed.
                    if (nPaddingTop <= mPaddingTopMax) {
                        setPulldownPaddingTop(nPaddingTop);
                    }
                    return true;
                } else if (fDisY < 0) {
                    if (nPaddingTop >= mPaddingTopMin) {
                        setPulldownPaddingTop(nPaddingTop);
                        return true;
                    } else {
                        setPulldownPaddingTop(mPaddingTopMin);
                        mIsStartPulldown = false;
                        setVerticalScrollBarEnabled(mIsVerticalScrollBarEnabled);
                        evAction = super.onTouchEvent(ev);
                        return evAction;
                    }
                }
                return true;
            }
        } else if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_OUTSIDE) {
            mCanPulldown = false;
            mIsTouching = false;
            if (mIsStartPulldown) {
                mIsStartPulldown = false;
                setVerticalScrollBarEnabled(mIsVerticalScrollBarEnabled);
                if (action == MotionEvent.ACTION_UP) {
                    // Only ACTION_UP at or beyond the run height starts a run; a shorter pull,
                    // cancel or outside collapses the view.
                    if (mPulldownView.getPaddingTop() >= mPaddingTop) {

                        startRun();
                    } else {
                        hidenPulldownView();
                    }
                } else {
                    hidenPulldownView();
                }

                return true;
            }
        }
        evAction = super.onTouchEvent(ev);
        return evAction;
    }

    /**
     * 开始运行
     */
    public void startRun() {
        // The guard makes repeated calls no-ops until endRun clears the flag.
        if (!mIsRunning) {

            mIsRunning = true;
            startChangPulldownViewPaddingTop(mPaddingTop);

            onStartRun();
        }
    }

    /**
     * 停止运行
     */
    public void endRun() {
        if (mIsRunning) {
            mIsRunning = false;
            hidenPulldownView();

            onEndRun();
        }
    }

    public void hidenPulldownView() {
        startChangPulldownViewPaddingTop(mPaddingTopMin);
    }

    /**
     * 开始改变 {@link #mPulldownView} padding top
     */
    public void startChangPulldownViewPaddingTop(int nPaddingTop) {
        // Removing the pending frame first stops an older animation from also posting frames;
        // startScroll then replaces the Scroller's target.
        removeCallbacks(mRunnable);

        int nPaddingTopCur = mPulldownView.getPaddingTop();

        mScroller.startScroll(0, nPaddingTopCur, 0, nPaddingTop
                - nPaddingTopCur, SCROLL_TIME);
        post(mRunnable);
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Each frame applies the Scroller's current Y as padding and reposts until the 60 ms
            // scroll reports it has finished.
            if (mScroller.computeScrollOffset()) {
                setPulldownPaddingTop(mScroller.getCurrY());
                post(this); // 滚动未结束，继续下一帧
            }
        }
    };

    protected void setPulldownPaddingTop(int nPaddingTop) {
        int nPaddingTopCur = mPulldownView.getPaddingTop();
        if (nPaddingTop < mPaddingTopMin) {
            nPaddingTop = mPaddingTopMin;
        }
        if (nPaddingTop > mPaddingTopMax) {
            nPaddingTop = mPaddingTopMax;
        }
        // Padding is written only when the clamped value differs, but subclasses are notified on
        // every call with the clamped value.
        if (nPaddingTop != nPaddingTopCur) {
            mPulldownView.setPadding(
                    mPulldownView.getPaddingLeft(),
                    nPaddingTop,
                    mPulldownView.getPaddingRight(),
                    mPulldownView.getPaddingBottom());
            if (!mIsTouching) {
                nPaddingTopCur = mPulldownView.getPaddingTop();
            }
        }
        onPulldownPaddingTop(nPaddingTop);
    }

    /**
     * Measures the given view using its layout params, or match-parent width
     * and wrap-content height when it has none.
     */
    public static void measurePullDownView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Width comes from an empty, unspecified parent spec, so an explicit width in the params
        // is used exactly.
        int nWidthSpec = getChildMeasureSpec(0, 0, p.width);
        final int nHeight = p.height;
        int nHeightSpec;
        // A positive height is measured exactly; wrap or match height is measured with no limit.
        if (nHeight > 0) {
            nHeightSpec = MeasureSpec.makeMeasureSpec(nHeight,
                    MeasureSpec.EXACTLY);
        } else {
            nHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        view.measure(nWidthSpec, nHeightSpec);
    }
}
