/*
 * Shows each category map's "name" in one TextView per row; a null map leaves the row's text
 * unchanged. setData clears the current items before handing the new list to the base class, so
 * each call replaces the list instead of adding to it. getData returns the backing mDataList
 * itself.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

/**分类列表的adapter*/
public class PartCategoryItemAdapter extends BaseListAdapter<Map<String,Object>> {
    private class ViewHolder extends AbsViewHolder{
        TextView tvTag;

        public ViewHolder(View view) {
            tvTag = (TextView) view.findViewById(R.id.tvTag);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            if(map!=null){
                tvTag.setText(JsonUtil.getItemString(map, "name"));
            }
        }
    }

    @Override
    public void setData(List<Map<String, Object>> data) {
        clear();
        super.setData(data);
    }

    @Override
    public List<Map<String,Object>> getData(){
        return mDataList;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_partcategory_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View root) {
        return new ViewHolder(root);
    }
}
