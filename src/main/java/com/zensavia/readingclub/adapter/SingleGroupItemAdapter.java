/*
 * Binds learning-group entries, each with a square picture, an English title and a Chinese title.
 * A tap opens LearningGroupActivity for that entry's "pk". The holder keeps the last bound item in
 * a field, and its click handler reads that field, so binding must happen before a tap can do
 * anything.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.togetherread.LearningGroupActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * Description 单个分组的子项适配器
 */
public class SingleGroupItemAdapter extends BaseListAdapter<Map<String, Object>> {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_single_group_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new ViewHolder(v);
    }

    protected class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder implements View.OnClickListener {
        ImageView ivCover;
        TextView tvEnglishTitle, tvChineseTitle;

        /**
         * Last non-null item bound to this holder, read by onClick to find the pk to open.
         */
        Map<String, Object> item;

        public ViewHolder(View v) {
            ivCover = (ImageView) v.findViewById(R.id.ivCover);
            tvEnglishTitle = (TextView) v.findViewById(R.id.tvEnglishTitle);
            tvChineseTitle = (TextView) v.findViewById(R.id.tvChineseTitle);

            v.findViewById(R.id.view_item).setOnClickListener(this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            // A null item changes nothing, so the views and the stored item keep whatever the
            // previous bind set.
            if (item != null) {
                this.item = item;
                String englishTitle = JsonUtil.getItemString(item, "englishTitle");
                String chineseTitle = JsonUtil.getItemString(item, "chineseTitle");
                String pic = JsonUtil.getItemString(item, "picture");
                // The picture name becomes a square image URL at size 80 before it is loaded into
                // ivCover.
                pic = HImageLoader.getSquareImgUrl(pic, 80);

                HImageLoader.displayImage(pic, ivCover, HImageLoader.createOptions(0, 0));
                tvEnglishTitle.setText(englishTitle);
                tvChineseTitle.setText(chineseTitle);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.view_item:
                    // Taps on a holder that was never bound with a non-null item do nothing.
                    if (item != null) {
                        int pk = JsonUtil.getItemInt(item, "pk");
                        LearningGroupActivity.launch(v.getContext(), pk);
                    }
                    break;
            }
        }
    }
}
