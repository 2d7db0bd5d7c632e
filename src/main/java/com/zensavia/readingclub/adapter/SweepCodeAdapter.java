/*
 * Lists entries that each show a "name" and a "status" string. addItem places one entry at a
 * chosen index and refreshes the list.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class SweepCodeAdapter extends BaseListAdapter<Map<String, Object>> {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_sweepcode_item;
	}
	
    /**
     * A null map is ignored. Otherwise the entry goes in at index and notifyDataSetChanged redraws
     * the list.
     */
    public void addItem(Map<String, Object> itemMap, int index) {
        if (itemMap != null) {
            mDataList.add(index, itemMap);
            notifyDataSetChanged();
        }
    }

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	protected class ViewHolder extends AbsViewHolder {
		TextView nameTV, statusTV;

		public ViewHolder(View view) {
			nameTV = (TextView) view.findViewById(R.id.name);
			statusTV = (TextView) view.findViewById(R.id.status);
		}

		@Override
		public void setValue(Map<String, Object> map) {
			nameTV.setText(JsonUtil.getItemString(map, "name"));
			statusTV.setText(JsonUtil.getItemString(map, "status"));
		}

	}
}
