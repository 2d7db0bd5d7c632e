/*
 * Shows selectable levels and passes the tapped one to the open notes-writing activity. Each row's
 * TextView stores its map as the tag. onClick reads that map back, records its pk in mPk and calls
 * WriteNotesActivity's static instance with pk, code and title, but only if that instance is set.
 * Binding highlights the row whose pk equals mPk, so the constructor argument chooses the initial
 * selection.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.togetherread.WriteNotesActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class SelectLevelAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    
    private int mPk = 0;
    
    /**
     * pk of the level to highlight before any click.
     */
    public SelectLevelAdapter(int pk) {
        this.mPk = pk;
    }
    
    public void setLevelId(int pk) {
        this.mPk = pk;
    }
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                if (v.getTag() != null) {
                    Map<String, Object> map = (Map<String, Object>)v.getTag();
                    int pk = JsonUtil.getItemInt(map, "pk");
                    String code = JsonUtil.getItemString(map, "code");
                    String title = JsonUtil.getItemString(map, "title");
                    mPk = pk;
                    if (WriteNotesActivity.writeNotesActivity != null) {
                        WriteNotesActivity.writeNotesActivity.selectedLevelResult(pk, code, title);
                    }
                }
                break;
        }
    }
    
    private void setSelectStyle(boolean isSelected, TextView tv) {
        // Red text plus book_con_done on the right when selected; otherwise text_light_black with
        // the drawable removed, so a recycled row does not keep an old check mark.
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
            tvItem.setOnClickListener(SelectLevelAdapter.this);
        }
        
        @Override
        public void setValue(Map<String, Object> map) {
            if (map != null) {
                tvItem.setTag(map);
                int pk = JsonUtil.getItemInt(map, "pk");
                String strTitleCode;
                // pk -1 marks a catch-all row that shows the fixed label "全部" instead of code and
                // title; clicking it still reports pk -1 with whatever code and title its map
                // holds.
                if (pk == -1) {
                    strTitleCode = "全部";
                } else {
                    strTitleCode = String.format("%s: %s", JsonUtil.getItemString(map, "code"), JsonUtil.getItemString(map, "title"));
                }
                tvItem.setText(strTitleCode);
                // mPk is the same field onClick sets, so once rows are bound again the highlight
                // follows the last click.
                setSelectStyle(pk == mPk, tvItem);
            }
        }
    }
    
}
