/*
 * Binds a list of column and topic maps to rows that show a cover, a name and a summary built from
 * four counts, and opens the single special topic screen for the row that is tapped. Each
 * ViewHolder makes the adapter the click listener of its root view. On every bind it also stores
 * the current item under the adapter_item tag key. onClick reads that tag back to find the item's
 * pk, so a row navigates only after it has been bound.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * 全部专栏(专栏&专题)
 */
public class AllSpecialTopicsAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /**
     * The id argument is not used; the list goes to the base class unchanged.
     */
    public void setData(List<Map<String, Object>> datas, int id) {
        super.setData(datas);
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped unless ExitUtil reports the hosting activity as the current page; the
        // cast assumes the row's context is a BaseActivity.
        if (!ExitUtil.getInstance().isCurrentPage((BaseActivity)v.getContext()))
            return;

        switch (v.getId()) {
            default:
                break;
        }

        // A view that carries no item tag is skipped, so only bound rows navigate.
        if (v.getTag(R.id.adapter_item) != null) {
            Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.adapter_item);

            // The item's pk is the id of the topic that is opened.
            SingleSpecialTopicActivity.launch((BaseActivity)v.getContext(), SingleSpecialTopicActivity.class, JsonUtil.getItemInt(map, "pk"));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_all_special_topics_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends AbsViewHolder {

        View view;
        ImageView ivCover;
        TextView tvName;
        TextView tvSummary;


        public ViewHolder(View view) {
            this.view = view;

            ivCover = (ImageView) view.findViewById(R.id.ivCover);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvSummary = (TextView) view.findViewById(R.id.tvSummary);

            // One listener serves every row, so it tells rows apart only through the tag that
            // setValue sets.
            this.view.setOnClickListener(AllSpecialTopicsAdapter.this);

        }

        @Override
        public void setValue(Map<String, Object> item) {
            // The poster field is turned into an image URL by HImageLoader and loaded into
            // ivCover.
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item,"poster"), 0, 0), ivCover, HImageLoader.createOptions(R.color.light_gray,0));

            tvName.setText(JsonUtil.getItemString(item,"name"));

            int bookCount = JsonUtil.getItemInt(item,"bookCount");
            int topicCount = JsonUtil.getItemInt(item,"topicCount");
            int experienceCount = JsonUtil.getItemInt(item,"experienceCount");
            int pictureCount = JsonUtil.getItemInt(item,"pictureCount");
            // The four counts are read separately and joined into a single summary line by
            // BookUtils.
            tvSummary.setText(BookUtils.getSpecialTopicSummary(bookCount, topicCount, experienceCount, pictureCount));

            // The tag is rewritten on every bind so that a reused row view points at the item it
            // now shows, not the one it showed before.
            this.view.setTag(R.id.adapter_item, item);

        }

    }
}
