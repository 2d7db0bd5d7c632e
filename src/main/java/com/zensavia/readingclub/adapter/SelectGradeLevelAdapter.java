/*
 * Lists grade levels as "code: title" rows and passes the tapped level to whichever learning-group
 * experience activity is open. Each row's TextView keeps its map as the tag and has the adapter as
 * click listener. onClick reads that map back, stores its pk in mPk, and forwards topLevelId, pk,
 * code and title through the add and modify activities' static instance fields. Binding highlights
 * the row whose pk equals mPk, so clicks and later binds share that value.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.togetherread.AddLearningGroupExperienceActivity;
import com.zensavia.readingclub.activity.togetherread.ModifyLearningGroupExperienceActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class SelectGradeLevelAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    
    /**
     * pk of the highlighted level; starts at 0, so no row is highlighted unless a row's pk is 0.
     */
    private int mPk = 0;
    
    /**
     * Applies to rows bound afterwards; this call does not refresh the list itself.
     */
    public void setLevelId(int pk) {
        this.mPk = pk;
    }
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                // The tag is set only in setValue for non-null maps, so untagged rows ignore
                // clicks.
                if (v.getTag() != null) {
                    Map<String, Object> map = (Map<String, Object>)v.getTag();
                    int topLevelId = JsonUtil.getItemInt(map, "topLevelId");
                    int pk = JsonUtil.getItemInt(map, "pk");
                    String code = JsonUtil.getItemString(map, "code");
                    String title = JsonUtil.getItemString(map, "title");
                    mPk = pk;
                    // The two activities are checked independently, so if both instances are set,
                    // both receive the same selection.
                    if (AddLearningGroupExperienceActivity.addLearningGroupExperienceActivity != null) {
                        AddLearningGroupExperienceActivity.addLearningGroupExperienceActivity.selectedLevelResult(topLevelId, pk, code, title);
                    }
                    if (ModifyLearningGroupExperienceActivity.modifyLearningGroupExperienceActivity != null) {
                        ModifyLearningGroupExperienceActivity.modifyLearningGroupExperienceActivity.selectedLevelResult(topLevelId, pk, code, title);
                    }
                }
                break;
        }
    }
    
    private void setSelectStyle(boolean isSelected, TextView tv) {
        // Selected rows get red text and book_con_done at the right edge; other rows get
        // text_light_black and no drawable, which clears a check mark left on a recycled row.
        tv.setTextColor(tv.getResources().getColor(isSelected ? R.color.red : R.color.text_light_black));
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, isSelected ? tv.getResources().getDrawable(R.drawable.book_con_done) : null, null);
    }
    
    
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_select_level;
    }
    
    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }
    
    
    private class ViewHolder extends AbsViewHolder {
        TextView tvItem;
        
        public ViewHolder(View view) {
            tvItem = (TextView)view.findViewById(R.id.tvItem);
            tvItem.setOnClickListener(SelectGradeLevelAdapter.this);
        }
        
        @Override
        public void setValue(Map<String, Object> map) {
            if (map != null) {
                tvItem.setTag(map);
                int pk = JsonUtil.getItemInt(map, "pk");
                tvItem.setText(String.format("%s: %s", JsonUtil.getItemString(map, "code"), JsonUtil.getItemString(map, "title")));
                setSelectStyle(pk == mPk, tvItem);
            }
        }
    }
    
}
