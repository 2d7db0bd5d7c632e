/*
 * Lists topics with an icon, name and description, and opens the publishing screen for the tapped
 * topic. specialTopicId comes from the constructor and is passed unchanged into every launch. Each
 * ViewHolder keeps the map it last bound, and its single click listener reads that field, so a
 * recycled row always launches the topic it currently shows.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabdiscuss.PublishTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.SelectTopicActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class SelectTopicMoreAdapter extends BaseListAdapter<Map<String, Object>> {
    
    private int specialTopicId;
    
    public SelectTopicMoreAdapter(int aSpecialTopicId) {
        specialTopicId = aSpecialTopicId;
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_select_topic_item;
    }
    
    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }
    
    private class ViewHolder extends AbsViewHolder {
        Map<String, Object> item;
        ImageView imageIV;
        TextView titleTV;
        TextView contentTV;
        
        public ViewHolder(View view) {
            imageIV = (ImageView)view.findViewById(R.id.image);
            titleTV = (TextView)view.findViewById(R.id.title);
            contentTV = (TextView)view.findViewById(R.id.content);
            view.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Nothing happens before the first bind, or when ExitUtil does not report the
                    // row's activity as the current page. The row's context must be a BaseActivity
                    // for the cast to work. The launch uses SelectTopicActivity's static instance
                    // and its bookInfo, so that instance must be set while this list is shown.
                    if (item != null && ExitUtil.getInstance().isCurrentPage((BaseActivity)v.getContext())) {
                        // 跳转到发帖页面
                        PublishTopicActivity.launch(SelectTopicActivity.selectTopicActivity, JsonUtil.getItemInt(item, "pk"),
                            2, SelectTopicActivity.selectTopicActivity.bookInfo, specialTopicId);
                    }
                }
            });
        }
        
        @Override
        public void setValue(Map<String, Object> item) {
            // Stored for the click listener, which is created once per holder in the constructor.
            this.item = item;
            titleTV.setText(JsonUtil.getItemString(item, "name"));
            contentTV.setText(JsonUtil.getItemString(item, "description"));
            // The icon URL comes from HImageLoader.getSquareImgUrl with size 80.
            HImageLoader.displayImage(HImageLoader.getSquareImgUrl(JsonUtil.getItemString(item, "icon"), 80), imageIV, HImageLoader
                .createOptions(0, 0));
        }
    }
    
}
