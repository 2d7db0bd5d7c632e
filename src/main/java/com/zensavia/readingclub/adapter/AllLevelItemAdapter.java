/*
 * Shows category names as tags and highlights those whose selected field is 1.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class AllLevelItemAdapter  extends BaseListAdapter<Map<String, Object>> {
    @Override
    public void setData(List<Map<String, Object>> datas) {
        // Runs clear() before the base setData, so each call starts from what clear() leaves and
        // does not stack on earlier rows.
        clear();
        super.setData(datas);
    }

    @Override
    public List<Map<String, Object>> getData() {
        // Returns the adapter's own list object, so changes a caller makes to it, such as setting
        // selected, appear on the next redraw.
        return mDataList;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_partcategory_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends AbsViewHolder {
        TextView tvTag;

        public ViewHolder(View view) {
            tvTag = (TextView) view.findViewById(R.id.tvTag);
        }

        @Override
        public void setValue(Map<String, Object> data) {
            if (data != null) {
                int selected = JsonUtil.getItemInt(data, "selected");
                tvTag.setText(JsonUtil.getItemString(data, "name"));
                // selected equal to 1 gives the red stroke and title_red text; any other value
                // gives the gray style.
                tvTag.setBackgroundResource(selected == 1 ? R.drawable.xml_red_stroke : R.drawable.xml_cbxtext_bg);
                tvTag.setTextColor(tvTag.getResources().getColor(selected == 1 ? R.color.title_red : R.color.text_deep_gray));
            }
        }
    }
}
