/*
 * Shows milestone events as coloured rows with a date and a name, and opens the discussion detail
 * for the event's topicId when a row is tapped. The two-argument setValue is overridden so the
 * holder gets the row position. The position picks a background from an eight-colour cycle and
 * adds top padding to the first row only. The event map is stored as the plain tag of llEvent, and
 * the adapter's onClick reads it back.
 */
package com.zensavia.readingclub.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 勋章里程碑事件适配器
 */
public class AwardEventAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_award_event_item;
    }


    /**
     * clear() runs first so rows from an earlier list are dropped before the new list is set.
     */
    public void setData(List<Map<String, Object>> datas) {
        clear();
        super.setData(datas);
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new HViewHolde(view);
    }

    @Override
    protected void setValue(com.zensavia.readingclub.adapter.BaseListAdapter<Map<String, Object>>.AbsViewHolder holder, int position) {
        HViewHolde viewholde = (HViewHolde) holder;
        viewholde.setValue(getItem(position), position);
    }

    private class HViewHolde extends AbsViewHolder {
        TextView tvTime;
        TextView tvEvent;
        LinearLayout llEvent;

        public HViewHolde(View view) {
            tvTime = (TextView) view.findViewById(R.id.tvTime);
            tvEvent = (TextView) view.findViewById(R.id.tvEvent);
            llEvent = (LinearLayout) view.findViewById(R.id.llEvent);
        }

        public void setValue(Map<String, Object> map, int position) {
            // The colour is set before the null check, so a null item still gets its place in the
            // colour cycle.
            llEvent.setBackgroundColor(getBackColor(position));
            if (map != null) {
                // The tag and the listener are set on every bind; onClick depends on this tag to
                // find topicId.
                llEvent.setTag(map);
                llEvent.setOnClickListener(AwardEventAdapter.this);
                // Only position 0 gets 15dp of top padding; other rows reset it to 0, so a reused
                // first-row view loses the extra space.
                tvTime.setPadding(0, position == 0 ? SystemUtils.dipToPixel(tvTime.getContext(), 15) : 0, 0, 0);
                // publishDate carries only a date, so a midnight time is appended before
                // BookUtils.getDate formats the string.
                tvTime.setText(BookUtils.getDate(JsonUtil.getItemString(map, "publishDate") + " 00:00:00"));
                tvEvent.setText(JsonUtil.getItemString(map, "name"));
            }
        }


        private int getBackColor(int position) {

            // position % 8 walks the eight colours in turn; for example position 9 gives index 1,
            // which is #0065AC.
            return Color.parseColor(allBackColor().get(position % 8));
        }

        /**
         * A new eight-entry list is built on every call, which means once per bind.
         */
        private ArrayList<String> allBackColor() {
            ArrayList<String> data = new ArrayList();
            data.add("#B670A8");
            data.add("#0065AC");
            data.add("#ED7A3C");
            data.add("#D5BC9C");
            data.add("#FFD600");
            data.add("#ACD0B4");
            data.add("#9D9CC9");
            data.add("#92BCDE");
            return data;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored when the activity is not the current page or when the view has no event
        // tag.
        if (!ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext()) || v.getTag() == null)
            return;

        switch (v.getId()) {
            case R.id.llEvent:
                int topicId = JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "topicId");
                // The event's topicId picks the discussion to open; 0 and an empty string fill the
                // remaining launch arguments.
                DiscussDetailsActivity.launch(v.getContext(), DiscussDetailsActivity.class, topicId, 0, "");
                break;

            default:
                break;
        }
    }
}
