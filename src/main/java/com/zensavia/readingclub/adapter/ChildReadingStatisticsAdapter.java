/*
 * Each row shows one child's reading statistics: a title built from the child's name, a book
 * count, a horizontal strip of the books read and a collapsible bar chart for the last six months.
 * The row's data map also holds UI state. Tapping the six-month link writes isOpen = 1 into the
 * map and redraws, so the rebind hides the link and shows the chart. Tapping the title area logs
 * an analytics event and opens the read-books screen for mUserId and the row's childId. Taps on
 * books in the strip open that book's detail page.
 */
package com.zensavia.readingclub.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavia.readingclub.ColumnarChart;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabmy.MyReadBooksActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 宝贝读书统计
 * 
 */
public class ChildReadingStatisticsAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /** 用户id **/
    private int mUserId = 0;

    /**
     * The user id is used only in onClick, both to pick the event label and as the user whose read
     * books are opened.
     */
    public ChildReadingStatisticsAdapter(int userId) {
        mUserId = userId;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_child_reading_statistics;
    }

    @Override
    protected AbsViewHolder setViewHolder(View rowView) {

        return new ViewHoler(rowView);
    }

    private class ViewHoler extends AbsViewHolder {

        /** 读过的书 **/
        TextView tvReadedBooksTitle;

        /** 读过的书数量 **/
        TextView tvReadedBooksCount;

        /** 最近六个月 **/
        TextView tvSixMonth;

        /** 时序图 **/
        ColumnarChart columnarChart;

        HorizontialListView hlReadedBook;

        RelativeLayout rlReadedBooksTitle;

        public ViewHoler(View view) {
            super();
            tvReadedBooksTitle = (TextView) view.findViewById(R.id.tvReadedBooksTitle);
            tvReadedBooksCount = (TextView) view.findViewById(R.id.tvReadedBooksCount);
            tvSixMonth = (TextView) view.findViewById(R.id.tvSixMonth);
            columnarChart = (ColumnarChart) view.findViewById(R.id.columnarChart);
            hlReadedBook = (HorizontialListView) view.findViewById(R.id.hlReadedBook);
            rlReadedBooksTitle = (RelativeLayout) view.findViewById(R.id.rlReadedBooksTitle);

            // The listener changes the bound map itself, and no code here sets isOpen back, so a
            // row stays expanded for as long as its map lives.
            tvSixMonth.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        Map<String, Object> dataMap = (Map<String, Object>) v.getTag();
                        dataMap.put("isOpen", 1);
                        notifyDataSetChanged();
                    }
                }
            });

            rlReadedBooksTitle.setOnClickListener(ChildReadingStatisticsAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> dataMap) {
            // A null map returns before any view or tag is touched.
            if (dataMap == null) {
                return;
            }
            // Both clickable views carry the row map so that their listeners can read the row's
            // data.
            rlReadedBooksTitle.setTag(dataMap);
            tvSixMonth.setTag(dataMap);
            // 宝贝姓名
            String strName = JsonUtil.getItemString(dataMap, "childName");
            tvReadedBooksTitle.setText(String.format("%s读过的书", strName));

            // 读过的书数量
            int bookCount = JsonUtil.getItemInt(dataMap, "bookCount");
            // A count of zero or less gives empty text, but the arrow drawable is still set.
            tvReadedBooksCount.setText(bookCount > 0 ? bookCount + "本" : "");
            tvReadedBooksCount.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    tvReadedBooksCount.getResources().getDrawable(R.drawable.home_arrow), null);

            // 读过的书
            List<Map<String, Object>> listBooks = JsonUtil.jsonToList(JsonUtil
                    .getItemString(dataMap, "bookArrayJson"));
            // A fresh strip adapter is built on every bind and filled from the book list parsed
            // out of bookArrayJson.
            DiscussTypeAdapter.HItemAdapter adapter = new DiscussTypeAdapter.HItemAdapter(true);
            hlReadedBook.setAdapter(adapter);
            adapter.setData(listBooks);
            hlReadedBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Any exception from the cast or the lookup is swallowed, so a bad item tap
                    // does nothing.
                    try {
                        int pk = JsonUtil.getItemInt((Map<String, Object>) parent.getAdapter().getItem(position), "pk");
                        BookInfoActivity.launch(view.getContext(), pk);
                    } catch (Exception e) {
                    }
                }
            });
            // While a finger moves, the enclosing view is asked not to intercept touches, so the
            // horizontal strip can scroll inside the vertical list. The request is released on up
            // or cancel. Returning false lets the strip still handle each event.
            hlReadedBook.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            // 时序图数据
            List<Map<String, Object>> listMonth = JsonUtil.jsonToList(JsonUtil
                    .getItemString(dataMap, "monthReadingStatisticsArrayJson"));
            // Keeps at most the last six months. With 9 entries, min is 3 and subList(3, 9) holds
            // indices 3 to 8. With six entries or fewer, every entry is kept.
            int min = listMonth.size() > 6 ? listMonth.size() - 6 : 0;
            List<Map<String, Object>> listTmpMonth = listMonth.subList(min, listMonth.size());
            // If the list is empty or every count is 0, the maximum stays 0, and both the link and
            // the chart are hidden.
            int maxBookCount = 0;
            for (int i = 0; i < listTmpMonth.size(); i++) {
                int curBookCount = JsonUtil.getItemInt(listTmpMonth.get(i), "bookCount");
                if (maxBookCount < curBookCount) {
                    maxBookCount = curBookCount;
                }
            }
            // An isOpen of 0 shows the link and 1 shows the chart. Any other value shows neither.
            int isOpen = JsonUtil.getItemInt(dataMap, "isOpen");

            tvSixMonth.setVisibility((maxBookCount > 0 && isOpen == 0) ? View.VISIBLE : View.GONE);
            // The chart is hidden first so that a recycled row from an expanded child does not
            // keep showing it.
            columnarChart.setVisibility(View.GONE);
            if (maxBookCount > 0 && isOpen == 1) {
                columnarChart.setVisibility(View.VISIBLE);
                // The chart gets the kept entries together with their largest bookCount.
                columnarChart.setMonthsArray(listTmpMonth, maxBookCount);
                columnarChart.postInvalidate();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored when ExitUtil says the activity is not the current page, or when the
        // row has not been bound. The cast requires the view's context to be a BaseActivity.
        if (!ExitUtil.getInstance().isCurrentPage((BaseActivity) view.getContext()) || null == view.getTag()) {
            return;
        }
        switch (view.getId()) {
            case R.id.rlReadedBooksTitle: // 宝贝读过的书点击
                int childId = JsonUtil.getItemInt((Map<String, Object>) view.getTag(), "childId");
                // The event label depends on whether mUserId is the local user.
                TCAgent.onEvent(view.getContext(), MainActivity.isLocalUser(mUserId)?"我的读过":"TA的读过", "读过");
                MyReadBooksActivity.launch(view.getContext(), mUserId, childId, 0);
                break;
            default:
                break;
        }
    }
}
