/*
 * Lists levels with a count beside each and reports the tapped level, with its count, to the open
 * more-notes or more-experience activity. mType is fixed at construction and picks the map keys: 1
 * reads "title" and "notesCount", and any other value reads "name" and "count". The whole llItem
 * row carries its map as the tag and has the adapter as click listener. onClick stores the tapped
 * pk in mPk, and binding compares each row's pk with mPk to choose red or the normal colours.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.togetherread.MoreExperienceActivity;
import com.zensavia.readingclub.activity.togetherread.MoreNotesActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class SelectLevelCountAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    
    private int mPk = 0;
    /**
     * 1 selects title/notesCount rows; any other value switches to name/count.
     */
    private int mType = 1;
    
    public SelectLevelCountAdapter(int pk, int type) {
        this.mPk = pk;
        this.mType = type;
    }
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                if (v.getTag() != null) {
                    Map<String, Object> map = (Map<String, Object>)v.getTag();
                    int pk = JsonUtil.getItemInt(map, "pk");
                    String code = JsonUtil.getItemString(map, "code");
                    // With mType 2 this reads "name", matching the label setValue shows for that
                    // type.
                    String title = JsonUtil.getItemString(map, mType == 1 ? "title" : "name");
                    mPk = pk;
                    // Each activity gets the count under its own key regardless of mType:
                    // notesCount for the notes screen and count for the experience screen.
                    if (MoreNotesActivity.moreNotesActivity != null) {
                        MoreNotesActivity.moreNotesActivity.selectedLevelResult(pk, code, title, JsonUtil.getItemInt(map, "notesCount"));
                    }
                    if (MoreExperienceActivity.moreExperienceActivity != null) {
                        MoreExperienceActivity.moreExperienceActivity.selectedLevelResult(pk, code, title, JsonUtil.getItemInt(map, "count"));
                    }
                }
                break;
        }
    }
    
    
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_select_level_count;
    }
    
    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }
    
    
    private class ViewHolder extends AbsViewHolder {
        LinearLayout llItem;
        TextView tvItem;
        TextView tvCount;
        
        public ViewHolder(View view) {
            tvItem = (TextView)view.findViewById(R.id.tvItem);
            tvCount = (TextView)view.findViewById(R.id.tvCount);
            llItem = (LinearLayout)view.findViewById(R.id.llItem);
            llItem.setOnClickListener(SelectLevelCountAdapter.this);
        }
        
        @Override
        public void setValue(Map<String, Object> map) {
            if (map != null) {
                llItem.setTag(map);
                int pk = JsonUtil.getItemInt(map, "pk");
                String strTitleCode;
                // Only in mType 2 does pk -1 show the bare name without a "code: " prefix; in
                // mType 1 a pk -1 row is formatted like any other.
                if (pk == -1 && mType == 2) {
                    strTitleCode = JsonUtil.getItemString(map, "name");
                } else {
                    strTitleCode = String.format("%s: %s", JsonUtil.getItemString(map, "code"), JsonUtil.getItemString(map, mType == 1 ? "title" : "name"));
                }
                tvItem.setText(strTitleCode);
                // For example, a count of 12 is shown as "(12)".
                tvCount.setText(String.format("(%d)", JsonUtil.getItemInt(map, mType == 1 ? "notesCount" : "count")));
                tvItem.setTextColor(tvItem.getResources().getColor(pk == mPk ? R.color.red : R.color.text_light_black));
                // An unselected count falls back to text_light_gray rather than text_light_black,
                // so it looks lighter than the label beside it.
                tvCount.setTextColor(tvItem.getResources().getColor(pk == mPk ? R.color.red : R.color.text_light_gray));
            }
        }
    }
    
}
