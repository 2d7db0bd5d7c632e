/*
 * Shows topic categories as checkboxes that act as a single-choice menu. cur_pk holds the chosen
 * category's pk, starts at 1, and is exposed to the host through getCurPk. Each ViewHolder
 * remembers the pk it last bound. Tapping a different box updates cur_pk, asks SelectTopicActivity
 * to refresh, and rebinds every row so only the matching box stays checked.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabdiscuss.SelectTopicActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class SelectTopicMenuAdapter extends BaseListAdapter<Map<String, Object>> {
    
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
        String strName = "";
        
        public ViewHolder(View view) {
            checkBox = (CheckBox)view.findViewById(R.id.view_item);
            checkBox.setOnClickListener(this);
        }
        
        @Override
        public void onClick(View v) {
            // A CheckBox toggles itself before its click listener runs, so tapping the already
            // chosen box would uncheck it; re-checking it keeps exactly one selection.
            if (cur_pk == pk) {
                checkBox.setChecked(true);
            } else {
                cur_pk = pk;
                if (SelectTopicActivity.selectTopicActivity != null) {
                    SelectTopicActivity.selectTopicActivity.onRefresh();
                }
                notifyDataSetChanged();
            }
        }
        
        @Override
        public void setValue(Map<String, Object> item) {
            pk = JsonUtil.getItemInt(item, "pk");
            strName = JsonUtil.getItemString(item, "name");
            // Names longer than three characters are split after the second character, so "ABCD"
            // becomes "AB\nCD"; a three-character name stays on one line.
            strName = (strName.length() > 3 ? String.format("%s\n%s", strName.substring(0, 2), strName.substring(2, strName.length())) : strName);
            checkBox.setText(strName);
            checkBox.setChecked(pk == cur_pk);
        }
    }
    
}
