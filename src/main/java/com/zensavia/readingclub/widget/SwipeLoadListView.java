/*
 * Adds load-more paging to a ListView inside this SwipeMenuLayout, located by id. The constructor
 * resolves the id. On the first layout pass, a global-layout listener finds the list, attaches the
 * footer and sets this view as the list's scroll listener. After that, an idle scroll in auto mode
 * or a footer tap in manual mode sets mIsLoading and calls onBottomLoad. The caller finishes with
 * endLoad, then hasMoreLoad or setLoadFail. The client's listener, stored by setOnScrollListener,
 * receives every scroll callback after this view's own handling.
 */
package com.zensavia.readingclub.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.swipelistview.SwipeMenuLayout;

/**
 * 底部加载更多SwipeLoadListView
 */
public class SwipeLoadListView extends SwipeMenuLayout implements AbsListView.OnScrollListener,
        View.OnClickListener {
    /**
     * The footer and its child views stay null until the first layout pass, so the methods that
     * use them must be called after that.
     */
    private View mLoadView;
    private TextView mTextView;
    private View mProgressBar;
    private boolean mIsLoading;
    /**
     * Starts false here, so neither auto nor tap loading happens until hasMoreLoad(true) is
     * called.
     */
    private boolean mHasMore;
    private boolean mIsAutoLoad = true;
    /**
     * Only stored here; the inner ListView's own listener slot holds this view.
     */
    private AbsListView.OnScrollListener mScrollListener;
    private ListView mListView;
    private static final String DEFAULT_LISTVIEW_ID = "lv_listview";
    private OnScrollBottomListener mListener;
    /**
     * Resolved from the lv_id attribute, or else from the resource named lv_listview.
     * When neither exists, construction throws.
     */
    private int lvId = 0;

    public SwipeLoadListView(Context context) {
        this(context, null);
    }


    public SwipeLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.SwipeLoadListView);
            lvId = styled.getResourceId(R.styleable.SwipeLoadListView_lv_id, 0);
            styled.recycle();
        }
        // getIdentifier returns 0 when no such resource exists, and that is treated as missing.
        if (lvId == 0) {
            lvId = getContext().getResources().getIdentifier(DEFAULT_LISTVIEW_ID, "id", getContext().getPackageName());
            if (lvId == 0) {
                throw new RuntimeException(String.format("ListView id 无效"));
            }
        }
        // Runs on every layout pass but does its work only while mListView is still null.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mListView == null) {
                    try {
                        // If the id is not found or the view is not a ListView, the exception is
                        // printed and mListView stays null, so the attempt repeats on the next
                        // layout pass.
                        mListView = (ListView) findViewById(lvId);
                        View footer = LayoutInflater.from(getContext()).inflate(
                                R.layout.footer_bottomload, null);
                        mProgressBar = footer.findViewById(R.id.pb);
                        mTextView = (TextView) footer.findViewById(R.id.tv);
                        footer.setOnClickListener(SwipeLoadListView.this);
                        mListView.addFooterView(footer);
                        mLoadView = footer;
                        mLoadView.setVisibility(View.GONE);
                        mListView.setOnScrollListener(SwipeLoadListView.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    public void setTextColor(int iColor) {
        this.mTextView.setTextColor(iColor);
    }

    /**
     * In manual mode the footer gets its background, a 48dp minimum height and the load-more
     * prompt, but only when no load is running.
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

    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        this.mScrollListener = l;
    }

    /**
     * Only clears the flag. The footer text is left for hasMoreLoad or setLoadFail to replace.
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
     * Always shows the footer. With more data, the text is empty in auto mode and shows the
     * load-more prompt in manual mode. Otherwise the no-more text appears on a transparent
     * background.
     */
    public void hasMoreLoad(boolean bHasMore) {
        this.mHasMore = bHasMore;
        this.mLoadView.setVisibility(View.VISIBLE);
        if (bHasMore) {
            this.mProgressBar.setVisibility(View.GONE);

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

    public void checkBottomLoad() {
        // The list's getCount includes the footer. With 15 rows the count is 16, so the check
        // passes only when position 15, the footer, is the last one visible.
        if (!this.mIsLoading
                && this.mListView.getLastVisiblePosition() == this.mListView.getCount() - 1) {
            this.mIsLoading = true;
            this.mProgressBar.setVisibility(View.VISIBLE);
            this.mTextView.setText(R.string.bottom_load_loading);
            if (mListener != null) {
                mListener.onBottomLoad(SwipeLoadListView.this);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // mLoadView is read directly. The list only sends these callbacks after the layout pass
        // that created the footer, so it is set by then.
        if (this.mIsAutoLoad && mLoadView.getVisibility() == View.VISIBLE
                && this.mHasMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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
        // Taps in auto mode, taps while loading and taps when there is no more data do nothing.
        if (!this.mIsAutoLoad && v == this.mLoadView && mHasMore && !this.mIsLoading) {
            this.mProgressBar.setVisibility(View.VISIBLE);
            this.mIsLoading = true;
            if (mListener != null) {
                mListener.onBottomLoad(SwipeLoadListView.this);
            }
        }
    }

    /**
     * Receives this container rather than the inner ListView.
     */
    public interface OnScrollBottomListener {
        public void onBottomLoad(SwipeLoadListView swipeLoadListView);
    }

}
