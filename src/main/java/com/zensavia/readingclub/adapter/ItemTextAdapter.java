/*
 * Shows one text per list row, read from each map under the key given at construction, or "name"
 * when that key is null.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class ItemTextAdapter extends BaseListAdapter<Map<String, Object>> {

    /**
     * Key whose value is shown. The null check happens at bind time, so null falls back to "name".
     */
    private final String cName;

    public ItemTextAdapter(String cName) {
        this.cName = cName;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_textview;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends AbsViewHolder {
        TextView tv;

        public ViewHolder(View view) {
            tv = (TextView) view.findViewById(R.id.tv);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            // A null map leaves the TextView unchanged.
            if (map != null) {
                tv.setText(JsonUtil.getItemString(map, cName == null ? "name" : cName));
            }
        }
    }
}
