/*
 * Shows topic categories as checkboxes, of which only one is checked at a time. The selected pk
 * lives in the adapter field cur_pk, which all holders share. Clicking another entry moves the
 * selection, asks the open MoreTopicActivity to refresh, and rebinds every row so the checks
 * follow the new value.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabdiscuss.MoreTopicActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class TopicMenuAdapter extends BaseListAdapter<Map<String, Object>> {

    /**
     * Starts at 1, so the entry whose pk is 1 is checked on first display.
     */
    private int cur_pk = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_topic_more_menu_item;
    }

    public int getCurPk() {
        return cur_pk;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends AbsViewHolder implements View.OnClickListener {

        CheckBox checkBox;
        int pk;

        public ViewHolder(View view) {
            checkBox = (CheckBox) view.findViewById(R.id.view_item);
            checkBox.setOnClickListener(this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            pk = JsonUtil.getItemInt(item, "pk");
            String strName = JsonUtil.getItemString(item, "name");
            // Names longer than three characters are split after their first two characters. For
            // example, a five-character name shows two characters, a line break, then the last
            // three, while a three-character name stays on one line.
            if (strName.length() > 3) {
                strName = String.format("%s\n%s", strName.substring(0, 2), strName.substring(2, strName.length()));
            }
            checkBox.setText(strName);
            checkBox.setChecked(pk == cur_pk);
        }

        @Override
        public void onClick(View view) {
            // The current entry stays checked when it is clicked again. Otherwise the activity is
            // asked to refresh, then all rows rebind so that only the new entry stays checked.
            if (cur_pk != pk) {
                // Set before onRefresh runs, so getCurPk already returns the new pk during that
                // call.
                cur_pk = pk;
                if (MoreTopicActivity.moreTopicActivity != null)
                    MoreTopicActivity.moreTopicActivity.onRefresh();
                notifyDataSetChanged();
            } else {
                checkBox.setChecked(true);
            }
        }
    }
}
