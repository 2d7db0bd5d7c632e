/*
 * Lists note titles and hands the tapped note's map to the add-notes screen through that screen's
 * static instance field. The holder stores each row's map as a tag on the clickable row view, and
 * onClick reads the tag back.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabdiscuss.AddNotesActivity;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.Map;

public class AddNotesAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    public AddNotesAdapter() {

        // 30 dp converted to pixels, used for both width and height.
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 30);
        height = width;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_item:
                if (view.getTag(R.id.tag_id) != null) {
                    Map<String, Object> map = (Map<String, Object>) view.getTag(R.id.tag_id);
                    // Goes through the static addNotesActivity field, so that instance must be set
                    // whenever this list can be tapped.
                    AddNotesActivity.addNotesActivity.selectedNoteData(map);
                }
                break;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.adapter_addnote_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    protected class ViewHolder extends AbsViewHolder {

        View view;
        TextView tvTitle;

        public ViewHolder(View view) {
            this.view = view.findViewById(R.id.view_item);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            this.view.setOnClickListener(AddNotesAdapter.this);

        }

        @Override
        public void setValue(Map<String, Object> map) {
            // The tag is set before the null check, so a null item replaces any earlier map and
            // the tap is then ignored.
            view.setTag(R.id.tag_id, map);
            if (map != null) {
                tvTitle.setText(JsonUtil.getItemString(map, "title"));
            }
        }
    }
}
