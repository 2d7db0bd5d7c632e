/*
 * Lists topics with their icon, name, description and a follow button whose look depends on
 * followFlag. Each holder keeps its bound map. Tapping the row opens the topic details for its pk.
 * Tapping the button either sends the user to login or hands the whole map to followAction on the
 * open MoreTopicActivity. The button is restyled only in setValue, from the followFlag of the
 * bound map.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabdiscuss.MoreTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.TopicDetailsActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;

import java.util.Map;

public class TopicMoreAdapter extends BaseListAdapter<Map<String, Object>> {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_topic_more_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends AbsViewHolder {

        ImageView imageIV;
        TextView titleTV;
        TextView contentTV;
        Button addedBtn;
        Map<String, Object> item;

        public ViewHolder(View view) {
            imageIV = (ImageView) view.findViewById(R.id.image);
            titleTV = (TextView) view.findViewById(R.id.title);
            contentTV = (TextView) view.findViewById(R.id.content);
            addedBtn = (Button) view.findViewById(R.id.added);
            // Reads item when clicked, so it follows the latest bind, and a click before any bind
            // does nothing.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (item != null)
                        TopicDetailsActivity.launch(view.getContext(), TopicDetailsActivity.class, JsonUtil.getItemInt(item, "pk"));
                }
            });
            addedBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (item != null) {
                        // An empty or zero MainActivity.userId counts as not signed in. In that
                        // case the user is sent to login through the static mainActivity instead
                        // of following the topic.
                        if (StringUtil.isEmptyOrZero(MainActivity.userId))
                            MainActivity.mainActivity.toLogin((BaseActivity) v.getContext());
                        else {
                            // The follow request is skipped when no MoreTopicActivity instance is
                            // set.
                            if (MoreTopicActivity.moreTopicActivity != null)
                                MoreTopicActivity.moreTopicActivity.followAction(item);
                        }
                    }
                }
            });
        }

        @Override
        public void setValue(Map<String, Object> item) {
            // There is no null check here, so every view is filled from whatever map is passed.
            this.item = item;
            titleTV.setText(JsonUtil.getItemString(item, "name"));
            contentTV.setText(JsonUtil.getItemString(item, "description"));
            HImageLoader.displayImage(HImageLoader.getSquareImgUrl(JsonUtil.getItemString(item, "icon"), 80), imageIV,
                    HImageLoader.createOptions(0, 0));
            // A followFlag of 0 shows the red "＋关注" label on one border background. Any other
            // value shows the gray "已关注" label on the other background.
            if (JsonUtil.getItemInt(item, "followFlag") == 0) {
                addedBtn.setBackgroundResource(R.drawable.xml_border_bg8);
                addedBtn.setText("＋关注");
                addedBtn.setTextColor(addedBtn.getResources().getColor(R.color.red));
            } else {
                addedBtn.setBackgroundResource(R.drawable.xml_border_bg9);
                addedBtn.setText("已关注");
                addedBtn.setTextColor(addedBtn.getResources().getColor(R.color.text_light_gray));
            }
        }

    }

}
