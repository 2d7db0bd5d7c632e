/*
 * Lists classifications as "name(count)" rows. Tapping a row reports its "pk" to the owning
 * ChooseClassifyActivity through selectedSingleClassify. setData clears the old items before
 * taking the new ones, and getData exposes the backing list directly.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.bookcase.ChooseClassifyActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class ChooseClassifyAdapter extends BaseListAdapter<Map<String, Object>> implements
        View.OnClickListener {

    /**
     * The activity is kept so that a click can hand the chosen classification back to it.
     */
    private ChooseClassifyActivity mActivity;
    
    public ChooseClassifyAdapter(ChooseClassifyActivity act) {
        this.mActivity = act;
    }

    @Override
    public void setData(List<Map<String, Object>> data) {
        // Clearing first drops the old rows before the base class takes the new list, so the view
        // shows only the latest data.
        this.clear();
        super.setData(data);
    }

    @Override
    public List<Map<String, Object>> getData() {
        // Returns the backing list itself, so a caller's edits appear after the next redraw.
        return mDataList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvClassify:
                if (v.getTag() != null) {
                    Map<String, Object> dataMap = (Map<String, Object>) v.getTag();

                    mActivity.selectedSingleClassify(JsonUtil.getItemInt(dataMap, "pk"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_choose_classify;
    }

    @Override
    protected AbsViewHolder setViewHolder(View rowView) {
        return new ViewHolder(rowView);
    }

    private class ViewHolder extends AbsViewHolder {
        TextView tvClassify;

        public ViewHolder(View view) {
            super();
            tvClassify = (TextView) view.findViewById(R.id.tvClassify);
            // The adapter handles clicks and finds the row's map in the TextView's tag.
            tvClassify.setOnClickListener(ChooseClassifyAdapter.this);
        }
        @Override
        public void setValue(Map<String, Object> dataMap) {
            // A null map returns without touching the views.
            if (dataMap == null) {
                return;
            }
            tvClassify.setTag(dataMap);
            // A name of "Fiction" with a count of 12 is shown as "Fiction(12)".
            tvClassify.setText(String.format("%s(%d)",
                    JsonUtil.getItemString(dataMap, "name"),
                    JsonUtil.getItemInt(dataMap, "count")));
        }
    }
}
